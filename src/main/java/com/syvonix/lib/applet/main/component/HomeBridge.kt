package com.syvonix.lib.applet.main.component

/** What a host's component of the applet screen is to the SDK. */
interface HomeBridge
