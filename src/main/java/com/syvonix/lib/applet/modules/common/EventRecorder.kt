/*
 * Reports a failed applet info load as a JSON event, posted without waiting to the store's events
 * endpoint. The fields are built into a map, serialised with the shared Gson and enqueued on
 * storeHttpClient. A failure is logged, and any response is closed unread.
 */
package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.api.storeHttpClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/** Sends the SDK's events to the store they concern. */
class EventRecorder {
    fun recordAppletInfoFailure(
        appletId: String, appletVersion: String, appState: Int, isPrivate: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, url: String, desc: String, startTime: Long
    ) {
        // apiUrl only picks the address and is not put into the event.
        val event = mapOf(
            "type" to "appletInfoFailure", "appletId" to appletId, "appletVersion" to appletVersion,
            "appState" to appState, "isPrivate" to isPrivate, "frameworkVersion" to frameworkVersion,
            "organId" to organId, "url" to url, "desc" to desc, "startTime" to startTime
        )
        val body = RequestBody.create(MediaType.get("application/json"), gSon.toJson(event))
        // Trailing slashes are trimmed so the path joins cleanly. For example, "host/" gives
        // "host/api/v1/events" and not "host//api/v1/events".
        storeHttpClient.newCall(Request.Builder().url(apiUrl.trimEnd('/') + "/api/v1/events").post(body).build())
            .enqueue(object : Callback {
                // A failed send is logged once and is not retried.
                override fun onFailure(call: Call, e: IOException) = FLog.w("EventRecorder", "not sent: $e")

                // The status is not checked; closing the response frees its connection.
                override fun onResponse(call: Call, response: Response) = response.close()
            })
    }
}

/**
 * One shared recorder, since it keeps no state.
 */
val eventRecorder = EventRecorder()
