/*
 * Opens one applet per screen. onCreate reads the app id and type from the Intent and builds the
 * FinAppInfo, filling it from the local store if the applet is kept there. It then creates the
 * context, the container and the loading adapter, and starts the load. The container later sets
 * mAppConfig and builds the PageManager. Until then, subscribeHandler drops events and the context
 * falls back to an AppConfig holding only the app id.
 */
package com.syvonix.lib.applet.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.adaptive.FragmentHelper;
import com.syvonix.lib.applet.adaptive.HomeLoadingAdapter;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.data.store.StoreManager;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.page.PageHost;

/**
 * The applet screen: opens the applet that its Intent names (EXTRA_APP_ID, EXTRA_APP_TYPE; what
 * the local store keeps of it shows while it loads) in a FinAppletContainer, and tells its HomeLoadingAdapter of its life and configuration changes.
 */
public class FinAppHomeActivity extends FinAppBaseActivity {

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_APP_TYPE = "appType";

    private String appId;
    private FinAppInfo mFinAppInfo;
    private AppConfig mAppConfig;
    private FinAppContextImpl appContext;
    private FinAppletContainer finAppletContainer;
    private HomeLoadingAdapter loadingAdapter;

    /** Opens the applet [appId] of type [appType] ("release", ...). */
    public static void start(Context context, String appId, String appType) {
        Intent intent = new Intent(context, FinAppHomeActivity.class)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_APP_TYPE, appType);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, for example from the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fin_applet_activity_home);
        appId = getIntent().getStringExtra(EXTRA_APP_ID);
        String appType = getIntent().getStringExtra(EXTRA_APP_TYPE);
        // When the Intent has no type, the applet opens as "release".
        mFinAppInfo = new FinAppInfo(appId, appType == null ? "release" : appType);
        // Filling in what the store already keeps lets the loading page show the title and avatar
        // before the load finishes.
        FinApplet installed = StoreManager.getInstance(getApplication()).getApplet(appId);
        if (installed != null) {
            mFinAppInfo.update(installed);
        }
        appContext = new FinAppContextImpl(this);
        // This must come after setContentView, because the constructor looks up R.id.root. It also
        // reads FinAppEnv.finAppConfig, which throws if the host has not set it.
        finAppletContainer = new FinAppletContainer(this);
        loadingAdapter = new HomeLoadingAdapter(this);
        // Registered before onCreate and onAttach, so the adapter also hears configuration changes
        // that arrive during loading.
        FragmentHelper.get(this).addOnConfigurationChangedListener(loadingAdapter);
        loadingAdapter.onCreate(savedInstanceState);
        // start only adds the loading page and posts load(), so loading begins after onCreate
        // returns.
        finAppletContainer.start();
        loadingAdapter.onAttach();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadingAdapter.onResume();
    }

    /** Tells the applet's script of [event] in the page [viewId] (0 or an unknown id: the top page). */
    public void subscribeHandler(String event, String params, int viewId, ValueCallback<String> callback) {
        PageManager pageManager = finAppletContainer.getPageManager();
        // The PageManager exists only after the container's onLoaded, so an event sent earlier is
        // dropped and its callback is never called.
        if (pageManager == null) {
            return;
        }
        // PageManager numbers its views from 1, so a viewId of 0 never matches and the event goes
        // to the top page.
        PageHost page = pageManager.getPage(viewId);
        if (page == null) {
            page = pageManager.getTopPage();
        }
        if (page != null) {
            page.getPageCore().subscribeHandler(event, params, viewId, callback);
        }
    }

    @Override
    public FinAppContext getAppContext() {
        return appContext;
    }

    public String getAppId() {
        return appId;
    }

    public FinAppInfo getMFinAppInfo() {
        return mFinAppInfo;
    }

    public AppConfig getMAppConfig() {
        return mAppConfig;
    }

    public void setMAppConfig(AppConfig appConfig) {
        mAppConfig = appConfig;
    }

    public FinAppletContainer getFinAppletContainer() {
        return finAppletContainer;
    }
}
