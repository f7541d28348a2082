/*
 * Builds the errMsg objects that API modules hand to ICallback.onFail. The receiver forms with
 * JvmName only forward to the plain functions, so both read the same from Java.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** The failure result of [event]: `errMsg` is "event:fail" and the message, if any. */
fun apiFail(event: String, msg: String? = null): JSONObject =
    JSONObject().put("errMsg", "$event:fail" + if (msg.isNullOrEmpty()) "" else " $msg")

/**
 * The throwable's message follows "fail": event "request" with message "timeout" gives
 * "request:fail timeout", and a null message gives just "request:fail".
 */
fun apiFail(event: String, e: Throwable) = apiFail(event, e.message)

@JvmName("apiFailOf")
fun String.apiFail(e: Throwable) = apiFail(this, e)

fun String.apiFailString() = apiFail(this).toString()

/**
 * Unlike apiFail, msg is put as errMsg as it is, with no event prefix.
 */
fun fail(callback: ICallback, msg: String) = callback.onFail(JSONObject().put("errMsg", msg))

@JvmName("failOf")
fun ICallback.fail(msg: String) = fail(this, msg)

fun illegalDomain(callback: ICallback, event: String, result: DomainResult) =
    callback.onFail(apiFail(event, "url not in domain list: ${result.domain}"))

@JvmName("illegalDomainOf")
fun ICallback.illegalDomain(event: String, result: DomainResult) = illegalDomain(this, event, result)

/**
 * Prefix "request:fail" gives the errMsg "request:fail unknown host".
 */
fun unknownHost(callback: ICallback, prefix: String) = fail(callback, "$prefix unknown host")

@JvmName("unknownHostOf")
fun ICallback.unknownHost(prefix: String) = unknownHost(this, prefix)
