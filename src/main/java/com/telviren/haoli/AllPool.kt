/*
 * Answers date and name queries over the years that AllEvents.load chose, looking up each day by
 * an "MM-DD" key built from the date.
 */
package com.telviren.haoli

import java.time.LocalDate

class AllPool(private val years: Map<Int, AllYear>) {
    /** 某天的节日名列表（空列表表示无节）。 */
    fun on(date: LocalDate): List<String> {
        val y = years[date.year] ?: return emptyList()
        return y.days[key(date)] ?: emptyList()
    }

    /** 取名字对应的详解；没有时返回 null。 */
    fun detail(raw: String): Detail? =
        years.values.firstNotNullOfOrNull { it.notes[raw] }

    /** 之后最近一个有节日的 (日期, 名列表)，最多向后找 [limit] 天。 */
    fun nextAfter(date: LocalDate, limit: Int = 120): Pair<LocalDate, List<String>>? {
        // The search starts the day after date and checks limit days, so limit 120 covers date+1
        // through date+120.
        var d = date.plusDays(1)
        repeat(limit) {
            val names = on(d)
            if (names.isNotEmpty()) return d to names
            d = d.plusDays(1)
        }
        return null
    }

    /**
     * 统计涉及的地区数：名称里 "·" 前的地区名去重计数，
     * 再加上各名称中"（N 个国家/地区）"里的 N。
     */
    fun regions(names: List<String>): Int {
        // The region is the text before the first ·, as long as no bracket comes before it.
        val p = Regex("^([^·（(]+?)\\s*·")
        val cnt = Regex("（(\\d+) 个国家/地区）")
        val seen = HashSet<String>()
        var n = 0
        for (s in names) {
            p.find(s)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { seen.add(it) }
            cnt.find(s)?.groupValues?.get(1)?.toIntOrNull()?.let { n += it }
        }
        // "A · x", "A · y" and "B · z（3 个国家/地区）" give 2 distinct regions plus 3, so the result is
        // 5.
        return seen.size + n
    }

    fun available(): Boolean = years.isNotEmpty()
    private fun key(d: LocalDate) = "%02d-%02d".format(d.monthValue, d.dayOfMonth)
}
