package util

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.geo.DialogHelper

/**
 * Shows and closes dialog fragments from fragments and activities (through [DialogHelper]).
 */
object DialogUtils {

    /**
     * Shows the dialog in the fragment manager that holds [fragment].
     */
    fun showDialog(fragment: Fragment, dlg: DialogFragment) {
        DialogHelper.showInParent(fragment, dlg)
    }

    fun showDialogInActivity(activity: FragmentActivity?, dlg: DialogFragment) {
        DialogHelper.showInActivity(activity, dlg)
    }

    fun dismissDialog(dlg: DialogFragment) {
        dlg.dismissAllowingStateLoss()
    }
}
