/*
 * Opens an expandable list dialog built from the app's groups map, with the multi-selection flag
 * off, a Search button label and the caller's action code. It also passes along the search
 * location when one is given.
 */
package geocode

import android.content.Intent
import android.location.Location
import android.os.Bundle
import app.dialog.ExpandableListViewDialogFragment
import app.geo.FragmentLauncher
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R
import core.AppHolder

object SearchPickerLauncher {
    fun launchPicker(activity: BaseMapActivity, action: Int, searchLocation: Location?) {
        val ctx = activity.applicationContext

        val preferredGroups =
            ExpandableListViewDialogFragment.GroupData.fromMap(AppHolder.instance.get(ctx).groupsMap())

        val dlgFrag = ExpandableListViewDialogFragment()
        val args = Bundle()
        args.putBoolean("multislct", false)
        args.putParcelable("groups", preferredGroups)
        args.putString("bt.pos.txt", ctx.getString(R.string.search))
        args.putInt("action", action)
        // The location becomes the "searchLoc" extra of an Intent stored under "returnData". With
        // no location, that argument is left out.
        searchLocation?.let {
            val callerIntent = Intent()
            callerIntent.putExtra("searchLoc", it)
            args.putParcelable("returnData", callerIntent)
        }
        dlgFrag.arguments = args

        FragmentLauncher.launch(activity, dlgFrag)
    }
}
