package com.syvonix.lib.applet.rest.model

import com.google.gson.JsonObject
import com.syvonix.lib.applet.modules.common.gSon
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest

/**
 * A request body signed with the store secret. The signed text is every field but the sign, sorted
 * by name, as `name=value` joined by `&` (objects and lists as JSON).
 */
abstract class SignedReq {
    var uuid: String? = null
    var sign: String? = null

    private fun signText(): ByteArray {
        // Cleared first, so the sign never signs itself.
        sign = null
        val json: JsonObject = gSon.toJsonTree(this).asJsonObject
        // Sorted by name. For example, appId a and sequence 3 give "appId=a&sequence=3".
        return json.keySet().sorted().joinToString("&") {
            val v = json.get(it)
            "$it=" + if (v.isJsonPrimitive) v.asString else v.toString()
        }.toByteArray()
    }

    /** Signs with the digest named by [cryptType] over the text followed by the secret. */
    fun generateSign(secret: String, cryptType: String) {
        val md = MessageDigest.getInstance(cryptType)
        md.update(signText())
        // digest(secret) adds the secret after the text and then finishes. For example, text "a=1"
        // with secret s hashes "a=1s".
        sign = md.digest(secret.toByteArray()).toHex()
    }

    /** Signs with the HMAC of the digest named by [cryptType], keyed by the secret. */
    fun generateSignV2(secret: String, cryptType: String) {
        // "SHA-256" becomes HmacSHA256, and "MD5" becomes HmacMD5.
        val mac = Mac.getInstance("Hmac" + cryptType.replace("-", ""))
        mac.init(SecretKeySpec(secret.toByteArray(), mac.algorithm))
        sign = mac.doFinal(signText()).toHex()
    }
}

/**
 * Two lower-case hex digits per byte, so a 16-byte digest gives 32 characters.
 */
private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

class AppletInfoReqExt(val key: String, val value: String?)

/** Asks for the applet that a QR code names. */
class AppletInfoReq(
    val apiServer: String,
    val appId: String,
    val versionGray: List<GrayAppletVersionConfig>,
    val ext: List<AppletInfoReqExt>,
    val appType: String
) : SignedReq()

/** Asks for one version (sequence) of an applet. */
class AppletInfoVersionReq(val appId: String, val sequence: Int, val userId: String?) : SignedReq()

/** A gray-release rule: the applet version given to users whose [key] is [value]. */
class GrayAppletVersionConfig(val key: String, val value: Any?)

/** Extra facts about the device for the gray rules. */
class Exp(val platform: String = "android")

/** Asks for the applet version that the gray rules give this user. */
class GrayAppletVersionReq(
    val appId: String,
    val versionGray: List<GrayAppletVersionConfig>,
    val exp: Exp
) : SignedReq()
