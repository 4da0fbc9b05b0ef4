/*
 * Holds one calendar event: optional uid and description, a summary, and start and end dates.
 */
package com.telviren.haoli

import java.time.LocalDate

data class IcsEvent(val uid: String?, val summary: String, val description: String?, val start: LocalDate, val end: LocalDate)
