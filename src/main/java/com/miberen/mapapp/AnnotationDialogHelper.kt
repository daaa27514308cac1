/*
 * Shows a one-off annotation in a dialog until the user opts out. A caller checks shouldShow
 * first, then calls showAnnotation, which puts the message resource id, an optional title, the
 * preference key and a link flag into the arguments of AnnotationDialogFragment. The fragment
 * builds the dialog from those arguments. Its checkbox writes the opt-out back into the same
 * "annotations" preferences that shouldShow reads, so once the box is checked, later shouldShow
 * calls for that key return false.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.Window
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.geo.DeviceUtils

/**
 * Helper class for displaying annotations to the user.
 */
object AnnotationDialogHelper {

    private fun getPrefs(activity: Activity): SharedPreferences {
        return activity.getSharedPreferences("annotations", Context.MODE_PRIVATE)
    }

    /**
     * Check, if we should undertake further steps and show the annotation
     *
     * @param activity the calling activity
     * @param prefKey the key to the private preferences
     * @return true if we should show the annotation, false otherwise
     */
    fun shouldShow(activity: FragmentActivity?, prefKey: String): Boolean {
        // A null, finishing or destroyed activity always yields false, so no fragment transaction
        // is attempted on it.
        if (activity == null || activity.isFinishing) return false
        if (DeviceUtils.isActivityDestroyed(activity)) return false

        // A key that was never written defaults to true, so an annotation shows until the user
        // opts out.
        return getPrefs(activity).getBoolean(prefKey, true)
    }

    /**
     * Show the annotation dialog fragment.
     *
     * @param activity  the calling activity
     * @param title the optional title (maybe null)
     * @param anno      the annotation to show
     * @param prefKey   the private preferences key
     */
    fun showAnnotation(
        activity: FragmentActivity,
        title: String?,
        anno: TiledMapLayer.AnnotationInfo,
        prefKey: String
    ) {
        val fa = AnnotationDialogFragment()
        val args = Bundle()
        args.putInt("dlg.msg_id", anno.annotationResId)
        title?.let { args.putString("dlg.title", it) }
        args.putString("anno_pkey", prefKey)
        // Scans the raw string for an opening anchor tag. For example, "Tap <a href=…>here</a>"
        // sets the flag, and the dialog then installs LinkMovementMethod.
        args.putBoolean("containsLinks", activity.getString(anno.annotationResId).contains("<a "))
        fa.arguments = args

        activity.supportFragmentManager.beginTransaction().apply {
            // Any dialog already attached under "frag.anno" is removed in the same transaction, so
            // at most one annotation dialog with that tag exists at a time.
            activity.supportFragmentManager.findFragmentByTag("frag.anno")?.let {
                remove(it)
            }
            add(fa, "frag.anno")
            // Commits even if the activity state has already been saved, at the cost of losing the
            // transaction if the activity is recreated.
            commitAllowingStateLoss()
        }
    }

    class AnnotationDialogFragment : DialogFragment() {

        /**
         * Removes the fragment through a transaction. It does nothing when the fragment is no
         * longer attached to an activity.
         */
        private fun dismissSelf() {
            activity?.let {
                it.supportFragmentManager.beginTransaction().remove(this).commit()
            }
        }

        private fun onDontShowChanged(
            prefs: SharedPreferences,
            toggleButton: CheckBox,
            prefKey: String?,
            button: CompoundButton,
            isChecked: Boolean
        ) {
            prefs.edit().apply {
                // The stored value is the inverse of the checkbox: checked means "don't show
                // again", which is stored as false.
                putBoolean(prefKey, !isChecked)
                apply()
            }

            // The dialog closes 300 ms after any toggle, whether the box was checked or unchecked.
            toggleButton.postDelayed({
                dismissSelf()
            }, 300L)
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Throws if the fragment was created without arguments, so it must be built through
            // showAnnotation.
            val args = arguments!!
            val activity = requireActivity()
            val prefs = getPrefs(activity)
            // -1 marks a missing message id; the text view is then left without text.
            val msgId = if (args.containsKey("dlg.msg_id")) args.getInt("dlg.msg_id") else -1
            val prefKey: String? = args.getString("anno_pkey")
            val containsLinks = args.getBoolean("containsLinks")
            val dlg = Dialog(ContextThemeWrapper(activity, R.style.Base_Theme_AppCompat_Dialog))
            // The title is shown in the layout's own TextView, so the window title bar is removed.
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dlg.setContentView(R.layout.fragment_annotation)

            if (args.containsKey("dlg.title")) {
                (dlg.findViewById(R.id.dialog_title) as TextView).text = args.getString("dlg.title")
            }

            (dlg.findViewById(R.id.button_close) as ImageButton).setOnClickListener { dismissSelf() }
            val txtView = dlg.findViewById(R.id.anno_txt) as TextView
            txtView.movementMethod = ScrollingMovementMethod()

            if (msgId != -1) {
                // The text is parsed as HTML; linked text gets clickable links instead of scrolling.
                txtView.text = HtmlCompat.fromHtml(getString(msgId), HtmlCompat.FROM_HTML_MODE_LEGACY)
                if (containsLinks) txtView.movementMethod = LinkMovementMethod.getInstance()
            }

            val toggleButton = dlg.findViewById(R.id.toggle_dont_show_anno) as CheckBox

            // Uses the same default of true as shouldShow, so the box starts unchecked for a key
            // that was never written.
            toggleButton.isChecked = !prefs.getBoolean(prefKey, true)
            toggleButton.setText(R.string.cap_ds_notshowagain)
            toggleButton.setOnCheckedChangeListener { buttonView, isChecked ->
                this.onDontShowChanged(prefs, toggleButton, prefKey, buttonView, isChecked)
            }

            return dlg
        }
    }
}
