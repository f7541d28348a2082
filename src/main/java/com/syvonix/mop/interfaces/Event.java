package com.syvonix.mop.interfaces;

import com.syvonix.lib.applet.interfaces.ICallback;

/** A call from Flutter: the name of the API it is for, and where that API's result goes. */
public class Event {
    /**
     * This is the key ApisManager looks an API up by.
     */
    private final String name;
    private final ICallback callback;

    public Event(String name, ICallback callback) {
        this.name = name;
        this.callback = callback;
    }

    public String getName() {
        return name;
    }

    public ICallback getCallback() {
        return callback;
    }
}
