/*
 * Fills home-screen widget RemoteViews for three sizes: a 4x2 two-column grid, a 2x2 card and a
 * 2x1 pill. The input is a Snapshot of today's and the next day's "category·name" strings. Each
 * bind method passes those strings through splitEntries, which orders them by region, splits off
 * the category and removes duplicate names. It then writes the entries into cells with fillCell
 * and chip, showing each name through the short.json map, which is loaded on first use. The next
 * observance comes from upcoming, which prefers the AllPool and falls back to the snapshot's own
 * fields. In the 4x2 layout, the row count follows height and font scale, and hideTail runs after
 * the cells are filled, because the fills would otherwise make the surplus rows visible again.
 */
package com.telviren.haoli.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import com.telviren.haoli.AllPool
import com.telviren.haoli.MainActivity
import com.telviren.haoli.R
import com.telviren.haoli.Snapshot
import com.telviren.haoli.TextWidth
import com.telviren.haoli.UiScale
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

object V2Render {

    // ===== 业务数据模型（命名/渲染无关） =====

    data class RowEntry(val country: String, val name: String, val raw: String = "")

    /**
     * date is null when there is no next observance, and bind code then shows no caption; days
     * counts from today to date, so 1 means tomorrow.
     */
    data class Upcoming(val date: LocalDate?, val names: List<RowEntry>, val days: Long)

    /**
     * The code-point limit that capName applies to the first name in the 2x1 pill.
     */
    const val NAME_MAX = 7

    /**
     * Matches a whole category such as "3国" or "12 国", meaning the entry spans several countries;
     * chipBg and chipTextColor give it its own colours.
     */
    val MULTI_RE = Regex("""^\d+\s*国$""")

    // 祝语：按「年内第几个无节日的日子」轮换
    private val QUOTES = arrayOf(
        arrayOf("致虚极，", "守静笃。"),
        arrayOf("万物并作，", "吾以观复。"),
        arrayOf("大方无隅，", "大器晚成。"),
        arrayOf("大音希声，", "大象无形。"),
        arrayOf("大直若屈，", "大巧若拙。"),
        arrayOf("天下难事，", "必作于易；"),
        arrayOf("天下大事，", "必作于细。"),
    )

    /**
     * Counts the days from 1 January through date, inclusive, on which the pool lists nothing, and
     * uses that count to pick a quote, cycling through QUOTES. Example: if 1 and 2 January are
     * both empty and date is 2 January, n is 2 and index 1 gives the second quote. With a null
     * pool every day counts, so n equals the day of the year.
     */
    internal fun quoteFor(date: LocalDate, pool: AllPool?): Array<String> {
        var n = 0
        var d = date.withDayOfYear(1)
        while (!d.isAfter(date)) {
            if (pool?.on(d).isNullOrEmpty()) n++
            d = d.plusDays(1)
        }
        // coerceAtLeast(0) keeps the index valid when no day counted, so that case maps to the
        // first quote just as n = 1 does.
        return QUOTES[(n - 1).coerceAtLeast(0) % QUOTES.size]
    }

    // 「会议·xxx」「展会·xxx」= 活动类（非国家地区），排在所有地区之后
    private val ACTIVITY_LABELS = setOf("会议", "展会")

    /**
     * Only the text before the first "·" is checked, so "会议·世界互联网大会" is an activity, while a plain
     * "会议" with no separator also matches.
     */
    private fun isActivityName(raw: String): Boolean =
        raw.substringBefore('·').trim() in ACTIVITY_LABELS

    // 地区优先级（同日多条的展示次序）：中国 < 美国 < 国际 < 宗教 < 其它
    // 活动名按「·」后的内容分流：含中国类线索→0，含世界/国际/全球→2，都没有→4
    private val CN_CLUES = listOf("中国", "全国", "两会", "政协", "人大", "博鳌")
    private val WORLD_CLUES = listOf("世界", "国际", "全球")

    /**
     * Returns a rank from 0 to 4. Lower ranks sort first, both in orderNames and, through it, in
     * the first-seen choice when splitEntries removes duplicates.
     */
    internal fun regionRank(raw: String): Int {
        val c = raw.substringBefore('·').trim()
        // Activities are ranked by their event name instead of their label: "会议·博鳌论坛" hits a CN
        // clue and gets 0, "展会·国际车展" gets 2, and anything else gets 4. The CN clues are tested
        // first, so a name holding both kinds of clue gets 0.
        if (isActivityName(raw)) {
            val d = raw.substringAfter('·')
            return when {
                CN_CLUES.any { d.contains(it) } -> 0
                WORLD_CLUES.any { d.contains(it) } -> 2
                else -> 4
            }
        }
        return when {
            // The check is a prefix test, so categories such as "中国香港" also rank 0; the other
            // ranks need an exact match.
            c.startsWith("中国") -> 0
            c == "美国" -> 1
            c == "国际" -> 2
            c == "宗教" -> 3
            else -> 4
        }
    }

    // 装饰版 allToday/nextAfter → 规范排序（地区优先级；同级内稳定，各处排出同次序）
    internal fun orderNames(names: List<String>): List<String> =
        names.sortedWith(compareBy({ if (isActivityName(it)) 1 else 0 }, { regionRank(it) }))

    // 按首个「·」拆成 {country, name}，按 name 去重
    internal fun splitEntries(names: List<String>): List<RowEntry> {
        // Works on the ordered list, so when two entries share a name, the higher-priority one is
        // kept. For example, with both "中国·春节" and "国际·春节", only the Chinese entry survives.
        val out = ArrayList<RowEntry>(names.size)
        val seen = HashSet<String>()
        for (deco in orderNames(names)) {
            val raw = deco.trim()
            if (raw.isEmpty()) continue
            // A "·" splits the string only when it is neither the first nor the last character.
            // "·春节", "春节·" and strings with no dot become an entry with an empty country, and the
            // whole string becomes the name.
            val k = raw.indexOf('·')
            val e = if (k > 0 && k < raw.length - 1) {
                RowEntry(raw.substring(0, k).trim(), raw.substring(k + 1).trim(), raw)
            } else {
                RowEntry("", raw, raw)
            }
            // Can only fire for an empty name left after trimming, because blank strings were
            // already skipped.
            if (e.name.isEmpty()) continue
            if (seen.add(e.name)) out.add(e)
        }
        return out
    }

    // ===== 名字称呼：short.json 缓存（按原名全名查） =====
    @Volatile private var shorts: Map<String, String>? = null

    /**
     * Returns the short form from short.json for an exact full-name key, or the name unchanged.
     * The map is loaded on the first call and kept in shorts. Nothing in this object resets it, so
     * later edits to the file are not seen in the same process.
     */
    internal fun shortOf(context: Context, name: String): String {
        val map = shorts ?: loadShorts(context).also { shorts = it }
        return map[name] ?: name
    }

    private fun loadShorts(context: Context): Map<String, String> {
        // The copy under filesDir/data wins over the bundled asset. A read failure at either step
        // falls through to the next, and if both fail the map is empty, so every name shows as is.
        val text = runCatching { File(File(context.filesDir, "data"), "short.json").readText() }.getOrNull()
            ?: runCatching { context.assets.open("data/short.json").bufferedReader().use { it.readText() } }.getOrNull()
            ?: return emptyMap()
        // A malformed JSON document makes the whole map empty rather than partly filled.
        return runCatching {
            val o = JSONObject(text)
            val m = HashMap<String, String>(o.length())
            val it = o.keys()
            while (it.hasNext()) { val k = it.next(); m[k] = o.getString(k) }
            m
        }.getOrElse { emptyMap() }
    }

    // ===== 字数封顶：超过 NAME_MAX 个字截断并加「…」 =====
    internal fun capName(s: String): String {
        val n = s.codePointCount(0, s.length)
        // Counts and cuts by code point, so a surrogate pair counts as one character. A
        // 9-character name becomes its first 7 characters plus "…".
        return if (n <= NAME_MAX) s else s.take(s.offsetByCodePoints(0, NAME_MAX)) + "…"
    }

    // ===== 名字行数（网格自适应用）：按列宽估算名字需 1 行还是 2 行；宽度不足 160dp 时按 150dp 估 =====
    private fun lineCountOf(context: Context, e: RowEntry, widthDp: Int): Int {
        // In compact mode every name is treated as one line, which matches the one-line limit the
        // bind methods set in that mode.
        if (UiScale.compact(context)) return 1
        // This is the estimated width of one cell in dp. A 250dp widget gives (250 - 32) / 2 =
        // 109dp, while anything narrower than 160dp falls back to 150dp.
        val card = if (widthDp >= 160) (widthDp - 32f) / 2f else 150f
        val chipW = if (e.country.isEmpty()) 0f
        else TextWidth.px(context, e.country, V2_CHIP_SP, bold = true) +
        TextWidth.dpToPx(context, 12f)
        val gap = TextWidth.dpToPx(context, 5f)
        // The name gets what is left of the cell after the chip and a 5dp gap. The next line
        // raises that budget to at least the width of three 17sp characters, then keeps 4% as a
        // margin before comparing.
        val nameBudget = TextWidth.dpToPx(context, card) - chipW - gap
        return if (TextWidth.px(context, shortOf(context, e.name), V2_NAME_SP)
            <= nameBudget.coerceAtLeast(TextWidth.px(context, "汉汉汉", V2_NAME_SP)) * 0.96f
        ) 1 else 2
    }

    // 一行 = 左+右两格共用一行，按内容行数对齐：
    //   - 两格行数相同 → gravity=center_vertical
    //   - 两格一高一矮 → gravity=top
    private val L_W = intArrayOf(R.id.x2_l0_w, R.id.x2_l1_w, R.id.x2_l2_w)
    private val L_C = intArrayOf(R.id.x2_l0_c, R.id.x2_l1_c, R.id.x2_l2_c)
    private val L_N = intArrayOf(R.id.x2_l0_n, R.id.x2_l1_n, R.id.x2_l2_n)
    private val R_W = intArrayOf(R.id.x2_r0_w, R.id.x2_r1_w, R.id.x2_r2_w)
    private val R_C = intArrayOf(R.id.x2_r0_c, R.id.x2_r1_c, R.id.x2_r2_c)
    private val R_N = intArrayOf(R.id.x2_r0_n, R.id.x2_r1_n, R.id.x2_r2_n)
    /**
     * Sets the vertical gravity of both cells in each row from their estimated line counts, so
     * that paired cells line up.
     */
    private fun alignRowBands(
        context: Context, v: RemoteViews, widthDp: Int,
        left: List<RowEntry?>, right: List<RowEntry?>, rows: Int = 3,
    ) {
        for (r in 0 until rows) {
            val l = left.getOrNull(r)
            val rr = right.getOrNull(r)
            val lTall = l != null && lineCountOf(context, l, widthDp) > 1
            val rTall = rr != null && lineCountOf(context, rr, widthDp) > 1
            // Only an uneven pair aligns to the top; two tall cells or two short ones stay
            // centred.
            val g = if (lTall xor rTall) Gravity.TOP else Gravity.CENTER_VERTICAL
            v.setInt(L_W[r], "setGravity", g)
            v.setInt(R_W[r], "setGravity", g)
        }
    }

    // ===== 小工具 =====
    internal fun gapText(days: Long): String = when (days) {
        // Days 1 and 2 get word forms; any other value, including 0, uses the digit form, for
        // example "5天后".
        1L -> "一天后"
        2L -> "两天后"
        else -> "${days}天后"
    }

    /**
     * Ordered Monday first to match DayOfWeek.value, which runs from 1 for Monday to 7 for Sunday;
     * the callers subtract 1 to index it.
     */
    private val WEEKDAY_SHORT = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    // 日历：9月8日 周一（含日 + 星期）
    internal fun dateText(s: Snapshot): String =
        "${s.date.monthValue}月${s.date.dayOfMonth}日 ${WEEKDAY_SHORT[s.date.dayOfWeek.value - 1]}"

    // 单独取星期
    internal fun weekdayOf(s: Snapshot): String = WEEKDAY_SHORT[s.date.dayOfWeek.value - 1]

    internal fun upcoming(s: Snapshot, pool: AllPool?, today: LocalDate): Upcoming {
        // The pool is used only when it reports itself available and nextAfter gives a result. The
        // gap in days is then computed here from today, whereas the fallback takes the snapshot's
        // precomputed date, names and days.
        val cached = pool?.takeIf { it.available() }?.nextAfter(today)
        return if (cached != null) Upcoming(cached.first, splitEntries(cached.second), ChronoUnit.DAYS.between(today, cached.first))
        else Upcoming(s.allNextDate, splitEntries(s.allNextNames), s.allNextDays)
    }

    /**
     * Order matters here: the China prefix is tested before the multi-country pattern and the
     * labels, and the same order is repeated in chipTextColor so that background and text colour
     * always come from the same case.
     */
    private fun chipBg(cat: String): Int = when {
        cat == "中国" || cat.startsWith("中国") -> R.drawable.v2_chip_cn
        MULTI_RE.containsMatchIn(cat) -> R.drawable.v2_chip_multi
        cat == "会议" || cat == "展会" -> R.drawable.v2_chip_event
        cat == "美国" -> R.drawable.v2_chip_us
        cat == "国际" -> R.drawable.v2_chip_intl
        else -> R.drawable.v2_chip_other
    }

    // chip 文字色：按分类取配色 token
    private fun chipTextColor(context: Context, cat: String): Int = when {
        cat == "中国" || cat.startsWith("中国") -> context.getColor(R.color.v2_on_ec)
        MULTI_RE.containsMatchIn(cat) -> context.getColor(R.color.v2_on_pc)
        cat == "会议" || cat == "展会" -> context.getColor(R.color.v2_on_gc)
        cat == "美国" -> context.getColor(R.color.v2_on_sc)
        cat == "国际" -> context.getColor(R.color.v2_on_tc)
        else -> context.getColor(R.color.v2_on_var)
    }

    private fun chip(context: Context, v: RemoteViews, viewId: Int, cat: String) {
        // An empty category hides the chip entirely (GONE), so the name takes the whole cell.
        if (cat.isEmpty()) { v.setViewVisibility(viewId, View.GONE); return }
        v.setTextViewText(viewId, cat)
        v.setInt(viewId, "setBackgroundResource", chipBg(cat))
        v.setTextColor(viewId, chipTextColor(context, cat))
        v.setViewVisibility(viewId, View.VISIBLE)
    }

    // 填一格：cat(chip) 出分类，名字用短名；无内容 → INVISIBLE + 取消分隔背景
    private fun fillCell(
        context: Context, v: RemoteViews, wrap: Int, chipId: Int, nameId: Int,
        e: RowEntry?, drawLine: Boolean,
    ) {
        // A null entry leaves the cell INVISIBLE rather than GONE, so it keeps its space and the
        // row keeps its height. Its text and divider are also cleared, so content from an earlier
        // bind does not remain.
        if (e == null) {
            v.setViewVisibility(wrap, View.INVISIBLE) // 占位不塌陷，保持等高
            v.setTextViewText(nameId, "")
            v.setViewVisibility(chipId, View.GONE)
            v.setInt(wrap, "setBackgroundResource", R.drawable.v2_cell_none)
            return
        }
        v.setViewVisibility(wrap, View.VISIBLE)
        chip(context, v, chipId, e.country)
        v.setTextViewText(nameId, shortOf(context, e.name))
        v.setTextColor(nameId, context.getColor(R.color.v2_on))
        // drawLine decides whether a divider is drawn under this cell; callers pass true only when
        // another filled cell follows it in the same column.
        v.setInt(wrap, "setBackgroundResource", if (drawLine) R.drawable.v2_cell_line else R.drawable.v2_cell_none)
    }

    // ===== 横向网格行数（按真实高度）：每行 20dp × 字号缩放，取 2~3 行 =====
    private const val STD_LINE_DP = 20f
    private const val V2_CHIP_SP = 13f
    private const val V2_NAME_SP = 17f
    // 内容区可用高 = 列高 × 75%
    internal fun stdAvailableDp(cardHeightDp: Int): Float = V2Flow.columnHeight(cardHeightDp) * 0.75f

    /**
     * Convenience form of stdRowsFrom that reads the current font scale.
     */
    internal fun stdRowsFor(context: Context, heightDp: Int): Int = stdRowsFrom(stdAvailableDp(heightDp), UiScale.fontScale(context))

    /**
     * Each row needs 20dp times the font scale, clamped to between 1 and 3. Example: 70dp at scale
     * 1.0 gives 3.5, which becomes 3. At scale 1.3 it gives 70 / 26 ≈ 2.7, which becomes 2. The
     * result is always 2 or 3.
     */
    internal fun stdRowsFrom(availableDp: Float, fontScale: Float): Int =
        (availableDp / (STD_LINE_DP * fontScale.coerceIn(1f, 3f))).toInt().coerceIn(2, 3)

    // ============================================================
    // 4x2（大：标签 + 两列网格）
    // ============================================================
    internal fun bind4x2(
        context: Context, v: RemoteViews, s: Snapshot,
        widthDp: Int = 0, pool: AllPool? = null, today: LocalDate = LocalDate.now(),
        heightDp: Int = 0,
    ) {
        v.setInt(R.id.x2_root, "setBackgroundResource", R.drawable.v2_wg_bg)
        v.setOnClickPendingIntent(R.id.x2_root, openApp(context))
        // 行数=容量（真实列高）：封顶 3 行；两列合计 = 行数×2
        val avail = stdAvailableDp(heightDp)
        // rows is both the number of visible rows and, in the overflow layout, half the cell
        // capacity.
        val rows = stdRowsFrom(avail, UiScale.fontScale(context))
        val fewRows = rows < 3 // 不足 3 行 → 名字只给 1 行，并按可用高固定行高
        val oneLine = UiScale.compact(context) || fewRows
        // The limit is set on every name view on each bind, so a change of mode also undoes an
        // earlier one-line limit.
        for (id in (L_N + R_N)) v.setInt(id, "setMaxLines", if (oneLine) 1 else 2)
        // 行高 = 可用高 / 行数（换算为 px）
        if (fewRows) {
            // Divides the available dp among the rows and converts to px. For example, 50dp over 2
            // rows at density 3 gives each row 75px.
            val h = avail / rows * context.resources.displayMetrics.density
            for (id in (L_W + R_W)) v.setViewLayoutHeight(id, h, TypedValue.COMPLEX_UNIT_PX)
        }

        val all = splitEntries(s.allToday)
        val total = all.size
        val next = upcoming(s, pool, today)

        v.setTextViewText(R.id.x2_date, "今天 · ${s.date.monthValue}月${s.date.dayOfMonth}日")
        v.setTextViewText(R.id.x2_cnt, "$total 个 ›")
        val lunarW = if (s.lunar.isNotBlank()) "农历" + s.lunar.trim() + " · " else ""
        v.setTextViewText(R.id.x2_sub, lunarW + weekdayOf(s))

        // When today's items fit in one column, the left column shows today and the right column
        // shows the next dated observance. Otherwise both columns are used for today and the right
        // caption is cleared.
        if (total <= rows) {
            // ===== 左列=今天，右列=下一个有节日的日子 =====
            v.setTextViewText(R.id.x2_cap_l,
                if (total == 0) "今天没有节日与纪念日" else sentenceOf(total, all))
            v.setTextViewText(R.id.x2_cap_r,
                if (next.date != null) "接下来 · ${next.date.monthValue}/${next.date.dayOfMonth}（${gapText(next.days)}）" else "")
            v.setViewVisibility(R.id.x2_empty_l, View.GONE)
            if (total == 0) {
                // 左列前两行 = 一句名言的上下半句；其余行留空
                val q = quoteFor(s.date, pool)
                for (r in 0 until rows) {
                    val wrap = L_W[r]
                    if (r < 2) {
                        v.setViewVisibility(wrap, View.VISIBLE)
                        v.setViewVisibility(L_C[r], View.GONE)
                        val lead = SpannableString(q[r]); lead.setSpan(StyleSpan(Typeface.ITALIC), 0, lead.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        v.setTextViewText(L_N[r], lead)
                        v.setTextColor(L_N[r], context.getColor(R.color.v2_primary)) // 主色 + 斜体
                        v.setInt(wrap, "setBackgroundResource", if (r == 0) R.drawable.v2_cell_line else R.drawable.v2_cell_none)
                    } else {
                        v.setViewVisibility(wrap, View.INVISIBLE)
                        v.setTextViewText(L_N[r], "")
                        v.setViewVisibility(L_C[r], View.GONE)
                        v.setInt(wrap, "setBackgroundResource", R.drawable.v2_cell_none)
                    }
                }
            } else {
                // The divider goes only under cells that have another item below them, so with 2
                // items only row 0 has one.
                for (r in 0 until rows) fillCell(context, v, L_W[r], L_C[r], L_N[r], all.getOrNull(r), r < total - 1)
            }
            // 右列=下一天，行数同左列；放不下时末格显示「+n 更多」
            val uTot = next.names.size
            // If the next day has more names than rows, the last row becomes "+n 更多". Example: 3
            // rows and 5 names give 2 names, then "+3 更多".
            val uOver = uTot > rows
            val uKeep = if (uOver) rows - 1 else uTot
            for (r in 0 until rows) {
                if (uOver && r == rows - 1) {
                    v.setViewVisibility(R_W[r], View.VISIBLE); v.setViewVisibility(R_C[r], View.GONE)
                    v.setTextViewText(R_N[r], "+${uTot - uKeep} 更多")
                    v.setTextColor(R_N[r], context.getColor(R.color.v2_tert))
                    v.setInt(R_W[r], "setBackgroundResource", R.drawable.v2_cell_none)
                } else fillCell(context, v, R_W[r], R_C[r], R_N[r], next.names.getOrNull(r), r < uKeep - 1)
            }
            // The left list holds today's entries and the right list the next day's, both padded
            // with nulls up to rows.
            alignRowBands(context, v, widthDp, (0 until rows).map { all.getOrNull(it) }, (0 until rows).map { next.names.getOrNull(it) }, rows)
            if (fewRows) hideTail(v, rows)
            v.setViewVisibility(R.id.x2_foot, View.GONE)
            return
        }

        // ===== 今天项多于行数：左右两列依次填今天的项 =====
        v.setViewVisibility(R.id.x2_foot, View.GONE)
        // Cells are numbered down the left column first, then down the right column. Indices from
        // 0 to rows-1 are on the left, and the rest map to the right column at row i - rows.
        val capacity = rows * 2
        val over = total > capacity                  // 超出容量 → 末格改为「+n 更多」
        // Example: 3 rows and 8 items give a capacity of 6, so 5 names are kept and cell 5 shows
        // "+3 更多". With exactly 6 items nothing overflows and all 6 are shown.
        val tKeep = minOf(total, if (over) capacity - 1 else capacity)
        val tHidden = total - tKeep
        v.setTextViewText(R.id.x2_cap_l, sentenceOf(total, all))
        v.setTextViewText(R.id.x2_cap_r, "")
        v.setViewVisibility(R.id.x2_empty_l, View.GONE)

        for (i in 0 until capacity) {
            val isL = i < rows
            val r = if (isL) i else i - rows
            val wrap = if (isL) L_W[r] else R_W[r]
            val cId = if (isL) L_C[r] else R_C[r]
            val nId = if (isL) L_N[r] else R_N[r]
            // True when some later cell in the same column has content. This drives the divider,
            // so the last filled cell in each column has no line under it.
            val others = (0 until rows).any { o ->
                val col = if (isL) o else o + rows
                col > i && occupied(col, tKeep, over)
            }
            when {
                i < tKeep -> fillCell(context, v, wrap, cId, nId, all[i], others)
                i == tKeep && over -> {
                    v.setViewVisibility(wrap, View.VISIBLE)
                    v.setViewVisibility(cId, View.GONE)
                    v.setTextViewText(nId, "+$tHidden 更多")
                    v.setTextColor(nId, context.getColor(R.color.v2_tert))
                    v.setInt(wrap, "setBackgroundResource", R.drawable.v2_cell_none)
                }
                else -> fillCell(context, v, wrap, cId, nId, null, false)
            }
        }
        // The right list includes only kept names; the "+n 更多" cell counts as null, so it is
        // treated as one line.
        alignRowBands(context, v, widthDp, (0 until rows).map { all.getOrNull(it) }, (rows until capacity).map { if (it < tKeep) all.getOrNull(it) else null }, rows)
        if (fewRows) hideTail(v, rows)
    }

    // 格位 rk 是否有内容（名字格，或超出时的「+n 更多」格）
    private fun occupied(rk: Int, keep: Int, over: Boolean) =
        rk < keep || (rk == keep && over)

    // 不足 3 行时：多余的行整行隐藏并清背景
    private fun hideTail(v: RemoteViews, rows: Int) {
        // The layout has 3 rows; with 2 in use, row 2 is made GONE in both columns so it takes no
        // space, and its text is cleared.
        if (rows >= 3) return
        for (r in rows until 3) {
            for (wrap in listOf(L_W[r], R_W[r])) {
                v.setViewVisibility(wrap, View.GONE)
                v.setInt(wrap, "setBackgroundResource", R.drawable.v2_cell_none)
            }
            v.setTextViewText(L_N[r], ""); v.setTextViewText(R_N[r], "")
        }
    }

    // ============================================================
    // 2x2（最小：单列两格）
    // ============================================================
    internal fun bind2x2(
        context: Context, v: RemoteViews, s: Snapshot,
        widthDp: Int = 0, pool: AllPool? = null, today: LocalDate = LocalDate.now(),
    ) {
        v.setInt(R.id.q2_root, "setBackgroundResource", R.drawable.v2_wg_bg)
        v.setOnClickPendingIntent(R.id.q2_root, openApp(context))
        // Only compact mode sets the line limit here; no other branch sets it.
        if (UiScale.compact(context)) {                           // 紧凑模式下名字只显示一行
            v.setInt(R.id.q2_n0, "setMaxLines", 1); v.setInt(R.id.q2_n1, "setMaxLines", 1)
        }
        val all = splitEntries(s.allToday)                     // 全天全节 → splitEntries 去重+次序化
        val total = all.size
        val next = upcoming(s, pool, today)                   // 下一个有节日的日子（与 4x2 同源）

        v.setTextViewText(R.id.q2_date, "${s.date.monthValue}月${s.date.dayOfMonth}日")
        v.setTextViewText(R.id.q2_cnt, "$total 个 ›")
        val lunarW = if (s.lunar.isNotBlank()) "农历" + s.lunar.trim() + " · " else ""
        v.setTextViewText(R.id.q2_sub, lunarW + weekdayOf(s))

        v.setTextViewText(R.id.q2_ttl, if (total == 0) "今天没有节日与纪念日" else sentenceOf(total, all))
        // With nothing today, the card shows up to two of the next day's names under a caption.
        // Otherwise it shows today's entries, and dense mode is on when there are more than two.
        if (total == 0) {
            v.setViewVisibility(R.id.q2_cap, if (next.date != null) View.VISIBLE else View.GONE)
            v.setTextViewText(R.id.q2_cap, if (next.date != null)
                "接下来 · ${next.date.monthValue}/${next.date.dayOfMonth}（${gapText(next.days)}）" else "")
            fillRows(context, v, next.names.take(2), dense = false)    // 下一天顶多 2 项
        } else {
            v.setViewVisibility(R.id.q2_cap, View.GONE)
            fillRows(context, v, all, dense = total > 2)
        }
    }

    private fun fillRows(context: Context, v: RemoteViews, list: List<RowEntry>, dense: Boolean) {
        // 2x2 只有 2 格；dense 时超出部分显示「+n 更多」
        val cells = listOf(listOf(R.id.q2_n0_w, R.id.q2_n0_c, R.id.q2_n0), listOf(R.id.q2_n1_w, R.id.q2_n1_c, R.id.q2_n1))
        val KEEP = 2
        // In dense mode both cells are shown, since the list then has more than two items;
        // otherwise as many as exist, up to 2.
        val shown = if (dense) KEEP else minOf(list.size, KEEP)
        for ((i, c) in cells.withIndex()) {
            val (wrap, chipId, nId) = c
            val e = list.getOrNull(i)
            if (e != null && i < shown) {
                v.setViewVisibility(wrap, View.VISIBLE)
                chip(context, v, chipId, e.country)
                v.setTextViewText(nId, shortOf(context, e.name))
                v.setInt(wrap, "setBackgroundResource", if (i < shown - 1) R.drawable.v2_cell_line else R.drawable.v2_cell_none) // 非最后格加分隔线
            } else v.setViewVisibility(wrap, View.GONE) // 空格隐藏
        }
        // Counts everything beyond the two shown cells. Five items give "+3 更多".
        if (dense && list.size > KEEP) {           // 多项时标出「+n 更多」
            v.setTextViewText(R.id.q2_more, "+${list.size - KEEP} 更多")
            v.setViewVisibility(R.id.q2_more, View.VISIBLE)
        } else v.setViewVisibility(R.id.q2_more, View.GONE)
    }

    // ============================================================
    // 2x1（薄条：0 项=今天没有节日 / 1 项=分类+名字 / 多项=首项+「及…等 N 个」）
    // ============================================================
    internal fun bind2x1(
        context: Context, v: RemoteViews, s: Snapshot,
        widthDp: Int = 0, pool: AllPool? = null, today: LocalDate = LocalDate.now(),
    ) {
        v.setInt(R.id.p2_card, "setBackgroundResource", R.drawable.v2_pill_bg)
        v.setOnClickPendingIntent(R.id.p2_card, openApp(context))
        val all = splitEntries(s.allToday) // 全天全节 → splitEntries 去重+次序化
        val total = all.size
        // There are three cases, for no items, one item and several. Each sets the visibility,
        // size and colour of the views it uses, so that values from an earlier case do not carry
        // over.
        if (total == 0) {
            v.setViewVisibility(R.id.p2_k, View.GONE)
            v.setViewVisibility(R.id.p2_rest, View.GONE)
            v.setViewVisibility(R.id.p2_v, View.VISIBLE)
            v.setTextViewText(R.id.p2_v, "今天没有节日")
            v.setTextViewTextSize(R.id.p2_v, TypedValue.COMPLEX_UNIT_SP, 19f)
            v.setTextColor(R.id.p2_v, context.getColor(R.color.v2_tert))
            return
        }
        val champ = all[0]
        if (total == 1) {
            if (champ.country.isEmpty()) v.setViewVisibility(R.id.p2_k, View.GONE)
            else {
                v.setViewVisibility(R.id.p2_k, View.VISIBLE)
                v.setTextViewText(R.id.p2_k, champ.country)
                v.setTextViewTextSize(R.id.p2_k, TypedValue.COMPLEX_UNIT_SP, 13f)
                v.setTextColor(R.id.p2_k, context.getColor(R.color.v2_on))
            }
            v.setViewVisibility(R.id.p2_rest, View.GONE)
            v.setViewVisibility(R.id.p2_v, View.VISIBLE)
            // A name longer than 8 UTF-16 chars, counting the line break that parenBreak may add,
            // drops from 19sp to 17sp so that it fits in two lines.
            val pb = parenBreak(shortOf(context, champ.name)); val long = pb.length > 8
            v.setInt(R.id.p2_v, "setMaxLines", 2)
            v.setTextViewText(R.id.p2_v, pb)
            v.setTextViewTextSize(R.id.p2_v, TypedValue.COMPLEX_UNIT_SP, if (long) 17f else 19f)
            v.setTextColor(R.id.p2_v, context.getColor(R.color.v2_tert))
            return
        }
        v.setViewVisibility(R.id.p2_k, View.VISIBLE)
        v.setTextViewText(R.id.p2_k, "今天有")
        v.setTextViewTextSize(R.id.p2_k, TypedValue.COMPLEX_UNIT_SP, 13f)
        v.setTextColor(R.id.p2_k, context.getColor(R.color.v2_on))
        v.setViewVisibility(R.id.p2_v, View.VISIBLE)
        // 首项去掉括号部分，最多 NAME_MAX 个字
        val champName = stripParen(shortOf(context, champ.name))
        v.setInt(R.id.p2_v, "setMaxLines", 1)
        v.setTextViewText(R.id.p2_v, capName(champName))
        v.setTextViewTextSize(R.id.p2_v, TypedValue.COMPLEX_UNIT_SP, 19f)
        v.setTextColor(R.id.p2_v, context.getColor(R.color.v2_tert))
        // The remaining names are joined with "、" and cut after 5 UTF-16 chars, not code points as
        // in capName. For example, "元宵节、情人节" becomes "元宵节、情…".
        val restNames = all.drop(1).joinToString("、") { shortOf(context, it.name) }
        val rest = if (restNames.length > 5) restNames.take(5) + "…" else restNames   // 其余名字超过 5 字截断
        v.setViewVisibility(R.id.p2_rest, View.VISIBLE)
        v.setTextViewTextSize(R.id.p2_rest, TypedValue.COMPLEX_UNIT_SP, 13f)
        // Removing the spaces also removes any spaces inside names. For example, "及元宵节、情… 等 4 个节日"
        // becomes "及元宵节、情…等4个节日".
        v.setTextViewText(R.id.p2_rest, ("及" + rest + " 等 " + total + " 个" + nounOf(all)).replace(" ", ""))
    }

    /** 从首个全角括号处换行；无括号原样。 */
    private fun parenBreak(name: String): String {
        // The break is added only when the paren is not the first character, so a name that starts
        // with "（" stays on one line.
        val i = name.indexOf('（')
        return if (i > 0) name.substring(0, i) + "\n" + name.substring(i) else name
    }

    /** 只留首个全角括号前的部分；无括号原样。 */
    private fun stripParen(name: String): String {
        // As in parenBreak, a paren at index 0 leaves the name whole rather than empty.
        val i = name.indexOf('（')
        return if (i > 0) name.substring(0, i) else name
    }

    /** 量词后的名词：全是活动=活动，否则（含空）=节日。 */
    private fun nounOf(entries: List<RowEntry>): String = when {
        entries.isEmpty() -> "节日"
        // Tests the country field, so only entries split as "会议·…" or "展会·…" count as activities.
        entries.all { it.country in ACTIVITY_LABELS } -> "活动"
        else -> "节日"
    }

    /** 「今天有 N 个节日/活动」；N 为 0 时「今天没有节日」。 */
    internal fun sentenceOf(count: Int, entries: List<RowEntry>): String =
        if (count == 0) "今天没有节日" else "今天有 $count 个${nounOf(entries)}"

    /** 农历后缀「 · 农历…」；农历为空白时返回空串。 */
    internal fun lunarSuffix(lunar: String): String =
        if (lunar.isBlank()) "" else " · 农历" + lunar.trim()

    internal fun openApp(context: Context): PendingIntent {
        // NEW_TASK is needed to start an activity from a non-activity context such as a widget.
        // CLEAR_TOP reuses an existing instance of MainActivity and closes the activities above
        // it.
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 and one fixed intent mean every widget shares a single PendingIntent.
        // Android 12 and later require the mutability flag.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
