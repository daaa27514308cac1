/*
 * Base activity that tracks a dirty flag and guards leaving with a save-or-discard dialog. Setting
 * dirty rebuilds the menu, so the single save item is shown only while there are changes. Back and
 * the home arrow both go through confirmExit, which finishes at once when nothing is dirty. The
 * same id, 1609, serves as both the save menu item and the dialog action code, and subclasses
 * supply saveChanges.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.dialog.AlertDialogFragment
import app.geo.DialogHelper

/**
 * Activity to have a framework to save changes the user did in some way.
 *
 */
abstract class UnsavedChangesActivity: AppCompatActivity(), AlertDialogFragment.Callback {

    companion object {
        private const val ACTION_SAVE_CHANGES = 1609
    }

    /**
     * The menu is invalidated only on an actual change, so repeated markDirty calls do not rebuild
     * it.
     */
    var dirty: Boolean = false
        set(newDirtyState) {
            if (field != newDirtyState) {
                field = newDirtyState
                invalidateOptionsMenu()
            }
        }

    fun markDirty() {
        dirty = true
    }

    abstract fun saveChanges()

    /**
     * A positive answer calls saveChanges and a negative one finishes. No finish follows
     * saveChanges here, so the activity stays open unless the subclass closes it.
     */
    private fun confirmExit() {
        if (dirty) {
            val df = AlertDialogFragment()
            val b = Bundle()
            b.putString("bt.pos.txt", getString(R.string.save))
            b.putString("bt.neg.txt", getString(R.string.discard))
            b.putString("title", getString(R.string.unsavedChangesTitle))
            b.putString("msg", getString(R.string.unsavedChangesMessage))
            b.putInt("action", ACTION_SAVE_CHANGES)
            df.arguments = b
            DialogHelper.showInActivity(this, df)
        } else finish()
    }

    override fun onPositive(actionCode: Int, data: Intent?) {
        when(actionCode) {
            ACTION_SAVE_CHANGES -> saveChanges()
        }
    }

    override fun onNegative(actionCode: Int, data: Intent?) {
        when(actionCode) {
            ACTION_SAVE_CHANGES -> finish()
        }
    }

    override fun onNeutral(actionCode: Int) {
        //no op
    }

    override fun onDismissed(actionCode: Int) {
        //no op
    }

    override fun onBackPressed() {
        confirmExit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, ACTION_SAVE_CHANGES, Menu.NONE, R.string.save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // A click while nothing is dirty does nothing but is still consumed.
            ACTION_SAVE_CHANGES -> {
                if (dirty) {
                    saveChanges()
                }
                true
            }
            android.R.id.home -> {
                confirmExit()
                true
            }
            else -> false
        }
    }

    /**
     * findItem is used without a null check, so a subclass that overrides onCreateOptionsMenu must
     * still add the save item.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(ACTION_SAVE_CHANGES).setVisible(dirty)
        return true
    }
}
