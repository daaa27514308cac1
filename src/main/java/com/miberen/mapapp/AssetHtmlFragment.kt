/*
 * Shows an HTML file from the app's assets in a WebView. The file name comes from the fragment
 * arguments. When the "chk_loc" flag is set, a localized variant is used instead if that asset
 * exists.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.geo.AssetHelper

class AssetHtmlFragment : Fragment() {

    private lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val v: View = inflater.inflate(R.layout.frag_webview, container, false)
        webView = v.findViewById(R.id.webview)

        arguments?.let {
            if (it.containsKey("asset.html")) {
                var assetName = it.getString("asset.html")!!

                val chkLocalized = it.getBoolean("chk_loc", false)
                if (chkLocalized) {
                    context?.let { ctx ->
                        ctx.assets?.let { assetManager ->
                            val parts = assetName.split(".")
                            // Only a name with exactly one dot is localized. For example,
                            // "help.html" splits into "help" and "html", while "a.b.html" gives
                            // three parts and keeps the plain name.
                            if (parts.size == 2) {
                                val name = AssetHelper.localizedAssetName(parts[0], ".${parts[1]}")
                                // If the localized asset is missing, the unlocalized name is kept.
                                if (AssetHelper.assetExists(assetManager, name)) {
                                    assetName = name
                                }
                            }
                        }
                    }
                }

                // Without an "asset.html" argument this line is never reached, so the WebView
                // stays blank.
                webView.loadUrl("file:///android_asset/${assetName}")
            }
        }

        return v
    }

    companion object
}
