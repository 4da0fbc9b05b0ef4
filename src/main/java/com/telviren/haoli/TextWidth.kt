/*
 * Converts sp text sizes and dp lengths to pixels using the context's display metrics.
 */
package com.telviren.haoli

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface

/**
 * 文本像素宽度测量。
 *
 * 给出一条文本在给定字号（sp）下、按显示密度折算后的像素宽度。
 */
object TextWidth {

    /** 在 [sp] 字号（按当前显示密度折算）下，[text] 的像素宽度。 */
    fun px(context: Context, text: String, sp: Float, bold: Boolean = false): Float {
        if (text.isEmpty()) return 0f
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // scaledDensity includes the user's font scale, unlike density in dpToPx.
        p.textSize = sp * context.resources.displayMetrics.scaledDensity
        return p.measureText(text)
    }

    /** dp 转 px。 */
    fun dpToPx(context: Context, dp: Float): Float =
        dp * context.resources.displayMetrics.density
}
