package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import retrofit2.Response

/**
 * A failed store request: the SDK's error code and text, the HTTP status and what the store said.
 */
class ApiError(var errcode: Int = 0, var error: String = "") {
    var httpStatusCode = 0
    var bodyError = ""

    /** Gives this error the SDK's [code] and [text]; what the store said stays in [bodyError]. */
    fun translateSpecificError(code: Int, text: String, context: Context): ApiError = apply {
        errcode = code
        error = text
    }

    companion object {
        @JvmStatic
        fun withError(error: String, code: Int) = ApiError(code, error)

        /** Reads a store's error answer. */
        @JvmStatic
        fun convert(response: Response<*>): ApiError {
            val body = response.errorBody()?.string().orEmpty()
            // A body that is empty or not JSON gives a blank ApiError instead of failing.
            val apiError = runCatching { gSon.fromJson(body, ApiError::class.java) }.getOrNull() ?: ApiError()
            // The status and raw body are kept either way.
            apiError.httpStatusCode = response.code()
            apiError.bodyError = body
            return apiError
        }
    }
}
