/*
 * Holds a language entry; sorting orders entries by the language field alone.
 */
package com.ixnora.subdb

data class Locale(
    val code: String,
    val language: String,
    val nativeName: String
) : Comparable<Locale> {
    override fun compareTo(other: Locale): Int {
        return this.language.compareTo(other.language)
    }
}
