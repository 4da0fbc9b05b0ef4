/*
 * The start: does the phone's part in Robolectric. Starts the site stand-in, registers the
 * provider stand-ins, launches MainActivity, places one of each widget, lets the background work
 * finish, then saves PNGs of the screen and the widgets under target/start/ and prints their texts.
 * Run: mvn -q test -Dtest=DeviceStart
 */
package com.telviren.haoli.stubs

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.telviren.haoli.MainActivity
import com.telviren.haoli.R
import com.telviren.haoli.widget.Widget2x1
import com.telviren.haoli.widget.Widget2x2
import com.telviren.haoli.widget.Widget4x2
import com.telviren.haoli.widget.Widget4x2Flow
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class DeviceStart {

    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        Device.boot()
        val before = Device.threads()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity: Activity = controller.get()
        Device.settle(before)

        val mgr = shadowOf(AppWidgetManager.getInstance(activity))
        val widgets = listOf(
            Triple("widget_4x2", Widget4x2::class.java, R.layout.widget_v2_4x2),
            Triple("widget_4x2flow", Widget4x2Flow::class.java, R.layout.widget_v2_4x2flow),
            Triple("widget_2x2", Widget2x2::class.java, R.layout.widget_v2_2x2d),
            Triple("widget_2x1", Widget2x1::class.java, R.layout.widget_v2_2x1b),
        ).map { (name, cls, layout) -> name to mgr.createWidgets(cls, layout, 1)[0] }
        Device.settle(before)

        val root = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        save("main", root, activity.resources.displayMetrics.widthPixels, 0)
        val dp = activity.resources.displayMetrics.density
        val sizes = mapOf("widget_4x2" to (320 to 200), "widget_4x2flow" to (320 to 260), "widget_2x2" to (170 to 170), "widget_2x1" to (170 to 80))
        for ((name, id) in widgets) {
            val (w, h) = sizes.getValue(name)
            save(name, mgr.getViewFor(id), (w * dp).toInt(), (h * dp).toInt())
        }
    }

    /** Lays [v] out at [w] × [h] px (h = 0: its own height), writes target/start/[name].png, prints its texts. */
    private fun save(name: String, v: View, w: Int, h: Int) {
        val hSpec = if (h == 0) View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) else View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), hSpec)
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        val bmp = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(if (name == "main") Color.WHITE else Color.rgb(0x5E, 0x6B, 0x7A))
        v.draw(Canvas(bmp))
        val file = File(out, "$name.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${file.path}, ${bmp.width}×${bmp.height})")
        Device.texts(v).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
