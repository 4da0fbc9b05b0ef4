package com.telviren.haoli

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.telviren.haoli.widget.Widget2x1
import com.telviren.haoli.widget.Widget2x2
import com.telviren.haoli.widget.Widget4x2
import com.telviren.haoli.widget.Widget4x2Flow
import com.telviren.haoli.widget.Widgets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.time.LocalDate
import java.time.Year
import java.time.format.TextStyle
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    @Test fun todayCardShowsHeadSentenceRowsLabelsAndDetails() {
        writeData("cn-$year.json", Data.cn(year, listOf(Data.node(today, "测试节", w = 3))))
        writeData("all-$year.json", Data.all(year, mapOf(today to listOf("国际·世界测试日", "中国·测试节")),
            mapOf("中国·测试节" to ("测试节的说明" to "https://example.org/a"), "国际·世界测试日" to ("只有文字" to ""))))
        val a = launch()
        val week = today.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.CHINESE)
        assertEquals("${today.monthValue}月${today.dayOfMonth}日 $week · 农历测试年 第${today.dayOfYear}天", text(a, R.id.txt_today_head))
        assertEquals("今天有 2 个节日", text(a, R.id.txt_today_count))
        val list = a.findViewById<LinearLayout>(R.id.txt_today_list)
        // China ranks first; the divider sits between the two rows.
        assertEquals(listOf("测试节", "中国", "测试节的说明", "世界测试日", "国际", "只有文字"), texts(list))
        assertEquals(3, list.childCount)
        assertTrue(text(a, R.id.txt_coverage).startsWith("$year 全年 · ${Year.of(year).length()} 天 · "))
        assertEquals("国务院办公厅通知", text(a, R.id.txt_source))
        assertEquals("数据 · 内置 2026–2030", text(a, R.id.txt_updated))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_share_today).visibility)

        click(list.getChildAt(0))
        assertEquals("测试节", dialogTitle())
        val source = dialog().getButton(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("查看官方来源", source.text.toString())
        click(source)
        assertEquals("https://example.org/a", shadowOf(a).nextStartedActivity.dataString)
        click(list.getChildAt(2))
        assertEquals("世界测试日", dialogTitle())
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
    }

    @Test fun yearWithoutDataShowsTheHintAndAnEmptyCard() {
        // The only cn file for this year holds last year's data, so today is out of range.
        writeData("cn-$year.json", Data.cn(year - 1, Data.terms(year - 1)).put("v", "$year.9"))
        writeData("all-$year.json", Data.all(year, emptyMap()))
        val a = launch()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.txt_hint).visibility)
        assertTrue(text(a, R.id.txt_hint).startsWith("当前日期（$today）超出内置数据范围"))
        assertEquals("超出数据范围，请更新数据", toast())
        assertEquals("待国务院公布", text(a, R.id.txt_source))
        assertEquals("数据缺失", text(a, R.id.txt_coverage))
        assertEquals("今天没有节日与纪念日", text(a, R.id.txt_today_count))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_share_today).visibility)
        assertEquals(0, a.findViewById<LinearLayout>(R.id.txt_today_list).childCount)
    }

    private fun ids(cls: Class<*>) = AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, cls)).size

    @Test fun pinButtonsPinTheirOwnProviderOrShowTheManualDialog() {
        val a = launch()
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        mgr.setRequestPinAppWidgetSupported(true)
        for ((id, cls) in listOf(R.id.btn_pin_4x2 to Widget4x2::class.java, R.id.btn_pin_4x2flow to Widget4x2Flow::class.java,
            R.id.btn_pin_2x2 to Widget2x2::class.java, R.id.btn_pin_2x1 to Widget2x1::class.java)) {
            click(a.findViewById(id))
            assertEquals(cls.simpleName, 1, ids(cls))
            assertEquals("已请求添加，请在系统弹窗里点「添加」", toast())
        }
        mgr.setRequestPinAppWidgetSupported(false)
        click(a.findViewById(R.id.btn_pin_2x2))
        assertEquals("添加到桌面", dialogTitle())
        assertEquals(1, ids(Widget2x2::class.java))
    }

    @Test fun pinWidgetExtraPinsTheFlowWidget() {
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        launch(intent = Intent(app, MainActivity::class.java).putExtra("pin_widget", "1"))
        assertEquals(1, ids(Widget4x2Flow::class.java))
        assertEquals(0, ids(Widget4x2::class.java))
    }

    @Test fun batteryRowAndOneTimeHintOpenTheOptimizationRequest() {
        val a = launch()
        assertEquals("让小组件每天准点刷新", dialogTitle())
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        val asked = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:com.telviren.haoli", asked.dataString)
        val row = a.findViewById<TextView>(R.id.battery_row)
        assertEquals(View.VISIBLE, row.visibility)
        click(row)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)

        ShadowAlertDialog.reset()
        launch()
        assertNull("the hint shows once only", ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(View.GONE, launch().findViewById<View>(R.id.battery_row).visibility)
    }

    @Test fun sevenLogoTapsEachWithinThreeSecondsOpenTheCredit() {
        val a = launch()
        ShadowAlertDialog.reset()
        val logo = a.findViewById<View>(R.id.img_brand_logo)
        val main = shadowOf(Looper.getMainLooper())
        repeat(6) { logo.performClick(); main.idleFor(Duration.ofSeconds(2)) }
        main.idleFor(Duration.ofMillis(1500))          // 3.5 s since the sixth tap: the count starts again
        logo.performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        repeat(6) { main.idleFor(Duration.ofMillis(2900)); logo.performClick() }
        assertEquals("林远制作", dialogTitle())
    }

    @Test fun previewDateExtraDrawsWidgetsForThatDayAndClearGoesBack() {
        val d = if (today.monthValue < 7) today.plusDays(30) else today.minusDays(30)
        writeData("cn-$year.json", Data.cn(year, Data.terms(year)))
        writeData("all-$year.json", Data.all(year, mapOf(d to listOf("中国·预览节"))))
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(Widget2x1::class.java, R.layout.widget_v2_2x1b)
        fun pill() = mgr.getViewFor(id).findViewById<TextView>(R.id.p2_v).text.toString()
        assertEquals("今天没有节日", pill())
        launch(intent = Intent(app, MainActivity::class.java).putExtra("preview_date", d.toString()))
        assertEquals(d, Widgets.previewDate)
        assertEquals("预览节", pill())
        launch(intent = Intent(app, MainActivity::class.java).putExtra("preview_date", "clear"))
        assertNull(Widgets.previewDate)
        assertEquals("今天没有节日", pill())
        launch(intent = Intent(app, MainActivity::class.java).putExtra("preview_date", "not-a-date"))
        assertNull(Widgets.previewDate)
    }
}
