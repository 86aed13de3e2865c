package com.velsafen.ro9ya_char3iya;

/**
 * The attribute sets the app's custom views read.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleable {
        /** 0 fitDimensions, 1 heightRatio, 2 parentViewId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
