package com.syvonix.lib.applet.rest.model

/**
 * The store's answer: its data and the hashcode of that data, which the SDK sends back next time.
 */
class ApiResponse<T>(val data: T?, val hashcode: String?)
