/*
 * Resolves theme attributes to colours or resource ids and derives control colours from raw ARGB
 * ints. A missing attribute gives black or 0 instead of throwing.
 */
package com.velsafen.ro9ya_char3iya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes and derives the colours of the music controls from them.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so value.data holds the final colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }

    /** Returns the resource id an attribute of the current theme points at, or 0. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Without following references, a reference yields its resourceId; a value that points at
        // no resource falls back to its raw data.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.resourceId != 0 ? value.resourceId : value.data : 0;
    }

    /** Returns the colorPrimary of the given theme style. */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray attributes = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = attributes.getColor(0, Color.BLACK);
        // The TypedArray is recycled after the single read and must not be used again.
        attributes.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    static int getContrastColor(int color) {
        // A weighted channel sum over 255 gives 0 to 1: yellow (255, 255, 0) gives 0.886 and
        // returns BLACK, while pure blue gives 0.114 and returns WHITE.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour of an indicator that is off: the play colour at half strength. */
    static int getIndicatorColor(int themeColor, int playColor) {
        // Only the play colour's channels are kept, with alpha fixed at 128 of 255.
        return Color.argb(128, Color.red(playColor), Color.green(playColor), Color.blue(playColor));
    }
}
