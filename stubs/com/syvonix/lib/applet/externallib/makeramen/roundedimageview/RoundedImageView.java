// Stand-in for the bundled makeramen RoundedImageView: a plain ImageView (no rounding).
package com.syvonix.lib.applet.externallib.makeramen.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {
    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
