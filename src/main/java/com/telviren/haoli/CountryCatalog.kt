/*
 * Loads a grouped country list for the UI on a background thread and hands the result back on the
 * main thread. It tries the network first, then a copy saved in the app's files directory, then
 * falls back to an empty list with an empty window string. A network body that returns HTTP 200
 * and contains the "groups" key is written to that copy before it is parsed. Both sources go
 * through the same parse step.
 */
package com.telviren.haoli

import android.content.Context
import android.os.Handler
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The country index: network first, cached copy next, empty otherwise.
 */
object CountryCatalog {

    private val endpoint: String get() = SiteConfig.countries
    private const val CACHE = "countries.json"

    /** Resolve the groups off the main thread, then deliver the UI list to [onDone] on it. */
    fun load(context: Context, onDone: (groups: List<CountryGroup>, window: String) -> Unit) {
        Thread {
            // Any source whose text is blank or fails to parse yields null, so a failed parse of a
            // fetched response still falls through to the saved copy.
            val (groups, window) = parseOrNull(fromNetwork(context))
                ?: parseOrNull(fromCache(context))
                ?: (emptyList<CountryGroup>() to "")
            // Posting to the main looper means onDone always runs on the UI thread, even for the
            // empty result.
            Handler(context.mainLooper).post { onDone(groups, window) }
        }.start()
    }

    private fun parseOrNull(text: String?): Pair<List<CountryGroup>, String>? =
        if (text.isNullOrBlank()) null else runCatching { parse(text) }.getOrNull()

    private fun fromNetwork(context: Context): String? = runCatching {
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000; readTimeout = 8000
            setRequestProperty("User-Agent", "Haoli/1.68")
        }
        try {
            // Any status other than 200 returns null without touching the saved copy.
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader().use { it.readText() }
                .also { if (it.contains("\"groups\"")) File(context.filesDir, CACHE).writeText(it) }
        } finally { conn.disconnect() }
    }.getOrNull()

    private fun fromCache(context: Context): String? =
        runCatching { File(context.filesDir, CACHE).takeIf { it.exists() }?.readText() }.getOrNull()

    internal fun parse(text: String): Pair<List<CountryGroup>, String> {
        val root = JSONObject(text)
        val window = root.optString("window", "")
        // A missing "groups" array throws here, and parseOrNull turns that into null.
        val groupsArr = root.getJSONArray("groups")
        val groups = ArrayList<CountryGroup>(groupsArr.length())
        for (i in 0 until groupsArr.length()) {
            // Entries that are not objects, groups without items and items with a blank slug are
            // skipped. For example, items [{slug:""},{slug:"jp"}] give one item "jp" whose zh
            // falls back to "jp".
            val g = groupsArr.optJSONObject(i) ?: continue
            val items = g.optJSONArray("items") ?: continue
            val list = ArrayList<CountryItem>(items.length())
            for (j in 0 until items.length()) {
                val o = items.optJSONObject(j) ?: continue
                val slug = o.optString("slug")
                if (slug.isBlank()) continue
                list.add(CountryItem(slug, o.optString("zh", slug), o.optString("note", ""), o.optInt("count", 0)))
            }
            // Groups left with no valid items are dropped entirely.
            if (list.isNotEmpty()) groups.add(CountryGroup(g.optString("title", ""), list))
        }
        return groups to window
    }
}
