package app.geo

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * Shows dialog fragments in an activity.
 */
object FragmentLauncher {

    fun launch(activity: FragmentActivity?, dlg: DialogFragment) {
        DialogHelper.showInActivity(activity, dlg)
    }
}
