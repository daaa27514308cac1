package com.miberen.mapapp;

import org.json.JSONObject;

/**
 * 'Generic' result listener for retrieving a JSON object.
 */
public interface JsonResultListener {

    void onJsonResult(JSONObject jsonObject);
}
