/*
 * Builds every site URL from one host, so changing HOST moves all endpoints together.
 */
package com.telviren.haoli

/**
 * 集中维护站点域名与各资源地址。
 *
 * 所有引用 [url] 的调用点都基于 [HOST]。
 */
object SiteConfig {

    /** 主域，不带协议。 */
    const val HOST = "site.example"

    /** 站点根地址。 */
    val ORIGIN = System.getProperty("haoli.origin") ?: "https://$HOST"

    /** 拼一个完整 URL ; [path] 不带前导斜杠，自动补。 */
    fun url(path: String): String = "$ORIGIN/$path"
    /**
     * The same file as webcal below, over https.
     */
    fun ics(slug: String)     = url("ics/$slug.ics")
    fun webcal(slug: String) = "webcal://$HOST/ics/$slug.ics"

    // ── 各资源基本路径 ──

    val manifestPrimary: String get() = url("data/manifest.json")
    val dataPrimary:     String get() = url("data/")
    /**
     * Kept relative so apkJsonPrimary can build the full URL from it.
     */
    val apkJsonPath:     String get() = "data/apk.json"
    val apkJsonPrimary:  String get() = url(apkJsonPath)
    val downloadDir:      String get() = url("download/")
    val stats:            String get() = url("stats.json")
    val countries:       String get() = url("data/countries.json")

    // ── 备用地址：同一主域下的镜像目录 ──

    val manifestBackup:  String get() = url("mirror/data/manifest.json")
    val dataBackup:      String get() = url("mirror/data/")
    val apkJsonBackup:   String get() = url("mirror/$apkJsonPath")
    val mirrorDir:       String get() = url("mirror/download/")
}
