/*
 * An ImageView that sizes itself to its drawable's aspect ratio along one or both axes, and can
 * first cap its available space at a fraction of a chosen ancestor's size. The constructor reads
 * the layout attributes once into final fields. onMeasure uses them on every pass: it strips
 * padding from the incoming specs, optionally shrinks the sizes against the ancestor, then
 * rebuilds one or both specs as EXACTLY (padding added back) before handing them to ImageView.
 */
package com.velsafen.ro9ya_char3iya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * True when bit 1 of fitDimensions is set. Alone, it derives the height from the width;
     * together with matchHeight, the drawable is fitted inside both sizes.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Id of the ancestor to cap against. The search climbs from the direct parent, and the first
     * view with this id ends it.
     */
    private final int parentViewId;
    /**
     * Fractions of the ancestor's size this view may use. They are read as floats, widened to
     * double and default to 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Values come from the XML attributes first, then the theme's defStyleAttr style; no
        // fallback style resource is passed.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // fitDimensions holds the matched dimension flags: bit 1 for width, bit 2 for height
        matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fitDimensions, 0) & 1) == 1;
        matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fitDimensions, 0) & 2) == 2;
        // NO_ID means there is no ancestor to cap against, and the two ratios are then ignored.
        parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

        // The values are already copied into fields, so the TypedArray can go back to the pool
        // here.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double width = MeasureSpec.getSize(widthMeasureSpec);
        double height = MeasureSpec.getSize(heightMeasureSpec);

        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // From here on, width and height describe the content area. Padding is added back when the
        // specs are rebuilt, so the aspect ratio applies to the content, not the outer box.
        width = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        height = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // Limit the available size to a fraction of the given ancestor's size
        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            boolean done = false;
            // The walk stops when a parent is not a View, which happens at the root's ViewParent.
            // An id missing from the chain leaves the sizes uncapped.
            View parentView = getParent() instanceof View ? (View) getParent() : null;

            while (!done && parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();

                    if (params != null) {
                        // A fixed layout size (above 0) is preferred; MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured size. Example:
                        // ancestor 1000 px wide, widthRatio 0.5, paddingX 20 gives 480.
                        double availableWidth = (params.width > 0 ? params.width : parentView.getMeasuredWidth()) * widthRatio - paddingX;
                        double availableHeight = (params.height > 0 ? params.height : parentView.getMeasuredHeight()) * heightRatio - paddingY;

                        // The cap only shrinks. A non-positive result, for example from an
                        // ancestor not yet measured, leaves the size as it was.
                        if (availableWidth > 0.0 && width > availableWidth) {
                            width = availableWidth;
                        }

                        if (availableHeight > 0.0 && height > availableHeight) {
                            height = availableHeight;
                        }
                    }

                    // The search ends at the first matching id even when it has no layout params.
                    done = true;
                } else {
                    parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so they fall through to plain
                // ImageView measuring.
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    double wr = Math.abs(width / drawableWidth);
                    double hr = Math.abs(height / drawableHeight);
                    // The smaller scale makes the image fit both sizes. Example: drawable 200x100
                    // in 480x300 gives wr 2.4 and hr 3.0, so scale 2.4 yields 480x240 plus
                    // padding.
                    double scale = Math.min(wr, hr);

                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(paddingX + (int) (drawableWidth * scale + 0.5), MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(paddingY + (int) (drawableHeight * scale + 0.5), MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0.0) {
                    double drawableHeight = drawable.getIntrinsicHeight();

                    // Only the height is forced; the width spec goes on as given. Example: width
                    // 480 and drawable 200x100 give a height of 240 plus paddingY.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(paddingY + (int) (0.5 + width * drawableHeight / drawableWidth), MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0.0) {
                    double drawableWidth = drawable.getIntrinsicWidth();

                    // Mirror of the width case: a height of 300 with a 200x100 drawable gives a
                    // width of 600 plus paddingX.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(paddingX + (int) (0.5 + height * drawableWidth / drawableHeight), MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio, so ImageView measures from the original specs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
