package com.syvonix.lib.applet.client

/**
 * One applet store the SDK talks to: its server address, the key that names the SDK to it and the
 * secret shared with it (requests are signed with it, encrypted answers are keyed by it).
 *
 * @param cryptType the digest of the request signs, a JDK name such as "MD5" or "SHA-256"
 * @param encryptServerData whether applet info is asked for and answered encrypted
 */
class FinStoreConfig(
    val sdkKey: String,
    val sdkSecret: String,
    val apiServer: String,
    val storeName: String = "default",
    val cryptType: String = "MD5",
    val encryptServerData: Boolean = false
)
