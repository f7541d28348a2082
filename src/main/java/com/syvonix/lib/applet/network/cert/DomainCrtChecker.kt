package com.syvonix.lib.applet.network.cert

import java.security.cert.X509Certificate

/**
 * Checks the certificate a domain presents; a host may give one to an applet's context.
 */
fun interface DomainCrtChecker {
    /**
     * A fun interface, so a host can pass a lambda.
     */
    fun check(domain: String, chain: List<X509Certificate>): Boolean
}
