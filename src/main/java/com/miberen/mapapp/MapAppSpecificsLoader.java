package com.miberen.mapapp;

import android.content.Context;

import app.geo.AppLog;

/**
 * Hold on to the one reference of the app specifics or instantiate
 * it as late as possible.
 */
public class MapAppSpecificsLoader {

    private static MapAppConfig specifics;

    public static synchronized MapAppConfig getSpecifics(Context ctx) {
        if (specifics != null) {
            return specifics;
        }
        specifics = resolveSpecifics(ctx.getApplicationContext());
        if (specifics == null) {
            throw new IllegalStateException("Can't get MapAppSpecifics");
        }
        return specifics;
    }

    /**
     * The same as {@link #getSpecifics(Context)}, under the names other callers use.
     */
    public static MapAppConfig getMapAppSpecifics(Context ctx) {
        return getSpecifics(ctx);
    }

    public static MapAppConfig getInstance(Context ctx) {
        return getSpecifics(ctx);
    }

    /**
     * Create instance from the given fully qualified class name.
     *
     * @return null on failure.
     */
    private static MapAppConfig instantiateSpecifics(String clName) {
        try {
            Class<?> clClass = Class.forName(clName);
            return (MapAppConfig) clClass.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            AppLog.logError(e);
        }
        return null;
    }

    /**
     * Reset the internal state.
     */
    static synchronized void reset() {
        if (specifics == null) {
            return;
        }
        specifics = null;
    }

    private static MapAppConfig resolveSpecifics(Context ctx) {
        String packName = ctx.getPackageName();

        if (packName.endsWith(".free")) {
            packName = packName.substring(0, packName.lastIndexOf(".free"));
        }
        int idx = packName.lastIndexOf('.');
        if (idx != -1) {
            packName = packName.substring(idx + 1);
        }
        String name = packName.substring(0, 1).toUpperCase() + packName.substring(1);
        name += "MapAppSpecifics";

        MapAppConfig result = instantiateSpecifics("com.miberen.mapapp." + name);

        return result != null ? result : instantiateSpecifics(ctx.getString(R.string.mapapp_specifics));
    }
}
