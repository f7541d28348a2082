/*
 * Exposes a running applet's id, info, configs, performance manager, store and HTTP helper, plus
 * mutable start parameters and a domain certificate checker. Default methods derive the framework
 * version and three applet type checks from getFinAppInfo. isLocalApplet and the getters must be
 * implemented.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.data.store.StoreManager
import com.syvonix.lib.applet.network.cert.DomainCrtChecker
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.utils.OkHttpUtil

/**
 * finapp实例信息，仅用来获取信息，获取到的对象注意不要持有并且使用太长时间，避免内存泄漏
 */
interface FinAppContext {

    /**
     * 获取finapp的id
     */
    fun getAppId(): String

    /**
     * 获取当前启动的finapp的配置信息
     */
    fun getFinAppInfo(): FinAppInfo

    /**
     * 获取FinApp配置对象
     */
    fun getFinAppConfig(): FinAppConfig

    /**
     * 获取FinApp框架版本号
     */
    fun getFrameworkVersion(): String = getFinAppInfo().frameworkVersion


    /**
     * 获取FinApp所使用的业务配置
     */
    fun getAppConfig(): AppConfig

    /**
     * 获取小程序的性能管理配置
     */
    fun getPerformanceManager(): IAppletPerformanceManager

    /**
     * 获取小程序的启动参数
     */
    var startParams: FinAppInfo.StartParams?

    /**
     * 域名证书校验模块
     */
    var domainCrtChecker: DomainCrtChecker?

    fun isGame(): Boolean = AppletTypes.isGame(getFinAppInfo())

    /**
     * Unlike the neighbouring type checks, this one has no default, so each implementer decides
     * it.
     */
    fun isLocalApplet(): Boolean

    fun isLocalInterfaceApplet(): Boolean = AppletTypes.isLocalInterfaceApplet(getFinAppInfo())

    fun isLocalAssetsApplet(): Boolean = AppletTypes.isLocalAssetsApplet(getFinAppInfo())

    /**
     * 域名存在于业务配置的域名列表中时返回true
     */
    fun isStrongVerify(domain: String?): Boolean {
        // A null, empty or whitespace-only domain is never strongly verified.
        if (domain.isNullOrBlank()) return false
        // The match is exact and case-sensitive, and a null domain list yields false; for example,
        // "a.com" against ["A.com"] is false.
        return getAppConfig().domains?.any { it == domain } ?: false
    }

    /**
     * Nullable, so callers must handle a context that has no store.
     */
    fun getStoreManager(): StoreManager?

    fun getOkHttpUtil(): OkHttpUtil
}
