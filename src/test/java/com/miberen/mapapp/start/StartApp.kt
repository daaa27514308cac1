package com.miberen.mapapp.start

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.android.vending.billing.BillingServiceStandIn
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * The README's start command: starts the app under Robolectric as Android does (the manifest's
 * Application and content providers, then the launcher activity, or the activity that the given intent resolves to),
 * follows each activity that the one on screen starts, and prints the activity on screen with its
 * visible text (and the pages its web views show), then writes a screenshot. The device has the
 * Play Store (its billing service answers through a stand-in; it sells nothing here) and free storage. System
 * properties: start.action, start.data, start.type (the data's MIME type), start.extras (key=value,...), start.click (the texts of
 * buttons, rows or menu items to press one after another, comma-separated, each on the screen then shown),
 * start.png (the screenshot's path).
 */
fun main() {
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** As on Android, binding to one of the app's own services creates it first (the start's [StartRun.service]). */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class BindCreatesService : ShadowContextImpl() {
    @Implementation
    override fun bindService(service: Intent, conn: android.content.ServiceConnection, flags: Int): Boolean {
        StartRun.current?.service(service)
        return super.bindService(service, conn, flags)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [BindCreatesService::class])
class StartRun {
    companion object { var current: StartRun? = null }

    private fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }

    private fun settle() {
        repeat(20) {
            idle()
            Thread.sleep(50)
        }
    }

    private val services = mutableMapOf<String, Service>()
    private var startId = 0

    /** Runs the main looper as 50 ms pass, then does what Android does with the services the app started. */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            service(started)?.onStartCommand(started, 0, ++startId)
        }
    }

    /** The app's own service that [intent] names, created (and its binder handed to bindService) on first use. */
    fun service(intent: Intent): Service? {
        val app = RuntimeEnvironment.getApplication()
        val cn = intent.component?.takeIf { it.packageName == app.packageName } ?: return null
        return services.getOrPut(cn.className) {
            println("starting service ${cn.className}")
            val s = Robolectric.buildService(Class.forName(cn.className).asSubclass(Service::class.java), intent).create().get()
            // a later bindService gets this service's binder
            shadowOf(app).setComponentNameAndServiceForBindService(cn, s.onBind(intent))
            s
        }
    }

    @Test
    fun start() {
        current = this
        val app = RuntimeEnvironment.getApplication()
        // a phone with the Play Store, whose billing service resolves, and with free storage
        val billing = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        shadowOf(app.packageManager).addResolveInfoForIntent(billing, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.android.vending"; name = "BillingService" }
        })
        val billingService = android.content.ComponentName("com.android.vending", "BillingService")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(billing).setComponent(billingService),
            billingService, BillingServiceStandIn())
        ShadowStatFs.registerStats("/", 100_000, 50_000, 50_000)
        // as Android does when the process starts, the manifest's content providers are created
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }

        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        prop("start.action")?.let { intent = Intent(it).setPackage(app.packageName) }
        prop("start.data")?.let { intent.data = Uri.parse(it) }
        prop("start.type")?.let { intent.setDataAndType(intent.data, it) }
        prop("start.extras")?.split(',')?.forEach { kv ->
            val (k, v) = kv.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            intent.putExtra(k, v)
        }
        if (intent.component == null) {
            intent.component = app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.let { android.content.ComponentName(it.packageName, it.name) }
        }
        val clicks = prop("start.click")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty().toMutableList()
        val clicked = clicks.isNotEmpty()
        var activity = launch(intent)
        while (true) {
            var next = shadowOf(activity).nextStartedActivity
            if (next == null && clicks.isEmpty() && clicked) {
                // the last press may start work on worker threads that ends in the next activity,
                // or in a dialog that stays up (one that closes by itself doesn't count)
                val dialog = ShadowDialog.getLatestDialog()
                val end = System.currentTimeMillis() + 30_000
                var shownSince = Long.MAX_VALUE
                while (next == null && System.currentTimeMillis() < end) {
                    idle()
                    Thread.sleep(50)
                    next = shadowOf(activity).nextStartedActivity
                    val latest = ShadowDialog.getLatestDialog()
                    if (latest !== dialog && latest?.isShowing == true) {
                        shownSince = minOf(shownSince, System.currentTimeMillis())
                        if (System.currentTimeMillis() - shownSince > 3_000) break
                    } else shownSince = Long.MAX_VALUE
                }
            }
            if (next != null) {
                if (next.component?.packageName != app.packageName) {
                    println("started outside the app: $next")
                    break
                }
                activity = launch(next)
                continue
            }
            if (clicks.isEmpty()) break
            val text = clicks.removeAt(0)
            val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
                ?: activity.window.decorView
            if (press(root, activity, text)) println("pressing '$text'") else println("no button '$text' on screen")
            settle()
        }
        report(activity)
    }

    private fun launch(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        println("starting ${cls.name}")
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        settle()
        return activity
    }

    /** Presses the button with [text]; else the row or clickable view that shows it; else the options menu's item of that title. */
    private fun press(root: View, activity: Activity, text: String): Boolean {
        find(root) { it is Button && it.text.toString().equals(text, ignoreCase = true) }?.let { it.performClick(); return true }
        var v: View? = find(root) { it is TextView && it.text.toString().equals(text, ignoreCase = true) }
        while (v != null) {
            val parent = v.parent as? View
            if (parent is android.widget.AdapterView<*>) {
                val position = parent.getPositionForView(v)
                return parent.performItemClick(v, position, parent.getItemIdAtPosition(position))
            }
            if (v.hasOnClickListeners()) return v.performClick()
            v = parent
        }
        val menu = androidx.appcompat.view.menu.MenuBuilder(activity)
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu)
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu)
        fun item(m: android.view.Menu): android.view.MenuItem? = (0 until m.size()).map { m.getItem(it) }.firstNotNullOfOrNull {
            if (it.isVisible && it.title.toString().equals(text, ignoreCase = true)) it else it.subMenu?.let(::item)
        }
        return item(menu)?.let { activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, it) } ?: false
    }

    private fun find(v: View, test: (View) -> Boolean): View? {
        if (!v.isShown) return null
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
        return null
    }

    private fun texts(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out += "text: " + v.text
        if (v is WebView) shadowOf(v).lastLoadedUrl?.let { out += "web page: $it" }
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    private fun report(activity: Activity) {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("on screen: ${activity.javaClass.name}" + (dialog?.let { " with dialog ${it.javaClass.name}" } ?: ""))
        val lines = mutableListOf<String>()
        texts(activity.window.decorView, lines)
        dialog?.window?.decorView?.let { texts(it, lines) }
        lines.forEach { println("  $it") }
        val decor = activity.window.decorView
        val w = decor.width.coerceAtLeast(320)
        val h = decor.height.coerceAtLeast(480)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        decor.draw(canvas)
        dialog?.window?.decorView?.let { d ->
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate(((w - d.width) / 2).toFloat(), ((h - d.height) / 2).toFloat())
            d.draw(canvas)
            canvas.restore()
        }
        val file = File(prop("start.png") ?: "target/start.png")
        file.absoluteFile.parentFile.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
