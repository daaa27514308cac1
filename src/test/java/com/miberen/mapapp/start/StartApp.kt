package com.miberen.mapapp.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * The README's start command: starts the app under Robolectric as Android does (the manifest's
 * Application, then the launcher activity, or the activity that the given intent resolves to),
 * follows each activity that the one on screen starts, and prints the activity on screen with its
 * visible text, then writes a screenshot. System properties: start.action, start.data,
 * start.extras (key=value,...), start.click (the text of a button to press, then go on),
 * start.png (the screenshot's path).
 */
fun main() {
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    private fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }

    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        prop("start.action")?.let { intent = Intent(it).setPackage(app.packageName) }
        prop("start.data")?.let { intent.data = Uri.parse(it) }
        prop("start.extras")?.split(',')?.forEach { kv ->
            val (k, v) = kv.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            intent.putExtra(k, v)
        }
        if (intent.component == null) {
            intent.component = app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.let { android.content.ComponentName(it.packageName, it.name) }
        }
        var activity = launch(intent)
        var clicked = prop("start.click") == null
        while (true) {
            if (!clicked) {
                clicked = true
                val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
                    ?: activity.window.decorView
                findButton(root, prop("start.click")!!)?.performClick()
                    ?: println("no button '${prop("start.click")}' on screen")
                settle()
            }
            val next = shadowOf(activity).nextStartedActivity ?: break
            if (next.component?.packageName != app.packageName) {
                println("started outside the app: $next")
                break
            }
            activity = launch(next)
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

    private fun findButton(v: View, text: String): View? {
        if (v is Button && v.isShown && v.text.toString().equals(text, ignoreCase = true)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findButton(v.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun texts(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    private fun report(activity: Activity) {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("on screen: ${activity.javaClass.name}" + (dialog?.let { " with dialog ${it.javaClass.name}" } ?: ""))
        val lines = mutableListOf<String>()
        texts(activity.window.decorView, lines)
        dialog?.window?.decorView?.let { texts(it, lines) }
        lines.forEach { println("  text: $it") }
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
