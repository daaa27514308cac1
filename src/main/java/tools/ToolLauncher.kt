package tools

import android.app.Activity
import android.content.Intent
import com.miberen.mapapp.HelpActivity

/**
 * Opens the help for the map from the map's menu.
 */
object ToolLauncher {

    fun start(activity: Activity) {
        activity.startActivity(Intent(activity, HelpActivity::class.java).putExtra("helpAnchorId", "map"))
    }
}
