package com.syvonix.mop.service;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.mop.interfaces.Event;

import java.util.HashMap;
import java.util.Map;

/** The plug-in's one service, holding the SDK APIs that Flutter events are handed to. */
public class MopPluginService {
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final MopPluginService INSTANCE = new MopPluginService();

    private final ApisManager apisManager = new ApisManager();

    public static MopPluginService getInstance() {
        return INSTANCE;
    }

    public ApisManager getApisManager() {
        return apisManager;
    }

    /** The SDK APIs by the event names they serve. */
    public static class ApisManager {
        /**
         * A plain HashMap, touched only inside the synchronized methods. One api may sit under
         * many names.
         */
        private final Map<String, BaseApi> apis = new HashMap<>();

        /** Registers [api] under each name it serves, replacing an earlier one of that name. */
        public synchronized void registerApi(BaseApi api) {
            // A later api serving the same name takes it over; the earlier api keeps its other
            // names.
            for (String name : api.apis()) {
                apis.put(name, api);
            }
        }

        /** The API registered under the event's name, or null. */
        public synchronized BaseApi getApiInstance(Event event) {
            return apis.get(event.getName());
        }
    }
}
