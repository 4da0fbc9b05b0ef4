/*
 * Shared test scaffolding. AppTest boots Device before every test and resets the statics that
 * outlive a test. Its launch and click helpers wait for background threads, so assertions run on
 * finished work. siteFiles points the shared site at a fresh per-test root. Data builds cn and all
 * JSON in the shapes the app reads.
 */
package com.telviren.haoli

import android.app.AlertDialog
import android.app.Application
import android.view.View
import android.widget.TextView
import com.telviren.haoli.stubs.Device
import com.telviren.haoli.widget.Widgets
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate
import java.time.Year

/** What every app test shares: the device stand-ins, data written for the current year, the screen. */
abstract class AppTest {
    /**
     * Robolectric's application for the running test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Read once per test instance; every date and year in the tests is derived from it.
     */
    val today: LocalDate = LocalDate.now()
    val year = today.year
    val site get() = Device.site

    @Before fun bootDevice() {
        Device.boot()
    }

    /**
     * previewDate and the site's root and down set are statics that live for the whole class
     * loader; without this reset, one test's date, files or failing paths would carry into the
     * next.
     */
    @After fun resetStatics() {
        Widgets.previewDate = null
        site.root = File("stubs/site/www")
        site.down.clear()
    }

    /** Launches MainActivity and lets its background work finish; [quiet] skips the automatic checks. */
    fun launch(quiet: Boolean = true, intent: android.content.Intent? = null): MainActivity {
        // Stamps both check times with now in the "haoli" preferences, so neither automatic check
        // is due; commit writes synchronously, so the values exist before onCreate reads them.
        if (quiet) app.getSharedPreferences("haoli", 0).edit()
            .putLong("app_check", System.currentTimeMillis()).putLong("last_check", System.currentTimeMillis()).commit()
        // Threads that existed before the launch are excluded, so settle waits only for work the
        // launch started.
        val before = Device.threads()
        val a = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()
        Device.settle(before)
        return a
    }

    fun settle() = Device.settle()

    /**
     * An empty before set: settle waits for every live non-daemon thread named "Thread-…".
     */
    fun click(v: View) { v.performClick(); settle() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun dialogTitle(): String = org.robolectric.Shadows.shadowOf(dialog()).title.toString()

    fun texts(v: View): List<String> = Device.texts(v)

    fun text(a: MainActivity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /** Writes [json] as filesDir/data/[name]. */
    fun writeData(name: String, json: Any) =
        File(app.filesDir, "data").apply { mkdirs() }.resolve(name).writeText(json.toString())

    /** A site root of its own for one test, holding [files] (path → text or bytes). */
    fun siteFiles(vararg files: Pair<String, Any>): File {
        // Deleted and recreated on each call, so files from an earlier call in the same test
        // vanish; for example, apkSite(json = false) after apkSite() leaves no apk.json behind.
        val root = File(app.filesDir.parentFile, "site").apply { deleteRecursively(); mkdirs() }
        for ((path, body) in files) File(root, path).apply { parentFile.mkdirs() }.let {
            // Bytes are written raw; anything else goes through toString, so a JSONObject is
            // written as its JSON text.
            if (body is ByteArray) it.writeBytes(body) else it.writeText(body.toString())
        }
        site.root = root
        return root
    }
}

/** Data files in the formats DataStore and AllEvents read. */
object Data {
    /**
     * e and x are added only when given; k defaults to "fix" and w to 2.
     */
    fun node(d: LocalDate, n: String, k: String = "fix", w: Int = 2, e: LocalDate? = null, x: String? = null): JSONObject =
        JSONObject().put("d", d.toString()).put("n", n).put("k", k).put("w", w)
            .also { o -> e?.let { o.put("e", it.toString()) }; x?.let { o.put("x", it) } }

    /**
     * One days string per day of the year (365 or 366), so index dayOfYear − 1 holds "测试年
     * 第{dayOfYear}天", which WidgetsTest's subtitle check relies on.
     */
    fun cn(year: Int, nodes: List<JSONObject>, v: String = "$year.9", official: Boolean = true): JSONObject =
        JSONObject().put("year", year).put("v", v).put("official", official)
            .put("days", JSONArray(List(Year.of(year).length()) { "测试年 第${it + 1}天" }))
            .put("nodes", JSONArray(nodes))

    /** [days]: date → "分类·名称" entries; [notes]: entry → (x, u). */
    fun all(year: Int, days: Map<LocalDate, List<String>>, notes: Map<String, Pair<String, String>> = emptyMap(), v: String = "$year.9"): JSONObject =
        JSONObject().put("year", year).put("v", v)
            .put("days", JSONObject().also { o -> days.forEach { (d, l) -> o.put("%02d-%02d".format(d.monthValue, d.dayOfMonth), JSONArray(l)) } })
            .put("notes", JSONObject().also { o -> notes.forEach { (k, p) -> o.put(k, JSONObject().put("x", p.first).put("u", p.second)) } })

    /** Twenty term nodes, so a cn file passes UpdateManager's validation. */
    fun terms(year: Int): List<JSONObject> = (1..20).map { node(LocalDate.of(year, 1, 1).plusDays(it * 15L), "节气$it", "term", 1) }
}
