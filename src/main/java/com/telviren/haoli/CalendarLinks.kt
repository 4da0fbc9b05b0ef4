/*
 * Builds calendar subscription addresses for a slug, opens them in other apps, and downloads the
 * ics file for import. subscribe tries the webcal address, then the https one. import works on a
 * background thread: it downloads into the cache's ics folder, checks the size, hands the file to
 * a calendar app and posts a message back to the main thread.
 */
package com.telviren.haoli

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate

/**
 * 日历订阅地址与下载。地址由 SiteConfig 按 slug 给出，本类负责打开订阅、
 * 下载 ics 并交给日历 app。
 */
object CalendarLinks {

    const val CN = "china"
    const val GLOBAL = "global"
    /**
     * year() never goes below this, so a device clock set to 2025 still yields 2026.
     */
    private const val FIRST_YEAR = 2026

    /**
     * 数据年份：取真实今年，最低为 FIRST_YEAR。
     */
    fun year(): Int = maxOf(FIRST_YEAR, LocalDate.now().year)
    fun displayYear(): Int = year()  // 与 year() 同值

    fun webcal(slug: String): String = SiteConfig.webcal(slug)

    fun https(slug: String): String = SiteConfig.ics(slug)

    /**
     * onResult runs on the caller's thread and gets true only when the webcal intent started.
     */
    fun subscribe(context: Context, slug: String, onResult: (Boolean) -> Unit) {
        // 优先 webcal://，失败再退 https:// VIEW；走了兜底就回报 false
        val ok = runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webcal(slug))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrElse {
            // Any failure here is swallowed, and the result is false either way.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(https(slug))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            false
        }
        onResult(ok)
    }

    fun fetch(slug: String, target: File) = download(https(slug), target)

    fun import(context: Context, slug: String, onResult: (String) -> Unit) {
        Thread {
            // Only a missing calendar app gives the "no app found" message; a failed download
            // reports its cause.
            val result = try {
                val dir = File(context.cacheDir, "ics").apply { mkdirs() }
                val temp = File(dir, "$slug.ics")
                download(https(slug), temp)
                // A body under 1024 bytes, say 800, yields this error text and starts no intent.
                if (temp.length() < 1024) {
                    "文件异常，请稍后再试"
                } else {
                    val uri = FileSharer.uriFor(context, temp)
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        // 以 .ics 的 MIME 交给本机日历 app 导入
                        setDataAndType(uri, "text/calendar")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    "已交给日历，确认导入即可"
                }
            } catch (_: ActivityNotFoundException) {
                "没有找到能导入日历的应用"
            } catch (e: Throwable) {
                "下载失败：${e.message ?: "网络异常"}"
            }
            // Posting to the main looper lets onResult touch UI, though the work ran on the worker
            // thread.
            Handler(context.mainLooper).post { onResult(result) }
        }.start()
    }

    private fun download(url: String, target: File) {
        // A failed copy stops at the .tmp file and leaves the existing target unchanged.
        val tmp = File(target.parentFile, target.name + ".tmp")
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 15000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Haoli/1.68")
        }
        try {
            // A non-200 status throws with the code, and import shows that as its message.
            check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
            connection.inputStream.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
            if (!tmp.renameTo(target)) {
                target.writeBytes(tmp.readBytes()); tmp.delete()
            }
        } finally {
            connection.disconnect()
        }
    }
}
