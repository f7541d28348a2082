package com.syvonix.lib.applet.utils

import java.security.MessageDigest

object HashUtil {
    /** The MD5 of [text] in lower-case hex. */
    fun hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
