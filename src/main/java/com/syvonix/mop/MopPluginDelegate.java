package com.syvonix.mop;

import android.content.Intent;

import com.syvonix.mop.interfaces.Event;
import com.syvonix.mop.service.MopPluginService;

import io.flutter.plugin.common.PluginRegistry;

public class MopPluginDelegate implements PluginRegistry.ActivityResultListener {

    private Event mEvent;

    public Event getEvent() {
        return mEvent;
    }

    public void setEvent(Event event) {
        this.mEvent = event;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these request codes are forwarded to the API instance of the current event
        if (requestCode == 16777216 || requestCode == 16777217) {
            MopPluginService.getInstance().getApisManager().getApiInstance(mEvent)
                    .onActivityResult(requestCode, resultCode, data, mEvent.getCallback());
            return true;
        }
        // Any other result is left to the other listeners.
        return false;
    }
}
