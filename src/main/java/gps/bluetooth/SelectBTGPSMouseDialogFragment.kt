/*
 * Dialog that lists bonded Bluetooth devices for which BluetoothGpsHelper.hasSppUuid is true, and
 * routes the user's pick to a listener or to preferences. onCreateView inflates the layout and
 * binds the views before it starts the scan. The scan filters devices on the IO dispatcher and
 * fills the list back on the main thread.
 */
package gps.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R

class SelectBTGPSMouseDialogFragment : DialogFragment() {

    private lateinit var btMan: BluetoothManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView

    private fun getDeviceList() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Without a Bluetooth adapter, a message goes into the empty view and no scan runs.
        if (bluetoothAdapter == null) {
            tvEmpty.text = "No bluetooth adapter"
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            // Reading the bonded devices and checking each one runs off the main thread. Only the
            // resulting list comes back to update the views.
            val devList = withContext(Dispatchers.IO) {
                val pairedDevices = bluetoothAdapter.bondedDevices
                val result = ArrayList<BluetoothDevice>()
                if (pairedDevices.isNotEmpty()) {
                    pairedDevices.forEach { btDevice ->
                        if (BluetoothGpsHelper.hasSppUuid(btDevice)) {
                            result.add(btDevice)
                        }
                    }
                }
                result
            }
            if (devList.isNotEmpty()) {
                val adapter = DeviceListAdapter(btMan, devList)
                adapter.setOnDeviceClickListener(object : DeviceClickListener {
                    override fun onDeviceSelected(btDevice: BluetoothDevice) {
                        // A selection goes first to the target fragment, then to the hosting
                        // activity, whichever implements DeviceClickListener. Otherwise the device
                        // name is saved as the "bt_gps_mouse_name" preference. The dialog is
                        // dismissed in every case.
                        val frag = targetFragment
                        val ctx = activity
                        if (frag is DeviceClickListener) {
                            frag.onDeviceSelected(btDevice)
                        } else if (ctx is DeviceClickListener) {
                            ctx.onDeviceSelected(btDevice)
                        } else {
                            context?.let {
                                PreferenceManager.getDefaultSharedPreferences(it)
                                    .edit().putString("bt_gps_mouse_name", btDevice.name).apply()
                                Toast.makeText(it, "Device set", Toast.LENGTH_SHORT).show()
                            }
                        }
                        dismiss()
                    }
                })
                recyclerView.adapter = adapter
                // The empty view is hidden only when devices were found. Otherwise it stays
                // visible and shows a message.
                tvEmpty.visibility = View.GONE
            } else {
                tvEmpty.text = "No connected BT devices found."
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dialog_bt_gps_mouse, container, false)
        btMan =
            requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        tvEmpty = rootView.findViewById(android.R.id.empty)

        // Must run after the three lateinit fields are set, because the scan writes to tvEmpty and
        // recyclerView and passes btMan to the adapter.
        getDeviceList()

        return rootView
    }
}
