/*
 * Shows a local HTML page from the app's assets full-screen in a WebView, loading a legend page
 * unless the launching intent supplies its own asset list.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Place additional .html files and needed images and so on in the assets folder
 *
 */
class MapLegendWebviewActivity : AppCompatActivity() {

    private lateinit var webview: WebView

    private var assetPaths: Array<String> = arrayOf("legend.html", "topo50-legend.png", "bg_gray_seamless.png")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this call and the fullscreen
        // flag stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_legend_webview)

        val intent = intent
        if (null != intent && intent.hasExtra(EXTRA_LOCAL_ASSET_PATH)) {
            val extra = intent.getStringArrayExtra(EXTRA_LOCAL_ASSET_PATH)
            // Only a non-null extra replaces the defaults; entries after the first are not loaded
            // here.
            if (null != extra) assetPaths = extra
        }

        webview = findViewById(R.id.webview)
        val settings = webview.settings
        settings.builtInZoomControls = true
        webview.webViewClient = ShowOnFinishClient()
        val fileName = assetPaths.first()
        webview.loadUrl("file:///android_asset/$fileName")
    }

    companion object {
        const val EXTRA_LOCAL_ASSET_PATH = "local_asset_path"
    }
}
