package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.download.DownloadHandler
import com.syvonix.lib.applet.api.download.RequestModule
import com.syvonix.lib.applet.api.download.UploadFileModule
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.WidgetCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeDialog
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.keyboard.KeyboardHeightProvider
import com.syvonix.lib.applet.page.textarea.TextAreaKeyboardController
import com.syvonix.lib.applet.page.textarea.TextAreaView
import com.syvonix.lib.applet.page.textarea.TextEditorManager
import com.syvonix.lib.applet.page.textarea.TextEditorsLayout
import com.syvonix.lib.applet.widget.ToastView
import org.json.JSONObject

/**
 * The web view of a page.
 */
class PageWebView(val innerView: WebView)

/**
 * One page of the applet ([viewId] names it to the applet): its web view, and the bridge
 * between the applet's script and the SDK. The script calls
 * `FinAppJSBridge.invoke(event, paramsJson, callbackId)`; results go back to its
 * `FinAppJSBridge.invokeCallbackHandler(callbackId, result)`.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class PageCore(val activity: FinAppHomeActivity, val viewId: Int) : FrameLayout(activity) {

    val pageWebView = PageWebView(WebView(activity))

    /** The page's native editors, over its web view, and the confirm bar above the keyboard. */
    val textEditorsLayout = TextEditorsLayout(activity)
    val keyboardHeightProvider = KeyboardHeightProvider(activity)
    val textEditorManager = TextEditorManager(activity, this, textEditorsLayout)
    private val confirmBarLayout = FrameLayout(activity).apply { visibility = GONE }
    val textAreaView: TextAreaView = TextAreaKeyboardController(this, confirmBarLayout)
    val toastView = ToastView(activity)

    init {
        // The bridge needs JavaScript, and file access lets pages load file URLs.
        pageWebView.innerView.settings.javaScriptEnabled = true
        pageWebView.innerView.settings.allowFileAccess = true
        // Every @JavascriptInterface method of this object is open to page scripts as
        // FinAppJSBridge. It is added before any load because it is seen only from the next page
        // load on.
        pageWebView.innerView.addJavascriptInterface(this, "FinAppJSBridge")
        addView(pageWebView.innerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    init {
        // Later children draw on top: the editors over the web view, the confirm bar above them,
        // and the toast over all.
        for (view in listOf(textEditorsLayout, confirmBarLayout, toastView)) {
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /** The editors follow the keyboard while the page is on the screen. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        textEditorManager.onResume()
    }

    /** The page's tasks end with it. */
    override fun onDetachedFromWindow() {
        textEditorManager.onDestroy()
        // A page that never used the network is not made to build the modules just to end them.
        if (modulesLazy.isInitialized()) {
            val (upload, download, request) = modules
            upload.onDestroy()
            download.cancelAll()
            request.cancelAll()
        }
        super.onDetachedFromWindow()
    }

    /**
     * The network modules are made on the first network event.
     */
    private val modulesLazy = lazy {
        val listener = ApiListener { activity.appContext }
        Triple(UploadFileModule(activity, listener), DownloadHandler(activity, listener), RequestModule(activity, activity.appContext))
    }
    private val modules by modulesLazy

    /**
     * The network APIs by event name (DownloadHandler and RequestModule by their downloadFile), and
     * the aborts of their tasks (by taskId).
     */
    private val apis by lazy {
        val (upload, download, request) = modules
        // The abort handlers report success whatever the taskId; a missing taskId is passed as "".
        mapOf<String, (String, JSONObject, ICallback) -> Unit>(
            "uploadFile" to upload::invoke,
            "downloadFile" to download::downloadFile,
            "request" to { e: String, p: JSONObject, c: ICallback -> request.downloadFile(e, p, c) },
            "abortUploadTask" to { _, p, c -> upload.cancelTask(p.optString("taskId")); c.onSuccess(null) },
            "abortDownloadTask" to { _, p, c -> download.cancel(p.optString("taskId")); c.onSuccess(null) },
            "abortRequestTask" to { _, p, c -> request.cancel(p.optString("taskId")); c.onSuccess(null) }
        )
    }

    fun loadUrl(url: String) = pageWebView.innerView.loadUrl(url)

    /** What the applet's script calls (on the bridge's thread); the event is served on the UI thread. */
    @JavascriptInterface
    fun invoke(event: String, params: String?, callbackId: String?) {
        // Bridge calls arrive on a WebView background thread; views may be touched only on the UI
        // thread.
        activity.runOnUiThread { onInvoke(event, params, callbackId) }
    }

    fun onInvoke(event: String, params: String?, callbackId: String?) {
        // An unknown event is only logged, and its script callback never hears back. Params that
        // are not a JSON object make JSONObject throw.
        when (event) {
            "showToast", "showLoading", "hideToast", "hideLoading" -> {
                // The prefix picks show or hide, and either way the script hears "$event:ok".
                if (event.startsWith("show")) toastView.show(event == "showLoading", params) else toastView.hide(event, params)
                invokeCallback(callbackId, JSONObject().put("errMsg", "$event:ok").toString())
            }
            "initInput" -> textEditorManager.initInput(params)
            "showKeyboard" -> textEditorManager.showInputKeyboard(params, callbackId)
            "updateInput" -> textEditorManager.updateInput(params, callbackId)
            "removeInput" -> textEditorManager.removeInput(params.inputId())
            "initTextArea" -> textEditorManager.initTextArea(params)
            "textarea_showKeyboard" -> textEditorManager.showTextAreaKeyboard(params, callbackId)
            "updateTextArea" -> textEditorManager.onUpdateTextArea(params, callbackId)
            "hideTextArea" -> textEditorManager.hideTextArea(params, callbackId)
            "removeTextArea" -> textEditorManager.removeTextArea(params.inputId())
            "getSelectedTextRange" -> invokeCallback(callbackId, textEditorManager.getSelection()?.let {
                // The selection goes back as start and end; with no selection, the script gets a
                // fail result.
                JSONObject().put("start", it.first).put("end", it.second).toString()
            } ?: event.apiFailString())
            "authorize" -> AppletScopeDialog(activity).let { dialog ->
                dialog.resultCallback = WidgetCallback(parent as PageHost) {
                    // allowed is set before resultCallback runs, so this reads the user's choice.
                    // The cast requires the page's parent to be a PageHost.
                    invokeCallback(callbackId, (if (dialog.allowed == true) JSONObject().put("errMsg", "$event:ok") else apiFail(event, "auth deny")).toString())
                }
                dialog.show()
            }
            else -> apis[event]?.invoke(event, JSONObject(params ?: "{}"), object : ICallback {
                override fun onSuccess(result: JSONObject?) =
                    invokeCallback(callbackId, (result ?: JSONObject()).put("errMsg", "$event:ok").toString())

                override fun onFail(result: JSONObject?) {
                    val msg = result?.optString("errMsg").orEmpty()
                    // A fail result that already begins "$event:" passes as it is. Anything else,
                    // including null, is rebuilt by apiFail with its message, which may be empty.
                    invokeCallback(callbackId, (if (msg.startsWith("$event:")) result!! else apiFail(event, msg)).toString())
                }
            }) ?: FLog.w(TAG, "unknown event $event")
        }
    }

    /** Hands [result] to the applet's script callback [callbackId] (from any thread). */
    fun invokeCallback(callbackId: String?, result: String?) {
        // quote makes each value a JS string literal, so quotes or newlines in the result cannot
        // break the script.
        evaluate("FinAppJSBridge.invokeCallbackHandler(${JSONObject.quote(callbackId)}, ${JSONObject.quote(result)})", null)
    }

    /** Tells the applet's script of [event] (a task's progress, a route ...). */
    fun subscribeHandler(event: String, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        evaluate("FinAppJSBridge.subscribeHandler(${JSONObject.quote(event)}, ${JSONObject.quote(params)}, $viewId)", callback)
    }

    private fun evaluate(script: String, callback: ValueCallback<String>?) {
        // evaluateJavascript must run on the UI thread, so callers on other threads are posted
        // there.
        activity.runOnUiThread { pageWebView.innerView.evaluateJavascript(script, callback) }
    }

    /**
     * Missing params, bad JSON or a missing inputId all give -1.
     */
    private fun String?.inputId() = runCatching { JSONObject(this!!).getLong("inputId") }.getOrDefault(-1L)

    companion object {
        private const val TAG = "PageCore"
    }
}
