package com.syvonix.lib.applet.rest.model

import com.google.gson.JsonObject
import com.syvonix.lib.applet.modules.common.gSon
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * An encrypted store answer: Base64 of a 16-byte IV followed by AES/CBC/PKCS5 cipher text of
 * `{"uuid": ..., "data": ...}`, keyed by the MD5 of the store secret.
 */
class EncryptInfo<T>(val encryptedData: String) {

    class Decrypted<T>(val uuid: String?, val data: T?)

    fun decryptInfo(secret: String, type: Class<T>): Decrypted<T> {
        val bytes = Base64.getDecoder().decode(encryptedData)
        /**
         * MD5 yields 16 bytes, so the key is AES-128.
         */
        val key = SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        /**
         * The first 16 bytes are the IV, and the cipher text starts at byte 16.
         */
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(bytes, 0, 16))
        /**
         * Bytes are read in the platform charset, which is UTF-8 on Android.
         */
        val json = gSon.fromJson(String(cipher.doFinal(bytes, 16, bytes.size - 16)), JsonObject::class.java)
        /**
         * A missing uuid gives null.
         */
        return Decrypted(json.get("uuid")?.asString, gSon.fromJson(json.get("data"), type))
    }
}
