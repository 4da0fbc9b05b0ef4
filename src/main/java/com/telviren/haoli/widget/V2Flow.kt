/*
 * Builds and binds a two-column timeline of upcoming days for a widget drawn through RemoteViews.
 * bind derives the column height and the rows per column from card height and font scale. timeline
 * then gathers deduplicated short names per day from the event pool, and plan expands those day
 * groups into header and name lines and splits them between two columns. applyColumn writes each
 * column into four fixed slots. Only bind, timeline and applyColumn use the context or views; the
 * layout and sizing helpers are pure.
 */
package com.telviren.haoli.widget

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.telviren.haoli.AllPool
import com.telviren.haoli.R
import com.telviren.haoli.Snapshot
import com.telviren.haoli.UiScale
import java.time.LocalDate

/**
 * [v2] 双列时间线组件：从快照日起逐日向后（最多 [WINDOW_DAYS] 天）取事件，日内按短名去重，
 * 行首「M/d 周几」日期只挂在该日第一个名字行上。左列放满再放右列，每列最多 [MAX_ROWS] 行、
 * 每行 [ROW_H] 高；还有放不下的行时把右列最后一个名字行换成「更多」。点整卡进 App。
 */
object V2Flow {

    /** 每列最多显示的行数。 */
    const val MAX_ROWS = 4

    /** 每行高度（dp）。 */
    const val ROW_H = 48f

    /** 字号放大时每列最少保留的行数。 */
    const val MIN_ROWS = 2

    /** 列末换入的「更多」文案。 */
    const val MORE = "更多"

    /** 事件池向后取的天数。 */
    const val WINDOW_DAYS = 30

    /** 逐行标签：[date] 非空=日期头行（不占行高）；否则为名字行，[groupDate] 为所属日的标签。 */
    data class Line(val date: String?, val name: String?, val groupDate: String, val cat: String = "")

    /** 排版：左列 / 右列 / 各自放完后剩余高 / 是否还有没放下的行（显「更多」）。 */
    data class Plan(val left: List<Line>, val right: List<Line>, val leftRest: Float, val rightRest: Float, val more: Boolean)

    // 下标 = DayOfWeek.value - 1，从周一起。
    private val WEEKDAY_CN = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /**
     * Index i in every slot array refers to the same slot, and applyColumn indexes all five arrays
     * of a column with the index of the ids array, so each must have as many entries as
     * LEFT/RIGHT.
     */
    private val LEFT = intArrayOf(R.id.xf_l0, R.id.xf_l1, R.id.xf_l2, R.id.xf_l3)
    private val RIGHT = intArrayOf(R.id.xf_r0, R.id.xf_r1, R.id.xf_r2, R.id.xf_r3)
    // 逐槽正文容器：带日期时加顶部内边距。
    private val LEFT_B = intArrayOf(R.id.xf_l0_b, R.id.xf_l1_b, R.id.xf_l2_b, R.id.xf_l3_b)
    private val RIGHT_B = intArrayOf(R.id.xf_r0_b, R.id.xf_r1_b, R.id.xf_r2_b, R.id.xf_r3_b)
    // 逐槽日期/名字/分类（左列）
    private val LEFT_D = intArrayOf(R.id.xf_l0_d, R.id.xf_l1_d, R.id.xf_l2_d, R.id.xf_l3_d)
    private val LEFT_N = intArrayOf(R.id.xf_l0_n, R.id.xf_l1_n, R.id.xf_l2_n, R.id.xf_l3_n)
    private val LEFT_C = intArrayOf(R.id.xf_l0_c, R.id.xf_l1_c, R.id.xf_l2_c, R.id.xf_l3_c)
    // 逐槽日期/名字/分类（右列）
    private val RIGHT_D = intArrayOf(R.id.xf_r0_d, R.id.xf_r1_d, R.id.xf_r2_d, R.id.xf_r3_d)
    private val RIGHT_N = intArrayOf(R.id.xf_r0_n, R.id.xf_r1_n, R.id.xf_r2_n, R.id.xf_r3_n)
    private val RIGHT_C = intArrayOf(R.id.xf_r0_c, R.id.xf_r1_c, R.id.xf_r2_c, R.id.xf_r3_c)

    /**
     * 纯函数排版：把日组展开成日期头行+名字行，先填左列、再从断点续填右列。
     * 右列一行没放上时按名字行把左列对半分到两列；仍有行没放下时把右列最后一个名字行换成「更多」。
     */
    internal fun plan(groups: List<DayGroup>, h: Float, maxRows: Int = MAX_ROWS): Plan {
        /**
         * Each group becomes one header line followed by its name lines; categories are matched by
         * index and fall back to an empty string when cats is shorter than names.
         */
        val lines = mutableListOf<Line>()
        groups.forEach { g ->
            lines += Line(g.label, null, g.label)
            for (i in g.names.indices) lines += Line(null, g.names[i], g.label, g.cats.getOrElse(i) { "" })
        }
        if (lines.isEmpty()) return Plan(emptyList(), emptyList(), 0f, 0f, false)
        /**
         * Example with h = 192, maxRows 4, day A with 3 names and day B with 2: left takes A's
         * header, a1–a3, B's header and b1 (used 192, next index 6); right resumes with b2, so
         * end2 = 7 equals the line count and more is false.
         */
        val (leftFill, end, rl) = fill(lines, 0, h, maxRows)          // 左列：从头填
        val (rightFill, end2, rr) = fill(lines, end, h, maxRows)      // 右列：续填剩余
        var left = leftFill
        var right = rightFill
        /**
         * Runs only when everything fit on the left: for A alone (header + 3 names) balanceCut
         * returns 3, keeping header, a1, a2 on the left and moving a3 right.
         */
        if (right.isEmpty() && left.isNotEmpty()) {
            val cut = balanceCut(left)
            if (cut in 1 until left.size) {
                right = left.subList(cut, left.size).toList()
                left = left.subList(0, cut).toList()
            }
        }
        val more = end2 < lines.size
        val folded = (if (more) replaceTail(left, right) else null) ?: right
        return Plan(left, folded, (h - rl).coerceAtLeast(0f), (h - rr).coerceAtLeast(0f), more)
    }

    /**
     * 两列对称分切点：第 (名字行数+1)/2 个名字行之后；名字行不足 2 个时返回列长（不切）。
     */
    private fun balanceCut(col: List<Line>): Int {
        // Example: 3 name lines give target 2, so the cut falls right after the second name line;
        // headers before that point stay on the left.
        val named = col.count { it.name != null }
        if (named < 2) return col.size
        val target = (named + 1) / 2
        var seen = 0
        for (i in col.indices) {
            if (col[i].name != null && ++seen == target) return i + 1
        }
        return col.size
    }

    /** 把 [lines] 从 [start] 起按列高分切，返回 (该列行, 下一起始下标, 本列用掉的高)。 */
    private fun fill(lines: List<Line>, start: Int, h: Float, maxRows: Int = MAX_ROWS): Triple<List<Line>, Int, Float> {
        val col = mutableListOf<Line>()
        var used = 0f
        var i = start
        if (start >= lines.size) return Triple(col, start, 0f)
        var rows = 0
        // Stops at the row cap or at the first line that does not fit; the returned index is where
        // the next column resumes, so no line is skipped or repeated.
        while (i < lines.size && rows < maxRows) {
            val ln = lines[i]
            if (ln.date != null) {
                // 日期头本身不占行高，但只有其后紧跟的名字行也放得下时才入列。
                val next = i + 1
                // A header is refused when it is the last line, is followed by another header, or
                // its first name would overflow, so a column never ends on a lone header; used is
                // not advanced for it.
                if (next >= lines.size || lines[next].name == null || used + ROW_H > h) break
            } else {
                val need = used + ROW_H
                if (need > h) break
                rows++
                used = need
            }
            col.add(ln)
            i++
        }
        return Triple(col, i, used)
    }

    /**
     * 把 [right] 最后一个名字行换成「更多」。若同日在它之前（含 [left]）没有别的可见名字行，
     * 则不换，返回 null。
     */
    private fun replaceTail(left: List<Line>, right: List<Line>): List<Line>? {
        val last = right.indexOfLast { it.name != null }
        if (last < 0) return null
        val day = right[last].groupDate
        // Counts earlier name lines of the same day across both columns, so that day keeps at
        // least one real entry visible once its last name becomes the link; the replaced line also
        // loses its category.
        val hit = (left + right.subList(0, last)).count {
            it.name != null && it.groupDate == day && it.name != MORE
        }
        if (hit == 0) return null
        val col = right.toMutableList()
        col[last] = col[last].copy(name = MORE, cat = "")
        return col
    }

    /** 列可用高度：卡高不在 100..420 时按 226 计，扣标题与边距 34dp，钳在 96..386。 */
    internal fun columnHeight(cardHeightDp: Int): Float {
        // Example: 0 or 500 fall back to 226 and give 192; 100 gives 66, raised to 96; 420 gives
        // 386.
        val h = if (cardHeightDp < 100 || cardHeightDp >= 421) 226 else cardHeightDp
        val available = h - 34
        return available.toFloat().coerceIn(96f, 386f)
    }

    /** 按卡高和系统字号算每列行数。 */
    internal fun rowsFor(context: Context, heightDp: Int): Int =
        rowsForHeight(heightDp, UiScale.fontScale(context))

    internal fun rowsForHeight(cardHeightDp: Int, fontScale: Float = 1f): Int =
        rowsFrom(columnHeight(cardHeightDp), fontScale)

    /** 列高 [availableDp] 能放几行：字号钳在 1–3 倍，结果限定在 [MIN_ROWS]..[MAX_ROWS]。 */
    internal fun rowsFrom(availableDp: Float, fontScale: Float): Int {
        val s = fontScale.coerceIn(1f, 3f)
        // Example: 192 dp at scale 1 fits 4 rows; at scale 1.5 a row needs 72 dp, so 2.67
        // truncates to 2; a column too short for two rows still reports MIN_ROWS.
        val fit = availableDp / (ROW_H * s)
        return fit.toInt().coerceIn(MIN_ROWS, MAX_ROWS)
    }

    /** 从快照日起逐日建日组：跳过无事件日，累计行数（名字+日头）超过 12 即止。 */
    internal fun timeline(context: Context, s: Snapshot, pool: AllPool?): List<DayGroup> =
        if (pool == null) emptyList() else buildList {
            // Days without entries are skipped but still advance d, so at most WINDOW_DAYS
            // calendar days from the snapshot date are scanned.
            var d = s.date
            var lines = 0
            repeat(WINDOW_DAYS) {
                val entries = V2Render.splitEntries(pool.on(d))
                val names = ArrayList<String>(entries.size)
                val cats = ArrayList<String>(entries.size)
                val seen = HashSet<String>()
                for (e in entries) {
                    // Deduplication keys on the shortened, capped name, so distinct entries that
                    // shorten to the same text collapse into one.
                    val n = V2Render.capName(V2Render.shortOf(context, e.name))
                    // 同名只留第一条，分类随之
                    if (seen.add(n)) {
                        names += n
                        cats += e.country
                    }
                }
                if (names.isNotEmpty()) {
                    add(DayGroup(d, names, cats)); lines += names.size + 1   // +1 = 该日头行
                    // The check runs after the day is added: days with 5, 4 and 3 names reach 6,
                    // 11 and 15 lines, and the loop ends after the third day, which is kept.
                    if (lines > 12) return@buildList
                }
                d = d.plusDays(1)
            }
        }

    /**
     * names and cats are parallel lists; cats may be shorter or empty, which plan treats as no
     * category.
     */
    data class DayGroup(val date: LocalDate, val names: List<String>, val cats: List<String> = emptyList()) {
        // M/d + 周几，如 "7/6 周一"。
        val label: String get() = "${date.monthValue}/${date.dayOfMonth} ${WEEKDAY_CN[date.dayOfWeek.value - 1]}"
    }

    /**
     * Sets the card background and whole-card click first, then plans both columns from one
     * timeline and writes them into their slots.
     */
    fun bind(context: Context, v: RemoteViews, s: Snapshot, pool: AllPool?, heightDp: Int) {
        v.setInt(R.id.xf_root, "setBackgroundResource", R.drawable.v2_wg_bg)
        v.setOnClickPendingIntent(R.id.xf_root, V2Render.openApp(context))   // 点整卡进 App

        val listH = columnHeight(heightDp)
        val rows = rowsFor(context, heightDp)
        // With fewer rows than slots, unused slots collapse (GONE) instead of staying INVISIBLE
        // and keeping their height.
        val pinned = rows < MAX_ROWS     // 行数不足上限时空槽直接 GONE

        val finalPlan = plan(timeline(context, s, pool), listH, rows)
        applyColumn(context, v, LEFT, LEFT_B, LEFT_D, LEFT_N, LEFT_C, finalPlan.left, pinned)
        applyColumn(context, v, RIGHT, RIGHT_B, RIGHT_D, RIGHT_N, RIGHT_C, finalPlan.right, pinned)
    }

    /**
     * 把一列行写进槽位：日期头挂到其后第一个名字行上；多余的槽 [tidy] 时 GONE、否则 INVISIBLE。
     */
    private fun applyColumn(c: Context, v: RemoteViews, ids: IntArray, bodyIds: IntArray, dateIds: IntArray, nameIds: IntArray, catIds: IntArray, col: List<Line>, tidy: Boolean = false) {
        val nameColor = c.getColor(R.color.v2_on)
        val atDate = c.getColor(R.color.v2_tert)
        val rows = ArrayList<Triple<String?, String, String>>()
        var pendingDate: String? = null
        // Headers fold into the next name line as its date, so rows holds only name lines; [A
        // header, a1, a2] becomes (A, a1), (null, a2).
        for (ln in col) {
            if (ln.date != null) {
                pendingDate = ln.date
                continue
            }
            rows.add(Triple(pendingDate, ln.name ?: "", ln.cat))
            pendingDate = null
        }
        val shown = rows.size.coerceAtMost(ids.size)
        for (i in ids.indices) {
            // Unused slots get text cleared, date and chip hidden and separator removed, so
            // nothing from earlier settings stays visible.
            if (i >= shown) {
                v.setViewVisibility(ids[i], if (tidy) View.GONE else View.INVISIBLE)
                v.setTextViewText(nameIds[i], "")
                v.setTextViewText(dateIds[i], "")
                v.setViewVisibility(dateIds[i], View.GONE)
                v.setViewVisibility(catIds[i], View.GONE)
                v.setInt(ids[i], "setBackgroundResource", R.drawable.v2_cell_none)
                continue
            }
            val (date, name, cat) = rows[i]
            v.setViewVisibility(ids[i], View.VISIBLE)
            // MORE is the sentinel written by replaceTail; it is shown with an arrow in the date
            // colour.
            if (name == MORE) {
                v.setTextViewText(nameIds[i], "更多 ›")
                v.setTextColor(nameIds[i], atDate)
            } else {
                v.setTextViewText(nameIds[i], name)
                v.setTextColor(nameIds[i], nameColor)
            }
            if (cat.isNotEmpty()) {
                v.setTextViewText(catIds[i], cat)
                // 分类徽章配色：中国 / 多地 / 会议展会 / 美国 / 国际 / 其他
                val cn = cat == "中国" || cat.startsWith("中国")
                val multi = V2Render.MULTI_RE.containsMatchIn(cat)
                val event = cat == "会议" || cat == "展会"
                // Order matters: a category starting with 中国 takes the China chip even when
                // MULTI_RE also matches, and the background and text-colour choices must keep the
                // same order so they pair up.
                v.setInt(catIds[i], "setBackgroundResource", when {
                    cn -> R.drawable.v2_chip_cn
                    multi -> R.drawable.v2_chip_multi
                    event -> R.drawable.v2_chip_event
                    cat == "美国" -> R.drawable.v2_chip_us
                    cat == "国际" -> R.drawable.v2_chip_intl
                    else -> R.drawable.v2_chip_other
                })
                v.setTextColor(catIds[i], when {
                    cn -> c.getColor(R.color.v2_on_ec)
                    multi -> c.getColor(R.color.v2_on_pc)
                    event -> c.getColor(R.color.v2_on_gc)
                    cat == "美国" -> c.getColor(R.color.v2_on_sc)
                    cat == "国际" -> c.getColor(R.color.v2_on_tc)
                    else -> c.getColor(R.color.v2_on_var)
                })
                v.setViewVisibility(catIds[i], View.VISIBLE)
            } else {
                v.setViewVisibility(catIds[i], View.GONE)
            }
            if (date != null) {
                v.setTextViewText(dateIds[i], date)
                v.setTextColor(dateIds[i], atDate)
                v.setViewVisibility(dateIds[i], View.VISIBLE)
                // setViewPadding takes pixels, so the dp value is scaled by display density.
                val top = (13 * c.resources.displayMetrics.density).toInt()
                v.setViewPadding(bodyIds[i], 0, top, 0, 0)
            } else {
                v.setTextViewText(dateIds[i], "")
                v.setViewVisibility(dateIds[i], View.GONE)
                v.setViewPadding(bodyIds[i], 0, 0, 0, 0)
            }
            // 除最后一个可见槽外都带分隔线
            v.setInt(ids[i], "setBackgroundResource", if (i < shown - 1) R.drawable.v2_cell_line else R.drawable.v2_cell_none)
        }
    }
}
