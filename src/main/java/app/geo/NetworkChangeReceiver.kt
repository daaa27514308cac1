/*
 * Tracks the device's network connection and reports when it is lost, gets better or gets worse.
 * Constructing an instance reads the active network, ranks it with getConnectionType and registers
 * itself for connectivity broadcasts on the application context. Each broadcast re-ranks the
 * active network, compares it with the stored rank, calls the Listener, then stores the new info
 * and rank. getStatusText and isConnected read the stored info, and unregister must be called when
 * the owner is done. The companion function checks connectivity once, without an instance, and
 * decides whether an action may go ahead at once or a dialog must be shown first.
 */
package app.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R
import app.dialog.AlertDialogFragment

/**
 * Used to receive network change intents.
 *
 * @param ctx A `Context` to get the connectivity service and to register the receiver with.
 */
class NetworkChangeReceiver(ctx: Context, private val callback: Listener) : BroadcastReceiver() {

    /**
     * Registration in init and unregister both go through this context, because unregisterReceiver
     * needs the same context that registered the receiver.
     */
    private val appContext: Context = ctx.applicationContext
    private val connectivityManager: ConnectivityManager
    /**
     * Info and rank of the network last seen, set in init and replaced at the end of every
     * onReceive; lastType is the baseline for the next upgrade/downgrade comparison.
     */
    private var lastInfo: NetworkInfo?
    private var lastType: Int
    interface Listener {

        /**
         * Implement this for what you want to happen if the connectivity is disconnected.
         */
        fun onDisconnected()

        /**
         * Implement this for what you want to happen if the connectivity has improved.
         * Ie. got 'better'.
         */
        fun onTypeUpgrade()

        /**
         * Implement this for what you want to happen if the connectivity has deteriorated.
         * Ie. got 'worse'.
         */
        fun onTypeDowngrade()
    }

    /**
     * Ranks a network so that a larger number means a better connection: ethernet 10, Wi-Fi and
     * WiMAX 8, mobile 4, and 0 for null, not connected, roaming or any other type. Roaming returns
     * 0 before the type is looked at, so a roaming mobile network ranks the same as offline.
     */
    private fun getConnectionType(ni: NetworkInfo?): Int {
        var type = 0
        if (ni?.isConnected == true) {

            if (ni.isRoaming) return 0

            type = when (ni.type) {
                ConnectivityManager.TYPE_ETHERNET -> 10
                ConnectivityManager.TYPE_WIFI -> 8
                ConnectivityManager.TYPE_WIMAX -> 8
                ConnectivityManager.TYPE_MOBILE -> 4
                else -> 0
            }
        }
        return type
    }

    fun getStatusText(ctx: Context): CharSequence {
        return when {
            // Metered is checked first, so a metered Wi-Fi connection reads as metered rather than
            // Wi-Fi. The metered flag is queried live, while the connected state comes from the
            // stored lastInfo.
            isConnected() && connectivityManager.isActiveNetworkMetered -> ctx.getString(R.string.metered)

            !isConnected() -> ctx.getString(R.string.offline)
            else -> when (lastInfo!!.type) {
                // lastInfo!! above holds because this branch is reached only when isConnected() is
                // true, which needs a non-null lastInfo.
                ConnectivityManager.TYPE_MOBILE -> ctx.getString(R.string.mobile)
                ConnectivityManager.TYPE_WIFI -> ctx.getString(R.string.wifi)
                ConnectivityManager.TYPE_ETHERNET -> ctx.getString(R.string.ethernet)
                else -> ctx.getString(R.string.unknown_type)
            }
        }
    }

    /**
     * Returns the current connected state.
     *
     * @return `true` if connected, `false` otherwise.
     */
    fun isConnected(): Boolean = lastInfo?.isConnected ?: false

    /**
     * Always call this `onDestroy()` for e.g. an associated `Activity`.
     */
    fun unregister() {
        // Must pair with the registration in init; calling it twice, or after the receiver is
        // already unregistered, makes Android's unregisterReceiver throw IllegalArgumentException.
        appContext.unregisterReceiver(this)
    }

    /**
     * Runs after appContext is set by its declaration, so the register call can use it; lastInfo
     * and lastType are set before registering, so the first broadcast has a baseline to compare
     * with.
     */
    init {
        connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        lastInfo = connectivityManager.activeNetworkInfo
        lastType = getConnectionType(lastInfo)

        appContext.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Receives all intents. Do not forget to unregister this receiver when done with it!
     * @see unregister
     */
    override fun onReceive(context: Context, intent: Intent) {
        val info = connectivityManager.activeNetworkInfo
        val type = getConnectionType(info)
        // A no-connectivity broadcast only reports onDisconnected and never an up- or downgrade,
        // but lastType still drops to 0 below, so a later switch to mobile (4 > 0) reports
        // onTypeUpgrade. Example: Wi-Fi 8 to mobile 4 calls onTypeDowngrade, and equal ranks call
        // nothing.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            callback.onDisconnected()
        } else {
            if (type < lastType) callback.onTypeDowngrade()
            if (type > lastType) callback.onTypeUpgrade()
        }
        lastInfo = info
        lastType = type
    }

    companion object {

        /**
         * Returns true only when NetworkUtils.isOnline passes and the active network is connected
         * Wi-Fi or ethernet. Otherwise it shows a dialog and returns false: a plain message when
         * offline, or a yes dialog whose arguments carry dbItemId in returnData and requestCode as
         * action, worded either for roaming/metered or for mobile data.
         */
        fun showNetworkDialogIfNeeded(fragmentActivity: FragmentActivity, dbItemId: Long, requestCode: Int): Boolean {
            val fm = fragmentActivity.supportFragmentManager
            val ctx = fragmentActivity.applicationContext

            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNI = cm.activeNetworkInfo
            val connected = activeNI != null && activeNI.isConnected

            if (!NetworkUtils.isOnline(ctx)) {
                val dlg = DialogHelper.newMessageDialog(ctx.getString(R.string.dlg_no_data_connection_msg))
                // The OK label is set only if the dialog already has arguments; with null
                // arguments the ?. call skips it.
                dlg.arguments?.putString("bt.neg.txt", ctx.getString(android.R.string.ok))
                DialogHelper.showDialog(fm, dlg)
            } else {
                var doIt = false
                if (connected) {
                    if (activeNI!!.type == ConnectivityManager.TYPE_WIFI || activeNI.type == ConnectivityManager.TYPE_ETHERNET) doIt = true
                }

                if (!doIt) {
                    // Reached for connected mobile or other types, and for an unconnected network
                    // that NetworkUtils still reports online; roaming or metered picks the
                    // roaming/metered message, anything else the mobile-data message.
                    if (activeNI?.isRoaming == true || cm.isActiveNetworkMetered) {
                        val dlg = AlertDialogFragment()
                        val args = Bundle()
                        args.putString("msg", ctx.getString(R.string.dlg_roaming_or_metered_msg))
                        args.putString("bt.pos.txt", ctx.getString(R.string.yes))
                        val intent = Intent()
                        intent.putExtra("_id", dbItemId)
                        args.putParcelable("returnData", intent)
                        args.putInt("action", requestCode)
                        dlg.arguments = args
                        DialogHelper.showOrAdd(fm, dlg, true)
                    } else {
                        val dlg = AlertDialogFragment()
                        val args = Bundle()
                        args.putString("msg", ctx.getString(R.string.dlg_mobile_data_msg))
                        args.putString("bt.pos.txt", ctx.getString(R.string.yes))
                        val intent = Intent()
                        intent.putExtra("_id", dbItemId)
                        args.putParcelable("returnData", intent)
                        args.putInt("action", requestCode)
                        dlg.arguments = args
                        DialogHelper.showOrAdd(fm, dlg, true)
                    }
                    return false
                }

                return true
            }
            return false
        }

    }
}
