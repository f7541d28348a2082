/*
 * Fetches an applet's metadata and turns it into a FinApplet, either from the store server over
 * Retrofit or from a locally registered interface handler. fetchAppletInfo and requestAppletInfo
 * start asynchronous calls through the enqueue methods, while loadAppletInfo runs the same routes
 * blocking through the handle*Response methods and returns a LoadResult. When
 * finStoreConfig.encryptServerData is set, each remote request carries a fresh random UUID, and
 * the reply is decrypted with the SDK secret and accepted only if it carries that same UUID back.
 * Results reach the caller as a FinApplet on the success callback or an ApiError on the error
 * callback, and HTTP error replies and thrown exceptions on the remote routes are also passed to
 * reportAppletEvent.
 */
package com.syvonix.lib.applet.info

import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.data.store.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.local.handler.LocalInterfaceAppletHandlerProvider
import com.syvonix.lib.applet.local.handler.toFinStoreApp
import com.syvonix.lib.applet.main.load.LoadResult
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isEqualTo
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orDefaultValue
import com.syvonix.lib.applet.modules.ext.runOnIOThread
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.net.api.getAppletApi
import com.syvonix.lib.applet.net.api.getEncryptedAppletApi
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.utils.getUiHandler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * Loader bound to one store: finAppConfig supplies the userId and the local handler class, and
 * finStoreConfig supplies the API server, the SDK secret, the crypt type and the encryption
 * switch. Remote calls send the store config serialized with gSon and the device id as their first
 * two arguments.
 */
class AppletInfoLoader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * The device id is computed by DeviceIdProvider only on first use and then cached for the
     * lifetime of this loader.
     */
    private val deviceIdLazy: Lazy<String> = lazy { DeviceIdProvider(application).getDeviceId() }
    /**
     * Reading this property forces the lazy value, so the first request pays the cost of
     * DeviceIdProvider.
     */
    private val deviceId get() = deviceIdLazy.value

    /**
     * A store is fetched each time an applet is converted; its applet store is handed to
     * toFinApplet.
     */
    private fun createStorage() = StoreManager.getInstance(application)

    /**
     * Fills in a sequence only on an applet that has none yet, treating 0 as unset. For example,
     * an applet with sequence 0 and a requested sequence of 5 ends with 5; an applet that already
     * has 3 keeps 3; a null applet or a null sequence changes nothing.
     */
    private fun setAppletSequenceIfNeeded(applet: FinApplet?, sequence: Int?) {
        if (applet != null && applet.sequence == 0 && sequence != null) {
            applet.sequence = sequence
        }
    }

    /**
     * Blocking counterpart of enqueuePlainRequest, used by loadAppletInfo: it runs the call on the
     * calling thread and reports through onLoaded or onFailed before returning. Any Throwable,
     * including a null body hit by the !! operators, is caught and turned into error 12003.
     */
    private fun handlePlainResponse(
        appId: String,
        appType: String,
        sequence: Int?,
        applet: FinApplet?,
        call: Call<ApiResponse<FinStoreApp>>,
        onLoaded: (FinApplet) -> Unit,
        onFailed: (ApiError) -> Unit
    ) {
        // The URL is read before execution so the failure report can name the endpoint even when
        // execute throws.
        val url = call.request().url().toString()
        // Holds only the text sent with the failure event; the caller's ApiError is built
        // separately.
        var bodyError: String = ""
        try {
            // Synchronous Retrofit execution; it blocks until a response arrives or an exception
            // such as a socket timeout is thrown.
            val response = call.execute()
            if (response.isSuccessful) {
                // The body's data is converted with the response hashcode; a null data field
                // leaves data null instead of failing here.
                val data = response.body()!!.data?.toFinApplet(
                    null,
                    createStorage().getAppletStore(),
                    appType,
                    finStoreConfig.apiServer,
                    null,
                    response.body()!!.hashcode
                )
                // Falls back to the caller's applet when the body has no data, so an existing
                // applet can be returned with only its hashcode refreshed.
                val app = data ?: applet
                // Applies the requested sequence only when the chosen applet has sequence 0.
                setAppletSequenceIfNeeded(app, sequence)
                // The hashcode from the response body is written onto whichever applet was chosen,
                // the converted one or the fallback.
                app?.hashcode = response.body()!!.hashcode
                // Success needs an applet; with no data in the body and no applet from the caller
                // the call fails even though HTTP succeeded.
                if (app != null) {
                    onLoaded.invoke(app)
                } else {
                    // This path builds the 12003 error and also records the HTTP status code, and
                    // it sends no failure event.
                    val apiError = appletInfoFailed()
                    apiError.httpStatusCode = response.code()
                    onFailed.invoke(apiError)
                }
            } else {
                // A non-2xx reply is converted from the Retrofit response and passed through
                // translateSpecificError with code 12003 and the localized "get applet info
                // failed" text.
                val apiError = ApiError.convert(response).translateSpecificError(
                    12003,
                    getLocalResString(
                        application,
                        R.string.fin_applet_error_code_get_applet_info_failed
                    ),
                    application
                )
                // The caller is told first; the body text taken from the error is then used only
                // for the event report.
                onFailed.invoke(apiError)
                bodyError = apiError.bodyError
                // The event report is posted to the UI handler instead of running inside this
                // blocking call; sequence falls back to -1 when absent.
                getUiHandler().post {
                    reportAppletEvent(
                        appId, "", sequence.orDefault(-1), appType, false, "", "",
                        finStoreConfig.apiServer,
                        url,
                        bodyError,
                        System.currentTimeMillis()
                    )
                }
            }
        } catch (e: Throwable) {
            // Timeouts and other throwables produce the same 12003 ApiError; they differ only in
            // the text recorded as bodyError.
            if (e is SocketTimeoutException) {
                // A blank timeout message is replaced with "Socket timeout" so the report never
                // carries an empty description for this case.
                bodyError = e.localizedMessage.ifBlank {
                    "Socket timeout"
                }
                onFailed.invoke(
                    ApiError.withError(
                        getLocalResString(
                            application,
                            R.string.fin_applet_error_code_get_applet_info_failed
                        ),
                        12003
                    )
                )
            } else {
                // A null message becomes an empty description.
                bodyError = e.localizedMessage ?: ""
                onFailed.invoke(
                    ApiError.withError(
                        getLocalResString(
                            application,
                            R.string.fin_applet_error_code_get_applet_info_failed
                        ),
                        12003
                    )
                )
            }
            // Every caught throwable is reported after onFailed has run, posted to the UI handler
            // like the HTTP error case.
            getUiHandler().post {
                reportAppletEvent(
                    appId, "", sequence.orDefault(-1), appType, false, "", "",
                    finStoreConfig.apiServer,
                    url,
                    bodyError,
                    System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * Blocking counterpart of enqueueEncryptedRequest: it executes the call, decrypts the
     * EncryptInfo payload with finStoreConfig.sdkSecret, and accepts the result only when its uuid
     * equals the one generated for this request. Exceptions from execution, decryption or
     * conversion are caught and become error 12003.
     */
    private fun handleEncryptedResponse(
        appId: String,
        appType: String,
        sequence: Int?,
        applet: FinApplet?,
        call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
        uuid: String,
        onLoaded: (FinApplet) -> Unit,
        onFailed: (ApiError) -> Unit
    ) {
        // The URL is captured up front for the failure report, as in the plain variant.
        val url = call.request().url().toString()
        var bodyError: String = ""
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                // Data of null skips decryption entirely and goes straight to the caller's applet
                // below.
                val encryptInfo = response.body()!!.data
                val app = if (encryptInfo != null) {
                    // decryptInfo returns an object carrying both the decrypted FinStoreApp and
                    // the uuid that was sealed with it.
                    val r = encryptInfo.decryptInfo(finStoreConfig.sdkSecret, FinStoreApp::class.java)
                    // 解密结果的 uuid 须与本次请求一致
                    if (r.uuid == uuid) {
                        // The !! means a matching uuid with no data throws, which the catch block
                        // turns into error 12003.
                        r.data!!.toFinApplet(
                            null,
                            createStorage().getAppletStore(),
                            appType,
                            finStoreConfig.apiServer,
                            null,
                            response.body()!!.hashcode
                        )
                    } else {
                        // A uuid mismatch fails with 12006 and the decrypt-failed text, carrying
                        // the real HTTP status code, and it is not reported as an event.
                        onFailed.invoke(
                            ApiError.withError(
                                getLocalResString(
                                    application,
                                    R.string.fin_applet_error_code_applet_info_decrypt_failed
                                ).orDefaultValue(),
                                12006
                            ).also {
                                it.httpStatusCode = response.code()
                            }
                        )
                        // Returning here skips the sequence, hashcode and success steps, so
                        // onFailed is the only callback invoked for a mismatch.
                        return
                    }
                } else {
                    // No encrypted payload means the caller's applet, possibly null, is used as
                    // is.
                    applet
                }

                // From here on the steps match the plain path: sequence when unset, then the
                // response hashcode, then success or a 12003 failure when no applet exists.
                setAppletSequenceIfNeeded(app, sequence)
                app?.hashcode = response.body()!!.hashcode
                if (app != null) {
                    onLoaded.invoke(app)
                } else {
                    // Unlike the plain blocking path, this failure does not set httpStatusCode.
                    onFailed.invoke(
                        ApiError.withError(
                            getLocalResString(
                                application,
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            12003
                        )
                    )
                }
            } else {
                // Non-2xx replies are converted and reported exactly as in handlePlainResponse.
                val apiError = ApiError.convert(response).translateSpecificError(
                    12003,
                    getLocalResString(
                        application,
                        R.string.fin_applet_error_code_get_applet_info_failed
                    ),
                    application
                )
                onFailed.invoke(apiError)
                bodyError = apiError.bodyError
                getUiHandler().post {
                    reportAppletEvent(
                        appId, "", sequence.orDefault(-1), appType, false, "", "",
                        finStoreConfig.apiServer,
                        url,
                        bodyError,
                        System.currentTimeMillis()
                    )
                }
            }
        } catch (e: Throwable) {
            // Same split as the plain variant: only the bodyError text differs between timeouts
            // and other throwables.
            if (e is SocketTimeoutException) {
                bodyError = e.localizedMessage.ifBlank {
                    "Socket timeout"
                }
                onFailed.invoke(
                    ApiError.withError(
                        getLocalResString(
                            application,
                            R.string.fin_applet_error_code_get_applet_info_failed
                        ),
                        12003
                    )
                )
            } else {
                bodyError = e.localizedMessage ?: ""
                onFailed.invoke(
                    ApiError.withError(
                        getLocalResString(
                            application,
                            R.string.fin_applet_error_code_get_applet_info_failed
                        ),
                        12003
                    )
                )
            }
            // Caught throwables are reported on the UI handler after onFailed has run.
            getUiHandler().post {
                reportAppletEvent(
                    appId, "", sequence.orDefault(-1), appType, false, "", "",
                    finStoreConfig.apiServer,
                    url,
                    bodyError,
                    System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * 加载小程序数据
     *
     * @param codeId 小程序ID
     * @param codeVersion 小程序序列号
     * @param appType 小程序类型
     * @param mopQrCodeSign 二维码签名
     * @param currentFinApplet 当前小程序数据
     * @param onSuccess 加载成功回调
     * @param onError 加载失败回调
     */
    fun requestAppletInfo(
        codeId: String,
        codeVersion: Int?,
        appType: String,
        mopQrCodeSign: String,
        currentFinApplet: FinApplet?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The encrypted and plain branches send the same AppletInfoReq (API server, code id, an
        // empty list and the userId extension, signed with the SDK secret and crypt type) along
        // with the QR code signature and the current applet's hashcode, or null when there is
        // none. They differ only in the API used and in the uuid.
        if (finStoreConfig.encryptServerData) {
            // A fresh UUID per request lets the decrypted reply be matched to this request and no
            // other.
            val uuid = UUID.randomUUID().toString()
            val body =
                getEncryptedAppletApi()
                    .getAppletInfoEncrypted(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        currentFinApplet?.hashcode,
                        mopQrCodeSign,
                        AppletInfoReq(
                            finStoreConfig.apiServer,
                            codeId,
                            emptyList(),
                            listOf(AppletInfoReqExt("userId", finAppConfig.userId)),
                            appType
                        ).apply {
                            // The uuid is assigned before generateSign runs and is passed on
                            // separately so that enqueueEncryptedRequest can compare it.
                            this.uuid = uuid
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                    )
            // Runs asynchronously; codeVersion is used as the sequence for the fallback assignment
            // and the failure report.
            enqueueEncryptedRequest(
                codeId, appType, codeVersion, currentFinApplet, body, uuid, onSuccess, onError
            )
        } else {
            // Without encryption the reply arrives as a plain FinStoreApp and no uuid check
            // applies.
            val body = getAppletApi()
                .getAppletInfo(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    currentFinApplet?.hashcode,
                    mopQrCodeSign,
                    AppletInfoReq(
                        finStoreConfig.apiServer,
                        codeId,
                        emptyList(),
                        listOf(AppletInfoReqExt("userId", finAppConfig.userId)),
                        appType
                    ).apply {
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
                )
            enqueuePlainRequest(
                codeId,
                appType,
                codeVersion,
                currentFinApplet,
                body,
                onSuccess,
                onError
            )
        }
    }

    /**
     * Asks the handler registered under finAppConfig.localInterfaceAppletHandlerClass for the
     * applet instead of calling the server. With sync true the calling thread blocks on a
     * one-count latch until the handler calls back; with sync false it returns right after
     * dispatching. Failures here are never passed to reportAppletEvent.
     */
    private fun requestLocalAppletInfo(
        appId: String,
        codeType: String,
        startParams: FinAppInfo.StartParams?,
        extras: Map<String, Any?>?,
        onLoaded: (FinApplet) -> Unit,
        onFailed: (ApiError) -> Unit,
        sync: Boolean
    ) {
        // Handler lookup is by the configured class; a missing or unresolved handler yields null.
        val handler = LocalInterfaceAppletHandlerProvider.getHandler(finAppConfig.localInterfaceAppletHandlerClass)
        // A missing handler fails immediately with 13021, before any latch exists, so a
        // synchronous caller is never left waiting.
        if (handler == null) {
            onFailed(
                ApiError.withError(
                    getLocalResString(
                        application,
                        R.string.fin_applet_error_code_local_interface_applet_handler_is_null
                    ), 13021
                )
            )
            return
        }
        // The latch is created only in sync mode, and both callbacks count it down after invoking
        // the caller's lambda.
        val latch: CountDownLatch? = if (sync) CountDownLatch(1) else null
        // The same API server value goes into the request and into the converted applet.
        val apiServer = finStoreConfig.apiServer
        val request =
            IFinAppletRequest.fromLocalInterface(apiServer, appId).apply {
                // A blank codeType leaves the request's default appType in place; otherwise it is
                // parsed into a FinAppletType.
                if (codeType.isNotBlank()) {
                    appType = FinAppletType.parse(codeType)
                }
                // Extras and start parameters are forwarded to the handler and are not inspected
                // here.
                this.extraData = extras
                this.startParams = startParams
            }
        // The handler may call back on any thread; countDown and await give the synchronous caller
        // visibility of what onLoaded or onFailed stored.
        handler.getAppletInfo(application, request, object : FinCallback<FetchAppletInfo> {
            override fun onSuccess(result: FetchAppletInfo) {
                // The handler's result is mapped to a FinStoreApp and converted with the
                // LOCAL_INTERFACE type name, the extras and no hashcode.
                val applet =
                    result.toFinStoreApp().toFinApplet(
                        IFinAppletRequest.Type.LOCAL_INTERFACE.name,
                        createStorage().getAppletStore(),
                        codeType,
                        apiServer,
                        extras,
                        null
                    )
                onLoaded.invoke(applet)
                // Counting down after onLoaded means a waiting caller sees the applet already
                // stored. The await has no timeout, so it waits until one of the two callbacks
                // runs.
                latch?.countDown()
            }

            override fun onError(code: Int, error: String?) {
                // The handler's code becomes both the error code and the HTTP status code; a null
                // message becomes an empty string.
                val err = ApiError.withError((error ?: ""), code).apply {
                    httpStatusCode = code
                }
                onFailed.invoke(err)
                latch?.countDown()
            }

            // Progress notifications from the handler are ignored.
            override fun onProgress(status: Int, info: String?) {
            }
        })

        // 同步调用时等待回调返回
        latch?.await()
    }

    /**
     * Asynchronous entry point that picks one of three routes: the local handler when proxy is
     * true, a lookup by exact version for a review applet with a sequence, or otherwise a
     * gray-version lookup sent with the caller's applet hashcode. Each remote route has an
     * encrypted and a plain form chosen by finStoreConfig.encryptServerData.
     */
    fun fetchAppletInfo(
        proxy: Boolean,
        appId: String,
        appType: String,
        sequence: Int?,
        applet: FinApplet?,
        versionGray: List<GrayAppletVersionConfig>?,
        startParams: FinAppInfo.StartParams?,
        extras: Map<String, Any?>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        when {
            // The local route ignores sequence, applet and versionGray.
            proxy -> {
                requestLocalAppletInfo(
                    appId,
                    appType,
                    startParams,
                    extras,
                    onSuccess,
                    onError,
                    sync = false
                )
            }
            // The review route is taken only when a sequence is given and is not 0; a review
            // request with sequence 0 or none falls through to the gray-version route.
            appType == "review" && sequence != null && !sequence.isEqualTo(0) -> {
                // Encrypted by-version requests send an AppletInfoVersionReq (app id, sequence,
                // userId) with a fresh uuid, signed with the SDK secret and crypt type.
                if (finStoreConfig.encryptServerData) {
                    val uuid = UUID.randomUUID().toString()
                    val body =
                        getEncryptedAppletApi().getAppletInfoByVersionEncrypted(
                            gSon.toJson(finStoreConfig),
                            deviceId,
                            AppletInfoVersionReq(appId, sequence, finAppConfig.userId).apply {
                                this.uuid = uuid
                                generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                            }
                        )
                    enqueueEncryptedRequest(
                        appId, appType, sequence, applet, body, uuid, onSuccess, onError
                    )
                } else {
                    // The plain by-version request passes appId and sequence as separate
                    // arguments, with no signed request body and no userId.
                    val reqBody =
                        getAppletApi().getAppletInfoByVersion(gSon.toJson(finStoreConfig), deviceId, appId, sequence)
                    enqueuePlainRequest(
                        appId, appType, sequence, applet, reqBody, onSuccess, onError
                    )
                }
            }
            else -> {
                // Gray route: versionGray of null is sent as an empty list, and the caller's
                // applet hashcode, or null, goes with the request.
                if (finStoreConfig.encryptServerData) {
                    val uuid = UUID.randomUUID().toString()
                    val body =
                        getEncryptedAppletApi()
                            .getGrayAppletInfoEncrypted(
                                gSon.toJson(finStoreConfig),
                                deviceId,
                                applet?.hashcode,
                                GrayAppletVersionReq(
                                    appId, versionGray ?: emptyList(), Exp()
                                ).apply {
                                    this.uuid = uuid
                                    // The encrypted gray request is signed with generateSignV2,
                                    // while the plain gray request below uses generateSign.
                                    generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                                }
                            )
                    enqueueEncryptedRequest(
                        appId, appType, sequence, applet, body, uuid, onSuccess, onError
                    )
                } else {
                    val body =
                        getAppletApi()
                            .getGrayAppletInfo(
                                gSon.toJson(finStoreConfig),
                                deviceId,
                                applet?.hashcode,
                                GrayAppletVersionReq(
                                    appId, versionGray ?: emptyList(), Exp()
                                ).apply {
                                    // Signature for the plain gray request; no uuid is set because
                                    // the reply is not decrypted.
                                    generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                                }
                            )
                    enqueuePlainRequest(
                        appId, appType, sequence, applet, body, onSuccess, onError
                    )
                }
            }
        }
    }

    /**
     * Blocking twin of fetchAppletInfo with the same three routes and request bodies, but it waits
     * for the outcome and returns it. The remote routes use the handle*Response methods, and the
     * local route uses the latch. Because it blocks, it must be called from a thread that may wait
     * on network I/O.
     */
    fun loadAppletInfo(
        proxy: Boolean,
        appId: String,
        appType: String,
        sequence: Int?,
        applet: FinApplet?,
        versionGray: List<GrayAppletVersionConfig>?,
        startParams: FinAppInfo.StartParams?,
        extras: Map<String, Any?>?
    ): LoadResult<FinApplet, ApiError> {
        // These locals capture the outcome; the remote handlers catch every Throwable, so a remote
        // attempt ends with one of them set.
        var app: FinApplet? = null
        var err: ApiError? = null
        val onLoaded: (FinApplet) -> Unit = {
            app = it
        }
        val onFailed: (ApiError) -> Unit = {
            err = it
        }
        when {
            // sync = true makes requestLocalAppletInfo wait until the handler has filled app or
            // err.
            proxy -> {
                requestLocalAppletInfo(
                    appId,
                    appType,
                    startParams,
                    extras,
                    onLoaded,
                    onFailed,
                    sync = true
                )
            }
            // Same route test as fetchAppletInfo, including the fall-through to the gray route for
            // a sequence of 0 or null.
            appType == "review" && sequence != null && !sequence.isEqualTo(0) -> {
                if (finStoreConfig.encryptServerData) {
                    val uuid = UUID.randomUUID().toString()
                    val body =
                        getEncryptedAppletApi().getAppletInfoByVersionEncrypted(
                            gSon.toJson(finStoreConfig),
                            deviceId,
                            AppletInfoVersionReq(appId, sequence, finAppConfig.userId).apply {
                                this.uuid = uuid
                                generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                            }
                        )
                    // Runs the call on this thread; decryption and the uuid check happen before
                    // this line returns.
                    handleEncryptedResponse(
                        appId, appType, sequence, applet, body, uuid, onLoaded, onFailed
                    )
                } else {
                    val reqBody =
                        getAppletApi().getAppletInfoByVersion(gSon.toJson(finStoreConfig), deviceId, appId, sequence)
                    // Blocking plain by-version call with the same unsigned arguments as the
                    // asynchronous form.
                    handlePlainResponse(
                        appId, appType, sequence, applet, reqBody, onLoaded, onFailed
                    )
                }
            }
            else -> {
                // Gray route, identical in its request to fetchAppletInfo, including
                // generateSignV2 for the encrypted form.
                if (finStoreConfig.encryptServerData) {
                    val uuid = UUID.randomUUID().toString()
                    val body =
                        getEncryptedAppletApi()
                            .getGrayAppletInfoEncrypted(
                                gSon.toJson(finStoreConfig),
                                deviceId,
                                applet?.hashcode,
                                GrayAppletVersionReq(
                                    appId, versionGray ?: emptyList(), Exp()
                                ).apply {
                                    this.uuid = uuid
                                    generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                                }
                            )
                    // By the time this returns, onLoaded or onFailed has run.
                    handleEncryptedResponse(
                        appId, appType, sequence, applet, body, uuid, onLoaded, onFailed
                    )
                } else {
                    val body =
                        getAppletApi()
                            .getGrayAppletInfo(
                                gSon.toJson(finStoreConfig),
                                deviceId,
                                applet?.hashcode,
                                GrayAppletVersionReq(
                                    appId, versionGray ?: emptyList(), Exp()
                                ).apply {
                                    generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                                }
                            )
                    // The plain gray request is executed and handled on the calling thread.
                    handlePlainResponse(
                        appId, appType, sequence, applet, body, onLoaded, onFailed
                    )
                }
            }
        }
        // LoadResult pairs the applet and the error; callers read whichever one is non-null.
        return LoadResult(app, err)
    }

    /**
     * Asynchronous plain request: Retrofit delivers onResponse or onFailure, and each maps the
     * outcome to onLoaded or onFailed just as handlePlainResponse does. The failure event is
     * reported directly inside the callback instead of being posted to the UI handler.
     */
    private fun enqueuePlainRequest(
        appId: String,
        appType: String,
        sequence: Int?,
        applet: FinApplet?,
        call: Call<ApiResponse<FinStoreApp>>,
        onLoaded: (FinApplet) -> Unit,
        onFailed: (ApiError) -> Unit
    ) {
        // The URL is captured before enqueueing, for use in later failure reports.
        val url = call.request().url().toString()
        // Written by either callback and read only in the event report that follows it.
        var bodyError =
            ""
        call.enqueue(
            object : Callback<ApiResponse<FinStoreApp>> {
                override fun onResponse(
                    call: Call<ApiResponse<FinStoreApp>>,
                    response: Response<ApiResponse<FinStoreApp>>
                ) {
                    // Successful HTTP status still depends on the body: data is converted with the
                    // response hashcode, or the caller's applet is used.
                    if (response.isSuccessful) {
                        val data = response.body()!!.data?.toFinApplet(
                            null,
                            createStorage().getAppletStore(),
                            appType,
                            finStoreConfig.apiServer,
                            null,
                            response.body()!!.hashcode
                        )
                        // Example: a body with null data and a caller applet of sequence 0 with a
                        // requested sequence of 7 yields that same applet with sequence 7 and the
                        // new hashcode.
                        val app = data ?: applet
                        setAppletSequenceIfNeeded(app, sequence)
                        // The hashcode is applied to the fallback applet too, before the null
                        // check below.
                        app?.hashcode = response.body()!!.hashcode
                        // When neither the response nor the caller provides an applet, it fails.
                        if (app != null) onLoaded.invoke(app) else onFailed.invoke(appletInfoFailed())
                    } else {
                        // HTTP errors are converted, translated with code 12003, passed to
                        // onFailed and then reported.
                        val apiError = ApiError.convert(response).translateSpecificError(
                            12003,
                            getLocalResString(
                                application,
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            application
                        )
                        onFailed.invoke(apiError)
                        bodyError = apiError.bodyError
                        // Sequence defaults to -1 in the report when none was given.
                        reportAppletEvent(
                            appId, "", sequence.orDefault(-1), appType, false, "", "",
                            finStoreConfig.apiServer,
                            url,
                            bodyError,
                            System.currentTimeMillis()
                        )
                    }
                }

                // Network failures, including timeouts, map to the same 12003 error; only the
                // reported text differs.
                override fun onFailure(call: Call<ApiResponse<FinStoreApp>>, t: Throwable) {
                    // A blank timeout message is reported as "Socket timeout".
                    if (t is SocketTimeoutException) {
                        bodyError = t.localizedMessage.ifBlank {
                            "Socket timeout"
                        }
                        onFailed.invoke(
                            ApiError.withError(
                                getLocalResString(
                                    application,
                                    R.string.fin_applet_error_code_get_applet_info_failed
                                ), 12003
                            )
                        )
                    } else {
                        bodyError = t.localizedMessage ?: ""
                        onFailed.invoke(
                            ApiError.withError(
                                getLocalResString(
                                    application,
                                    R.string.fin_applet_error_code_get_applet_info_failed
                                ), 12003
                            )
                        )
                    }
                    // Reported after onFailed, once bodyError has been set by either branch.
                    reportAppletEvent(
                        appId, "", sequence.orDefault(-1), appType, false, "", "",
                        finStoreConfig.apiServer,
                        url,
                        bodyError,
                        System.currentTimeMillis()
                    )
                }
            }
        )
    }

    /**
     * Asynchronous encrypted request. The response handling mirrors handleEncryptedResponse, and
     * anything it throws is routed into this callback's own onFailure, so the caller gets error
     * 12003 and the failure is reported.
     */
    private fun enqueueEncryptedRequest(
        appId: String,
        appType: String,
        sequence: Int?,
        applet: FinApplet?,
        call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
        uuid: String,
        onLoaded: (FinApplet) -> Unit,
        onFailed: (ApiError) -> Unit
    ) {
        // Captured before enqueueing, for the report in onFailure.
        val url = call.request().url().toString()
        var bodyError: String = ""
        // bodyError is shared by both callbacks of this object and holds only the report text.
        call.enqueue(object : Callback<ApiResponse<EncryptInfo<FinStoreApp>>> {
            override fun onResponse(
                call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
                response: Response<ApiResponse<EncryptInfo<FinStoreApp>>>
            ) {
                // Decryption and the store lookup in toFinApplet run through runOnIOThread rather
                // than directly in the Retrofit callback; what they throw fails the call as it
                // does in the blocking form.
                runOnIOThread { runCatching {
                    // Inside runCatching, an exception from body(), decryption or conversion skips
                    // the rest of the block and reaches onFailure.
                    if (response.isSuccessful) {
                        val encryptInfo = response.body()!!.data
                        // No payload means no decryption and a fallback to the caller's applet.
                        val app = if (encryptInfo != null) {
                            val r = encryptInfo.decryptInfo(finStoreConfig.sdkSecret, FinStoreApp::class.java)
                            // 解密结果的 uuid 须与本次请求一致
                            if (r.uuid == uuid) {
                                r.data!!.toFinApplet(
                                    null,
                                    createStorage().getAppletStore(),
                                    appType,
                                    finStoreConfig.apiServer,
                                    null,
                                    response.body()!!.hashcode
                                )
                            } else {
                                // A uuid mismatch fails with 12006 and the decrypt-failed text; no
                                // event is reported for it.
                                onFailed.invoke(
                                    ApiError.withError(
                                        getLocalResString(
                                            application,
                                            R.string.fin_applet_error_code_applet_info_decrypt_failed
                                        ).orDefaultValue(),
                                        12006
                                    ).also {
                                        // This asynchronous path sets the status to 500, while the
                                        // blocking handler uses the response's real status code.
                                        it.httpStatusCode = 500
                                    }
                                )
                                // Leaves the IO lambda so no success handling runs after the
                                // mismatch.
                                return@runOnIOThread
                            }
                        } else {
                            // The caller's applet may be null here, which leads to the 12003
                            // failure below.
                            applet
                        }
                        // Sequence and hashcode are applied only after the uuid check has passed
                        // or been skipped.
                        setAppletSequenceIfNeeded(app, sequence)
                        app?.hashcode = response.body()!!.hashcode
                        // When neither the decrypted data nor the caller provides an applet, it fails.
                        if (app != null) onLoaded.invoke(app) else onFailed.invoke(appletInfoFailed())
                    } else {
                        // Non-2xx replies are handled as in the plain variant, but on the IO
                        // thread.
                        val apiError = ApiError.convert(response).translateSpecificError(
                            12003,
                            getLocalResString(
                                application,
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            application
                        )
                        onFailed.invoke(apiError)
                        bodyError = apiError.bodyError
                        // Reported directly from the IO thread.
                        reportAppletEvent(
                            appId, "", sequence.orDefault(-1), appType, false, "", "",
                            finStoreConfig.apiServer,
                            url,
                            bodyError,
                            System.currentTimeMillis()
                        )
                    }
                }.onFailure { onFailure(call, it) } }
            }

            // Also reached from the runCatching above, so t can be a decryption or conversion
            // error as well as a network failure.
            override fun onFailure(call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    bodyError = t.localizedMessage.ifBlank {
                        "Socket timeout"
                    }
                    onFailed.invoke(
                        ApiError.withError(
                            getLocalResString(
                                application,
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            12003
                        )
                    )
                } else {
                    bodyError = t.localizedMessage ?: ""
                    onFailed.invoke(
                        ApiError.withError(
                            getLocalResString(
                                application,
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            12003
                        )
                    )
                }
                // Every path through this callback ends in a report, after onFailed has run.
                reportAppletEvent(
                    appId, "", sequence.orDefault(-1), appType, false, "", "",
                    finStoreConfig.apiServer,
                    url,
                    bodyError,
                    System.currentTimeMillis()
                )
            }
        })
    }

    /**
     * Shared 12003 error with the localized "get applet info failed" text, used when a successful
     * reply yields no applet.
     */
    private fun appletInfoFailed() = ApiError.withError(
        getLocalResString(application, R.string.fin_applet_error_code_get_applet_info_failed), 12003
    )

    /**
     * Forwards a failure to eventRecorder only for applets of type "release"; every other type,
     * such as "review", returns without recording. The callers in this class pass an empty
     * version, framework version and organ id, false for isPrivate, and the sequence (or -1) as
     * appState.
     */
    fun reportAppletEvent(
        appletId: String,
        appletVersion: String,
        appState: Int,
        appletType: String,
        isPrivate: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        startTime: Long
    ) {
        // The type check is an exact string match, so a case difference also skips recording.
        if (appletType != "release") {
            return
        }
        // The arguments are passed through in order, except appletType, which is used only for the
        // check above.
        eventRecorder.recordAppletInfoFailure(
            appletId,
            appletVersion,
            appState,
            isPrivate,
            frameworkVersion,
            organId,
            apiUrl,
            url,
            desc,
            startTime
        )
    }

}
