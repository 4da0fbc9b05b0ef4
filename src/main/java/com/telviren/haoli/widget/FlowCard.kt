/*
 * Builds a two-column, day-grouped timeline of shop names for a home-screen widget and binds it
 * into RemoteViews. bind calls timeline, which gathers up to 30 days of deduplicated, shortened
 * names from the pool starting at the snapshot date. plan then flattens the groups into date and
 * name lines and fills the left column before the right, within a height derived from the card
 * size. applyColumn writes each column into four fixed view slots, and a lazily loaded short-name
 * map in a volatile field serves every lookup until useShorts replaces it.
 */
package com.telviren.haoli.widget

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.telviren.haoli.AllPool
import com.telviren.haoli.R
import com.telviren.haoli.Snapshot
import java.io.File
import java.time.LocalDate
import org.json.JSONObject

/**
 * Flow 卡：从快照日期起按天分组的店名时间线，排成左右两列。
 */
object FlowCard {
    /**
     * Indexed by dayOfWeek.value - 1, so Monday (1) maps to index 0 and Sunday (7) to index 6.
     */
    private val WEEKDAY_CN = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    // 左右两列各 4 个槽位：槽本身、底线容器、日期、店名、品类。
    private val LEFT = intArrayOf(R.id.qf_l0, R.id.qf_l1, R.id.qf_l2, R.id.qf_l3)
    private val RIGHT = intArrayOf(R.id.qf_r0, R.id.qf_r1, R.id.qf_r2, R.id.qf_r3)
    /**
     * Entry i of every slot array addresses the same row, and each array holds four ids to match
     * MAX_ROWS.
     */
    private val LEFT_W = intArrayOf(R.id.qf_l0_w, R.id.qf_l1_w, R.id.qf_l2_w, R.id.qf_l3_w)
    private val RIGHT_W = intArrayOf(R.id.qf_r0_w, R.id.qf_r1_w, R.id.qf_r2_w, R.id.qf_r3_w)
    private val LEFT_D = intArrayOf(R.id.qf_l0_d, R.id.qf_l1_d, R.id.qf_l2_d, R.id.qf_l3_d)
    private val LEFT_N = intArrayOf(R.id.qf_l0_n, R.id.qf_l1_n, R.id.qf_l2_n, R.id.qf_l3_n)
    private val LEFT_C = intArrayOf(R.id.qf_l0_c, R.id.qf_l1_c, R.id.qf_l2_c, R.id.qf_l3_c)
    private val RIGHT_D = intArrayOf(R.id.qf_r0_d, R.id.qf_r1_d, R.id.qf_r2_d, R.id.qf_r3_d)
    private val RIGHT_N = intArrayOf(R.id.qf_r0_n, R.id.qf_r1_n, R.id.qf_r2_n, R.id.qf_r3_n)
    private val RIGHT_C = intArrayOf(R.id.qf_r0_c, R.id.qf_r1_c, R.id.qf_r2_c, R.id.qf_r3_c)

    /**
     * Number of consecutive days timeline scans, counting the snapshot date itself.
     */
    const val WINDOW_DAYS = 30

    /** 每列最多店名行数。 */
    const val MAX_ROWS = 4

    /** 放不下时替换右列末个店名的文字。 */
    const val MORE = "更多"

    /** 行名上限（按 code point）；更长截到 (MAX-1) + "…"。 */
    const val NAME_MAX = 6

    /** 每个店名行的估算高度（dp）。 */
    const val ROW_H = 48f

    /** 列高：卡高 − 34；卡高不在 100..320 时按 226 算，结果限在 96..220 dp。 */
    internal fun columnHeight(cardHeightDp: Int): Float =
        ((if (cardHeightDp in 100..320) cardHeightDp else 226) - 34).coerceIn(96, 220).toFloat()

    // --- 短名（data/short.json）-----------------------------------
    @Volatile private var shorts: Map<String, String>? = null

    /**
     * The first call loads and caches the map and later calls reuse it; a name missing from the
     * map comes back unchanged.
     */
    internal fun shortOf(context: Context, name: String): String =
        (shorts ?: loadShorts(context).also { shorts = it })[name] ?: name

    /** 截断：按 code point 截到 [NAME_MAX]。 */
    internal fun capName(s: String): String =
        if (s.codePointCount(0, s.length) <= NAME_MAX) s
        else s.take(s.offsetByCodePoints(0, NAME_MAX - 1)) + "…"

    /** 载短名：先读 filesDir/data/short.json，失败再读 assets 里的同名文件。 */
    private fun loadShorts(context: Context): Map<String, String> {
        // A missing or unreadable copy under filesDir falls back to assets, and if both fail the
        // result is an empty map.
        val json = runCatching { File(File(context.filesDir, "data"), "short.json").readText() }
            .getOrNull()
            ?: runCatching { context.assets.open("data/short.json").bufferedReader().use { it.readText() } }.getOrNull()
            ?: return emptyMap()
        // Any exception while parsing discards the whole map and yields an empty one, not the
        // pairs read so far.
        return runCatching {
            val o = JSONObject(json)
            HashMap<String, String>(o.length()).apply { o.keys().forEach { put(it, o.getString(it)) } }
        }.getOrDefault(emptyMap())
    }

    /** 直接替换短名表。 */
    internal fun useShorts(map: Map<String, String>) { shorts = map }

    /** 渲染用：一行产品 = [name] 非空，或一个日期分隔 = [date] 非空。 */
    data class Line(val date: String?, val name: String?, val groupDate: String, val cat: String = "")
    /**
     * Each rest height is h minus the height fill used for that column, floored at zero; date
     * lines add no height.
     */
    data class Plan(
        val left: List<Line>,  // 左列
        val right: List<Line>, // 右列：接左列往下
        val leftRest: Float,   // 左列剩余高度
        val rightRest: Float,  // 右列剩余高度
        val more: Boolean,     // 还有行没放进两列
    )

    /**
     * 两列排布：时间线（日期分隔 + 店名）先灌左列，余下灌右列；右列为空时把左列按店名数对半分；
     * 仍有放不下的行时，把右列末个店名换成 [MORE]。
     */
    internal fun plan(groups: List<DayGroup>, h: Float): Plan {
        /**
         * Each group adds one date line, then one line per name whose category is taken by index,
         * or empty when cats is shorter.
         */
        val lines = mutableListOf<Line>()
        for (g in groups) {
            lines += Line(date = g.label, name = null, groupDate = g.label)
            repeat(g.names.size) { i -> lines += Line(date = null, name = g.names[i], groupDate = g.label, cat = g.cats.getOrElse(i) { "" }) }
        }
        /**
         * No groups means both columns are empty, which applyColumn renders as four blank slots
         * per side.
         */
        if (lines.isEmpty()) return Plan(emptyList(), emptyList(), 0f, 0f, more = false)
        /**
         * Trace with h = 166: three name rows fit (3 × 48 = 144; a fourth needs 192). Groups A (2
         * names) and B (3) give dA a1 a2 dB b1 b2 b3; the left takes dA a1 a2 dB b1 and stops at
         * index 5.
         */
        val a = fill(lines, 0, h)
        var col = a.first
        var ci = a.second
        var leftUsed = a.third
        /**
         * The right resumes where the left stopped, so in the trace above it holds b2 b3 with no
         * date line of its own.
         */
        val b = fill(lines, ci, h)
        var col2 = b.first
        var ci2 = b.second
        var rightUsed = b.third
        // 右列为空：左列按店名数对半切，后一半进右列。
        if (col2.isEmpty() && col.isNotEmpty()) {
            // Example: a left column dA a1 a2 dB b1 has three names, so target is 2 and the cut at
            // index 3 moves dB b1 to the right.
            val cut = balanceCut(col)
            // balanceCut returns col.size for fewer than two names, which this range rejects, so
            // such a column stays whole.
            if (cut in 1 until col.size) {
                col2 = col.subList(cut, col.size).toList()
                col = col.subList(0, cut).toList()
            }
        }
        // 两列填完仍剩行时，右列末个店名换成 MORE。
        val more = ci2 < lines.size
        /**
         * replaceTail returns null when the tail name is the only visible name of its day, so that
         * day is never reduced to MORE alone.
         */
        val right = if (more) replaceTail(col, col2) ?: col2 else col2  // 无可替换时保持原样
        return Plan(col, right, (h - leftUsed).coerceAtLeast(0f), (h - rightUsed).coerceAtLeast(0f), more)
    }

    /** 左列切点：按店名数对半，返回后一半的起点；少于 2 个店名不切。 */
    private fun balanceCut(col: List<Line>): Int {
        // Only name lines count toward the halving; date lines ride along with their group.
        val per = col.count { it.name != null }
        if (per < 2) return col.size
        // Rounds up, so the left keeps the larger half: 3 names give target 2, and 4 names also
        // give 2.
        val target = (per + 1) / 2
        var n = 0
        for (i in col.indices) {
            if (col[i].name != null) {
                n++
                if (n == target) return i + 1
            }
        }
        return col.size
    }

    /** 把 [lines] 从 [from0] 起灌进一列（高 [h] 封顶，至多 [MAX_ROWS] 个店名）。返 (行, 下个起点, 已用高)。 */
    private fun fill(lines: List<Line>, from0: Int, h: Float): Triple<List<Line>, Int, Float> {
        val col = mutableListOf<Line>()
        var used = 0f  // 已用高
        var shown = 0
        var i = from0
        // Within columnHeight's 96..220 range, height alone permits two to four name rows (96/48 =
        // 2, 220/48 ≈ 4.6).
        while (i < lines.size && shown < MAX_ROWS) {
            val l = lines[i]
            if (l.date != null) {  // 日期行后须紧跟店名行
                // A date line is admitted only if its first name also fits, so a column never ends
                // on a dangling date.
                if (i + 1 >= lines.size || lines[i + 1].name == null || used + ROW_H > h) break
            } else {
                if (used + ROW_H > h) break
                shown++
                used += ROW_H
            }
            col += l
            i++
        }
        // i is the first line not placed, which the right column's fill uses as its start.
        return Triple(col, i, used)
    }

    /** 把 [right] 最后一个店名行换成 [MORE]；同组在它之前没有别的店名时不换，返回 null。 */
    private fun replaceTail(left: List<Line>, right: List<Line>): List<Line>? {
        // Only the right column is searched; the left is consulted just to count same-day names.
        val li = right.indexOfLast { it.name != null }
        if (li < 0) return null
        val gd = right[li].groupDate
        // Counts earlier same-day names across both columns, ignoring lines already reading MORE.
        // Example: left ends with b1 and right holds b2, so shone is 1 and b2 becomes MORE.
        val shone = (left + right.subList(0, li)).count { it.name != null && it.groupDate == gd && it.name != MORE }
        if (shone == 0) return null  // 当日无产品可让
        // The category is cleared so the MORE row shows no tag.
        return right.toMutableList().also { it[li] = it[li].copy(name = MORE, cat = "") }
    }

    /** 一组：日期 [date]、店名 [names]、与 names 同长的品类 [cats]。 */
    data class DayGroup(val date: LocalDate, val names: List<String>, val cats: List<String> = emptyList()) {
        /** 标签形如「M/d 周X」。 */
        val label: String
            get() = "${date.monthValue}/${date.dayOfMonth} ${WEEKDAY_CN[date.dayOfWeek.value - 1]}"
    }

    /**
     * 从快照日期起（含）最多 [WINDOW_DAYS] 天，按天成组；同组店名去重，无店名的日子跳过；
     * 累计行数（店名 + 组头）超过 12 后停止。
     */
    internal fun timeline(context: Context, s: Snapshot, pool: AllPool?): List<DayGroup> {
        // A null pool yields no groups, which bind turns into blank columns.
        val out = mutableListOf<DayGroup>()
        if (pool == null) return out
        var d = s.date
        var seen = 0
        for (day in 0 until WINDOW_DAYS) {
            val entries = V2Render.splitEntries(pool.on(d))
            val names = ArrayList<String>(entries.size)
            val cats = ArrayList<String>(entries.size)
            val added = HashSet<String>()
            for (e in entries) {
                // An 8-code-point name becomes its first 5 code points plus "…"; dedup works on
                // this capped short form, so names that cap alike merge and keep the first
                // category.
                val n = capName(shortOf(context, e.name))
                if (added.add(n)) {
                    names += n
                    // A category is added only together with its name, keeping both lists the same
                    // length.
                    cats += e.country  // cats 与 names 对齐
                }
            }
            if (names.isNotEmpty()) {
                out += DayGroup(d, names, cats)
                seen += names.size + 1  // 店 + 组头
                // The check runs after the group is added, so the crossing group is kept: groups
                // of 5, 5 and 2 names count 6, 12 and 15, so all three are kept and scanning
                // stops.
                if (seen > 12) break
            }
            // Advances one calendar day per loop, including days that had no names.
            d = d.plusDays(1)
        }
        return out
    }

    /** 绑定 flow 卡：背景、点击打开 app、品牌名和左右两列。 */
    fun bind(context: Context, v: RemoteViews, s: Snapshot, pool: AllPool?, heightDp: Int) {
        v.setInt(R.id.card_root, "setBackgroundResource", R.drawable.widget_bg)
        v.setOnClickPendingIntent(R.id.card_root, V2Render.openApp(context))
        v.setTextViewText(R.id.qf_brand, "蚝历")
        // Card height 200 dp gives a column of 166; an out-of-range height such as 50 falls back
        // to 226, giving 192.
        val p = plan(timeline(context, s, pool), columnHeight(heightDp))
        applyColumn(v, LEFT, LEFT_W, LEFT_D, LEFT_N, LEFT_C, p.left)
        // Both columns are always applied, so slots from an earlier render are cleared when a
        // column is now empty.
        applyColumn(v, RIGHT, RIGHT_W, RIGHT_D, RIGHT_N, RIGHT_C, p.right)
    }

    private fun applyColumn(
        v: RemoteViews,
        slots: IntArray, wraps: IntArray, dates: IntArray, names: IntArray, cats: IntArray,
        lines: List<Line>,
    ) {
        // 配对 (日期, 店名, 品类)：日期只挂在该组第一个店名上。
        val pairs = buildList {
            // cur holds the pending date label and is cleared after the first name, so later names
            // of that day, and a column starting mid-group, get a null label and a hidden date
            // view.
            var cur: String? = null
            for (l in lines) {
                if (l.date != null) cur = l.date
                else {
                    add(Triple(cur, l.name ?: "", l.cat))
                    cur = null
                }
            }
        }
        // plan keeps each column to at most four names, matching the four slots.
        val shown = pairs.size.coerceAtMost(slots.size)
        repeat(slots.size) { i ->
            if (i >= shown) {
                // Unused slots stay INVISIBLE, keeping their layout space, with every text cleared
                // and the category hidden.
                v.setViewVisibility(slots[i], View.INVISIBLE)
                v.setTextViewText(names[i], "")
                v.setTextViewText(dates[i], "")
                v.setTextViewText(cats[i], "")
                v.setViewVisibility(cats[i], View.GONE)
                v.setInt(wraps[i], "setBackgroundResource", R.drawable.widget_rule_none)  // 删行不留底线
            } else {
                val (label, nm, cat) = pairs[i]
                v.setViewVisibility(slots[i], View.VISIBLE)
                v.setTextViewText(names[i], nm)
                v.setTextColor(names[i], WHITE)
                // 品类 tag：为空则隐藏。
                v.setTextViewText(cats[i], cat)
                v.setViewVisibility(cats[i], if (cat.isNotEmpty()) View.VISIBLE else View.GONE)
                v.setTextViewText(dates[i], label ?: "")
                // The date view is shown only on the first name of a group within this column.
                v.setViewVisibility(dates[i], if (label != null) View.VISIBLE else View.GONE)
                // 非末行画底线，末行不画。
                v.setInt(wraps[i], "setBackgroundResource",
                    if (i < shown - 1) R.drawable.widget_rule_bottom else R.drawable.widget_rule_none)
            }
        }
    }

    /** 店名文字色。 */
    private const val WHITE = 0xF2FFFFFF.toInt()
}
