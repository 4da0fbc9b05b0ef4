package com.telviren.haoli

/** One destination entry. */
data class CountryItem(val slug: String, val zh: String, val note: String, val count: Int)
