/*
 * Shows a dialog for entering a name and description, and optionally picking a parent folder. The
 * input either goes to the host activity or is written into a stored route. onCreate reads the
 * arguments and loads the route named by `_id` from RouteStore. onCreateDialog then builds the
 * view, prefills it, and wires the buttons and listeners. The Save button, or Done on the
 * description keyboard, leads to saveEntry, which picks the path from
 * `store_with_on_finish_listener`.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import app.geo.AppLog
import app.geo.ScreenUtils
import app.layers.RouteStore
import app.track.BrowseItem
import app.track.Marker
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ItemAdapter
import app.dialog.NameInputDialog.NameSelectionListener

/**
 * A [DialogFragment] for a common 'Enter the name of something' dialog.
 *
 *
 * If `store_with_on_finish_listener` is set, the parent activity needs to implement the
 * [NameInputDialog.NameSelectionListener] to receive the output of the user's input.
 *
 *
 * Pass a [Bundle] to the fragment. Following keys are used:
 *
 *  * title: Optional. String.
 *  * cnclbl: Optional. Boolean. Default is true. Is the dialog cancelable?
 *  * bt.neg.txt: If a negative/cancel button text is required/wanted, pass this key with a proper string.
 *  *
 * show_open_settings_bt: Optional. Boolean. Show button to open general app-settings.
 *  *
 * action pass an action to identify the action when a callback occurs. Default: -1.
 *  * name.sug A name suggestion for the name-field.
 *  * xtra: optional Bundle to be given back if selection is made.
 *
 *
 * On confirmation onNameSelected of the activity is called, otherwise the route given by `_id` is updated.
 */

class EnterNameDialogFragment : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {

    private lateinit var nameInput: EditText
    private lateinit var descInput: EditText

    private var okButton: Button? = null
    private lateinit var folderSpinner: AppCompatSpinner
    private lateinit var folderGroup: View

    private lateinit var routeManager: RouteStore
    /**
     * Route loaded in onCreate from the `_id` argument; it stays null when no id is given, and
     * then saving only shows the toast and closes.
     */
    private var track: Marker? = null
    /**
     * Passed back unchanged to onNameSelected; it is -1 when the `action` argument is absent.
     */
    private var action: Int = -1

    /**
     * Holds the `xtra` Bundle from the arguments; when it is absent, saveEntry builds a new Bundle
     * on every save.
     */
    private var extras: Bundle? = null

    /**
     * Chooses the save path: true hands the input to the activity, false updates the loaded route.
     */
    private var storeWithOnFinishListener = false

    /**
     * -1 means no folder was picked, for example when the folder list is empty and the spinner is
     * never wired.
     */
    private var parentFolderId : Long = -1L
    private fun setParentFolderId (folderId: Long) {
        parentFolderId = folderId
    }

    private fun saveEntry() {
        if (storeWithOnFinishListener) {
            val a = activity
            if (a is NameSelectionListener) {
                val extras = this.extras ?: Bundle()

                // When `xtra` was given, these keys are written into that same Bundle object, so a
                // later save overwrites them.
                extras.putString("desc", descInput.text.toString().trim())
                extras.putLong("parentFolderId", parentFolderId)

                // The third argument is always null here, and the name is trimmed, so "  Trip "
                // arrives as "Trip".
                a.onNameSelected(
                    action,
                    nameInput.text.toString().trim(),
                    null,
                    extras
                )
            } else {
                // Listener mode requires the host activity to implement NameSelectionListener;
                // otherwise saving throws rather than silently dropping the input.
                throw IllegalStateException("activity is not of type EnterNameDialogListener")
            }
        } else {
            saveTrackAndDismiss()
        }
    }

    private fun hideKeyboardAndSave(c: Context?, di: DialogInterface, id: Int) {
        // The keyboard is hidden before saving so it does not stay open after the dialog closes.
        ScreenUtils.hideKeyboard(c!!, nameInput)
        saveEntry()
    }

    private fun openSettings(c: Context?, di: DialogInterface, id: Int) {
        try {
            // The settings activity class is looked up by the name stored in a string resource; if
            // it can't be found, the error is logged and nothing opens.
            val cls = Class.forName(getString(R.string.settings_activity_class))
            val intent = Intent(c, cls)
            activity?.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            AppLog.logError(e)
        }

    }

    private fun dismissOnCancel(di: DialogInterface, id: Int) {
        dialog?.dismiss()
    }

    private fun bindPositiveButton(di: DialogInterface) {
        // Runs from the show listener because the dialog's buttons exist only once it is shown.
        // The button is enabled only in listener mode, so renaming a route requires an edit first.
        okButton = (di as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        okButton?.isEnabled = storeWithOnFinishListener
    }

    private fun saveTrackAndDismiss() {
        val track = this.track
        if (track != null) {
            track.name = nameInput.text.toString().trim()
            track.description = descInput.text.toString().trim()

            routeManager.updateRouteInfo(track)
        }

        // The toast and the dismiss happen even when no route was loaded.
        Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show()
        dialog?.dismiss()
    }

    override fun afterTextChanged(editable: Editable) {
        // Any change to either field enables Save, and clearing a field does not disable it again.
        okButton?.isEnabled = true
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()

        routeManager = RouteStore.getInstance(ctx)

        val b = arguments
        if (b != null) {
            if (b.containsKey("_id")) {
                val trackId = b.getLong("_id")
                track = routeManager.getRouteInfo(trackId)
            }
            storeWithOnFinishListener = b.getBoolean("store_with_on_finish_listener", false)
            action = b.getInt("action", -1)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = context
        val builder = AlertDialog.Builder(ctx)

        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dlg_enter_name, null)
        nameInput = dialogLayout.findViewById(R.id.et_name)
        descInput = dialogLayout.findViewById(R.id.et_desc)
        folderGroup = dialogLayout.findViewById(R.id.folder_parent)
        folderSpinner = dialogLayout.findViewById(R.id.spinner_folder)

        val track = this.track
        if (track != null) {
            nameInput.setText(track.name)
            descInput.setText(track.description)
        }

        val extras = arguments
        // A name kept in the instance state wins over the `name.sug` argument, and both override
        // the route's name set just above.
        if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
            nameInput.setText(savedInstanceState.getString("name.sug"))
        } else if (extras != null && extras.containsKey("name.sug")) {
            nameInput.setText(extras.getString("name.sug"))
        }

        val folderList = BrowseItem.buildList(routeManager)
        // The folder group is only made visible here, so with no folders it keeps the layout's
        // default visibility and parentFolderId stays -1.
        if (folderList.isEmpty().not()) {
            folderSpinner.adapter = ItemAdapter(ctx!!, folderList, android.R.layout.simple_spinner_item)
            folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // save the id of the selected entry
                    setParentFolderId(id)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            folderGroup.visibility = View.VISIBLE
        }

        // The watchers are added after the prefill, so the setText calls above don't fire
        // afterTextChanged and enable Save.
        nameInput.addTextChangedListener(this)
        descInput.addTextChangedListener(this)
        descInput.setOnEditorActionListener(this)

        builder.setView(dialogLayout)
        // Besides running the save, the click closes the dialog through AlertDialog's default
        // button handling.
        builder.setPositiveButton(R.string.save) { di, id -> hideKeyboardAndSave(ctx, di, id) }

        // Some dialogs need to offer a button to open the general app-settings.
        if (extras != null && extras.getBoolean("show_open_settings_bt")) {
            builder.setNeutralButton(R.string.settings) { di, id -> openSettings(ctx, di, id) }
        }

        if (extras != null) {
            if (extras.containsKey("title")) {
                builder.setTitle(extras.getString("title"))
            }

            if (extras.containsKey("cnclbl")) {
                builder.setCancelable(extras.getBoolean("cnclbl"))
                isCancelable = extras.getBoolean("cnclbl")
            }

            if (extras.containsKey("bt.neg.txt")) {
                // This button only closes the dialog; nothing is saved or reported.
                builder.setNegativeButton(extras.getString("bt.neg.txt")) { di, id -> dismissOnCancel(di, id) }
            }

            if (extras.containsKey("xtra")) {
                // Stored here in onCreateDialog, so extras is still null before the dialog is
                // built.
                this.extras = extras.getBundle("xtra")
            }
        }

        val alertDialog = builder.create()
        alertDialog
            .setOnShowListener { di -> bindPositiveButton(di) }
        return alertDialog
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveEntry()
            // saveEntry dismisses only on the route path, so listener mode closes the dialog here.
            // Returning true consumes the Done action.
            if (storeWithOnFinishListener) {
                dialog?.dismiss()
            }
            return true
        }
        return false
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

    }

    companion object {}
}
