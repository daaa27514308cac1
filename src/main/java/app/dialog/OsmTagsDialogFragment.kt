/*
 * Shows the tags of a map object as a sorted two-column list, together with an optional image
 * loaded over HTTP. onCreate reads the tag map from the arguments. onCreateView starts a coroutine
 * that translates keys and values off the main thread, adds a formatted address entry and sorts
 * the result. It then hands the result to SortedMapAdapter and flips from the progress view to the
 * list. An "image" tag, if present, is passed to HTTPLoadingImageView, and onError hides that view
 * again when loading fails.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.geo.AddressFormatter
import app.geo.AppLog
import com.miberen.mapapp.LocalizedStrings
import com.miberen.mapapp.R
import com.miberen.mapapp.view.HTTPLoadingImageView
import com.miberen.mapapp.view.HTTPLoadingImageView.ErrorListener2 as ErrorListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog Fragment to show key/value-pairs from OSM objects (POIs).
 */
class OsmTagsDialogFragment : DialogFragment(), ErrorListener {

    /**
     * Null when the arguments carry no map. In that case onCreateView starts no work, and the
     * flipper stays on its first child.
     */
    private var stringMap: Map<String, String>? = null

    /**
     * Assigned in onCreateView, and onError reads it, which is fine because loading only starts
     * after that assignment.
     */
    private lateinit var httpLoadingImgView: HTTPLoadingImageView

    private fun localizeText(v: String): String {
        // Values containing "addr" or at least 20 characters long are kept as they are, and
        // shorter ones go through LocalizedStrings.translate. Example: a 25-character value is
        // returned unchanged, while a 3-character value is translated.
        return if (v.contains("addr") || v.length >= 20) {
            v
        } else {
            LocalizedStrings.translate(v)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            if (args.containsKey(BKEY_STRING_MAP)) {
                // The argument must hold a Map of strings, because any other Serializable makes
                // this cast throw.
                stringMap = args.getSerializable(BKEY_STRING_MAP) as Map<String, String>
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = requireContext()

        val view = inflater.inflate(R.layout.fragment_osm_tags, container, false)
        val flipper = view.findViewById<ViewFlipper>(R.id.viewFlipper)

        httpLoadingImgView = view.findViewById(R.id.httpLoadingImgView)
        // Registers this fragment so that image load failures arrive in onError.
        httpLoadingImgView.errorListener = this

        val rv = view.findViewById<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = LinearLayoutManager(ctx)

        stringMap?.let { stringMap ->
            // Using coroutines to keep the main thread as free as possible!
            // This involves many string operations which should not block the UI
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                // The block returns a SortedMap ordered by case-sensitive natural String
                // comparison of the translated keys. Execution then resumes on the main
                // dispatcher.
                val sortedMap = withContext(Dispatchers.Default) {
                    val values = HashMap<String, String>()
                    for (key in stringMap.keys) {
                        // Keys are stored after translation, so two source keys that translate to
                        // the same text collapse into one entry. The one written last wins.
                        values[LocalizedStrings.translate(key)] = localizeText(stringMap.getValue(key))
                    }
                    // auto-generate a value for an address object
                    val address = AddressFormatter.format(values)
                    // AddressFormatter sees the already translated map. A blank result adds
                    // nothing, and otherwise the result replaces any entry under the translated
                    // "address" key.
                    if (address.isNotBlank()) {
                        values[LocalizedStrings.translate("address")] = address
                    }
                    // sort it
                    values.toSortedMap()
                }

                // Runs on the main thread, so the views may be touched here. The coroutine is tied
                // to viewLifecycleOwner and is cancelled if the view is destroyed first.
                rv.adapter = SortedMapAdapter(LayoutInflater.from(ctx), sortedMap)

                // After building the stuff: get from the progress to the RecyclerView
                flipper.displayedChild = 1
            }

            // The raw "image" value is used, untranslated. The view is made visible before
            // loading; onError hides it again if loading fails.
            if (stringMap.containsKey("image")) {
                httpLoadingImgView.visibility = View.VISIBLE
                // Runs before the queued coroutine body, so the image can start loading before the
                // list is ready.
                httpLoadingImgView.imageURL = stringMap["image"]
            }
        }

        return view
    }

    override fun onError(errMsg: String) {
        AppLog.debugLog(errMsg)
        // GONE rather than INVISIBLE, so the failed image no longer takes up layout space.
        httpLoadingImgView.visibility = View.GONE
    }

    private class KeyValueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val keyView: TextView = itemView.findViewById(R.id.tv_key)
        val valueView: TextView = itemView.findViewById(R.id.tv_value)
    }

    private class SortedMapAdapter(private val inflater: LayoutInflater, private val sortedMap: Map<String, String>) :
        RecyclerView.Adapter<KeyValueViewHolder>() {

        /**
         * Copied once in the sorted map's order, so position n shows the n-th key.
         */
        private val keys = sortedMap.keys.toList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyValueViewHolder {
            val view = inflater.inflate(R.layout.row_simple_key_value, parent, false)
            return KeyValueViewHolder(view)
        }

        override fun getItemCount(): Int {
            return keys.size
        }

        override fun onBindViewHolder(holder: KeyValueViewHolder, position: Int) {
            val key = keys[position]
            // Cannot miss, because every entry in keys came from this map.
            val value = sortedMap.getValue(key)

            holder.keyView.text = key
            holder.valueView.text = value
        }

    }

    companion object {
        /**
         * Argument key under which the tag map is expected as a Serializable.
         */
        private const val BKEY_STRING_MAP = "stringMap"
    }

}
