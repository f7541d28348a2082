/*
 * Helpers for nullable values: orDefault and orDefaultValue replace null with a default.
 */
package com.syvonix.lib.applet.modules.ext

fun Int?.orDefault(default: Int): Int = this ?: default

fun String?.orDefaultValue(default: String = ""): String = this ?: default

/** False for null. */
fun Int?.isEqualTo(other: Int): Boolean = this != null && this == other
