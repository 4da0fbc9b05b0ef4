/*
 * Checks for a newer build of the app, downloads its APK and hands it to the system installer.
 * checkLatest reads the version file from PRIMARY, then BACKUP, then the page that file names (or
 * PGYER_FALLBACK), and keeps whichever version compareVersions ranks higher. The page it used is
 * saved in lastPgyerPage for openDownloadPage. download runs doDownload on a worker thread, first
 * against the release url and then against MIRROR_DIR, and calls onDone on the main looper.
 * Failure reasons go into lastError, which each attempt resets, so read it only after onDone
 * fires.
 */
package com.telviren.haoli

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 应用内更新。
 *
 * 版本信息两路取，**取较新的那个**（比较在手机上做）：
 *  1. **官网 `apk.json`**（主 / 备）：直链 + sha256 + 蒲公英页。
 *  2. **蒲公英版本页**：只有版本号。
 *
 * sha256 只走官网那一路。
 */
object AppUpdate {

    /** 运行时可改 —— 见 [SiteConfig]。 */
    private val PRIMARY get() = SiteConfig.apkJsonPrimary
    private val BACKUP get() = SiteConfig.apkJsonBackup
    private const val PGYER_FALLBACK = "https://www.pgyer.com/haoli-android"
    private val DOWNLOAD_DIR get() = SiteConfig.downloadDir
    private val MIRROR_DIR get() = SiteConfig.mirrorDir
    /**
     * These timeouts apply to fetchText and doDownload alike; any single read that blocks longer
     * than 15 seconds throws and ends that attempt.
     */
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 15_000

    /**
     * Only the official source fills url and sha256, so a release parsed from the page can be
     * compared but not downloaded.
     */
    data class Release(
        val version: String,
        val url: String?,
        val sha256: String?,
        val source: String,
        val pgyerPage: String? = null,
    )

    /** 最近一次下载失败的原因。 */
    @Volatile var lastError: String = ""
        private set

    @Volatile private var lastPgyerPage: String = ""

    /** 取最新版本。IO 线程调。 */
    fun checkLatest(): Result<Release> {
        val official = fetchOfficial()
        val pgyerPage = official?.pgyerPage ?: PGYER_FALLBACK
        // Saved before any page fetch, so openDownloadPage reuses the page the official file named
        // even if fetching that page fails.
        lastPgyerPage = pgyerPage
        return if (official != null) {
            val pgyer = fetchPgyer(pgyerPage)
            // The page version wins only when strictly newer. An equal version such as "1.70"
            // against "1.70", or an unparsable one, compares as 0, so the official release with
            // its link and hash is kept.
            val best = if (pgyer != null && compareVersions(pgyer.version, official.version) > 0) pgyer else official
            Result.success(best)
        } else {
            // Without the official file, the result has no url, so download stops at once with its
            // no-direct-link error.
            val pgyer = fetchPgyer(pgyerPage)
            if (pgyer != null) Result.success(pgyer)
            else Result.failure(IllegalStateException("官网与蒲公英都没拿到版本号"))
        }
    }

    /**
     * A version that fails to parse compares as equal to "1.68" and is therefore not reported as
     * newer.
     */
    fun newerThan(release: Release): Boolean = compareVersions(release.version, "1.68") > 0

    // ---- 取版本 ----

    private fun fetchOfficial(): Release? {
        // The first source that answers 200 with JSON holding a non-blank version wins. A bad
        // reply falls through to the backup, and blank optional fields become null.
        for (url in listOf(PRIMARY, BACKUP)) {
            val text = fetchText(url) ?: continue
            val json = runCatching { JSONObject(text) }.getOrNull() ?: continue
            val version = json.optString("version").takeIf { it.isNotBlank() } ?: continue
            return Release(
                version = version,
                url = json.optString("url").takeIf { it.isNotBlank() },
                sha256 = json.optString("sha256").takeIf { it.isNotBlank() },
                source = "官网",
                pgyerPage = json.optString("pgyer").takeIf { it.isNotBlank() },
            )
        }
        return null
    }

    private fun fetchPgyer(page: String): Release? {
        if (page.isBlank()) return null
        val html = fetchText(page) ?: return null
        return parsePgyer(html)
    }

    /** 从蒲公英版本页 HTML 里取版本号。 */
    fun parsePgyer(html: String): Release? {
        // Takes the first run of digits and dots after the label, e.g. "版本： 1.70.2" gives
        // "1.70.2"; a trailing dot is not captured.
        val version = Regex("""版本：\s*(\d+(?:\.\d+)*)""").find(html)
            ?.groupValues?.get(1) ?: return null
        return Release(version = version, url = null, sha256 = null, source = "蒲公英")
    }

    // ---- 比较版本 ----

    /** 按点分解逐段数字比较，缺位补 0；非数字/空 返回 0（视为相等）。 */
    fun compareVersions(a: String, b: String): Int {
        // Example: "v1.68" against "1.68.1" parses to [1,68] and [1,68,1]. At index 2 the missing
        // part counts as 0, so the result is -1.
        val pa = parseVersion(a) ?: return 0
        val pb = parseVersion(b) ?: return 0
        val width = maxOf(pa.size, pb.size)
        for (i in 0 until width) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return if (x > y) 1 else -1
        }
        return 0
    }

    private fun parseVersion(raw: String): List<Int>? {
        val trimmed = raw.trim().removePrefix("v").removePrefix("V")
        if (trimmed.isBlank()) return null
        // The return inside map leaves parseVersion itself, so one non-numeric part, as in "1.6b"
        // or "1..2", makes the whole version null.
        val parts = trimmed.split('.').map { it.toIntOrNull() ?: return null }
        return parts.takeIf { it.isNotEmpty() }
    }

    // ---- 下载 ----

    /**
     * 下载目标版本的安装包，没有直链时直接回 null。
     *
     * `onProgress` 跑在后台线程，UI 自己切主线程；`onDone` 在主线程回调，成功回文件、失败回 null。
     */
    fun download(
        context: Context,
        release: Release,
        onProgress: (Int) -> Unit,
        onDone: (File?) -> Unit,
    ) {
        // This early path calls onDone on the caller's thread, not through the main looper.
        if (release.url == null) {
            lastError = "没有直链"
            onDone(null)
            return
        }
        lastError = ""
        Thread {
            val result = runCatching { downloadFromAny(context, release, onProgress) }
            // An exception escaping downloadFromAny replaces its joined summary with the
            // exception's class and message.
            result.exceptionOrNull()?.let { e -> lastError = "${e.javaClass.simpleName}: ${e.message ?: "未知"}" }
            val file = result.getOrNull()
            Handler(context.mainLooper).post { onDone(file) }
        }.start()
    }

    /**
     * 官网直链优先；文件名是 .apk 时再试镜像目录。全部失败时把各路原因汇总进 [lastError]。
     */
    private fun downloadFromAny(context: Context, release: Release, onProgress: (Int) -> Unit): File? {
        val primaryUrl = release.url ?: return null
        val fileName = primaryUrl.substringAfterLast('/')
        val urls = buildList {
            add(primaryUrl)
            // For ".../haoli-1.70.apk" the second attempt is MIRROR_DIR plus "haoli-1.70.apk"; any
            // other file name gets only the one attempt.
            if (fileName.endsWith(".apk")) add(MIRROR_DIR + fileName)
        }
        val failures = mutableListOf<String>()
        for (url in urls) {
            val source = if (url == primaryUrl) "官网" else "镜像"
            // Cleared before each attempt so a reason left by the previous URL is not reported for
            // this one.
            lastError = ""
            val result = runCatching { doDownload(context, release, url, onProgress) }
            val file = result.getOrNull()
            if (file != null) return file
            // 有异常报异常类名，返回 null 则用 doDownload 记下的原因
            val e = result.exceptionOrNull()
            failures += "$source ${e?.javaClass?.simpleName ?: lastError.ifBlank { "失败" }}"
        }
        lastError = failures.joinToString(" / ")
        return null
    }

    private fun doDownload(context: Context, release: Release, url: String, onProgress: (Int) -> Unit): File? {
        val dir = File(context.cacheDir, "update")
        dir.mkdirs()
        // Every attempt for one release uses the same target and temporary names, so the mirror
        // attempt truncates whatever the failed primary attempt left.
        val target = File(dir, "haoli-${release.version}.apk")
        val part = File(dir, "haoli-${release.version}.apk.tmp")

        // 已经下过、校验也过 —— 直接用，不重新花流量
        if (target.exists() && release.sha256 != null
            && sha256(target.readBytes()) == release.sha256
        ) return target

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Haoli/1.68")
        }
        try {
            if (conn.responseCode != 200) {
                lastError = "HTTP ${conn.responseCode}"
                return null
            }
            // contentLength is -1 when the server sends no length; the space check and per-chunk
            // progress are then skipped.
            val expected = conn.contentLength.toLong()

            // 空间够才往下走：安装包 + 8MB 余量
            if (expected > 0 && dir.usableSpace < 8 * 1024 * 1024 + expected) {
                // Example: a 20 MiB package needs 28 MiB free and the message shows "需 28MB";
                // integer division rounds the package size down.
                lastError = "存储不足（需 ${expected / 1024 / 1024 + 8}MB）"
                return null
            }

            var read = 0L
            conn.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        // Example: 500,000 of 2,000,000 bytes reports 25. Without a known length
                        // the caller sees only the final 100.
                        if (expected > 0) onProgress(((read * 100) / expected).toInt())
                    }
                }
            }

            val bytes = part.readBytes()
            // The hash is compared as the lowercase hex text that sha256 below produces; with no
            // published hash the file is accepted unchecked.
            if (release.sha256 != null && sha256(bytes) != release.sha256) {
                part.delete()
                lastError = "文件校验不一致（${bytes.size}B）"
                return null
            }
            // The rename happens only after the hash check, so with a hash given the target holds
            // verified bytes, which the reuse check above relies on.
            if (!part.renameTo(target)) {
                // renameTo 失败时直接把已读出的内容写到目标文件
                target.writeBytes(bytes)
                part.delete()
            }
            onProgress(100)
            return target
        } finally {
            // Runs on every exit, including the early HTTP and storage returns and any exception
            // while reading.
            conn.disconnect()
        }
    }

    // ---- 装 ----

    /** 引导授权 → FileProvider → 系统安装器。 */
    fun install(activity: Activity, file: File) {
        val pm = activity.packageManager
        // Without the install permission, this opens the settings screen and returns without
        // installing; the caller must invoke install again once it is granted.
        if (!pm.canRequestPackageInstalls()) {
            runCatching {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
                )
            }
            toast(activity, "请允许「安装未知应用」，返回后再点一次「更新应用」")
            return
        }
        // The URI from FileSharer.uriFor is sent with FLAG_GRANT_READ_URI_PERMISSION so the
        // installer can read it.
        val uri = FileSharer.uriFor(activity, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If no activity can take the intent, a toast is shown instead of an exception escaping.
        runCatching { activity.startActivity(intent) }
            .onFailure { toast(activity, "没有可用的安装器，可能被系统限制") }
    }

    /** 打开蒲公英页手动下载，页面地址为空时退回下载目录。 */
    fun openDownloadPage(context: Context) {
        val lastPage = lastPgyerPage.ifBlank { PGYER_FALLBACK }
        val target = lastPage.ifBlank { DOWNLOAD_DIR }
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        }
    }

    // ---- 工具 ----

    private fun fetchText(url: String): String? = runCatching {
        // Any exception, such as a malformed URL or a timeout, and any non-200 status both yield
        // null, which callers treat as "try the next source".
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) haoli")
        }
        try {
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * Each byte becomes two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun toast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
