package com.telviren.haoli

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** 读 .ics 文本：每个 VEVENT 一条，只取日期。 */
object IcsParser {

    private val BASIC = DateTimeFormatter.BASIC_ISO_DATE

    /**
     * Folded lines (a leading space or tab) are joined first. An event without SUMMARY or DTSTART
     * is left out; a missing DTEND means the next day.
     */
    fun parse(text: String): List<IcsEvent> {
        val lines = ArrayList<String>()
        for (raw in text.split("\r\n", "\n")) {
            if ((raw.startsWith(" ") || raw.startsWith("\t")) && lines.isNotEmpty()) {
                lines[lines.size - 1] = lines.last() + raw.substring(1)
            } else lines.add(raw)
        }
        val out = ArrayList<IcsEvent>()
        var fields: MutableMap<String, String>? = null
        for (line in lines) {
            when {
                line == "BEGIN:VEVENT" -> fields = HashMap()
                line == "END:VEVENT" -> {
                    fields?.let(::toEvent)?.let(out::add)
                    fields = null
                }
                fields != null && line.contains(':') -> {
                    // "DTSTART;VALUE=DATE:20260101" → key DTSTART; the first value of a key wins.
                    val key = line.substringBefore(':').substringBefore(';').uppercase()
                    fields.putIfAbsent(key, line.substringAfter(':'))
                }
            }
        }
        return out
    }

    private fun toEvent(f: Map<String, String>): IcsEvent? {
        val summary = f["SUMMARY"]?.let(::unescape)?.takeIf { it.isNotBlank() } ?: return null
        val start = f["DTSTART"]?.let(::dateOf) ?: return null
        val end = f["DTEND"]?.let(::dateOf) ?: start.plusDays(1)
        return IcsEvent(f["UID"], summary, f["DESCRIPTION"]?.let(::unescape), start, end)
    }

    /** 取前 8 位 yyyyMMdd；带时刻的值只留日期。 */
    private fun dateOf(v: String): LocalDate? =
        runCatching { LocalDate.parse(v.trim().take(8), BASIC) }.getOrNull()

    /** 还原 TEXT 转义：\n \, \; \\。 */
    private fun unescape(v: String): String {
        val sb = StringBuilder(v.length)
        var i = 0
        while (i < v.length) {
            val c = v[i]
            if (c == '\\' && i + 1 < v.length) {
                val n = v[i + 1]
                sb.append(if (n == 'n' || n == 'N') '\n' else n)
                i += 2
            } else {
                sb.append(c); i++
            }
        }
        return sb.toString()
    }
}
