/*
 * Shows a transient message overlay with an optional status icon, loading spinner or image file,
 * and hides itself after a delay. Callers pass either a JSON string or explicit arguments, and
 * both paths end in the private show method, which sizes the text, picks the visual through
 * setImage and setIcon, and schedules mRunnable on mHandler. Every show and hide first cancels the
 * pending runnable, so an older timer never hides a newer message. hide(action, params) with
 * noConflict lets a loading hide and a toast hide each close only their own kind of overlay.
 */
package com.syvonix.lib.applet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.main.FinAppContextProvider;
import com.syvonix.lib.applet.modules.ext.BitmapExt;
import com.syvonix.lib.applet.modules.ext.ViewExt;
import com.syvonix.lib.applet.modules.log.FLog;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastView extends FrameLayout {

    private static final String TAG = "ToastView";

    private LinearLayout mLayout;
    private ImageView mImage;
    private ProgressBar mLoading;
    private TextView mText;
    private Handler mHandler;

    /**
     * Posted with a delay to hide the view; removed again by clearCallbacks.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public ToastView(Context context) {
        super(context);
        init(context);
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void clearCallbacks() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Icon mode uses a 12dp top and 8dp bottom margin and a 120dp minimum height; text-only mode
     * uses 14dp top and bottom and no minimum height. Both use 12dp on the sides.
     */
    private void changeLayout(boolean isIcon) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mText.getLayoutParams();
        if (isIcon) {
            params.topMargin = ViewExt.dp2px(this, 12);
            params.bottomMargin = ViewExt.dp2px(this, 8);
            params.leftMargin = ViewExt.dp2px(this, 12);
            params.rightMargin = ViewExt.dp2px(this, 12);
            mLayout.setMinimumHeight(ViewExt.dp2px(this, 120));
        } else {
            params.topMargin = ViewExt.dp2px(this, 14);
            params.bottomMargin = ViewExt.dp2px(this, 14);
            params.leftMargin = ViewExt.dp2px(this, 12);
            params.rightMargin = ViewExt.dp2px(this, 12);
            mLayout.setMinimumHeight(0);
        }
    }

    /**
     * Only these four values count as built-in icons; any other non-empty value is treated as an
     * image file path by setImage.
     */
    private boolean isIcon(String image) {
        List<String> icons = Arrays.asList("success", "error", "loading", "none");
        return icons.contains(image);
    }

    private void init(Context context) {
        // Starts hidden so the overlay appears only after a show call.
        setVisibility(View.GONE);
        inflate(context, R.layout.fin_applet_toast_view, this);
        mLayout = findViewById(R.id.toast_layout);
        mImage = findViewById(R.id.toast_image);
        mLoading = findViewById(R.id.toast_loading);
        mText = findViewById(R.id.toast_text);
        // Bound to the looper of the thread that builds the view, so the delayed hide runs there.
        mHandler = new Handler();
    }

    private void setIcon(String image) {
        if ("success".equals(image)) {
            mLoading.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);
            mImage.setImageResource(R.drawable.fin_applet_toast_success);
            changeLayout(true);
        } else if ("error".equals(image)) {
            mLoading.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);
            mImage.setImageResource(R.drawable.fin_applet_public_toast_error);
            changeLayout(true);
        } else if ("loading".equals(image)) {
            mLoading.setVisibility(View.VISIBLE);
            mImage.setVisibility(View.GONE);
            changeLayout(true);
        } else if ("none".equals(image)) {
            mLoading.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
            changeLayout(false);
        }
    }

    /**
     * When the file cannot be decoded, the icon argument is the fallback: empty hides the image, a
     * known icon is shown, and any other value falls back to the success icon.
     */
    private void setImage(String image, String icon) {
        if (TextUtils.isEmpty(image)) {
            mLoading.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
            changeLayout(false);
        } else if (isIcon(image)) {
            setIcon(image);
        } else {
            mLoading.setVisibility(View.GONE);
            Bitmap bitmap = BitmapExt.decodeFile(new File(image), null);
            if (bitmap == null) {
                if (TextUtils.isEmpty(icon)) {
                    mImage.setVisibility(View.GONE);
                    changeLayout(false);
                } else if (isIcon(icon)) {
                    setIcon(icon);
                } else {
                    setIcon("success");
                }
            } else {
                mImage.setVisibility(View.VISIBLE);
                mImage.setImageBitmap(bitmap);
                changeLayout(true);
            }
        }
    }

    public void hide() {
        setVisibility(View.GONE);
        clearCallbacks();
    }

    /**
     * Hides only when the current state matches the request: true closes a visible spinner, false
     * closes a non-loading toast, and a mismatch leaves the view untouched.
     */
    public void hideWithoutConflict(boolean isHideLoading) {
        boolean isLoading = isLoading();
        if (isHideLoading && isLoading) {
            setVisibility(GONE);
            clearCallbacks();
        } else if (!isHideLoading && !isLoading) {
            setVisibility(GONE);
            clearCallbacks();
        }
    }

    public boolean isLoading() {
        return mLoading.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDetachedFromWindow() {
        clearCallbacks();
        super.onDetachedFromWindow();
    }

    public void show(boolean isLoading, String params) {
        clearCallbacks();

        String title = null;
        String icon = null;
        String image = null;
        // Defaults used when the JSON is missing a key or cannot be parsed; after a parse failure
        // title, icon and image stay null.
        long duration = 1500;
        boolean mask = false;
        try {
            JSONObject obj = new JSONObject(params);
            title = obj.optString("title");
            icon = obj.optString("icon");
            image = obj.optString("image");
            duration = obj.optLong("duration", 1500);
            mask = obj.optBoolean("mask", false);

        } catch (Exception e) {
            FLog.e(TAG, e.getMessage());
        }
        Context context = getContext();
        String imagePath = null;
        // A non-empty image name is resolved to an absolute local path when the context provides
        // an app context; otherwise the raw value is passed on.
        if (image != null && !image.isEmpty() && context instanceof FinAppContextProvider) {
            imagePath = ((FinAppContextProvider) context).getAppContext()
                    .getAppConfig()
                    .getLocalFileAbsolutePath(getContext(), image);
        } else {
            imagePath = image;
        }
        show(isLoading, title, icon, imagePath, duration, mask);
    }

    public void showForever(String title, String icon) {
        // A negative duration skips the delayed hide, so the message stays until hide is called.
        show(false, title, icon, "", -1L, false);
    }

    public void showLoading(String title, boolean mask) {
        // The null duration is never read, because the loading branch of show posts no timer.
        show(true, title, null, null, null, mask);
    }

    private void show(boolean isLoading, String title, String icon, String image, Long duration, boolean mask) {
        // Cancels the timer of any previous message so it cannot hide this one early.
        clearCallbacks();

        double lineHeight = mText.getLineHeight();
        // Width of one sample character; the ratio of line height to this width scales the maximum
        // text width.
        double wordWidth = mText.getPaint().measureText("测");

        BigDecimal decimal;
        // A plain text toast (no loading, and icon and image empty or "none") allows 12 units,
        // anything with a visual allows 8. Example: line height 60 and character width 40 give a
        // ratio of 1.5, so 12 / 1.5 = 8 ems, while 8 / 1.5 = 5.33 rounds up to 6.
        if (!isLoading && (TextUtils.isEmpty(icon) || icon.equals("none")) &&
                (TextUtils.isEmpty(image) || image.equals("none"))) {
            decimal = BigDecimal.valueOf(12 / (lineHeight / wordWidth));
        } else {
            decimal = BigDecimal.valueOf(8 / (lineHeight / wordWidth));
        }

        int maxEms = decimal.setScale(0, RoundingMode.UP).intValue();
        mText.setMaxEms(maxEms);
        mText.setText(title);
        setMask(mask);

        if (isLoading) {
            setImage("loading", null);
        } else {
            // A non-empty image takes priority, with icon kept only as the fallback when the file
            // fails to decode.
            if(!TextUtils.isEmpty(image)) {
                setImage(image, icon);
            }
            else {
                setImage(icon, null);
            }
            // Null or negative durations post nothing, leaving the toast visible until hidden.
            if (duration != null && duration >= 0) {
                mHandler.postDelayed(mRunnable, duration);
            }
        }
        setVisibility(View.VISIBLE);
    }

    public void showToast(String title, String icon, String image, Long duration, boolean mask) {
        show(false, title, icon, image, duration, mask);
    }

    /**
     * The listener returns true to consume every touch on this view; passing false removes it so
     * touches are no longer consumed.
     */
    private void setMask(boolean mask) {
        if (mask) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            setOnTouchListener(null);
        }
    }

    public void hide(String action, String params) {
        // Without both arguments there is no way to tell the request apart, so the view is hidden
        // unconditionally.
        if (params == null || action == null) {
            hide();
        } else {
            try {
                JSONObject obj = new JSONObject(params);
                boolean noConflict = obj.optBoolean("noConflict");
                // With noConflict set, an action other than hideLoading or hideToast does nothing.
                if (noConflict) {
                    if (TextUtils.equals(action, "hideLoading")) {
                        hideWithoutConflict(true);
                    } else if (TextUtils.equals(action, "hideToast")) {
                        hideWithoutConflict(false);
                    }
                } else {
                    hide();
                }
            } catch (JSONException e) {
                // Unparseable params fall back to an unconditional hide.
                e.printStackTrace();
                hide();
            }
        }
    }
}
