/*
 * Draws the day's occasions into a fixed-width, always-light PNG, then saves it to Pictures or
 * hands it to a share chooser. render takes every size, colour and row position from ShareLayout,
 * so bitmap height, clip and row centres all follow the entry count. One Paint is reused, so each
 * step sets its own text size, typeface and colour before drawing.
 */
package com.telviren.haoli

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import com.telviren.haoli.widget.V2Render
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate

/**
 * 「今日节日」分享图 — 自绘 PNG，始终浅色、与系统深浅色无关。
 *
 * 版式：
 *   ┌ 顶栏：「x月x日」+ 「N 个 ›」药丸 ┐
 *   │ 农历副标题 · 星期                │
 *   │ 概述句                           │
 *   ────────────────────────────────────
 *   │ [类型] 名称                       │
 *   ────────────────────────────────────
 *   │ 蚝历 · 节日纪念日大全              │
 *
 * 调色板与间距/尺寸常量集中在 [ShareLayout]。
 */
object ShareCard {

    /**
     * Index 0 is Monday; java.time dayOfWeek.value runs 1 (Monday) to 7 (Sunday), so value - 1
     * picks the label.
     */
    private val WEEK = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /** 绘制当日节日分享图。 */
    internal fun render(
        context: Context,
        date: LocalDate,
        lunar: String,
        entries: List<V2Render.RowEntry>,
    ): Bitmap {
        val names = entries.map { V2Render.shortOf(context, it.name) }
        // For 3 entries contentHeightFor gives 942 and heightFor adds 60, so the bitmap is 1080 ×
        // 1002.
        val bmp = Bitmap.createBitmap(
            ShareLayout.WIDTH,
            ShareLayout.heightFor(entries.size),
            Bitmap.Config.ARGB_8888,
        )
        val cv = Canvas(bmp)
        cv.drawColor(ShareLayout.PAGE)

        // 画布上画圆角大卡片（四周留出底色边）
        val outer = RectF(
            ShareLayout.MARGIN,
            ShareLayout.MARGIN,
            ShareLayout.WIDTH - ShareLayout.MARGIN,
            ShareLayout.heightFor(entries.size) - ShareLayout.MARGIN,
        )
        val card = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ShareLayout.SURFACE }
        cv.drawRoundRect(outer, ShareLayout.RADIUS, ShareLayout.RADIUS, card)

        // From here on, coordinates are card-relative and drawing is clipped to the card content
        // height; restore below undoes both.
        cv.save()
        cv.translate(ShareLayout.MARGIN, ShareLayout.MARGIN)
        cv.clipRect(0f, 0f, ShareLayout.CARD_W, ShareLayout.contentHeightFor(entries.size).toFloat())

        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.isFilterBitmap = true
        p.typeface = Typeface.DEFAULT_BOLD
        p.textSize = ShareLayout.DATE_SIZE
        p.color = ShareLayout.PRIMARY
        p.textAlign = Paint.Align.LEFT

        val x0 = ShareLayout.PAD_X
        var y = ShareLayout.PAD_TOP + 39f

        // 标题行：日期 + 「N 个 ›」
        cv.drawText("${date.monthValue}月${date.dayOfMonth}日", x0, baseline(p, y), p)
        val multiLabel = "${entries.size} 个 ›"
        p.textSize = ShareLayout.CNT_SIZE
        val pillW = p.measureText(multiLabel) + ShareLayout.CHIP_PAD_X * 2
        // Right-aligned: the pill's right edge sits at CARD_W - PAD_X (964), mirroring the left
        // padding.
        val pillLeft = ShareLayout.CARD_W - x0 - pillW
        p.color = ShareLayout.PC
        // The pill spans y 50 to 99, whose middle, 74.5, is the centre used for its label.
        cv.drawRoundRect(RectF(pillLeft, 50f, pillLeft + pillW, 99f), 99f, 99f, p)
        p.color = ShareLayout.PRIMARY
        cv.drawText(multiLabel, pillLeft + ShareLayout.CHIP_PAD_X, baseline(p, 74.5f), p)

        // 副标题：农历 + 星期 ；标题：概述句
        p.typeface = Typeface.DEFAULT
        p.textSize = ShareLayout.LUNAR_SIZE
        p.color = ShareLayout.ON_VAR
        val sub = "农历${lunar.trim()} · ${WEEK[date.dayOfWeek.value - 1]}"
        cv.drawText(if (lunar.isBlank()) WEEK[date.dayOfWeek.value - 1] else sub,
            x0, baseline(p, 164.5f), p)
        p.typeface = Typeface.DEFAULT_BOLD
        p.textSize = ShareLayout.TITLE_SIZE
        p.color = ShareLayout.ON
        cv.drawText(V2Render.sentenceOf(entries.size, entries), x0,
            baseline(p, 273f), p)

        // 节日列表
        y = ShareLayout.PAD_TOP + ShareLayout.HEAD_H
        // Rows start at PAD_TOP + HEAD_H (348); row i is centred at rowCenterY(i), e.g. 415 for
        // the first.
        entries.forEachIndexed { i, e ->
            // 标签
            val cy = ShareLayout.rowCenterY(i)
            drawChip(cv, p, x0, cy, e.country)

            // 名称
            val labW = if (e.country.isEmpty()) 0f
            else p.apply {
                textSize = ShareLayout.CHIP_SIZE
            }.measureText(e.country) + ShareLayout.CHIP_PAD_X * 2
            val nameX = x0 + labW + ShareLayout.NAME_GAP
            // Keeps a right margin of PAD_X: with a 100 px chip, nameX is 169 and the name gets
            // 795 px before splitByName wraps it.
            val nameMaxW = ShareLayout.CARD_W - x0 - nameX
            p.textSize = ShareLayout.NAME_SIZE
            p.typeface = Typeface.DEFAULT
            p.color = ShareLayout.ON
            val lines = ShareLayout.splitByName(names[i], nameMaxW) { p.measureText(it) }
            val lh = ShareLayout.NAME_SIZE * 1.2f
            // Lines are 49.2 px apart; the first moves up by half of (lines - 1) × lh so a second
            // line grows the block both ways.
            val ly = cy - (lines.size - 1) * lh / 2f
            lines.forEachIndexed { li, line ->
                cv.drawText(line, nameX, baseline(p, ly + li * lh), p)
            }

            // 行底线
            if (i < entries.size - 1) {
                p.color = ShareLayout.LINE
                val rowBot = y + ShareLayout.ROW_H * (i + 1)
                cv.drawRect(x0, rowBot - ShareLayout.LINE_H,
                    ShareLayout.CARD_W - x0, rowBot, p)
            }
        }

        // 页脚装饰线 + 标语
        val footTop = y + ShareLayout.ROW_H * entries.size + 34f
        p.color = ShareLayout.LINE
        cv.drawRect(x0, footTop, ShareLayout.CARD_W - x0, footTop + ShareLayout.LINE_H, p)
        p.typeface = Typeface.DEFAULT
        p.textSize = ShareLayout.SIGN_SIZE
        p.color = ShareLayout.ON_VAR
        cv.drawText("蚝历 · 节日纪念日大全", x0,
            baseline(p, footTop + 50f), p)

        cv.restore()
        return bmp
    }

    /** 圆角色块 ; 文字上下居中到 [cy]。 */
    private fun drawChip(c: Canvas, p: Paint, x: Float, cy: Float, cat: String) {
        // An empty tag draws nothing and leaves the paint unchanged.
        if (cat.isEmpty()) return
        val st = ShareLayout.chipStyle(cat)
        p.textSize = ShareLayout.CHIP_SIZE
        p.typeface = Typeface.DEFAULT_BOLD
        val w = p.measureText(cat) + ShareLayout.CHIP_PAD_X * 2
        val h = 51f
        p.color = st.bg
        c.drawRoundRect(RectF(x, cy - h / 2f, x + w, cy + h / 2f),
            ShareLayout.CHIP_RADIUS, ShareLayout.CHIP_RADIUS, p)
        p.color = st.fg
        c.drawText(cat, x + ShareLayout.CHIP_PAD_X, baseline(p, cy), p)
    }

    /**
     * Turns a vertical centre into a baseline: ascent is negative and descent positive, so
     * subtracting their mean centres the glyphs. With ascent -36 and descent 9, centre 100 gives
     * baseline 113.5.
     */
    private fun baseline(p: Paint, centerY: Float): Float {
        val fm = p.fontMetrics
        return centerY - (fm.ascent + fm.descent) / 2f
    }

    /** 写到相册（Pictures/）。 */
    fun saveToGallery(context: Context, bmp: Bitmap, date: LocalDate) {
        val name = "蚝历-${date.year}年${date.monthValue}月${date.dayOfMonth}日节日.png"
        val cv = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // IS_PENDING = 1 hides the new entry from other apps until the flag is cleared after
            // writing.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = context.contentResolver
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
        // A null URI means the insert was refused; nothing is written.
        if (uri == null) {
            Toast.makeText(context, "保存失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        // Any exception while writing or clearing the pending flag shows the failure message
        // pointing to sharing.
        val ok = runCatching {
            context.contentResolver.openOutputStream(uri)?.use {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            cv.clear()
            cv.put(MediaStore.Images.Media.IS_PENDING, 0)
            context.contentResolver.update(uri, cv, null, null)
        }.isSuccess
        Toast.makeText(
            context,
            if (ok) "已存到相册「Pictures」" else "保存失败，请用「分享」手动存图",
            Toast.LENGTH_SHORT,
        ).show()
    }

    fun share(context: Context, bmp: Bitmap) {
        // Each share overwrites one fixed cache file.
        val file = File(context.cacheDir, FILE_NAME)
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileSharer.uriFor(context, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the URI from FileSharer.uriFor.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "分享今日节日"))
    }

    private const val FILE_NAME = "haoli_today_share.png"
}
