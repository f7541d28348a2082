/*
 * Key lookups that ignore case, as HTTP header names need: "content-type" finds "Content-Type".
 * The other two functions delegate to containsKey.
 */
package com.syvonix.lib.applet.utils

/** Header names compare without case. */
object MapUtil {
    fun containsKey(map: Map<String, *>, key: String) = map.keys.any { it.equals(key, true) }

    fun hasKey(map: Map<String, *>, key: String) = containsKey(map, key)
}

object HeaderUtil {
    fun containsHeader(headers: Map<String, *>, name: String) = MapUtil.containsKey(headers, name)
}
