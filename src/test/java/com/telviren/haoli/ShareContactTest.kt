package com.telviren.haoli

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import android.provider.OpenableColumns
import com.telviren.haoli.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareContactTest : AppTest() {

    @Test fun sharePosterGoesToTheChooserOrTheGallery() {
        writeData("cn-$year.json", Data.cn(year, Data.terms(year)))
        writeData("all-$year.json", Data.all(year, mapOf(today to listOf("中国·分享节", "国际·世界分享日", "3 国·多国节"))))
        val a = launch()
        click(a.findViewById(R.id.btn_share_today))
        assertEquals("分享今日节日", dialogTitle())
        click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL))
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.telviren.haoli.files/haoli_today_share.png", uri.toString())
        val png = BitmapFactory.decodeStream(app.contentResolver.openInputStream(uri))
        assertEquals(1080 to ShareLayout.heightFor(3), png.width to png.height)
        // The first name's ink, in the name colour, is centred on its row like the chip.
        val rowTop = (ShareLayout.MARGIN + ShareLayout.rowCenterY(0) - ShareLayout.ROW_H / 2f).toInt()
        val inkRows = (rowTop until rowTop + ShareLayout.ROW_H.toInt()).filter { y ->
            (0 until png.width).any { x -> png.getPixel(x, y) == ShareLayout.ON }
        }
        assertEquals(ShareLayout.MARGIN + ShareLayout.rowCenterY(0), (inkRows.first() + inkRows.last()) / 2f, 6f)
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("haoli_today_share.png", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
        }

        click(a.findViewById(R.id.btn_share_today))
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals("已存到相册「Pictures」", toast())
        val rows = app.contentResolver.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!
        rows.use {
            assertEquals(1, it.count); it.moveToFirst()
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow(MediaColumns.IS_PENDING)))
            assertEquals("Pictures", it.getString(it.getColumnIndexOrThrow(MediaColumns.RELATIVE_PATH)))
            val name = it.getString(it.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME))
            assertEquals("蚝历-${year}年${today.monthValue}月${today.dayOfMonth}日节日.png", name)
            val saved = java.io.File(java.io.File(Device.media.folder, "Pictures"), name)
            assertEquals(ShareLayout.heightFor(3), BitmapFactory.decodeFile(saved.path).height)
        }
    }

    @Test fun fileSharerServesOnlyTheCacheWithItsTypes() {
        java.io.File(app.cacheDir, "ics").mkdirs()
        java.io.File(app.cacheDir, "ics/a.ics").writeText("BEGIN:VCALENDAR")
        val ok = FileSharer.uriFor(app, java.io.File(app.cacheDir, "ics/a.ics"))
        assertEquals("text/calendar", app.contentResolver.getType(ok))
        assertEquals("BEGIN:VCALENDAR", app.contentResolver.openInputStream(ok)!!.bufferedReader().readText())
        assertEquals("application/vnd.android.package-archive", app.contentResolver.getType(Uri.parse("content://com.telviren.haoli.files/x.apk")))
        assertEquals("application/octet-stream", app.contentResolver.getType(Uri.parse("content://com.telviren.haoli.files/x.png")))
        val out = Uri.parse("content://com.telviren.haoli.files/..%2Fshared_prefs%2Fhaoli.xml")
        assertNull(app.contentResolver.query(out, null, null, null, null))
        assertTrue(runCatching { app.contentResolver.openInputStream(out) }.exceptionOrNull() is FileNotFoundException)
    }

    @Test fun contactCopiesOpensWeChatAndShowsTheQr() {
        val a = launch()
        click(a.findViewById(R.id.btn_wx_copy))
        assertEquals(WxContact.WX_ID, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        click(a.findViewById(R.id.btn_wx_open))
        assertEquals("没有安装微信", toast())
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.mm"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.tencent.mm"; name = "com.tencent.mm.ui.LauncherUI" } })
        click(a.findViewById(R.id.btn_wx_open))
        assertEquals("com.tencent.mm", shadowOf(a).nextStartedActivity.component!!.packageName)
        click(a.findViewById(R.id.btn_wx_qr))
        assertEquals("微信扫一扫加好友", dialogTitle())
        dialog().dismiss()
        org.robolectric.shadows.ShadowAlertDialog.reset()
        click(a.findViewById(R.id.img_wx_qr))
        assertEquals("微信扫一扫加好友", dialogTitle())
    }
}
