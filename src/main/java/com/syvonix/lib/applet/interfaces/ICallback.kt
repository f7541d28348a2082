package com.syvonix.lib.applet.interfaces

import org.json.JSONObject

/** Where an API hands its result: success, or failure with an optional `errMsg` object. */
interface ICallback {
    fun onSuccess(result: JSONObject?)

    fun onFail(result: JSONObject?)

    /**
     * A failure with no errMsg object, the same as onFail(null).
     */
    fun onFail() = onFail(null)
}
