/*
 * Builds holiday year data from local JSON, either a saved copy under files/data or a bundled
 * asset. For each region and year, load keeps whichever copy has the higher version. mergedYear
 * uses the "cn" year as its base, adds nodes from the hk, mo and tw files, and sorts the result by
 * date. yearsFor chooses which years to merge based on today's date.
 */
package com.telviren.haoli

import android.content.Context
import java.io.File
import java.time.LocalDate
import org.json.JSONObject

/** Picks the best local data per year (cache vs asset, newer version wins) and merges regions. */
object DataStore {

    fun yearsFor(context: Context, today: LocalDate): List<YearData> {
        val out = ArrayList<YearData>()
        // For example, 2024-12-29 gives the years 2024 and 2025, and then 2023 is added at the
        // front. Any year without a cn file is silently omitted.
        for (y in intArrayOf(today.year, today.year + 1)) mergedYear(context, y)?.let(out::add)
        if (today.monthValue == 12 && today.dayOfMonth >= 28) {
            mergedYear(context, today.year - 1)?.let { out.add(0, it) }   // late December also keeps the ending year
        }
        return out
    }

    /** Region nodes whose name contains one of these are not merged into the CN layer. */
    private val REGION_SKIP = listOf("补假", "翌日")

    fun mergedYear(context: Context, year: Int): YearData? {
        // Without a cn file the year is null, even if region files exist.
        val cn = load(context, "cn", year) ?: return null
        val nodes = ArrayList<Node>(cn.nodes)
        for (region in listOf("hk", "mo", "tw")) {
            val r = load(context, region, year) ?: continue
            for (n in r.nodes) {
                // The duplicate check also sees nodes added from earlier regions, so for the same
                // date and name hk wins over mo, and mo wins over tw.
                if (REGION_SKIP.none { n.name.contains(it) } &&
                    !nodes.any { it.date == n.date && it.name == n.name }
                ) nodes.add(n)
            }
        }
        // sortedBy is stable, so nodes on the same date keep their cn-first order.
        return cn.copy(nodes = nodes.sortedBy { it.date })
    }

    fun load(context: Context, region: String, year: Int): YearData? {
        val file = "$region-$year.json"
        // If the saved file is missing or malformed, this is null and the asset alone decides.
        val cached = runCatching { parse(File(File(context.filesDir, "data"), file).readText()) }.getOrNull()
        val asset = runCatching {
            context.assets.open("data/$file").bufferedReader().use { it.readText() }
        }.mapCatching(::parse).getOrNull()
        return when {
            cached == null -> asset
            asset == null -> cached
            compareVersion(cached.version, asset.version) >= 0 -> cached   // ties keep the cached copy
            else -> asset
        }
    }

    /** Numeric dotted-version compare ("1.9" < "1.10"); non-numeric parts ignored. */
    private fun compareVersion(a: String, b: String): Int {
        // Non-numeric segments are dropped, so "1.a.3" becomes [1,3]. Missing positions count as
        // 0, so "2" equals "2.0". "1.9" against "1.10" compares 9 with 10 and returns a negative
        // value.
        val pa = a.split(".").mapNotNull { it.toIntOrNull() }
        val pb = b.split(".").mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val dx = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (dx != 0) return dx
        }
        return 0
    }

    private fun parse(text: String): YearData {
        val o = JSONObject(text)
        // "year" is required. If it is missing, parse throws and load treats that source as null.
        val year = o.getInt("year")
        val daysArr = o.optJSONArray("days")
        val days = ArrayList<String>(daysArr?.length() ?: 0)
        if (daysArr != null) for (i in 0 until daysArr.length()) days.add(daysArr.getString(i))
        val nodesArr = o.optJSONArray("nodes")
        val nodes = ArrayList<Node>(nodesArr?.length() ?: 0)
        if (nodesArr != null) for (i in 0 until nodesArr.length()) {
            val n = nodesArr.getJSONObject(i)
            nodes.add(Node(
                date = LocalDate.parse(n.getString("d")),
                name = n.getString("n"),
                kind = n.optString("k", "fix"),
                end = n.optString("e").takeIf { it.isNotBlank() }?.let { LocalDate.parse(it) },
                note = n.optString("x").takeIf { it.isNotBlank() },
                weight = n.optInt("w", 2)
            ))
        }
        // The version defaults to "<year>.1", so 2025 gives "2025.1". Node kind defaults to "fix"
        // and weight defaults to 2.
        return YearData(year, o.optString("v", "$year.1"), o.optBoolean("official", false), days, nodes)
    }
}
