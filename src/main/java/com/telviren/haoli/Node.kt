package com.telviren.haoli

import java.time.LocalDate

/**
 * One dated entry. kind: off (break, until [end]), work (make-up work day), fix, reg, lun, obs,
 * term (solar term); [weight] is the file's "w", larger shows first.
 */
data class Node(
    val date: LocalDate,
    val name: String,
    val kind: String,
    val end: LocalDate?,
    val note: String?,
    val weight: Int,
)
