package com.syvonix.lib.applet.modules.ext

/** The message with its format specifiers filled from [args]. */
fun String.formatMessage(vararg args: Any?): String = String.format(this, *args)
