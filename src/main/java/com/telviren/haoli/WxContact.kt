package com.telviren.haoli

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.widget.ImageView
import android.widget.Toast

/**
 * 微信联系：复制微信号、打开微信、看大图二维码。
 * WX_ID is a placeholder (README), as is the drawable wx_qr.
 */
object WxContact {

    const val WX_ID = "haoli_placeholder"
    private const val WECHAT = "com.tencent.mm"

    fun copy(activity: Activity) {
        val cm = activity.getSystemService(ClipboardManager::class.java)
        cm.setPrimaryClip(ClipData.newPlainText("微信号", WX_ID))
        toast(activity, "已复制微信号 $WX_ID")
    }

    fun openWeChat(activity: Activity) {
        val launch = activity.packageManager.getLaunchIntentForPackage(WECHAT)
        if (launch == null || runCatching { activity.startActivity(launch) }.isFailure) {
            toast(activity, "没有安装微信")
        }
    }

    fun showQr(activity: Activity) {
        val img = ImageView(activity).apply {
            setImageResource(R.drawable.wx_qr)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            val px = (280 * activity.resources.displayMetrics.density).toInt()
            minimumWidth = px; minimumHeight = px
        }
        AlertDialog.Builder(activity)
            .setTitle("微信扫一扫加好友")
            .setView(img)
            .setPositiveButton("关闭", null)
            .show()
    }

    private fun toast(activity: Activity, s: String) =
        Toast.makeText(activity, s, Toast.LENGTH_SHORT).show()
}
