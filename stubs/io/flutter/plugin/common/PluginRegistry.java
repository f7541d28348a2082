// A stand-in for Flutter's io.flutter.plugin.common.PluginRegistry (Flutter's embedding is not
// served): only the listener that Flutter hands activity results to.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
