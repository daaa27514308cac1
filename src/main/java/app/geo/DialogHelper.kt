package app.geo

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.dialog.AlertDialogFragment
import com.miberen.mapapp.R

/**
 * Static helper for some dialog stuff.
 */
object DialogHelper {

    /**
     * Removes the dialog if it's shown.
     * @param act the activity.
     */
    fun dismissDialog(act: FragmentActivity) {
        val fm = act.supportFragmentManager
        val current = fm.findFragmentByTag("dialog")
        if (current != null && current.isVisible) {
            // commit() throws IllegalStateException if the activity state has already been saved.
            fm.beginTransaction().remove(current).commit()
        }
    }

    /**
     * Removes the passed in fragment form its parent.
     *
     * @param fragment The fragment to be removed.
     */
    fun removeFragment(fragment: Fragment?) {
        // A null fragment is a no-op; an unattached fragment throws from parentFragmentManager.
        fragment?.parentFragmentManager
            ?.beginTransaction()
            ?.remove(fragment)
            ?.commit()
    }

    /**
     * Returns a alert dialog with the given `msg` where the positive button is not visible.
     *
     * @param msg the message of the dialog.
     */
    fun newMessageDialog(msg: String): AlertDialogFragment {
        return newDialog(null, msg)
    }

    /**
     * Creates a simple alert dialog with the given title and message. The positive button will not be visible.
     * @param title the title - you may pass `null` if you don't want a title displayed.
     * @param msg the message to display.
     * @return the fragment instance for further customizing before displaying or just for display.
     */
    fun newDialog(title: String?, msg: String): AlertDialogFragment {
        val f = AlertDialogFragment()
        val args = Bundle()
        title?.run {
            args.putString("title", title)
        }
        args.putString("msg", msg)
        args.putBoolean("bt.pos.visible", false)
        f.arguments = args
        return f
    }

    /**
     * Like [newDialog] except that the negative button is hidden instead of the positive one
     * and a title style is applied when a title is given.
     *
     * @param title the title or `null` if no title should be set.
     * @param msg the message to display.
     * @return the fragment instance for further customizing before displaying or just for display.
     */
    fun newTitledDialog(title: String?, msg: String): AlertDialogFragment {
        val f = AlertDialogFragment()
        val args = Bundle()
        title?.run {
            args.putString("title", title)
            // setStyle only takes effect before the dialog is created, and is applied only when a
            // title is given.
            f.setStyle(DialogFragment.STYLE_NORMAL, R.style.TITLE_STYLE)
        }
        args.putString("msg", msg)
        args.putBoolean("bt.neg.visible", false)
        f.arguments = args
        return f
    }

    /**
     * Display the given `dlg` from within a fragment using the parent fragment manager.
     *
     * @param parentFragment the parent fragment
     * @param dlg the dialog to display.
     * @param useAdd whether to use add instead of show.
     */
    fun showInParent(parentFragment: Fragment, dlg: DialogFragment, useAdd: Boolean = false) {
        // The shared "dialog" tag replaces any earlier dialog shown under that tag.
        showOrAdd(parentFragment.parentFragmentManager, dlg, useAdd, "dialog")
    }

    /**
     * Attaches the given "dialog fragment" instance to the activity display it.
     *
     * @param dlg the instance of the `DialogFragment` to display.
     */
    fun showInActivity(activity: FragmentActivity?, dlg: DialogFragment, dlgTag: String = "dialog") {
        // Committing a transaction on a finishing or destroyed activity would fail, so nothing is
        // shown then.
        if (activity != null && !activity.isFinishing) {
            if (DeviceUtils.isActivityDestroyed(activity)) {
                return
            }
            activity.supportFragmentManager.let {
                showDialog(it, dlg, dlgTag)
            }
        }
    }

    /**
     * Add given dialog fragment to the given fragment manager.
     */
    fun showDialog(activity: FragmentActivity?, dlg: DialogFragment, dlgTag: String = "dialog") = showInActivity(activity, dlg, dlgTag)

    fun showDialogWithTag(activity: FragmentActivity?, dlg: DialogFragment, dlgTag: String) = showInActivity(activity, dlg, dlgTag)

    fun showDialogFragment(activity: FragmentActivity?, dlg: DialogFragment, dlgTag: String = "dialog") = showInActivity(activity, dlg, dlgTag)

    fun showDialogFragment(manager: FragmentManager?, dlg: DialogFragment, dlgTag: String = "dialog") = showDialog(manager, dlg, dlgTag)

    fun show(parentFragment: Fragment, dlg: DialogFragment) = showInParent(parentFragment, dlg)

    fun showDialog(manager: FragmentManager?, dlg: DialogFragment, dlgTag: String = "dialog") {
        showOrAdd(manager, dlg, false, dlgTag)
    }

    fun showOrAdd(
        manager: FragmentManager?,
        dlg: DialogFragment,
        useAdd: Boolean,
        dlgTag: String = "dialog"
    ) {
        try {
            // A null manager does nothing.
            manager?.apply {
                val ft = beginTransaction()
                val prev = findFragmentByTag(dlgTag)
                if (prev != null) {
                    // Removal happens in the same transaction, so at most one dialog per tag
                    // remains.
                    ft.remove(prev)
                }
                if (!useAdd) {
                    // show() commits the transaction, including the removal above.
                    dlg.show(ft, dlgTag)
                } else {
                    // Allows committing after the state was saved, at the cost of the dialog
                    // possibly being lost on restore.
                    ft.add(dlg, dlgTag).commitAllowingStateLoss()
                }
            }
        } catch (e: Exception) {
            // Failures are logged and not rethrown, so callers never see whether the dialog
            // appeared.
            AppLog.logError(e)
        }
    }

    /**
     * Show an info using the app specific dialog.
     *
     * @param infoMsg the message to show.
     */
    fun showInfo(activity: FragmentActivity, infoMsg: String) {
        // No title, and the negative button is hidden.
        showInActivity(activity, newTitledDialog(null, infoMsg))
    }
}
