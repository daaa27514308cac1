/*
 * Hosts a WebView that browses pages and, instead of loading links whose URL contains a configured
 * file extension, asks the user whether to download that file. A matching link goes to
 * shouldOverrideUrlLoading, then showDownloadDialogAsync, which stores the URL in fileUrl, looks
 * up its size and shows a confirmation dialog. The positive answer either starts the download at
 * once or first requests write permission, and onRequestPermissionsResult then resumes it.
 * startDownload reads the shared fileUrl, fileName, destDir and contentTypeId fields, all set from
 * the fragment arguments except fileUrl. An optional back menu item follows the WebView history,
 * which is refreshed after each finished page.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.dialog.AlertDialogFragment
import app.download.DownloadDialog
import app.download.DownloadManager
import app.download.DownloadRequest
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.UnitFormatter
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Browse downloadable content, show a download-dialog if the user clicks a download link.
 *
 */
class BrowseDownloadableContentFragment : Fragment(), AlertDialogFragment.Callback {

    /**
     * Assigned in onCreateView; the back menu action and the page callbacks use it, so they only
     * work once the view exists.
     */
    private lateinit var webView: WebView
    private var initialUrl: String? = null
    /**
     * URL of the file offered for download, set before the confirmation dialog is shown;
     * startDownload does nothing while it is null.
     */
    private var fileUrl: String? = null

    /**
     * Missing destination directory falls back to the app cache root in getDestUri.
     */
    private var destDir: File? = null
    private var fileName: String? = null
    /**
     * When null, no link is intercepted and every URL loads normally in the WebView.
     */
    private var fileExt: String? = null
    private var mimeType: String? = null
    private var showGoBack = false


    /**
     * Refreshed after every finished page and used to enable or disable the back item.
     */
    private var canGoBack = false

    /**
     * Empty unless supplied through BKEY_CONTENT_TYPE_ID_STRING; passed unchanged into the
     * DownloadRequest.
     */
    private var contentTypeId: String = ""

    private fun getDestUri(ctx: Context): Uri {
        val destDir = (destDir ?: AppUtils.getCacheRootDir(ctx))
        val fileName = fileName ?: fileUrl?.let {
            val idx = it.lastIndexOf("/")
            if (idx != -1) it.substring(idx + 1) else it
        }
        return Uri.fromFile(File(destDir, fileName!!))
    }

    private fun showDownloadDialogAsync(url: String) {
        // Stored before the coroutine starts so that the later positive dialog answer downloads
        // this URL.
        fileUrl = url
        CoroutineScope(Dispatchers.Main).launch {

            // The connection is opened on the IO dispatcher; a failure yields -1, which is also
            // what contentLength reports when the server gives no length.
            val fileSize = withContext(Dispatchers.IO) {
                try {
                    val conn = URL(url).openConnection()
                    try {
                        conn.connect()
                        conn.contentLength.toLong()
                    } finally {
                        (conn as? HttpURLConnection)?.disconnect()
                    }
                } catch (e: Exception) {
                    AppLog.logError(e)
                    -1L
                }
            }

            // The coroutine may resume after the fragment is detached; then context is null and no
            // dialog is shown.
            context?.also { ctx ->
                AlertDialogFragment().also { f ->
                    f.arguments = Bundle().also { args ->
                        args.putString("msg", StringBuilder(getString(R.string.download)).apply {
                            append(" '")
                            append(url.substring(url.lastIndexOf("/") + 1))
                            // The size in parentheses is only appended when it is known.
                            if (fileSize != -1L) {
                                append("' (")
                                append(UnitFormatter.formatBytesText(ctx, fileSize))
                                append(")")
                            }
                            append(" ?")
                        }.toString())
                        args.putString("bt.pos.txt", getString(R.string.download))
                    }
                    // Targeting this fragment routes the dialog's answer to onPositive and the
                    // other callbacks below.
                    f.setTargetFragment(this@BrowseDownloadableContentFragment, 123)
                    DialogHelper.showInParent(this@BrowseDownloadableContentFragment, f)
                }
            }
        }
    }

    private fun startDownload() {
        val furl = fileUrl ?: return
        val ctx = context ?: return

        // The request gets an empty name when none was configured, even though the destination URI
        // falls back to the URL's last segment.
        val dlr = DownloadRequest(furl, getDestUri(ctx), fileName ?: "", contentTypeId)
        dlr.completed = false
        dlr.notificationVisible = false
        dlr.mediaScannable = false

        val dm = DownloadManager.getInstance(ctx)
        val result = dm.enqueue(ctx, dlr)

        // On success the progress dialog is shown with the request; on failure an error dialog
        // shows the resolve message, or an empty one, without a negative button.
        if (result.successful) {
            DownloadDialog().also { f ->
                f.arguments = Bundle().also {
                    it.putParcelable("arequest", dlr)
                    it.putBoolean("finish_act_on_dl_finish", true)
                }
                DialogHelper.showInParent(this, f)
            }
        } else {
            AlertDialogFragment().also { f ->
                f.arguments = Bundle().also {
                    it.putString("title", getString(R.string.error))
                    it.putString("msg", result.userResolveMessage ?: "")
                    it.putBoolean("bt.neg.visible", false)
                }
                DialogHelper.showInParent(this, f)
            }
        }
    }

    /**
     * The request code is not checked, so any positive answer starts the download path; without
     * write permission the download continues in onRequestPermissionsResult under code 345.
     */
    override fun onPositive(requestCode: Int, intent: Intent?) {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 345)
        } else {
            startDownload()
        }
    }

    /**
     * Declining or dismissing the dialog does nothing, and fileUrl keeps the last offered URL.
     */
    override fun onNegative(requestCode: Int, intent: Intent?) {
    }

    override fun onDismissed(requestCode: Int) {
    }

    override fun onNeutral(requestCode: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each setting is only taken when its key is present, so absent keys keep the defaults
        // declared above.
        arguments?.let {
            if (it.containsKey("url")) {
                initialUrl = it.getString("url")
            }
            if (it.containsKey("dl.dir")) {
                destDir = File(it.getString("dl.dir")!!)
            }
            if (it.containsKey(BKEY_CONTENT_TYPE_ID_STRING)) {
                contentTypeId = it.getString(BKEY_CONTENT_TYPE_ID_STRING, "")
            }
            if (it.containsKey("dl.name")) {
                fileName = it.getString("dl.name")
            }
            if (it.containsKey("dl.fext")) {
                fileExt = it.getString("dl.fext")
            }
            if (it.containsKey("show.go_back")) {
                showGoBack = it.getBoolean("show.go_back")
            }
            if (it.containsKey("mime_type")) {
                mimeType = it.getString("mime_type")
            }
        }

        // The options menu is only requested when the back item should be shown.
        if (showGoBack) {
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (showGoBack) {
            // Item id 1 is matched again in onOptionsItemSelected and onPrepareOptionsMenu.
            menu.add(0, 1, 0, R.string.back)
                .setIcon(R.drawable.ic_arrow_left_solid)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout's root view must be a WebView for this cast to succeed.
        webView = inflater.inflate(R.layout.fragment_browse_downloadable_content, container, false) as WebView

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (showGoBack) {
                    canGoBack = webView.canGoBack()
                    // Invalidating the menu makes onPrepareOptionsMenu apply the new canGoBack
                    // value.
                    activity?.invalidateOptionsMenu()
                }
            }

            // links containing the file extension are offered for download instead of being loaded
            override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                // A plain substring test: with fileExt ".map" both ".../a.map?x=1" and
                // ".../x.mapping" match; returning true keeps the WebView from loading the link.
                return if (fileExt != null && urlString.contains(fileExt!!)) {
                    showDownloadDialogAsync(urlString)
                    true
                } else false
            }
        }

        initialUrl?.also {
            webView.loadUrl(it)
        }

        return webView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                webView.goBack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (showGoBack) {
            menu.findItem(1)?.also { it.isEnabled = canGoBack }
        }
    }

    /**
     * Only the first result is checked; a denial, or any other request code, leaves the download
     * unstarted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty()) {
            when (grantResults[0]) {
                PackageManager.PERMISSION_GRANTED -> {
                    if (requestCode == 345) {
                        startDownload()
                    }
                }
            }
        }
    }

    companion object {
        const val BKEY_CONTENT_TYPE_ID_STRING = "contentTypeId"
    }

}
