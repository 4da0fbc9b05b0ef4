/*
 * Exercises MainActivity's network jobs against the shared local site from Device, with no real
 * network. Each test either replaces the site root through siteFiles or makes paths fail by adding
 * them to site.down, which resetStatics clears after every test. A test then launches the screen
 * and clicks a button. Because launch and click both settle the background threads, the assertions
 * see finished work: toasts, started intents, permission requests and files under filesDir. The
 * sections cover the country catalog, the holiday counts, the data update and the app update.
 */
package com.telviren.haoli

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.telviren.haoli.widget.Widget2x1
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SiteJobsTest : AppTest() {

    /**
     * Lowercase hex SHA-256, 64 characters, in the form the manifest and apk.json carry; %02x
     * keeps a leading zero, so byte 0x0a gives "0a" and not "a".
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // ---- 7: country catalog ----

    @Test fun catalogShowsFoldedRegionsWhoseRowsImportAndSubscribe() {
        // Quiet launch against the default site root, which resetStatics restores; the catalog is
        // read from that site's countries.json.
        val a = launch()
        val host = a.findViewById<LinearLayout>(R.id.country_groups)
        assertEquals(3, host.childCount)
        val panel = host.getChildAt(0) as LinearLayout
        val header = panel.getChildAt(0)
        val body = panel.getChildAt(1) as LinearLayout
        // The header's visible texts are the fold arrow, the region name and a count summary; the
        // body stays GONE until the header is clicked.
        assertEquals(listOf("▸", "亚洲", "1 项 · 33 条"), texts(header))
        assertEquals(View.GONE, body.visibility)
        click(header)
        assertEquals(View.VISIBLE, body.visibility)
        assertEquals("▾", texts(header)[0])
        val row = body.getChildAt(0) as LinearLayout
        assertEquals(listOf("日本", "导入", "订阅"), texts(row))
        // The third child subscribes by starting an intent on the country's webcal address, with
        // no network work.
        click(row.getChildAt(2))
        assertEquals("webcal://site.example/ics/jp.ics", shadowOf(a).nextStartedActivity.dataString)
        // The second child imports, and a click first asks for a runtime permission with request
        // code 41 instead of writing anything.
        click(row.getChildAt(1))
        assertEquals(41, shadowOf(a).lastRequestedPermission.requestCode)
        click(header)
        assertEquals(View.GONE, body.visibility)
    }

    @Test fun catalogFallsBackToTheCachedCopyThenToTheRetryRow() {
        launch()
        // The first successful load keeps a copy in filesDir, which the next two launches rely on.
        assertTrue(File(app.filesDir, "countries.json").exists())
        site.down += "/data/countries.json"                 // 503: the cache stays and is shown
        assertEquals(3, launch().findViewById<LinearLayout>(R.id.country_groups).childCount)
        File(app.filesDir, "countries.json").delete()
        // With the path still failing and no cache left, the host holds one tappable retry row
        // instead of groups.
        val host = launch().findViewById<LinearLayout>(R.id.country_groups)
        assertEquals(listOf("国家列表加载失败 · 点这里重试"), texts(host))
        site.down.clear()
        // After the path is restored, the retry click refills the same host in place, so three
        // groups appear without a new launch.
        click(host.getChildAt(0))
        assertEquals(3, host.childCount)
    }

    // ---- 8: counts ----

    @Test fun countsFillTheSubtitlesAndTwoYearTitles() {
        // Counts are keyed by year strings; each subtitle sums both years: china 100 + 20 = 120,
        // global 200 + 30 = 230.
        val y = CalendarLinks.displayYear()
        siteFiles("stats.json" to JSONObject().put("$y", JSONObject().put("china", 100).put("global", 200))
            .put("${y + 1}", JSONObject().put("china", 20).put("global", 30)))
        var a = launch()
        assertTrue(text(a, R.id.txt_cn_sub).startsWith("120 条 · 法定假日"))
        assertTrue(text(a, R.id.txt_global_sub).startsWith("230 条 · 中国"))
        assertEquals("中国节假日 · $y–${y + 1}", text(a, R.id.txt_cn_title))
        assertEquals("全球节假日大全 · $y–${y + 1}", text(a, R.id.txt_global_title))

        // When the next year is absent and this year has no china count, the cn subtitle falls
        // back to its fixed wording with no number, and the cn title shows a single year.
        siteFiles("stats.json" to JSONObject().put("$y", JSONObject().put("global", 50)))
        a = launch()
        assertEquals("法定假日 + 调休上班 + 24 节气 + 农历传统节日 + 纪念日", text(a, R.id.txt_cn_sub))
        assertTrue(text(a, R.id.txt_global_sub).startsWith("50 条 · "))
        assertEquals("中国节假日 · $y", text(a, R.id.txt_cn_title))
    }

    // ---- 9: data update ----

    private val newCn = Data.cn(year, Data.terms(year) + Data.node(today, "更新节", w = 3)).toString()
    /**
     * 120 dated entries, from 1 January forward, plus today's entry; if today falls in those 120
     * days, Map plus replaces that day's list with the update entry. A one-entry all file is
     * refused in badShaAndInvalidFilesAreNotStored.
     */
    private val newAll = Data.all(year, (0 until 120).associate { LocalDate.of(year, 1, 1).plusDays(it.toLong()) to listOf("国际·第${it}日") } +
        (today to listOf("中国·更新节"))).toString()

    /**
     * The manifest's hashes default to the exact served bytes, so both files verify; the all hash
     * is always computed from the given text, so a bad all file passes the hash and has to fail on
     * its content.
     */
    private fun dataSite(cnSha: String = sha(newCn.toByteArray()), all: String = newAll) = siteFiles(
        "data/manifest.json" to JSONObject().put("files", JSONObject()
            .put("cn-$year", JSONObject().put("v", "$year.9").put("sha256", cnSha))
            .put("all-$year", JSONObject().put("v", "$year.9").put("sha256", sha(all.toByteArray())))),
        "data/cn-$year.json" to newCn, "data/all-$year.json" to all)

    /**
     * Location of accepted files; the assertions read them back byte for byte.
     */
    private fun stored(name: String) = File(File(app.filesDir, "data"), name)

    @Test fun dataUpdateStoresNewerFilesAndRedrawsScreenAndWidgets() {
        dataSite()
        val mgr = shadowOf(android.appwidget.AppWidgetManager.getInstance(app))
        // Placed before the launch, so the redraw after a successful update must reach an existing
        // widget.
        val id = mgr.createWidget(Widget2x1::class.java, R.layout.widget_v2_2x1b)
        val a = launch()
        click(a.findViewById(R.id.btn_data))
        assertEquals("已更新 $year 年数据", toast())
        assertEquals(newCn, stored("cn-$year.json").readText())
        assertEquals(newAll, stored("all-$year.json").readText())
        // Today's count of 1 comes from the new files, which shows the screen reloaded after
        // storing.
        assertEquals("今天有 1 个节日", text(a, R.id.txt_today_count))
        assertEquals("更新节", mgr.getViewFor(id).findViewById<TextView>(R.id.p2_v).text.toString())
        assertTrue(text(a, R.id.txt_updated).endsWith(" 更新"))
        // The stored versions now equal the manifest's "$year.9", so a second check finds nothing
        // newer.
        click(a.findViewById(R.id.btn_data))
        assertEquals("已是最新", toast())
    }

    @Test fun badShaAndInvalidFilesAreNotStored() {
        // The cn hash "00" cannot match; the all file hashes correctly but holds a single entry;
        // neither is written, and the toast reads as "nothing new" rather than as an error.
        dataSite(cnSha = "00", all = Data.all(year, mapOf(today to listOf("中国·太少"))).toString())
        val a = launch()
        click(a.findViewById(R.id.btn_data))
        assertEquals("已是最新", toast())
        assertFalse(stored("cn-$year.json").exists())
        assertFalse(stored("all-$year.json").exists())
        // With every path failing, the check reports that the source is unreachable and the local
        // data stays in use.
        site.down += "/"
        click(a.findViewById(R.id.btn_data))
        assertEquals("连不上数据源，继续用本地数据", toast())
    }

    @Test fun primaryDownUsesTheBackupAndTheAutomaticCheckRunsOnceADay() {
        dataSite()
        // Data paths fail on this site, yet cn still arrives, so the automatic check must get the
        // file from a second address.
        site.down += "/data/"
        // quiet = false leaves the check timestamps unset, so launch itself runs the automatic
        // checks.
        launch(quiet = false)
        assertEquals(newCn, stored("cn-$year.json").readText())
        // After one run, the automatic check is no longer due.
        assertFalse(UpdateManager.shouldAutoCheck(app))
    }

    // ---- 10: app update ----

    private val apk = "stand-in package bytes".toByteArray()

    /**
     * The JSON holds a literal "${origin}" (the $ is escaped); the intent assertions below expect
     * the site origin in its place, so the app substitutes it. index.html carries the version for
     * the page fallback; json = false leaves out apk.json.
     */
    private fun apkSite(version: String = "1.69", url: String? = "\${origin}/download/haoli-1.69.apk", sha: String = sha(apk), json: Boolean = true) {
        val o = JSONObject().put("version", version).put("sha256", sha).put("pgyer", "\${origin}/download/")
        url?.let { o.put("url", it) }
        val files = mutableListOf<Pair<String, Any>>("download/haoli-1.69.apk" to apk, "download/index.html" to "<p>版本：$version</p>")
        if (json) files += "data/apk.json" to o
        siteFiles(*files.toTypedArray())
    }

    /**
     * A quiet launch, so only the click starts the app check.
     */
    private fun checkApp(): MainActivity = launch().also { click(it.findViewById(R.id.btn_app)) }

    @Test fun appUpdateDownloadsChecksAndHandsTheFileToTheInstaller() {
        // Install permission is granted here; the mirror test leaves it unset.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        apkSite()
        val a = checkApp()
        assertEquals("安装 v1.69", text(a, R.id.btn_app))
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The verified file is served from the app's file provider under update/, with the slash
        // percent-encoded in the path.
        assertEquals("content://com.telviren.haoli.files/update%2Fhaoli-1.69.apk", i.dataString)
        assertArrayEquals(apk, app.contentResolver.openInputStream(i.data!!)!!.readBytes())
    }

    @Test fun appUpdateTriesTheMirrorAndAsksForUnknownSources() {
        apkSite()
        // The primary apk path fails, yet the label becomes "install", so the file was taken from
        // the mirror and verified.
        site.down += "/download/haoli"
        val a = checkApp()
        assertEquals("安装 v1.69", text(a, R.id.btn_app))
        // Without install permission the settings screen opens, and the toast asks the user to
        // come back and click again.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertEquals("请允许「安装未知应用」，返回后再点一次「更新应用」", toast())
    }

    @Test fun badShaFailsBothAddressesAndOpensTheDownloadPage() {
        apkSite(sha = "00")
        val a = checkApp()
        // With both downloads rejected, the button returns to its update label with the installed
        // version.
        assertEquals("更新应用 · v2.0.10", text(a, R.id.btn_app))
        assertTrue(toast()!!.startsWith("下载失败（官网 文件校验不一致"))
        assertEquals("${site.origin}/download/", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun noNewerVersionNoApkAddressOrNoVersionAtAll() {
        // Three branches in order: a version that is not newer gives only a toast; a missing url
        // opens the site's download page; no apk.json and a failing download page leave no
        // version, so a fixed outside page opens.
        apkSite(version = "1.68")
        var a = checkApp()
        assertEquals("已是最新版本 v2.0.10", toast())
        apkSite(url = null)
        a = checkApp()
        assertEquals("发现 v1.69，已打开下载页", toast())
        assertEquals("${site.origin}/download/", shadowOf(a).nextStartedActivity.dataString)
        apkSite(json = false)
        site.down += "/download/"
        a = checkApp()
        assertEquals("取不到版本号，已打开下载页，请自行确认是否为最新", toast())
        assertEquals("https://www.pgyer.com/haoli-android", shadowOf(a).nextStartedActivity.dataString)
    }
}
