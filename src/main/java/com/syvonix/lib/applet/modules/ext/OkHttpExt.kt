package com.syvonix.lib.applet.modules.ext

import okhttp3.OkHttpClient
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** Lets a client accept any server certificate and host name. */
object CertAuthExt {
    @JvmStatic
    fun ignoreCertAuth(builder: OkHttpClient.Builder) {
        // Neither check throws, so every certificate chain is accepted.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
        // The same trust manager goes with the factory, as OkHttp needs it. The verifier accepts
        // every host name.
        builder.sslSocketFactory(ssl.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
    }
}
