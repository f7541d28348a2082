package com.syvonix.lib.applet.utils

import org.json.JSONObject

class JsonUtil {
    companion object {
        /** The members of [json] as strings; none for null. */
        fun toMap(json: JSONObject?): Map<String, String> =
            json?.keys()?.asSequence()?.associateWith { json.optString(it) }.orEmpty()

        fun toStringMap(json: JSONObject?) = toMap(json)
    }
}
