/*
 * Titled list of country items, as built by CountryCatalog.parse.
 */
package com.telviren.haoli

data class CountryGroup(val title: String, val items: List<CountryItem>)
