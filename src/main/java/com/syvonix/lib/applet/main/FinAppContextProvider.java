package com.syvonix.lib.applet.main;

/**
 * Gives the FinAppContext of the applet it shows (the applet screen is one).
 */
public interface FinAppContextProvider {
    /**
     * Null before the screen's onCreate has made it.
     */
    FinAppContext getAppContext();
}
