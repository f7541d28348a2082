package com.syvonix.lib.applet.net.api

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

interface AppletApi {
    @POST("api/v1/applet/info")
    fun getAppletInfo(
        @Tag storeConfig: String, @Header("deviceId") deviceId: String,
        @Header("hashcode") hashcode: String?, @Query("qrcodeSign") qrcodeSign: String, @Body req: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    @GET("api/v1/applet/{appId}/version/{sequence}")
    fun getAppletInfoByVersion(
        @Tag storeConfig: String, @Header("deviceId") deviceId: String,
        @Path("appId") appId: String, @Path("sequence") sequence: Int
    ): Call<ApiResponse<FinStoreApp>>

    @POST("api/v1/applet/gray")
    fun getGrayAppletInfo(
        @Tag storeConfig: String, @Header("deviceId") deviceId: String,
        @Header("hashcode") hashcode: String?, @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>
}

/** The same questions, asked with a uuid and answered encrypted ([EncryptInfo]). */
interface EncryptedAppletApi {
    @POST("api/v1/encrypted/applet/info")
    fun getAppletInfoEncrypted(
        @Tag storeConfig: String, @Header("deviceId") deviceId: String,
        @Header("hashcode") hashcode: String?, @Query("qrcodeSign") qrcodeSign: String, @Body req: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    @POST("api/v1/encrypted/applet/version")
    fun getAppletInfoByVersionEncrypted(
        @Tag storeConfig: String, @Header("deviceId") deviceId: String, @Body req: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    @POST("api/v1/encrypted/applet/gray")
    fun getGrayAppletInfoEncrypted(
        @Tag storeConfig: String, @Header("deviceId") deviceId: String,
        @Header("hashcode") hashcode: String?, @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>
}

/**
 * The SDK's client for store calls: a call that carries a store config goes to that store's
 * apiServer with the store's sdkKey (the config itself, and its secret, stay here).
 */
internal val storeHttpClient: OkHttpClient by lazy {
    // A call with no String tag, such as an event or a subpackage download, goes out unchanged.
    OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        // A call's store config (JSON) comes as its tag.
        val json = request.tag(String::class.java) ?: return@addInterceptor chain.proceed(request)
        // A tag that is not FinStoreConfig JSON makes fromJson throw, and the call fails.
        val config = gSon.fromJson(json, FinStoreConfig::class.java)
        val url = request.url()
        val query = url.encodedQuery()?.let { "?$it" } ?: ""
        chain.proceed(
            request.newBuilder().header("sdkKey", config.sdkKey)
                .url(HttpUrl.get(config.apiServer.trimEnd('/') + url.encodedPath() + query)).build()
        )
    }.build()
}

private val retrofit: Retrofit by lazy {
    // Every call is sent to its store's apiServer; this base is never reached.
    Retrofit.Builder().baseUrl("http://store.invalid/").client(storeHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gSon)).build()
}

/**
 * One proxy per interface, made on first use and then shared.
 */
private val plainApi by lazy { retrofit.create(AppletApi::class.java) }
private val encryptedApi by lazy { retrofit.create(EncryptedAppletApi::class.java) }

fun getAppletApi(): AppletApi = plainApi

fun getEncryptedAppletApi(): EncryptedAppletApi = encryptedApi
