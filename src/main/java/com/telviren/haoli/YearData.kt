package com.telviren.haoli

import java.time.LocalDate

/**
 * One year of China's data: [days] holds each day's lunar text in order (index dayOfYear − 1,
 * e.g. "戊寅年 三月初三"); [official] is true only for a published holiday schedule.
 */
data class YearData(
    val year: Int,
    val version: String,
    val official: Boolean,
    val days: List<String>,
    val nodes: List<Node>,
) {
    /** 该日的农历文字；不在本年或没有时为空串。 */
    fun lunarOf(date: LocalDate): String =
        if (date.year != year) "" else days.getOrElse(date.dayOfYear - 1) { "" }
}
