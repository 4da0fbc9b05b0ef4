/*
 * Checks a remote manifest for newer per-year data files and installs them in the app's private
 * data directory. check runs doCheck on a background thread and posts the Result to the main
 * looper. doCheck records the check time, fetches the manifest from the primary URL and then the
 * backup, and handles "cn", "widget" and "all" entries for the current and next year. Each entry
 * is downloaded only when its remote version is newer than the local one, then verified by an
 * optional SHA-256 and a structural check, and written through a temp file and rename. Shared
 * preferences hold the last check and last update times, which shouldAutoCheck and lastUpdateText
 * read.
 */
package com.telviren.haoli

import android.content.Context
import android.os.Handler
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object UpdateManager {

    private const val PREF = "haoli"
    private const val KEY_LAST_UPDATE = "last_update"
    private const val KEY_LAST_CHECK = "last_check"
    // 下载的数据文件存放在 filesDir 下的此目录
    private const val DIR = "data"
    /**
     * These are getters, so SiteConfig is read again on every access rather than once.
     */
    private val primary get() = SiteConfig.manifestPrimary
    private val backup get() = SiteConfig.manifestBackup
    private val primaryBase get() = SiteConfig.dataPrimary
    private val backupBase get() = SiteConfig.dataBackup

    /**
     * updatedYears lists each year at most once, even when several file types changed for that
     * year; message is null only when the manifest has no "files" object.
     */
    data class Result(val updatedYears: List<Int>, val message: String?)

    fun lastUpdateText(context: Context): String {
        val t = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_LAST_UPDATE, 0L)
        /**
         * A stored time of 0 means no download has ever been installed, so the text refers to the
         * bundled data.
         */
        if (t == 0L) return "数据 · 内置 2026–2030"
        val df = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(t))
        return "数据 · $df 更新"
    }

    fun shouldAutoCheck(context: Context): Boolean {
        val t = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_LAST_CHECK, 0L)
        // Returns true when more than 24 hours have passed since the last check, and also when no
        // check was ever recorded, since t is then 0.
        return System.currentTimeMillis() - t > 24L * 3600 * 1000
    }

    fun check(context: Context, callback: (Result) -> Unit) {
        Thread {
            // Any exception from doCheck becomes an empty Result, and the callback still runs on
            // the main thread.
            val result = runCatching { doCheck(context) }
                .getOrElse { Result(emptyList(), "网络不可用，继续用本地数据") }
            Handler(context.mainLooper).post { callback(result) }
        }.start()
    }

    private fun doCheck(context: Context): Result {
        // The check time is stored before any network access, so a failed check still counts
        // toward the 24-hour limit in shouldAutoCheck.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
        val text = fetchText(primary) ?: fetchText(backup)
            ?: return Result(emptyList(), "连不上数据源，继续用本地数据")
        val root = runCatching { JSONObject(text) }.getOrNull()
            ?: return Result(emptyList(), "数据源格式异常，已忽略")
        val files = root.optJSONObject("files") ?: return Result(emptyList(), null)

        val today = LocalDate.now()
        // Only two years are considered; in 2027 the keys looked up are cn-2027 and cn-2028.
        val targets = listOf(today.year, today.year + 1)

        val updated = mutableListOf<Int>()
        for (y in targets) {
            val info = files.optJSONObject("cn-$y") ?: continue
            val remoteV = info.optString("v", "$y.1")
            val local = DataStore.load(context, "cn", y)
            // With no local file the entry is always downloaded; otherwise it must be strictly
            // newer, e.g. remote "2027.3" against local "2027.2".
            if (local != null && compareVersion(remoteV, local.version) <= 0) continue

            val file = info.optString("f", "cn-$y.json")
            // The file name comes from the manifest and is accepted only if both it and its .tmp
            // companion resolve inside the data directory.
            if (!inDataDir(File(context.filesDir, DIR), file)) continue
            val expectSha = info.optString("sha256", "")
            val bytes = fetchBytes(primaryBase + file) ?: fetchBytes(backupBase + file) ?: continue
            // An empty or missing hash skips the digest check; the comparison ignores case.
            if (expectSha.isNotEmpty() && !expectSha.equals(sha256(bytes), true)) continue
            if (!valid(context, bytes, y)) continue

            val dir = File(context.filesDir, DIR).apply { mkdirs() }
            val tmp = File(dir, "$file.tmp")
            val dst = File(dir, file)
            try {
                tmp.writeBytes(bytes)
                // If the rename fails, the bytes are written straight to the destination and the
                // temp file is removed.
                if (!tmp.renameTo(dst)) { dst.writeBytes(bytes); tmp.delete() }
            } catch (e: Exception) {
                // A write failure skips this year without adding it to updated.
                tmp.delete(); continue
            }
            updated.add(y)
        }

        // widget / all 两类分片文件
        for (type in listOf("widget", "all")) {
            for (y in targets) {
                val info = files.optJSONObject("$type-$y") ?: continue
                val remoteV = info.optString("v", "$y.1")
                // With no local version the fallback "$y.0" is older than the remote default
                // "$y.1", so a versionless entry is downloaded.
                val localV = AllEvents.bestVersion(context, y, type) ?: "$y.0"
                if (compareVersion(remoteV, localV) <= 0) continue

                val file = info.optString("f", "$type-$y.json")
                if (!inDataDir(File(context.filesDir, DIR), file)) continue
                val expectSha = info.optString("sha256", "")
                val bytes = fetchBytes(primaryBase + file) ?: fetchBytes(backupBase + file) ?: continue
                if (expectSha.isNotEmpty() && !expectSha.equals(sha256(bytes), true)) continue
                if (!validAll(bytes, y)) continue

                val dir = File(context.filesDir, DIR).apply { mkdirs() }
                val tmp = File(dir, "$file.tmp")
                val dst = File(dir, file)
                try {
                    tmp.writeBytes(bytes)
                    if (!tmp.renameTo(dst)) { dst.writeBytes(bytes); tmp.delete() }
                } catch (e: Exception) {
                    tmp.delete(); continue
                }
                if (y !in updated) updated.add(y)
            }
        }

        // The update time changes only when at least one file was installed.
        if (updated.isNotEmpty()) {
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply()
        }
        val msg = if (updated.isEmpty()) "已是最新" else "已更新 ${updated.joinToString("、")} 年数据"
        return Result(updated, msg)
    }

    private fun valid(context: Context, bytes: ByteArray, year: Int): Boolean {
        val text = runCatching { String(bytes, Charsets.UTF_8) }.getOrNull() ?: return false
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return false
        if (root.optInt("year", -1) != year) return false
        val nodes = root.optJSONArray("nodes") ?: return false
        // Rejects fewer than 20 nodes, and every node's "d" must parse as an ISO date in the
        // target year, e.g. "2027-01-01" for 2027.
        if (nodes.length() < 20) return false
        for (i in 0 until nodes.length()) {
            val d = nodes.getJSONObject(i).optString("d", "")
            val ld = runCatching { LocalDate.parse(d) }.getOrNull() ?: return false
            if (ld.year != year) return false
        }
        return true
    }

    private fun validAll(bytes: ByteArray, year: Int): Boolean {
        val text = runCatching { String(bytes, Charsets.UTF_8) }.getOrNull() ?: return false
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return false
        if (root.optInt("year", -1) != year) return false
        val days = root.optJSONObject("days") ?: return false
        // Needs at least 100 day keys, each shaped like two digits, a dash and two digits (not
        // checked as a real date), each mapping to a non-empty array.
        if (days.length() < 100) return false
        val it = days.keys()
        while (it.hasNext()) {
            val k = it.next()
            if (!Regex("\\d{2}-\\d{2}").matches(k)) return false
            val arr = days.optJSONArray(k)
            if (arr == null || arr.length() == 0) return false
        }
        return true
    }

    private fun fetchText(url: String): String? = runCatching {
        // Any failure, including timeouts and error statuses that make inputStream throw, yields
        // null so the caller can try the backup URL.
        openConn(url).inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrNull()

    private fun fetchBytes(url: String): ByteArray? = runCatching {
        openConn(url).inputStream.use { it.readBytes() }
    }.getOrNull()

    private fun openConn(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 8000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Haoli/1.68")
            connect()
        }

    private fun inDataDir(dir: File, name: String): Boolean = runCatching {
        // The separator is appended so that a sibling path such as "data2/x" does not pass the
        // prefix test for "data"; any canonicalization error gives false.
        val base = dir.canonicalPath + File.separator
        File(dir, name).canonicalPath.startsWith(base) &&
            File(dir, "$name.tmp").canonicalPath.startsWith(base)
    }.getOrDefault(false)

    private fun sha256(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Produces 64 lowercase hex characters, matching the case-insensitive comparison in
        // doCheck.
        return d.joinToString("") { "%02x".format(it) }
    }

    // 版本号按 "." 分段逐段数值比较，缺的段按 0 算
    private fun compareVersion(a: String, b: String): Int {
        // Non-numeric segments are dropped rather than treated as 0, so "2027.x.2" compares as
        // 2027.2; "2027.1" and "2027.1.0" compare equal.
        val pa = a.split(".").mapNotNull { it.toIntOrNull() }
        val pb = b.split(".").mapNotNull { it.toIntOrNull() }
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }
}
