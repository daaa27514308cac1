/*
 * Builds an alert dialog whose body is a WebView; configureBuilder creates the view, installs it
 * on the builder, then reads the arguments bundle to choose link handling and the content to load.
 */
package app.dialog

import android.app.AlertDialog
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class AlertWebViewDialogFragment : AlertDialogFragment() {

    interface WebViewClickListener {
        /**
         * This method is invoked when certain links are clicked.
         * The URL of the clicked link is passed to it.
         *
         * @param url the URL of the clicked link
         */
        fun onUrlClicked(url: String)
    }

    companion object {}

    override fun configureBuilder(arguments: Bundle?, builder: AlertDialog.Builder) {
        val webView = WebView(requireActivity())
        builder.setView(webView)

        arguments?.let {
            // Link taps are intercepted only when red_link_click is present and true; otherwise
            // the WebView keeps its default loading.
            if(it.containsKey("red_link_click") && it.getBoolean("red_link_click")){
                val wc = object : WebViewClient(){
                    override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                        if(activity is WebViewClickListener){
                            (activity as WebViewClickListener).onUrlClicked(urlString)
                            // Returning true consumes the navigation so the page stays; false,
                            // when the activity is not a listener, lets the WebView load the URL
                            // itself.
                            return true
                        }

                        return false
                    }
                }
                webView.webViewClient = wc
            }
            // msg_html takes precedence over msg_href; a null value under either key loads
            // nothing.
            if (it.containsKey("msg_html")) {
                it.getString("msg_html")?.let { html ->
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                }
            } else if (it.containsKey("msg_href")) {
                it.getString("msg_href")?.let { href ->
                    webView.loadUrl(href)
                }
            }
        }
    }
}
