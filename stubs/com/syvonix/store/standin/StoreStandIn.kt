/*
 * A stand-in for the applet store server (the real one cannot be had here): an HTTP server on
 * 127.0.0.1 that answers from the files of its data folder (beside this file):
 * - stores.json: each SDK key with its store's secret and sign digest (cryptType);
 * - applets/<appId>.json: the applet's versions, oldest first; a version with "gray" is given only
 *   to requests whose versionGray holds that rule; icon names a file of avatars/;
 * - avatars/, files/, subpackages/<appId>/: served as they are (GET /avatars/a.png ...).
 * Routes: the applet info routes of net.api.AppletApi and EncryptedAppletApi (signed bodies are
 * checked with the store secret, encrypted answers use the EncryptInfo scheme), POST /api/v1/events
 * (kept in [events]), and /echo, which reports the method, headers and body it was sent.
 */
package com.syvonix.store.standin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class StoreStandIn(
    private val dataDir: File = File(System.getProperty("user.dir"), "stubs/com/syvonix/store/standin/data")
) {
    private var server: HttpServer? = null
    private var address = ""

    /** The events the SDK reported, in the order they came. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** Starts on [port] (0: a free one) and returns the address to give as FinStoreConfig.apiServer. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        address = "http://127.0.0.1:${s.address.port}"
        return address
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        val seg = path.trim('/').split('/')
        when {
            ex.requestMethod == "GET" && seg[0] in setOf("avatars", "files", "subpackages") -> {
                val f = File(dataDir, path)
                if (f.isFile && ".." !in seg) send(ex, 200, f.readBytes()) else fail(ex, 404, "no file $path")
            }
            path == "/echo" -> send(ex, 200, JsonObject().apply {
                addProperty("method", ex.requestMethod)
                add("headers", JsonObject().also { h -> ex.requestHeaders.forEach { (k, v) -> h.addProperty(k, v.joinToString(",")) } })
                addProperty("body", String(body))
            })
            path == "/api/v1/events" -> {
                events += JsonParser.parseString(String(body)).asJsonObject
                send(ex, 200, JsonObject())
            }
            seg.size > 3 && seg[0] == "api" -> appletInfo(ex, seg.drop(2), body)
            else -> fail(ex, 404, "no route $path")
        }
    }

    /** [route]: applet/info | applet/gray | applet/<appId>/version/<n>, or encrypted/ and those. */
    private fun appletInfo(ex: HttpExchange, route: List<String>, body: ByteArray) {
        val store = stores()[ex.requestHeaders.getFirst("sdkKey")]?.asJsonObject
            ?: return fail(ex, 401, "unknown sdkKey")
        val secret = store["secret"].asString
        val encrypted = route[0] == "encrypted"
        val r = if (encrypted) route.drop(1) else route
        val req = if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body)).asJsonObject
        if (ex.requestMethod == "POST" &&
            req["sign"]?.asString != sign(req, secret, store["cryptType"].asString, encrypted && r[1] == "gray")
        ) return fail(ex, 403, "wrong sign")
        val appId = if (r.size > 2) r[1] else req["appId"].asString
        val sequence = if (r.size > 2) r[3].toInt() else req["sequence"]?.asInt
        val versions = File(dataDir, "applets/$appId.json").takeIf { it.isFile }
            ?.let { JsonParser.parseString(it.readText()).asJsonArray.map(JsonElement::getAsJsonObject) }.orEmpty()
        val app = versions.lastOrNull {
            if (sequence != null) it["sequence"].asInt == sequence
            else it["gray"] == null || req.getAsJsonArray("versionGray")?.contains(it["gray"]) == true
        }?.deepCopy() ?: return fail(ex, 404, "no applet $appId")
        app.remove("gray")
        app.addProperty("icon", "$address/avatars/${app["icon"].asString}")
        val hashcode = MessageDigest.getInstance("MD5").digest(app.toString().toByteArray()).hex()
        // An applet the SDK already has (same hashcode) is answered without data.
        val data = when {
            ex.requestHeaders.getFirst("hashcode") == hashcode -> null
            encrypted -> JsonObject().apply {
                addProperty("encryptedData", encrypt(secret, JsonObject().also {
                    it.add("uuid", req["uuid"])
                    it.add("data", app)
                }.toString()))
            }
            else -> app
        }
        send(ex, 200, JsonObject().apply { add("data", data); addProperty("hashcode", hashcode) })
    }

    private fun stores() = JsonParser.parseString(File(dataDir, "stores.json").readText()).asJsonObject

    /** The sign of the SDK's SignedReq: V1 digests the text and secret, V2 is an HMAC. */
    private fun sign(req: JsonObject, secret: String, cryptType: String, v2: Boolean): String {
        val text = req.keySet().filter { it != "sign" }.sorted().joinToString("&") {
            val v = req[it]
            "$it=" + if (v.isJsonPrimitive) v.asString else v.toString()
        }.toByteArray()
        return if (v2) {
            Mac.getInstance("Hmac" + cryptType.replace("-", "")).run {
                init(SecretKeySpec(secret.toByteArray(), algorithm))
                doFinal(text)
            }.hex()
        } else {
            MessageDigest.getInstance(cryptType).run {
                update(text)
                digest(secret.toByteArray())
            }.hex()
        }
    }

    private fun encrypt(secret: String, plain: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray()))
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private fun fail(ex: HttpExchange, code: Int, error: String) =
        send(ex, code, JsonObject().apply { addProperty("error", error) })

    private fun send(ex: HttpExchange, code: Int, json: JsonObject) {
        ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, code, json.toString().toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
