package com.miberen.mapapp

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The about screen that the drawer's logo opens: the app's name and version. */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        val pad = (16 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            text = "${getString(R.string.app_name)} $version"
            setPadding(pad, pad, pad, pad)
        })
    }
}
