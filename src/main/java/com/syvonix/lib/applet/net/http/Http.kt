package com.syvonix.lib.applet.net.http

/** Plain OkHttp 3 under the SDK's names (its Request is imported as okhttp3.Request: Kotlin reaches no nested Builder through an alias). */
typealias Call = okhttp3.Call
typealias Callback = okhttp3.Callback
typealias Headers = okhttp3.Headers
typealias Response = okhttp3.Response
