/*
 * Pure layout arithmetic for the share image, in pixels: fixed width, height derived from the
 * entry count, row centres, tag colours and name wrapping. ShareCard relies on heightFor,
 * contentHeightFor and rowCenterY agreeing, since all three add the same PAD_TOP + HEAD_H header
 * offset.
 */
package com.telviren.haoli

/**
 * 分享图纯布局数学 — 不触碰 Android 绘图 API。
 *
 * 坐标单位 px。PNG 固定 [WIDTH] 宽 ; 高度随节日条数自适应（[heightFor]）。
 */
object ShareLayout {

    const val WIDTH = 1080
    const val RADIUS = 56f
    const val PAD_X = 56f
    const val PAD_TOP = 52f
    const val PAD_BOTTOM = 40f

    // 字号
    const val DATE_SIZE = 39f
    const val CNT_SIZE = 31f
    const val LUNAR_SIZE = 33f
    const val TITLE_SIZE = 41f
    const val NAME_SIZE = 41f
    const val CHIP_SIZE = 31f
    const val SIGN_SIZE = 31f
    const val CHIP_PAD_X = 15f
    const val CHIP_PAD_Y = 5f
    const val CHIP_RADIUS = 15f

    // 配色（分享图固定浅色）
    val SURFACE = 0xFFF4F0F7.toInt()
    val PRIMARY = 0xFF0B57D0.toInt()
    val PC = 0xFFD7E3FF.toInt()
    val ON = 0xFF3A3A3C.toInt()
    val ON_VAR = 0xFF49454F.toInt()
    val LINE = 0x1A1C1B1F
    val PAGE = 0xFFEAE6EF.toInt()

    // 尺寸（px）
    const val ROW_H = 134f
    const val LINE_H = 3f
    const val NAME_GAP = 13f

    const val MARGIN = 30f

    /** 卡片内容宽 = [WIDTH] - 2*[MARGIN]。 */
    val CARD_W: Float get() = WIDTH - 2 * MARGIN

    /**
     * Checked in order, so any tag beginning with 中国 gets the CN style before the count pattern is
     * tried; unknown tags fall back to CHIP_OTHER.
     */
    fun chipStyle(cat: String): ChipStyle = when {
        cat == "中国" || cat.startsWith("中国") -> CHIP_CN
        cat.matches(MULTI) -> CHIP_MULTI
        cat == "会议" || cat == "展会" -> CHIP_EVENT
        cat == "美国" -> CHIP_US
        cat == "国际" -> CHIP_INTL
        else -> CHIP_OTHER
    }

    data class ChipStyle(val bg: Int, val fg: Int)

    // 各类标签的色块样式（见 [chipStyle]）
    val CHIP_CN = ChipStyle(0xFFF9DEDC.toInt(), 0xFF410E0B.toInt())
    val CHIP_MULTI = ChipStyle(0xFFD7E3FF.toInt(), 0xFF001B3F.toInt())
    val CHIP_EVENT = ChipStyle(0xFFD3E8D5.toInt(), 0xFF1E3A20.toInt())
    val CHIP_US = ChipStyle(0xFFCFE5EF.toInt(), 0xFF0E2229.toInt())
    val CHIP_INTL = ChipStyle(0xFFFFDFA6.toInt(), 0xFF5B3B00.toInt())
    val CHIP_OTHER = ChipStyle(0xFFE4E0E8.toInt(), 0xFF49454F.toInt())
    /**
     * Matches a count followed by 国, with optional whitespace, such as "3 国" or "12国".
     */
    private val MULTI = Regex("^\\d+\\s*国$")

    const val HEAD_H = 296f
    const val FOOT_H = 152f

    /** 整图高度 = 内容高度 + 上下外边距。 */
    fun heightFor(count: Int): Int = contentHeightFor(count) + 60

    /** 卡片内容高度（不含画布外留白）。 */
    fun contentHeightFor(count: Int): Int {
        // Negative counts count as zero; 3 rows give 402 + 348 + 152 + 40 = 942.
        return (count.coerceAtLeast(0) * ROW_H + (PAD_TOP + HEAD_H) + FOOT_H + PAD_BOTTOM).toInt()
    }

    /** 第 [index] 行中心 Y（相对卡片顶部）。 */
    fun rowCenterY(index: Int) = index * ROW_H + (PAD_TOP + HEAD_H) + ROW_H / 2f

    /** 名称超宽时折成两行，第二行仍超宽则截断加省略号。 */
    fun splitByName(name: String, maxWidth: Float, measure: (String) -> Float): List<String> {
        // Text that fits is returned as one line, untouched.
        if (measure(name) <= maxWidth) return listOf(name)

        // Shrinks the first line one character at a time until it fits, stopping at one character.
        // With 10 px per character and maxWidth 50, "abcdefgh" splits at 5: "abcde" and "fgh".
        var lo = name.length
        while (lo > 1) {
            val head = name.substring(0, lo)
            if (measure(head) > maxWidth) lo-- else break
        }
        val l1 = name.substring(0, lo)
        val l2 = name.substring(lo).let { tail ->
            if (measure(tail) <= maxWidth) return@let tail
            // The tail is cut until it fits with "…" appended, keeping at least one character.
            var tlen = tail.length
            while (tlen > 1) {
                if (measure(tail.substring(0, tlen) + "…") > maxWidth) tlen-- else break
            }
            tail.substring(0, tlen) + "…"
        }
        return listOf(l1, l2)
    }
}
