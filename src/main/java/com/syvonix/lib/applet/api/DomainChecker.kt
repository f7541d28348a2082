package com.syvonix.lib.applet.api

import android.net.Uri
import com.syvonix.lib.applet.config.AppConfig

/** The verdict on one url's host ([domain] is its host and port). */
class DomainResult(val domain: String, private val legal: Boolean) {
    /**
     * Three names for the same flag.
     */
    fun isLegal() = legal
    fun isAllowed() = legal
    fun isSuccess() = legal
}

/**
 * Checks urls against the applet's domain lists: the list of the API, else the common `domains`;
 * with neither, every domain is allowed. An entry is a host, host:port, or scheme://host[:port].
 */
class DomainChecker(private val appConfig: AppConfig) {
    fun check(url: String) = verdict(url, appConfig.downloadFileDomains)

    fun checkUploadUrl(url: String) = verdict(url, appConfig.uploadFileDomains)

    fun checkRequest(url: String) = verdict(url, appConfig.requestDomains)

    private fun verdict(url: String, list: List<String>?): DomainResult {
        val uri = Uri.parse(url)
        // An empty API list allows nothing. Only a null list falls back to the common domains.
        val domains = list ?: appConfig.domains
        val origin = "${uri.scheme}://${uri.authority}"
        return DomainResult(uri.authority.orEmpty(),
            domains == null || domains.any { it == uri.host || it == uri.authority || it == origin })
    }
}
