package com.syvonix.lib.applet.client;

import com.syvonix.lib.applet.db.entity.FinApplet;

/**
 * The applet a screen opens: named by the host (id, type, start parameters), filled in from what
 * the store says of it.
 */
public class FinAppInfo {

    /**
     * Fixed at construction; update() changes neither the id nor the host-given type.
     */
    private final String appId;
    private final String appType;
    private String appTitle = "";
    private String appAvatar = "";
    private String appVersion = "";
    /**
     * Null until update() runs; it is handed to the info loader as it is.
     */
    private Integer sequence;
    private String frameworkVersion = "";
    /** Where the applet came from (e.g. the local interface); null for the store. */
    private String fromType;
    /** "miniprogram", or "game" for a game applet. */
    private String appletType = "miniprogram";
    /**
     * Null unless the host sets it; a set pageURL replaces the entry page.
     */
    private StartParams startParams;

    public FinAppInfo(String appId, String appType) {
        this.appId = appId;
        this.appType = appType;
    }

    /** Takes what the store (or the local store) says of the applet. */
    public void update(FinApplet applet) {
        appTitle = applet.getAppTitle();
        appAvatar = applet.getAppAvatar();
        appVersion = applet.getVersion();
        sequence = applet.getSequence();
        frameworkVersion = applet.getFrameworkVersion();
        fromType = applet.getFromType();
        appletType = applet.getAppletType();
    }

    public String getAppId() { return appId; }

    public String getAppType() { return appType; }

    public String getAppTitle() { return appTitle; }

    public String getAppAvatar() { return appAvatar; }

    public String getAppVersion() { return appVersion; }

    public Integer getSequence() { return sequence; }

    public String getFrameworkVersion() { return frameworkVersion; }

    public String getFromType() { return fromType; }

    public String getAppletType() { return appletType; }

    public StartParams getStartParams() { return startParams; }

    public void setStartParams(StartParams startParams) { this.startParams = startParams; }

    /** How the host starts the applet: the page to open instead of the entry page. */
    public static class StartParams {
        /**
         * Relative to the applet's source folder, like entryPagePath; null opens the entry page.
         */
        public String pageURL;
    }
}
