package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Null info and an empty appId both give an empty Referer.
 */
object RefererUtil {
    /** The Referer of the applet's requests: its id and version; empty without an id. */
    fun getReferer(info: FinAppInfo?): String =
        if (info?.appId.isNullOrEmpty()) "" else "https://applet/${info!!.appId}/${info.appVersion}/page-frame.html"
}
