/*
 * Shows a dialog with a start date and an end date that the user can change. Tapping a date opens
 * a DatePickerFragment with this fragment as its target. The picker's result comes back through
 * onActivityResult and rewrites the tapped text view. On OK, both texts are parsed back to
 * timestamps and sent to this fragment's own target fragment. The text views hold the current
 * values, and dateUtils must be set in onCreate before onCreateDialog formats with it.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.geo.DateFormatter
import com.miberen.mapapp.R

/**
 * Creates a dialog where the user can specify the date range.
 */
class DateRangeFragment : DialogFragment() {

    private lateinit var tvDateStart: TextView

    private lateinit var tvDateEnd: TextView

    /**
     * These seed the text views and the pickers; a picked date updates only the text view, not
     * these fields.
     */
    private var startTs = 0L
    private var endTs = 0L

    private lateinit var dateUtils: DateFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle or key both yield 0.
        startTs = arguments?.getLong("start_ts") ?: 0L
        endTs = arguments?.getLong("end_ts") ?: 0L

        dateUtils = DateFormatter(requireContext())
    }

    /**
     * Sends startTs as "data_ts" and the start request code, so the picked value returns to
     * onActivityResult here.
     */
    private fun onStartDateClick(v: View) {
        val frag = DatePickerFragment()
        val bndl = Bundle()
        bndl.putLong("data_ts", startTs)
        frag.arguments = bndl
        frag.setTargetFragment(this, REQCODE_START_DATE)
        frag.show(parentFragmentManager, "datepicker")
    }

    private fun onEndDateClick(v: View) {
        val frag = DatePickerFragment()
        val bndl = Bundle()
        bndl.putLong("data_ts", endTs)
        frag.arguments = bndl
        frag.setTargetFragment(this, REQCODE_END_DATE)
        frag.show(parentFragmentManager, "datepicker")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)

        val inflater = activity.layoutInflater
        val contentView = inflater.inflate(R.layout.date_range, null, false)

        tvDateStart = contentView.findViewById(R.id.tv_date_start)
        tvDateEnd = contentView.findViewById(R.id.tv_date_end)

        showTimestamp(tvDateStart, startTs)
        tvDateStart.setOnClickListener { onStartDateClick(it) }

        showTimestamp(tvDateEnd, endTs)
        tvDateEnd.setOnClickListener { onEndDateClick(it) }

        builder.setView(contentView)

        builder.setTitle("Specify a range")

        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
            onDateRangeConfirmed(dialog, which)
        }

        return builder.create()
    }

    private fun onDateRangeConfirmed(dialog: DialogInterface, which: Int) {
        // With no target fragment, nothing is delivered. Timestamps come from parsing the
        // displayed text, not from startTs or endTs.
        targetFragment?.let { target ->
            val intent = Intent()
            intent.putExtra(EXTRA_START_TS, readTimestamp(tvDateStart))
            intent.putExtra(EXTRA_END_TS, readTimestamp(tvDateEnd))
            target.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
        }
    }

    private fun readTimestamp(tv: TextView): Long {
        return dateUtils.parseDate(tv.text.toString())
    }

    private fun showTimestamp(tv: TextView, ts: Long) {
        tv.text = dateUtils.formatDate(ts)
    }

    /**
     * Non-OK results and unknown request codes change nothing; "data_ts" defaults to 0 when
     * absent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val ts = data!!.getLongExtra("data_ts", 0L)
            when (requestCode) {
                REQCODE_START_DATE -> showTimestamp(tvDateStart, ts)
                REQCODE_END_DATE -> showTimestamp(tvDateEnd, ts)
            }
        }
    }

    companion object {

        /**
         * The request code tells onActivityResult which text view the picker result belongs to.
         */
        const val REQCODE_START_DATE = 169
        const val REQCODE_END_DATE = 170

        /**
         * The result keys match the argument keys read in onCreate, so a returned intent's extras
         * can seed a new instance directly.
         */
        const val EXTRA_START_TS = "start_ts"

        const val EXTRA_END_TS = "end_ts"
    }
}
