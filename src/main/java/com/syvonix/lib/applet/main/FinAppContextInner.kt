/*
 * Exposes the running applet to the SDK by reading through to its FinAppHomeActivity rather than
 * keeping copies. Start params, app id, info and AppConfig come from the activity's fields, and
 * the FinAppConfig comes from the container. When the activity has no AppConfig yet, a config
 * holding only the app id is made. The domain check and the request callback are built from
 * whichever AppConfig is current at the time of the call.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.api.DomainChecker
import com.syvonix.lib.applet.api.DomainResult
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.data.store.StoreManager
import com.syvonix.lib.applet.network.cert.DomainCrtChecker
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.utils.OkHttpUtil

/**
 * The SDK's own view of a running applet, beyond what FinAppContext offers to hosts.
 */
interface FinAppContextInner : FinAppContext {
    /** Checks the network APIs' urls against the applet's domain lists. */
    fun getDomainChecker(): DomainChecker?

    /** The request API's domain check. */
    val apiDomainCallback: ((String) -> DomainResult)?
        get() = getDomainChecker()?.let { it::checkRequest }
}

/**
 * The FinAppContext of the applet on a FinAppHomeActivity.
 */
class FinAppContextImpl(private val activity: FinAppHomeActivity) : FinAppContextInner {

    /**
     * Lazy, so one OkHttpUtil is made on the first getOkHttpUtil call and then shared by every
     * later call on this context.
     */
    private val httpUtil by lazy { OkHttpUtil() }

    /**
     * Reads and writes go to the activity's FinAppInfo, so a value set here is the pageURL that
     * the container later reads to pick the first page.
     */
    override var startParams: FinAppInfo.StartParams?
        get() = activity.mFinAppInfo.startParams
        set(value) {
            activity.mFinAppInfo.startParams = value
        }

    override var domainCrtChecker: DomainCrtChecker? = null

    override fun getAppId(): String = activity.appId

    override fun getFinAppInfo(): FinAppInfo = activity.mFinAppInfo

    override fun getFinAppConfig(): FinAppConfig = activity.finAppletContainer.getFinAppConfig()

    /**
     * Until the container's onLoaded sets the activity's config, each call returns a new AppConfig
     * holding only the app id, and that object is not kept.
     */
    override fun getAppConfig(): AppConfig = activity.mAppConfig ?: AppConfig(getAppId())

    /**
     * Overrides nothing, so each member keeps the interface's default.
     */
    private val performanceManager = object : IAppletPerformanceManager {}

    override fun getPerformanceManager(): IAppletPerformanceManager = performanceManager

    override fun isLocalApplet() = isLocalInterfaceApplet() || isLocalAssetsApplet()

    override fun getStoreManager(): StoreManager = StoreManager.getInstance(activity.application)

    override fun getOkHttpUtil() = httpUtil

    /**
     * A new checker is made on each call from the current config, so a check before loading uses
     * the app-id-only fallback.
     */
    override fun getDomainChecker() = DomainChecker(getAppConfig())
}
