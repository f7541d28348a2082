/*
 * Turns an SDK key string into a record of its fields and caches that record per key.
 * getSdkKeyInfo is the entry point: it rejects blank keys, checks a softly referenced map, and on
 * a miss calls decodeSdkKey. decodeSdkKey has the core crypto manager decode the key, trying the
 * SM routine first and the plain one second. It then splits the decoded text on "&" into
 * positional fields. The cache can be reclaimed under memory pressure, after which keys are
 * decoded again.
 */
package com.syvonix.lib.applet.sdkkey

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.SDKCoreManagerProvider
import java.lang.ref.SoftReference

data class SDKKeyInfo internal constructor(
    private val version: Int?,
    private val bundleID: String?,
    private val apm: Boolean?,
    private val offline: Boolean?,
    private val getLicenseConfig: Int?,
    private val apiOverride: Boolean?
) {

    fun getBundleID(): String? {
        return bundleID
    }

    fun isLicenseConfigValid(): Boolean {
        // Only 1 or 2 count as valid; a null value, as when the key has fewer than five fields, is
        // invalid.
        return getLicenseConfig == 1 || getLicenseConfig == 2
    }

    fun isLicenseConfigTwo(): Boolean {
        return getLicenseConfig == 2
    }

    fun getOffline(): Boolean? {
        return offline
    }

    fun getApiOverride(): Boolean? {
        return apiOverride
    }

    companion object {
        private var decodedMapSoftReference: SoftReference<HashMap<String, SDKKeyInfo?>>? = null

        private fun decodeSdkKey(sdkKey: String): SDKKeyInfo? {
            val cryptoManager = SDKCoreManagerProvider.instance.getSdkCoreManager()
            // 优先使用国密解密，失败时再用普通解密
            var decodeResult = cryptoManager.decodeKeyBySM(sdkKey)
            if (decodeResult.isNullOrBlank()) {
                decodeResult = cryptoManager.decodeKey(sdkKey)
            }
            if (decodeResult.isNullOrBlank()) {
                FLog.w("SDKKeyInfo", "decode sdkKey:$sdkKey decoded info is null!")
                return null
            }
            // Example: "3&com.app&1&0&2" gives version 3, bundle ID com.app, apm true, offline
            // false, license config 2 and apiOverride null.
            val resultList = decodeResult.split("&")
            //如果解后是空的，就返回null
            if (resultList.isEmpty()) {
                FLog.w("SDKKeyInfo", "decode sdkKey:$sdkKey result list is null!")
                return null
            }
            if (resultList.size < 2) {
                FLog.e("SDKKeyInfo", "decode sdkKey:$sdkKey sdkKey is invalid!")
                return null
            }
            // Flags are true only for exactly "1". A non-numeric first or fifth field makes toInt
            // throw NumberFormatException instead of returning null.
            val info = SDKKeyInfo(
                resultList[0].toInt(),
                resultList[1],
                if (resultList.size > 2) resultList[2] == "1" else null,
                if (resultList.size > 3) resultList[3] == "1" else null,
                if (resultList.size > 4) resultList[4].toInt() else null,
                if (resultList.size > 5) resultList[5] == "1" else null
            )
            FLog.d("SDKKeyInfo", "decode sdkKey:$sdkKey info:${info}")
            return info
        }

        /**
         * Synchronized because the soft reference and its HashMap are plain shared state for every
         * caller.
         */
        @Synchronized
        fun getSdkKeyInfo(sdkKey: String?): SDKKeyInfo? {
            if (sdkKey.isNullOrBlank()) {
                return null
            }
            var decodedMapSoft: HashMap<String, SDKKeyInfo?>? = decodedMapSoftReference?.get()
            var info: SDKKeyInfo? = null
            if (decodedMapSoft == null) {
                decodedMapSoft = HashMap()
                decodedMapSoftReference = SoftReference(decodedMapSoft)
            } else {
                info = decodedMapSoft[sdkKey]
            }
            // A stored null from a failed decode looks the same as a miss, so that key is decoded
            // again on each call.
            if(info == null){
                info = SDKKeyInfo.decodeSdkKey(sdkKey)
                decodedMapSoft[sdkKey] = info
            }
            return info
        }

    }
}
