package com.telviren.haoli

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    private fun day(m: Int, d: Int) = LocalDate.of(2026, m, d)
    private fun node(d: LocalDate, n: String, k: String, w: Int = 2, e: LocalDate? = null, x: String? = null) = Node(d, n, k, e, x, w)
    private fun years(vararg n: Node) = listOf(YearData(2026, "2026.1", true, List(365) { "L${it + 1}" }, n.toList()))

    private val national = node(day(10, 1), "国庆节", "off", 3, day(10, 7))

    @Test fun engineCountsBreakDaysAndFocusesAHeavierNode() {
        val s = Engine.compute(years(national), day(10, 3))!!
        assertEquals(Snapshot.Mode.HOLIDAY, s.mode)
        assertEquals("国庆节", s.headline)
        assertEquals("假期第 3/7 天 · 还剩 4 天", s.statusLine)
        assertEquals("假期第 7/7 天", Engine.compute(years(national), day(10, 7))!!.statusLine)
        assertEquals("L276", s.lunar)
        val focus = Engine.compute(years(national, node(day(10, 6), "中秋节", "lun", 3), node(day(10, 6), "小节", "fix", 1)), day(10, 6))!!
        assertEquals(Snapshot.Mode.NODE, focus.mode)
        assertEquals(listOf("中秋节", "小节"), focus.todayNames)
        assertEquals(listOf("国庆节"), Engine.compute(years(national, node(day(10, 6), "小节", "fix", 2)), day(10, 6))!!.todayNames.take(1))
    }

    @Test fun engineTermDayNextNodeAndMissingYear() {
        val ys = years(node(day(2, 4), "立春", "term", 1), node(day(2, 14), "情人节", "fix", 1), node(day(2, 14), "元宵节", "lun", 2))
        val s = Engine.compute(ys, day(2, 6))!!
        assertEquals(Snapshot.Mode.PLAIN, s.mode)
        assertEquals("当前 立春 · 第 3 天", s.statusLine)
        assertEquals(Snapshot.Next("元宵节", 8, day(2, 14), null), s.next)
        assertEquals(listOf("元宵节", "情人节"), s.nextNames)
        assertEquals("春季开始", Engine.compute(ys, day(2, 1))!!.next!!.note)
        assertEquals("当前 立春 · 第 11 天", Engine.compute(ys, day(2, 14))!!.statusLine)
        assertNull(Engine.compute(ys, LocalDate.of(2027, 1, 1)))
        assertEquals("数据缺失", Engine.coverageText(ys, LocalDate.of(2027, 1, 1)))
        assertEquals(Pair(1, 32), Engine.emphasis(national).let { 1 to Engine.emphasis(node(day(1, 1), "x", "lun", 3)) })
    }

    @Test fun poolCountsRegionsAndFindsTheNextDay() {
        val pool = AllPool(mapOf(2026 to AllYear(2026, "2026.1", mapOf("03-08" to listOf("a"), "05-01" to listOf("b", "c")))))
        assertEquals(7, pool.regions(listOf("中国·春节", "中国 · 元宵", "美国·独立日", "圣诞节（5 个国家/地区）")))
        assertEquals(day(5, 1) to listOf("b", "c"), pool.nextAfter(day(3, 8)))
        assertNull(pool.nextAfter(day(3, 8), limit = 30))
        assertNull(pool.nextAfter(day(2, 1), limit = 0))
        assertEquals(emptyList<String>(), pool.on(LocalDate.of(2027, 3, 8)))
    }

    @Test fun dataStoreNewerWinsBrokenFallsBackAndRegionsSkipWords() {
        assertEquals("2026.1", DataStore.load(app, "cn", 2026)!!.version)
        writeData("cn-2026.json", Data.cn(2026, Data.terms(2026), v = "2026.10"))
        assertEquals("2026.10", DataStore.load(app, "cn", 2026)!!.version)
        writeData("cn-2026.json", Data.cn(2026, Data.terms(2026), v = "2026.0"))
        assertEquals("2026.1", DataStore.load(app, "cn", 2026)!!.version)
        writeData("cn-2026.json", "{\"year\":2026,\"v\":\"2026.9\",\"nodes\":[{\"n\":\"no date\"}]}")
        assertEquals("2026.1", DataStore.load(app, "cn", 2026)!!.version)

        val merged = DataStore.mergedYear(app, 2026)!!
        assertTrue(merged.nodes.any { it.name == "佛诞" })
        assertTrue(merged.nodes.none { it.name.contains("翌日") || it.name.contains("补假") })
        assertEquals(2, merged.nodes.count { it.date == day(6, 19) && it.name == "端午节" })   // CN's two; HK's is the same
        assertEquals(merged.nodes.sortedBy { it.date }, merged.nodes)
        assertEquals(listOf(2026, 2027), DataStore.yearsFor(app, LocalDate.of(2027, 12, 29)).map { it.year })
        assertEquals("丙午年 冬月初八", merged.lunarOf(day(12, 16)))
    }

    @Test fun allEventsNewerWinsAndABrokenOverrideFallsBack() {
        writeData("all-2026.json", Data.all(2026, mapOf(day(12, 16) to listOf("中国·覆盖节", " ", "中国·覆盖节"))))
        assertEquals(listOf("中国·覆盖节"), AllEvents.load(app, day(12, 16)).on(day(12, 16)))
        assertEquals("2026.9", AllEvents.bestVersion(app, 2026))
        writeData("all-2026.json", "{\"year\":2026,\"v\":\"2026.9\"}")
        assertEquals("2026.1", AllEvents.bestVersion(app, 2026))
        assertEquals(emptyList<String>(), AllEvents.load(app, day(12, 16)).on(day(12, 16)))
        assertTrue(AllEvents.load(app, day(12, 16)).on(day(12, 25)).isNotEmpty())
    }

    @Test fun shareLayoutHeightsChipsAndNameWrapping() {
        assertEquals(1002, ShareLayout.heightFor(3))
        assertEquals(600, ShareLayout.heightFor(-1))
        assertEquals(415f, ShareLayout.rowCenterY(0))
        val ten = { s: String -> s.length * 10f }
        assertEquals(listOf("abc"), ShareLayout.splitByName("abc", 50f, ten))
        assertEquals(listOf("abcde", "fgh"), ShareLayout.splitByName("abcdefgh", 50f, ten))
        assertEquals(listOf("abcde", "fghi…"), ShareLayout.splitByName("abcdefghijklmn", 50f, ten))
        assertEquals(ShareLayout.CHIP_CN, ShareLayout.chipStyle("中国香港"))
        assertEquals(ShareLayout.CHIP_MULTI, ShareLayout.chipStyle("3 国"))
        assertEquals(ShareLayout.CHIP_EVENT, ShareLayout.chipStyle("展会"))
        assertEquals(ShareLayout.CHIP_OTHER, ShareLayout.chipStyle("日本"))
    }
}
