/*
 * Turns a list of yearly data and a date into one Snapshot of what to show that day, plus a short
 * text about how much the current year covers. compute takes the YearData for today's year and
 * merges the nodes of every year into one list. That list is sorted by date, and within a day by
 * descending emphasis, so first and last matches pick the earliest or latest node. From it come
 * today's nodes, any break range covering today, the current term and the next node. A holiday,
 * node or plain layout is then chosen in that order. An optional AllPool adds today's pool names,
 * a region count and the next pool date.
 */
package com.telviren.haoli

import java.time.LocalDate
import java.time.temporal.ChronoUnit

// 把"今天该展示什么"算成一份 Snapshot。
object Engine {
    // 四立节气的默认注记
    private val SEASON_NOTE = mapOf(
        "立春" to "春季开始", "立夏" to "夏季开始", "立秋" to "秋季开始", "立冬" to "冬季开始"
    )

    // 多节点同日,越大展示越优先
    private fun priority(kind: String) = when (kind) {
        "off", "work" -> 1
        "fix", "reg", "lun", "obs" -> 2
        else -> 0
    }

    /**
     * Weight dominates and priority only breaks ties, since priority stays at 2 or below. For
     * example, weight 2 "off" gives 21, weight 2 "term" gives 20, and any weight 3 node gives at
     * least 30.
     */
    fun emphasis(n: Node) = n.weight * 10 + priority(n.kind)

    private val WEEKDAY = arrayOf("星期一","星期二","星期三","星期四","星期五","星期六","星期日")
    /**
     * dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), hence the minus one.
     */
    private fun weekdayOf(d: LocalDate) = WEEKDAY[d.dayOfWeek.value - 1]

    fun compute(years: List<YearData>, today: LocalDate, all: AllPool? = null): Snapshot? {
        // With no YearData for today's year, no snapshot is produced.
        val data = years.firstOrNull { it.year == today.year } ?: return null
        // 全部年份的节点，按日期、重要度排序，用于"下一个节点"。
        val sorted = years.flatMap { it.nodes }
            .sortedWith(compareBy({ it.date }, { -emphasis(it) }))
        val lunar = data.lunarOf(today)

        val todays = sorted.filter { it.date == today }
        val top = todays.maxByOrNull { emphasis(it) }
        // Both ends are inclusive. Because the list is date-sorted, the range starting earliest
        // wins when several ranges cover today.
        val activeBreak = sorted.firstOrNull { n -> n.end != null && !today.isBefore(n.date) && !today.isAfter(n.end) }
        // Picks the latest term that started on or before today.
        val cur = sorted.lastOrNull { it.kind == "term" && !it.date.isAfter(today) }
        // Counted inclusively: a term starting 3-5 makes 3-7 its day 3.
        val dayOfTerm = cur?.let { ChronoUnit.DAYS.between(it.date, today).toInt() + 1 }
        // Searches every year's nodes, so the next node can fall in the following year.
        val nextRaw = sorted.firstOrNull { it.date.isAfter(today) }
        // 下一个节点：同日的所有节点一并给出（展示全部关系）
        val nextNames = nextRaw?.let { n -> sorted.filter { it.date == n.date }.map { it.name }.distinct() } ?: emptyList()
        val nextNode = nextRaw?.let {
            Snapshot.Next(it.name, ChronoUnit.DAYS.between(today, it.date), it.date, it.note ?: SEASON_NOTE[it.name])
        }

        val mode: Snapshot.Mode; val headline: String; val subline: String?; val focusName: String?; val totalDays: Int?; val dayOfHoliday: Int?
        when {
            activeBreak != null -> {
                // Both counts are inclusive: a break from 10-1 to 10-7 has total 7, and on 10-3 d
                // is 3.
                val total = ChronoUnit.DAYS.between(activeBreak.date, activeBreak.end!!).toInt() + 1
                val d = ChronoUnit.DAYS.between(activeBreak.date, today).toInt() + 1
                // 假期期间默认以假日为重点，但该天若有权重 ≥3 的节点，则展示那个节点
                val focus = top?.takeIf { it.weight >= 3 }
                focusName = (focus ?: activeBreak).name; mode = if (focus != null) Snapshot.Mode.NODE else Snapshot.Mode.HOLIDAY
                totalDays = total; dayOfHoliday = d
                headline = "${today.monthValue}月${today.dayOfMonth}日 ${weekdayOf(today)}"
                // Continuing that example, left is 4 and the subline reads "假期第 3/7 天 · 还剩 4 天".
                // On the last day left is 0, so the suffix is dropped.
                val left = total - d; val sb = StringBuilder("假期第 $d/$total 天")
                if (left > 0) sb.append(" · 还剩 $left 天")
                subline = sb.toString()
            }
            top != null -> {
                focusName = top.name; mode = Snapshot.Mode.NODE; totalDays = null; dayOfHoliday = null
                headline = "${today.monthValue}月${today.dayOfMonth}日 ${weekdayOf(today)}"
                val sb = StringBuilder()
                if (cur != null) sb.append("当前 ${cur.name} · 第 $dayOfTerm 天")
                (top.note ?: SEASON_NOTE[top.name])?.takeIf { it.isNotBlank() }?.let {
                    if (sb.isNotEmpty()) sb.append(" · ")
                    sb.append(it)
                }
                // An empty builder becomes null, so no subline is shown.
                subline = sb.toString().ifEmpty { null }
            }
            else -> {
                focusName = null; mode = Snapshot.Mode.PLAIN; totalDays = null; dayOfHoliday = null
                // With nothing happening today, the headline is only the weekday.
                headline = weekdayOf(today)
                subline = cur?.let { "当前 ${it.name} · 第 $dayOfTerm 天" }
            }
        }

        // 今天的多个节点按重要度排，聚焦的节点居首
        var names = todays.sortedByDescending { emphasis(it) }.map { it.name }.distinct()
        // The focus may be a break that started earlier and so is not among today's names. It is
        // still put first.
        focusName?.let { f -> names = listOf(f) + names.filter { it != f } }

        val official = data.official

        // ---- 全程节点池：今天的节点 / 下一个节点 ----
        val todayPool = all?.on(today) ?: emptyList()
        val poolNames = if (todayPool.isEmpty()) names else todayPool   // 池空时回退到本年节点
        val regions = all?.regions(poolNames) ?: 0
        val nxt = all?.nextAfter(today)
        // Zero when there is no pool or it has no later date.
        val nextDays = nxt?.let { ChronoUnit.DAYS.between(today, it.first) } ?: 0L

        return Snapshot(today, weekdayOf(today), lunar, mode,
            today.dayOfMonth, today.monthValue, focusName,
            headline, subline,
            cur?.name, dayOfTerm, dayOfHoliday, totalDays, nextNode, official,
            names, nextNames, poolNames, regions,
            nxt?.first, nxt?.second ?: emptyList(), nextDays)
    }

    fun coverageText(years: List<YearData>, today: LocalDate): String {
        val data = years.firstOrNull { it.year == today.year } ?: return "数据缺失"
        // The day-of-year of December 31 gives 365 or 366 depending on leap years.
        val days = LocalDate.of(data.year, 12, 31).dayOfYear
        return "${data.year} 全年 · $days 天 · ${data.nodes.size} 条"
    }
}
