package com.telviren.haoli

import android.Manifest
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CalendarTest : AppTest() {

    private val perms = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    private fun grant() = shadowOf(app).grantPermissions(*perms)

    /** The activity's own permission callback, as the system calls it. */
    private fun answer(a: MainActivity, granted: Boolean) {
        assertEquals(41, shadowOf(a).lastRequestedPermission.requestCode)
        if (granted) grant()
        val r = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        a.onRequestPermissionsResult(41, perms, intArrayOf(r, r))
        settle()
    }

    private fun calendars(): List<String> = app.contentResolver.query(Calendars.CONTENT_URI, arrayOf(Calendars.NAME, Calendars.CALENDAR_DISPLAY_NAME), null, null, Calendars._ID)!!
        .use { c -> List(c.count) { c.moveToNext(); "${c.getString(0)}=${c.getString(1)}" } }

    private fun events(allDay: Boolean = false): Int = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID),
        if (allDay) "${Events.ALL_DAY}=1" else null, null, null)!!.use { it.count }

    private fun icsCount(slug: String) = File("stubs/site/www/ics/$slug.ics").readText().split("BEGIN:VEVENT").size - 1

    @Test fun importAsksThenWritesOneCalendarPerSlugAndReplacesItsEvents() {
        val a = launch()
        val china = icsCount("china")
        click(a.findViewById(R.id.btn_cn_import))
        answer(a, true)
        assertEquals("已写入日历「蚝历 · 中国节假日」，共 $china 条（旧数据已替换）", toast())
        assertEquals(listOf("haoli-china=蚝历 · 中国节假日"), calendars())
        assertEquals(china, events(allDay = true))
        click(a.findViewById(R.id.btn_cn_import))                      // granted: imports at once, replacing
        assertEquals(china, events())

        val panel = a.findViewById<LinearLayout>(R.id.country_groups).getChildAt(0) as LinearLayout
        click(((panel.getChildAt(1) as LinearLayout).getChildAt(0) as LinearLayout).getChildAt(1))
        assertEquals(listOf("haoli-china=蚝历 · 中国节假日", "haoli-jp=蚝历 · 日本"), calendars())
        assertEquals(china + icsCount("jp"), events())
    }

    @Test fun deniedImportHandsTheIcsToACalendarApp() {
        val a = launch()
        click(a.findViewById(R.id.btn_global_import))
        answer(a, false)
        assertEquals("已交给日历，确认导入即可", toast())
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("text/calendar", i.type)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("content://com.telviren.haoli.files/ics%2Fglobal.ics", i.dataString)
        assertEquals(File("stubs/site/www/ics/global.ics").readText(), app.contentResolver.openInputStream(i.data!!)!!.bufferedReader().readText())
        assertEquals(emptyList<String>(), calendars())
    }

    @Test fun shortFileNoEventsOrHttpErrorGiveTheirMessages() {
        grant()
        siteFiles("ics/china.ics" to "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", "ics/global.ics" to "BEGIN:VCALENDAR\r\n" + "X-PAD:${"x".repeat(60)}\r\n".repeat(20))
        val a = launch()
        click(a.findViewById(R.id.btn_cn_import))
        assertEquals("导入失败：文件异常，请稍后再试", toast())
        click(a.findViewById(R.id.btn_global_import))
        assertEquals("导入失败：没有解析到事件", toast())
        site.down += "/ics/"
        click(a.findViewById(R.id.btn_cn_import))
        assertEquals("导入失败：HTTP 503", toast())
        assertEquals(emptyList<String>(), calendars())
    }

    @Test fun subscribeOpensWebcalOrFallsBackToHttpsWithItsToast() {
        val a = launch()
        click(a.findViewById(R.id.btn_cn_sub))
        assertEquals("webcal://site.example/ics/china.ics", shadowOf(a).nextStartedActivity.dataString)
        assertNull(toast())
        shadowOf(app).checkActivities(true)
        val https = SiteConfig.ics("global")
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(https)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        click(a.findViewById(R.id.btn_global_sub))
        assertEquals(https, shadowOf(a).nextStartedActivity.dataString)
        assertEquals("没有找到订阅日历的应用，已用浏览器打开地址", toast())
    }

    @Test fun clearAsksConfirmsAndRemovesOnlyTheAppsCalendars() {
        val a = launch()
        click(a.findViewById(R.id.btn_clear_calendar))
        answer(a, false)
        assertEquals("需要日历权限才能清除；你也可以在系统日历的账户里手动删除蚝历节点", toast())

        grant()
        click(a.findViewById(R.id.btn_cn_import))
        click(a.findViewById(R.id.btn_global_import))
        app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
            put(Calendars.ACCOUNT_NAME, "me"); put(Calendars.ACCOUNT_TYPE, "LOCAL"); put(Calendars.NAME, "haoli-mine")
        })
        click(a.findViewById(R.id.btn_clear_calendar))
        assertEquals("清除已导入的日历", dialogTitle())
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals("已清除 2 个蚝历日历，共 ${icsCount("china") + icsCount("global")} 条节日", toast())
        assertEquals(listOf("haoli-mine=null"), calendars())
        assertEquals(0, events())

        click(a.findViewById(R.id.btn_clear_calendar))
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals("没有找到蚝历导入的日历，无需清除", toast())
    }

    @Test fun parserUnfoldsUnescapesAndDefaultsTheEnd() {
        val e = IcsParser.parse(
            "BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:a\nDTSTART;VALUE=DATE:20260215\nDTEND;VALUE=DATE:20260224\nSUMMARY:春节\\, 假期\n" +
                "DESCRIPTION:第一行\\n第二\n 行\\;完\nEND:VEVENT\r\nBEGIN:VEVENT\r\nDTSTART:20260404T080000Z\r\nSUMMARY:清明\r\nEND:VEVENT\r\n" +
                "BEGIN:VEVENT\nUID:no-summary\nDTSTART:20260101\nEND:VEVENT\nBEGIN:VEVENT\nSUMMARY:no start\nEND:VEVENT\nEND:VCALENDAR\n")
        assertEquals(2, e.size)
        assertEquals(IcsEvent("a", "春节, 假期", "第一行\n第二行;完", LocalDate.of(2026, 2, 15), LocalDate.of(2026, 2, 24)), e[0])
        assertEquals(IcsEvent(null, "清明", null, LocalDate.of(2026, 4, 4), LocalDate.of(2026, 4, 5)), e[1])
    }
}
