// Stand-in for makeramen's RoundedImageView, served only as an AAR that needs its own R: a plain
// ImageView (no rounding).
package com.makeramen.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {
    /**
     * Only this constructor; the library also has one- and three-argument ones.
     */
    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
