/*
 * Builds an AllPool from per-year event JSON, reading for each year both a copy under
 * filesDir/data and the bundled asset. Each source is parsed separately into an AllYear, and a
 * failed read or parse leaves that source null. When both parse, versionAtLeast picks one, and
 * equal versions go to the filesDir copy. bestVersion makes the same choice for one year but
 * returns only the winning version.
 */
package com.telviren.haoli

import android.content.Context
import java.io.File
import java.time.LocalDate
import org.json.JSONObject

/**
 * 好歷 · 节日数据：assets/data/<kind>-<年份>.json，可被 filesDir/data 下的同名文件覆盖（版本较新者优先）。
 * key 为 "MM-DD"。
 */
object AllEvents {
    const val WIDGET_KIND = "all"

    private fun fileName(kind: String, year: Int) = "$kind-$year.json"

    /**
     * Returns null only when neither source yields a parsable year.
     */
    fun bestVersion(context: Context, year: Int, kind: String = WIDGET_KIND): String? {
        val fileName = fileName(kind, year)
        val external = runCatching {
            parse(File(File(context.filesDir, "data"), fileName).readText())
        }.getOrNull()
        val internal = runCatching {
            context.assets.open("data/$fileName").bufferedReader().use { it.readText() }.let(::parse)
        }.getOrNull()
        return when {
            external == null -> internal?.version
            internal == null -> external.version
            versionAtLeast(external.version, internal.version) -> external.version
            else -> internal.version
        }
    }

    fun load(context: Context, today: LocalDate, kind: String = WIDGET_KIND): AllPool {
        val years = HashMap<Int, AllYear>()
        // Only the current and next calendar years are loaded, so the pool returns nothing for
        // later dates.
        for (y in listOf(today.year, today.year + 1)) {
            val fileName = fileName(kind, y)
            val external = runCatching {
                val f = File(File(context.filesDir, "data"), fileName)
                parse(f.readText())
            }.getOrNull()
            val internal = runCatching {
                context.assets.open("data/$fileName").bufferedReader().use { it.readText() }.let(::parse)
            }.getOrNull()
            val chosen = when {
                external == null -> internal
                internal == null -> external
                versionAtLeast(external.version, internal.version) -> external
                else -> internal
            }
            if (chosen != null) years[y] = chosen
        }
        return AllPool(years)
    }

    /**
     * Any exception, such as a missing year or days field, turns the whole text into null.
     */
    private fun parse(text: String): AllYear? = try {
        val o = JSONObject(text)
        val year = o.getInt("year")
        // Without a v field the version defaults to the year plus ".1", so 2025 gives "2025.1".
        val version = o.optString("v", "$year.1")
        val daysObj = o.getJSONObject("days")
        val days = HashMap<String, List<String>>()
        for (k in daysObj.keys()) {
            val arr = daysObj.getJSONArray(k)
            val list = (0 until arr.length())
                .map { arr.getString(it).trim() }
                .filter { it.isNotEmpty() }
                .toList()
            // Names are trimmed and blank ones dropped, and a day left with no names gets no key.
            // Otherwise duplicates are removed and the first order is kept.
            if (list.isNotEmpty()) days[k] = list.distinct()
        }
        val notes = HashMap<String, Detail>()
        o.optJSONObject("notes")?.let { noteObj ->
            for (k in noteObj.keys()) {
                val d = noteObj.optJSONObject(k) ?: continue
                val x = d.optString("x", "").trim()
                val u = d.optString("u", "").trim()
                // Note entries that are not objects, or whose x and u are both blank, are skipped.
                if (x.isNotEmpty() || u.isNotEmpty()) notes[k] = Detail(x, u)
            }
        }
        AllYear(year, version, days, notes)
    } catch (_: Throwable) { null }

    private fun versionAtLeast(a: String, b: String): Boolean {
        // Segments that are not integers are discarded and the shorter list is padded with zeros,
        // so "2025.10" beats "2025.2" and "2025" equals "2025.0".
        val left = a.split(".").mapNotNull { it.toIntOrNull() }
        val right = b.split(".").mapNotNull { it.toIntOrNull() }
        val size = maxOf(left.size, right.size)
        for (i in 0 until size) {
            val av = left.getOrElse(i) { 0 }
            val bv = right.getOrElse(i) { 0 }
            if (av != bv) return av > bv
        }
        return true
    }

    /**
     * Other values, including 0, fall through to the numeric form, so 5 gives "5 天后".
     */
    fun whenText(days: Long): String = when (days) {
        1L -> "明天"
        2L -> "后天"
        else -> "$days 天后"
    }
}
