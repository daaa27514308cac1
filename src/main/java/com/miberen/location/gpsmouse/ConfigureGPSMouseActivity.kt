/*
 * Shows which Bluetooth GPS mouse checks pass and steers the user toward a usable setup. onCreate
 * either runs the checks or requests Bluetooth permissions with code 4565, and a granted result
 * re-enters runChecks. runChecks computes the state on the IO dispatcher, fills the RecyclerView
 * with StateItems through StateAdapter, then tries to enable a disabled adapter or opens the
 * device selection dialog, and refreshes the menu. The shared field state decides whether the menu
 * item that opens TestGPSMouseReadActivity is visible. Choosing a device saves its name to default
 * shared preferences and runs the checks again.
 */
package com.miberen.location.gpsmouse

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gps.bluetooth.BluetoothGpsHelper
import gps.bluetooth.DeviceClickListener
import com.miberen.mapapp.R
import gps.bluetooth.SelectBTGPSMouseDialogFragment
import com.miberen.mapapp.BaseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigureGPSMouseActivity : BaseActivity(), DeviceClickListener {

    /**
     * Used by runChecks to compute the state and the row labels.
     */
    private val checks = BluetoothGpsHelper()
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView
    /**
     * Written by each runChecks call. It starts as Ready, so the test-read menu item is visible
     * until the first check has finished.
     */
    private var state: BluetoothGpsHelper.State = BluetoothGpsHelper.State.Ready

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configure_gps_mouse)

        recyclerView = findViewById<RecyclerView>(R.id.recyclerview).apply {
            layoutManager = LinearLayoutManager(this@ConfigureGPSMouseActivity)
        }
        emptyView = findViewById(android.R.id.empty)

        if (BluetoothGpsHelper.hasBluetoothPermission(this)) {
            runChecks()
        } else {
            // 4565 must match the code tested in onRequestPermissionsResult. The checks do not run
            // here, so the list stays empty until permission is granted.
            BluetoothGpsHelper.requestBluetoothPermissions(this, 4565)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Id 1 is the id that onOptionsItemSelected and onPrepareOptionsMenu look up. The item
        // starts hidden, and onPrepareOptionsMenu sets its real visibility.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_test_read).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                startActivity(Intent(this, TestGPSMouseReadActivity::class.java))
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(1)?.apply {
            // Only the Ready state exposes the test-read screen. runChecks calls
            // invalidateOptionsMenu so that this runs again with the new state.
            isVisible = state == BluetoothGpsHelper.State.Ready
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result, as from a cancelled request, leaves the screen unchanged.
        if (grantResults.isEmpty()) return

        // Only the first grant result is checked, so any further permissions in the request do not
        // affect the decision.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 4565) {
            runChecks()
        }
    }

    override fun onDeviceSelected(btDevice: BluetoothDevice) {
        // Stores the device name, not its address, under the key "bt_gps_mouse_name". apply saves
        // it asynchronously.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
            .putString("bt_gps_mouse_name", btDevice.name)
            .apply()
        Toast.makeText(this, btDevice.name, Toast.LENGTH_SHORT).show()
        runChecks()
    }

    private fun runChecks() {
        val ctx = applicationContext

        // A new scope is created on each call. Code outside withContext runs on the main thread,
        // so the adapter and dialog work below touches views safely from the UI thread.
        CoroutineScope(Dispatchers.Main).launch {

            // Filled only inside the IO block and read only after that block returns.
            val stateItems = mutableListOf<StateItem>()

            // determine the state and collect the list entries off the main thread
            withContext(Dispatchers.IO) {
                state = checks.getState(ctx)
                if (state == BluetoothGpsHelper.State.Ready) {
                    val gpsMouseDeviceName = checks.getConfiguredDeviceName(ctx) ?: ""
                    // In the Ready state the first row carries the configured name under the
                    // NotConfigured state. Because success defaults to true, it shows the ok icon.
                    stateItems.add(StateItem(BluetoothGpsHelper.State.NotConfigured, gpsMouseDeviceName))

                    // These four states are listed as passed checks. Each one gets a label from
                    // getStateText with the success flag set to true.
                    val fallbackStates = arrayOf(
                        BluetoothGpsHelper.State.BluetoothNotAvailable,
                        BluetoothGpsHelper.State.BluetoothDisabled,
                        BluetoothGpsHelper.State.NotPaired,
                        BluetoothGpsHelper.State.PermissionsNotGranted,
                    )
                    fallbackStates.forEach {
                        val stateLabel = checks.getStateText(ctx, it, true)
                        stateItems.add(StateItem(it, stateLabel))
                    }
                } else {
                    // Any other state produces a single row marked failed, so the adapter shows
                    // the error icon for it.
                    val stateMsg = checks.getStateText(ctx, state)
                    stateItems.add(StateItem(state, stateMsg, false))
                }
            }

            // A new adapter replaces the previous one on every run.
            recyclerView.adapter = StateAdapter(ctx, stateItems)

            when (state) {
                BluetoothGpsHelper.State.BluetoothDisabled -> {
                    // Acts only if an adapter exists and is off. It re-runs the checks only when
                    // the request to enable it was accepted.
                    if (BluetoothAdapter.getDefaultAdapter()?.isEnabled == false) {
                        if (BluetoothAdapter.getDefaultAdapter().enable()) runChecks()
                    }
                }

                BluetoothGpsHelper.State.NotConfigured -> {
                    // A new dialog is shown with the tag "dlg" on every run that ends in
                    // NotConfigured.
                    SelectBTGPSMouseDialogFragment().show(supportFragmentManager, "dlg")
                }

                else -> {}
            }

            invalidateOptionsMenu()
        }
    }

    /**
     * Row model. success defaults to true, and the adapter reads only the state and the flag.
     */
    class StateItem(private val state: BluetoothGpsHelper.State, private val label: String, private val success: Boolean = true) {
        fun getState() = state
        fun isSuccess() = success
    }

    class StateAdapter(private val context: Context, private val stateItems: List<StateItem>) : RecyclerView.Adapter<StateAdapter.ItemViewHolder>() {

        class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val label = itemView.findViewById<TextView>(R.id.tv_label)
            private val iconView: View = itemView.findViewById(R.id.icon)

            fun getIcon(): View = iconView

            fun getLabel(): TextView = label
        }

        private val checks = BluetoothGpsHelper()

        /**
         * Both drawables are loaded once per adapter and shared by all rows.
         */
        private val errorIcon = ContextCompat.getDrawable(context, R.drawable.ic_error)
        private val okIcon = ContextCompat.getDrawable(context, R.drawable.ic_ok)

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = stateItems[position]
            // the shown label is derived from the item's state, not from its stored label
            holder.getLabel().text = checks.getStateText(context, item.getState(), item.isSuccess())
            // The icon is set as the view background, not as an image source.
            holder.getIcon().background = if (item.isSuccess()) okIcon else errorIcon
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_gps_mouse_state, parent, false)
            return ItemViewHolder(itemView)
        }

        override fun getItemCount(): Int = stateItems.size

    }
}
