/*
 * Makes the WebView visible whenever a page finishes loading, after the default WebViewClient
 * handling.
 */
package com.miberen.mapapp

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

class HelpPageClient : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        view.visibility = View.VISIBLE
    }
}
