/*
 * Hosts one folder-browser fragment that fills the content area, and routes back navigation
 * through it. On a fresh start it creates the fragment through the subclass's createFragment,
 * passes the intent extras as its arguments and adds it under a fixed tag. After recreation it
 * looks up that same fragment by the tag. The back key and navigateUp first ask the fragment to
 * leave a subfolder, and finish the activity only when it cannot. Activity and permission results
 * are also passed to GeoImportLauncher.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import wizard.GeoImportLauncher

/**
 * Activity that hosts a single [FolderBrowserFragment].
 */
abstract class FragmentHostActivity : BaseActivity() {

    private lateinit var fragment: FolderBrowserFragment<*>
    private var bannerAd: AbstractBannerAd? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && data != null) {
            // Returns without calling super only when GeoImportLauncher reports the result as
            // handled.
            if (GeoImportLauncher.handleActivityResult(this, requestCode, resultCode, data)) return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            fragment = createFragment()
            if (intent != null && intent.extras != null) {
                fragment.arguments = intent.extras
            }
            val ft = supportFragmentManager.beginTransaction()
            ft.add(android.R.id.content, fragment, FRAGMENT_TAG).commit()
        } else {
            // The fragment manager restores the added fragment itself, so adding it again would
            // stack a second copy.
            fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as FolderBrowserFragment<*>
        }

        // A banner is only created for unlicensed installs. Otherwise bannerAd stays null
        // and the pause, resume and navigateUp calls on it do nothing.
        if (!StorageHelper.isLicensed(application)) {
            val mas = MapAppSpecificsLoader.getSpecifics(this)
            bannerAd = mas.createBanner(this)?.also { it.initialize(this) }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed here, so the default back handling never runs.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateUp()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        super.onPause()
        bannerAd?.pause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        GeoImportLauncher.onPermissionResult(this, requestCode)
    }

    override fun onResume() {
        super.onResume()
        bannerAd?.resume()
    }

    override fun navigateUp() {
        if (!fragment.navigateUpIfInFolder()) {
            bannerAd?.isBannerAvailable(this)
            finish()
        }
    }

    abstract fun createFragment(): FolderBrowserFragment<*>

    companion object {
        private const val FRAGMENT_TAG = "frg"
    }
}
