package com.syvonix.lib.applet.modules.ext;

import android.view.View;

/**
 * Dimension helper for Java callers.
 */
public final class ViewExt {

    /**
     * Converts [dp] to whole pixels with the density of the view's resources, rounded.
     */
    public static int dp2px(View view, float dp) {
        // Uses the same rounding as Context.dp2px: 1.5 dp at density 3 is 4.5, which rounds to 5
        // px.
        return DimensionExtKt.dp2px(view.getContext(), dp);
    }
}
