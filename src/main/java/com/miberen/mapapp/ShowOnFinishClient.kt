package com.miberen.mapapp

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Web view client that shows the web view as soon as the page is loaded.
 *
 */
class ShowOnFinishClient  : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Only ever shows the view; this client never hides it again on later loads.
        view.visibility = View.VISIBLE
    }
}
