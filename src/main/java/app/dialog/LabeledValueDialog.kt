/*
 * Shows a JSON object's key/value pairs as a scrolling list of label and value rows in a dialog.
 * The companion splits the JSON into two parallel string lists and stores them in a Bundle under
 * "labels" and "values". That Bundle must be set as the fragment's arguments before the dialog is
 * shown. onCreateView reads both lists back, pairs them by index and hands the pairs to an
 * adapter, which binds each pair to one row's two text views.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R
import org.json.JSONObject
import kotlin.math.min

/**
 * Utility dialog for labeled value objects.
 *
 * Initialize a [DialogFragment] with the arguments from [LabelBundles.toBundle].
 */
class LabeledValueDialog : DialogFragment() {
  private data class LabeledValue(val label: String, val value: String)

  private class LabelAdapter(private val inflater: LayoutInflater, private val labeledValues: List<LabeledValue>) : RecyclerView.Adapter<LabelAdapter.LabelHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelHolder {
      val view = inflater.inflate(R.layout.item_labeled_value, parent, false)
      return LabelHolder(view)
    }

    override fun getItemCount(): Int {
      return labeledValues.size
    }

    override fun onBindViewHolder(holder: LabelHolder, i: Int) {
      val labeledValue = labeledValues[i]
      holder.labelView.text = labeledValue.label
      holder.valueView.text = labeledValue.value
    }

    class LabelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val labelView = itemView.findViewById<TextView>(R.id.label)
      val valueView = itemView.findViewById<TextView>(R.id.value)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.dialog_labeled_values, container, false)
    val context = requireContext()

    // Main list view.
    val mainView = view.findViewById<RecyclerView>(R.id.labeled_values_list)
    mainView.layoutManager = LinearLayoutManager(context)

    // Get labeled values from arguments.
    arguments?.let { args ->
      val labels = args.getStringArrayList("labels")
      val values = args.getStringArrayList("values")
      val labeledValues = ArrayList<LabeledValue>()

      // If either list is missing, the adapter still gets set, but with an empty list, so no error
      // is raised.
      if ((labels != null) && (values != null)) {
        // Rows stop at the shorter list, so 3 labels and 2 values give 2 rows and the third label
        // is dropped.
        val count = min(labels.size, values.size)

        for (i in 0 until count) {
          labeledValues.add(
            LabeledValue(
              labels[i],
              values[i]
            )
          )
        }
      }

      mainView.adapter = LabelAdapter(requireActivity().layoutInflater, labeledValues)
    }

    return view
  }

  /**
   * Helper for LabeledValueDialog.
   */
  companion object LabelBundles {
    fun toBundle(json: JSONObject): Bundle {
      val ( labels, values ) = splitJsonEntries(json)

      return Bundle().also {
        it.putStringArrayList("labels", labels)
        it.putStringArrayList("values", values)
      }
    }

    private fun splitJsonEntries(json: JSONObject): Pair<ArrayList<String>, ArrayList<String>> {
      val labels = ArrayList<String>()
      val values = ArrayList<String>()

      // The label and value for a key are added in the same step, so index i in both lists refers
      // to the same key, in the order the JSONObject iterates its keys.
      json.keys().forEach { key ->
        labels += key
        // Every value becomes text through toString, so a nested object or array shows as its JSON
        // text and a number shows in its printed form.
        values += json.get(key).toString()
      }

      return labels to values
    }
  }
}
