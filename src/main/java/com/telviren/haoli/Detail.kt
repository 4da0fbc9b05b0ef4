/*
 * Pairs a text with an optional link, which defaults to empty.
 */
package com.telviren.haoli

data class Detail(val text: String, val url: String = "")
