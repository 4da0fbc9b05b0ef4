/*
 * Renders the four home-screen widgets through Robolectric's AppWidgetManager shadow for a fixed
 * preview date, 10 March of the current year. Each case writes that year's cn and all files with
 * data(), which also sets Widgets.previewDate. createWidget draws once, so a later data() call
 * must be followed by Widgets.updateAll before reading views. The last three tests check the
 * V2Render and V2Flow rules directly, without views.
 */
package com.telviren.haoli

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.telviren.haoli.widget.V2Flow
import com.telviren.haoli.widget.V2Render
import com.telviren.haoli.widget.Widget2x1
import com.telviren.haoli.widget.Widget2x2
import com.telviren.haoli.widget.Widget4x2
import com.telviren.haoli.widget.Widget4x2Flow
import com.telviren.haoli.widget.WidgetAlarm
import com.telviren.haoli.widget.Widgets
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class WidgetsTest : AppTest() {

    /**
     * A getter, so every use fetches the shadow of the current application's manager.
     */
    private val mgr get() = shadowOf(AppWidgetManager.getInstance(app))
    private val d = LocalDate.of(year, 3, 10)

    /** Writes this year's data with [days] in the pool and draws the widgets for [d]. */
    private fun data(days: Map<LocalDate, List<String>>) {
        // The cn file carries only the term nodes needed to pass validation; the entries each case
        // checks come from the all file's days map.
        writeData("cn-$year.json", Data.cn(year, Data.terms(year)))
        writeData("all-$year.json", Data.all(year, days))
        Widgets.previewDate = d
    }

    private fun View.t(id: Int) = findViewById<TextView>(id)
    private fun View.s(id: Int) = t(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Eight entries from one country, 节日0…节日7, so ordering keeps them in list order.
     */
    private val many = List(8) { "日本·节日$it" }

    @Test fun fourByTwoShowsTodayAndTheNextDayOrFillsBothColumns() {
        data(mapOf(d.plusDays(2) to listOf("国际·下一节", "中国·下二节")))
        val id = mgr.createWidget(Widget4x2::class.java, R.layout.widget_v2_4x2)
        var v = mgr.getViewFor(id)
        assertEquals("今天 · 3月10日", v.s(R.id.x2_date))
        // No entries on d, so the count is 0 and the left caption says today has none.
        assertEquals("0 个 ›", v.s(R.id.x2_cnt))
        assertTrue(v.s(R.id.x2_sub).startsWith("农历测试年 第${d.dayOfYear}天 · 周"))
        assertEquals("今天没有节日与纪念日", v.s(R.id.x2_cap_l))
        // The right column moves to the next day with entries, two days later; gapText(2) supplies
        // "两天后".
        assertEquals("接下来 · 3/12（两天后）", v.s(R.id.x2_cap_r))
        assertTrue(v.s(R.id.x2_l0_n).endsWith("，"))              // the quote's first half
        // 中国 outranks 国际 in regionRank, so the entry listed second comes first.
        assertEquals(listOf("中国", "下二节", "国际", "下一节"), listOf(v.s(R.id.x2_r0_c), v.s(R.id.x2_r0_n), v.s(R.id.x2_r1_c), v.s(R.id.x2_r1_n)))
        assertEquals(app.getColor(R.color.v2_on_ec), v.t(R.id.x2_r0_c).currentTextColor)

        data(mapOf(d to many))
        Widgets.updateAll(app)
        v = mgr.getViewFor(id)
        assertEquals("今天有 8 个节日", v.s(R.id.x2_cap_l))
        assertEquals("", v.s(R.id.x2_cap_r))
        // Three rows, two columns: five names, then "+3 更多" in the last cell.
        assertEquals(listOf("节日0", "节日1", "节日2", "节日3", "节日4", "+3 更多"),
            listOf(R.id.x2_l0_n, R.id.x2_l1_n, R.id.x2_l2_n, R.id.x2_r0_n, R.id.x2_r1_n, R.id.x2_r2_n).map { v.s(it) })
    }

    @Test @Config(fontScale = 1.5f) fun fourByTwoDropsToTwoRowsWhenLowAtALargeFontScale() {
        data(mapOf(d to many.take(5)))
        val id = mgr.createWidget(Widget4x2::class.java, R.layout.widget_v2_4x2)
        // Min height 100 dp at font scale 1.5 leaves two rows per column, as stdRowsFrom(72f,
        // 1.5f) = 2 shows.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, Bundle().apply { putInt("appWidgetMinHeight", 100) })
        Widgets.updateAll(app)
        val v = mgr.getViewFor(id)
        // Four cells: three names and 5 − 3 = 2 in the last one; the third-row wrappers are
        // hidden.
        assertEquals(listOf("节日0", "节日1", "节日2", "+2 更多"), listOf(R.id.x2_l0_n, R.id.x2_l1_n, R.id.x2_r0_n, R.id.x2_r1_n).map { v.s(it) })
        assertFalse(v.shown(R.id.x2_l2_w))
        assertFalse(v.shown(R.id.x2_r2_w))
    }

    @Test fun flowWidgetListsDaysInTwoColumnsWithMore() {
        data(mapOf(d to many.take(4), d.plusDays(3) to listOf("中国·后节一", "美国·后节二", "国际·后节三", "会议·后会四", "英国·后节五")))
        val v = mgr.getViewFor(mgr.createWidget(Widget4x2Flow::class.java, R.layout.widget_v2_4x2flow))
        // The label is built the same way the widget builds it, so the test stays independent of
        // the weekday.
        val week = V2Flow.DayGroup(d, emptyList()).label
        assertEquals(week, v.s(R.id.xf_l0_d))
        assertEquals(listOf("节日0", "节日1", "节日2", "节日3"), listOf(R.id.xf_l0_n, R.id.xf_l1_n, R.id.xf_l2_n, R.id.xf_l3_n).map { v.s(it) })
        assertEquals(V2Flow.DayGroup(d.plusDays(3), emptyList()).label, v.s(R.id.xf_r0_d))
        // The later day has five entries; three fit under its header, and the fourth row turns
        // into "更多 ›" with its country tag hidden.
        assertEquals(listOf("后节一", "后节二", "后节三", "更多 ›"), listOf(R.id.xf_r0_n, R.id.xf_r1_n, R.id.xf_r2_n, R.id.xf_r3_n).map { v.s(it) })
        assertEquals(listOf("中国", "美国"), listOf(v.s(R.id.xf_r0_c), v.s(R.id.xf_r1_c)))
        assertFalse(v.shown(R.id.xf_r3_c))
    }

    @Test fun twoByTwoShowsTwoCellsWithMoreOrTheNextDay() {
        data(mapOf(d to many.take(5)))
        val id = mgr.createWidget(Widget2x2::class.java, R.layout.widget_v2_2x2d)
        var v = mgr.getViewFor(id)
        assertEquals("3月10日", v.s(R.id.q2_date))
        assertEquals("今天有 5 个节日", v.s(R.id.q2_ttl))
        // Two name cells; the remaining 5 − 2 = 3 go into the separate more cell, and the next-day
        // caption stays hidden.
        assertEquals(listOf("节日0", "节日1", "+3 更多"), listOf(v.s(R.id.q2_n0), v.s(R.id.q2_n1), v.s(R.id.q2_more)))
        assertFalse(v.shown(R.id.q2_cap))

        data(mapOf(d.plusDays(1) to listOf("中国·明日节")))
        Widgets.updateAll(app)
        v = mgr.getViewFor(id)
        assertEquals("今天没有节日与纪念日", v.s(R.id.q2_ttl))
        // With nothing today, the caption moves to the next day with entries; one entry hides the
        // second cell and the more cell.
        assertEquals("接下来 · 3/11（一天后）", v.s(R.id.q2_cap))
        assertEquals("明日节", v.s(R.id.q2_n0))
        assertFalse(v.shown(R.id.q2_n1_w))
        assertFalse(v.shown(R.id.q2_more))
    }

    @Test fun twoByOneShowsNoneOneOrTheFirstAndTheRest() {
        data(emptyMap())
        val id = mgr.createWidget(Widget2x1::class.java, R.layout.widget_v2_2x1b)
        // No entries at all gives the none text and no caption.
        assertEquals("今天没有节日", mgr.getViewFor(id).s(R.id.p2_v))

        data(mapOf(d to listOf("中国·香港特别行政区成立纪念日")))
        Widgets.updateAll(app)
        var v = mgr.getViewFor(id)
        assertEquals("中国", v.s(R.id.p2_k))
        // A single entry shows its country and the shorter name found for it.
        assertEquals("香港回归纪念日", v.s(R.id.p2_v))                 // short.json's name
        assertFalse(v.shown(R.id.p2_rest))

        data(mapOf(d to listOf("国际·世界水日（联合国）", "中国·元宵节", "美国·情人节")))
        Widgets.updateAll(app)
        v = mgr.getViewFor(id)
        assertEquals("今天有", v.s(R.id.p2_k))
        // 中国 ranks first, so 元宵节 leads; the rest line lists 情人节 and then 世界水日, cut by the widget
        // to "世…", with the total of 3.
        assertEquals("元宵节", v.s(R.id.p2_v))
        assertEquals("及情人节、世…等3个节日", v.s(R.id.p2_rest))
    }

    @Test fun alarmIsSetJustAfterMidnightAndItsBroadcastRedrawsAndSetsTheNext() {
        data(mapOf(d to listOf("中国·闹钟节")))
        val id = mgr.createWidget(Widget2x1::class.java, R.layout.widget_v2_2x1b)   // the provider's update sets the alarm
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm follows the real clock, not previewDate: next local midnight plus 5 000 ms.
        val next = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(next + 5_000, alarm.triggerAtTime)

        data(mapOf(d to listOf("中国·新一天")))
        alarms.scheduledAlarms.clear()
        // Sending the stored PendingIntent runs the broadcast, which redraws from the new data and
        // schedules the next alarm.
        alarm.operation!!.send()
        settle()
        assertEquals("新一天", mgr.getViewFor(id).s(R.id.p2_v))
        assertEquals(next + 5_000, alarms.scheduledAlarms.single().triggerAtTime)
        WidgetAlarm.schedule(app)
        assertEquals("the same PendingIntent replaces the last", 1, alarms.scheduledAlarms.size)
    }

    @Test fun widgetOptionsOutsideTheirRangeFallBack() {
        data(mapOf(d to many))
        val id = mgr.createWidget(Widget4x2Flow::class.java, R.layout.widget_v2_4x2flow)
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, Bundle().apply { putInt("appWidgetMinHeight", 100) })
        Widgets.updateAll(app)
        var v = mgr.getViewFor(id)
        // Min height 100 maps to a 96 dp column (see columnHeight), which holds two rows, so the
        // third row is GONE.
        assertEquals(View.GONE, v.findViewById<View>(R.id.xf_l2).visibility)   // 96 dp: two rows a column
        // 5000 lies outside the accepted range, so the height falls back to 192 dp and four rows
        // (rowsFrom(192f, 1f) = 4).
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, Bundle().apply { putInt("appWidgetMinHeight", 5000) })
        Widgets.updateAll(app)
        v = mgr.getViewFor(id)
        assertTrue(v.shown(R.id.xf_l3))
    }

    // ---- the rules the widgets rest on ----

    @Test fun splitEntriesOrdersByRegionAndKeepsTheFirstOfEachName() {
        // Each entry splits at "·" into country and name. 国际·春节 is dropped because 中国·春节 ranks
        // ahead with the same name. "·孤点" keeps its whole text as the name with an empty country,
        // and the blank entry disappears.
        val e = V2Render.splitEntries(listOf("国际·春节", "日本·成人节", "会议·博鳌论坛", "美国·独立日", "中国·春节", "宗教·复活节", "·孤点", " "))
        assertEquals(listOf("中国", "美国", "宗教", "日本", "", "会议"), e.map { it.country })
        assertEquals(listOf("春节", "独立日", "复活节", "成人节", "·孤点", "博鳌论坛"), e.map { it.name })
        // A meeting that names 中国 ranks 0, like China; a fair that names 国际 ranks 2; another
        // meeting ranks 4.
        assertEquals(0, V2Render.regionRank("会议·中国国际进口博览会"))
        assertEquals(2, V2Render.regionRank("展会·国际车展"))
        assertEquals(4, V2Render.regionRank("会议·某会"))
        // Meetings and fairs are counted as 活动, not as 节日.
        assertEquals("今天有 2 个活动", V2Render.sentenceOf(2, V2Render.splitEntries(listOf("会议·甲", "展会·乙"))))
    }

    @Test fun capNameGapTextAndRowCounts() {
        // A name of more than seven characters is cut to seven plus "…"; exactly seven is
        // unchanged.
        assertEquals("一二三四五六七…", V2Render.capName("一二三四五六七八九"))
        assertEquals("一二三四五六七", V2Render.capName("一二三四五六七"))
        assertEquals(listOf("一天后", "两天后", "5天后"), listOf(1L, 2L, 5L).map { V2Render.gapText(it) })
        // Rows per column shrink with font scale: 72 dp gives 3 rows at 1.0 and 2 at 1.5.
        assertEquals(3, V2Render.stdRowsFrom(72f, 1f))
        assertEquals(2, V2Render.stdRowsFrom(72f, 1.5f))
        // Heights of 0 and 421 fall back to 192; 100 gives 96 and 420 gives 386.
        assertEquals(listOf(192f, 96f, 386f, 192f), listOf(0, 100, 420, 421).map { V2Flow.columnHeight(it) })
        // 192 dp holds 4 rows at scale 1 and 2 at both 1.5 and 3.
        assertEquals(listOf(4, 2, 2), listOf(1f, 1.5f, 3f).map { V2Flow.rowsFrom(192f, it) })
    }

    @Test fun flowPlanFillsLeftThenRightBalancesAndFoldsTheTail() {
        fun g(day: Long, n: Int) = V2Flow.DayGroup(d.plusDays(day), List(n) { "d$day-$it" })
        val p = V2Flow.plan(listOf(g(0, 3), g(1, 2)), 192f)
        // null marks a day-header row; day 0 fills the left column, day 1 starts there, and its
        // second name continues at the top of the right column without a new header.
        assertEquals(listOf(null, "d0-0", "d0-1", "d0-2", null, "d1-0"), p.left.map { it.name })
        assertEquals(listOf("d1-1"), p.right.map { it.name })
        assertFalse(p.more)
        val alone = V2Flow.plan(listOf(g(0, 3)), 192f)
        assertEquals(listOf(null, "d0-0", "d0-1"), alone.left.map { it.name })
        // A single day of three names is balanced as two on the left and one on the right.
        assertEquals(listOf("d0-2"), alone.right.map { it.name })
        val over = V2Flow.plan(listOf(g(0, 4), g(1, 5)), 192f)
        assertTrue(over.more)
        // Four plus five names overflow: the right column keeps day 1's header and three names,
        // then MORE in place of the rest.
        assertEquals(listOf(null, "d1-0", "d1-1", "d1-2", V2Flow.MORE), over.right.map { it.name })
        // A day with no earlier visible name keeps its last name instead of "更多".
        val lone = V2Flow.plan(listOf(g(0, 4), g(1, 3), g(2, 2)), 192f)
        assertTrue(lone.more)
        // Day 2 still shows its one name rather than MORE, because no earlier name of that day is
        // visible; more stays true.
        assertArrayEquals(arrayOf(null, "d1-0", "d1-1", "d1-2", null, "d2-0"), lone.right.map { it.name }.toTypedArray())
    }
}
