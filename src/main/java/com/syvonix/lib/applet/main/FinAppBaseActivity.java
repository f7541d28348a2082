package com.syvonix.lib.applet.main;

import android.content.res.Configuration;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.adaptive.FragmentHelper;

/**
 * Base of the applet screens: gives the applet's context and tells the activity's FragmentHelper
 * listeners of configuration changes.
 */
public abstract class FinAppBaseActivity extends FragmentActivity implements FinAppContextProvider {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded after the activity's own handling to the FragmentHelper listeners,
        // HomeLoadingAdapter among them.
        FragmentHelper.get(this).dispatchConfigurationChanged(newConfig);
    }
}
