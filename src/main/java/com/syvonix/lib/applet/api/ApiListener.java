package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.main.FinAppContext;

/** What an API module needs from the applet screen. */
public interface ApiListener {
    FinAppContext getAppContext();

    /**
     * Defaults to the applet context's config, so only getAppContext has to be provided.
     */
    default AppConfig getAppConfig() {
        return getAppContext().getAppConfig();
    }
}
