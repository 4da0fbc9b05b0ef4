/*
 * Holds one parsed year of event data, as produced by AllEvents.parse.
 */
package com.telviren.haoli

data class AllYear(
    val year: Int,
    val version: String,
    val days: Map<String, List<String>>,  // "MM-DD" -> 该日节日名列表
    val notes: Map<String, Detail> = emptyMap(),
)
