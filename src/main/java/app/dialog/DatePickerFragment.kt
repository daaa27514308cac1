/*
 * Shows a date picker seeded from a millisecond timestamp and returns the chosen date as a
 * timestamp to the target fragment, using the "data_ts" key both in the arguments and in the
 * result Intent.
 */
package app.dialog

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        // With no arguments or no "data_ts" entry the picker opens on today.
        val d = if (args != null && args.containsKey("data_ts")) {
            args.getLong("data_ts")
        } else {
            System.currentTimeMillis()
        }

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = d
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return DatePickerDialog(requireContext(), this, year, month, day)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val target = targetFragment
        if (target != null) {
            // Starting from now keeps the current time of day in the result; only the year,
            // zero-based month and day come from the picker.
            val cal = Calendar.getInstance()
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val retVals = Intent()
            retVals.putExtra("data_ts", cal.time.time)
            target.onActivityResult(targetRequestCode, Activity.RESULT_OK, retVals)
        }
    }

    companion object
}
