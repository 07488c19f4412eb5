/*
 * Turns ImageKey and ColorKey values into bitmaps and colours from the SDK's resources, through
 * the Context it is built with. Each key holds its resource id, so a new image or colour needs a
 * new key with its id.
 */
package com.mibeza.sdk.android.videoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The images and colours the survey controls are drawn with, from the SDK's resources.
 */
public class ThemeResources {

    /**
     * Bar images in plain and pressed form, the divider, and the skip icon.
     */
    public enum ImageKey {
        ButtonBarLeft(R.drawable.button_bar_left),
        ButtonBarMiddle(R.drawable.button_bar_middle),
        ButtonBarRight(R.drawable.button_bar_right),
        ButtonBarLeftPress(R.drawable.button_bar_left_press),
        ButtonBarMiddlePress(R.drawable.button_bar_middle_press),
        ButtonBarRightPress(R.drawable.button_bar_right_press),
        ButtonBarDivider(R.drawable.button_bar_divider),
        IconSkip(R.drawable.icon_skip);

        final int resId;

        ImageKey(int resId) {
            this.resId = resId;
        }
    }

    public enum ColorKey {
        ButtonText(R.color.button_text),
        ButtonTextShadow(R.color.button_text_shadow);

        final int resId;

        ColorKey(int resId) {
            this.resId = resId;
        }
    }

    private final Context context;

    public ThemeResources(Context context) {
        this.context = context;
    }

    /** The image, or null when there is none for the key. */
    public Bitmap getImage(ImageKey key) {
        // Decodes the resource again on every call, with no cache. A null key, which the Yes, No
        // and Maybe types carry, gives null.
        return key == null ? null : BitmapFactory.decodeResource(context.getResources(), key.resId);
    }

    public int getColor(ColorKey key) {
        // The colour is resolved against the context's theme.
        return context.getColor(key.resId);
    }
}
