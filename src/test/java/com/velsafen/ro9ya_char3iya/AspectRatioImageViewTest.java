/*
 * Tests how an image view measures a 200 x 100 drawable: the fitted dimension sets the other at
 * 2:1. When an ancestor with the music_controls id is found, the size is capped at widthRatio and
 * heightRatio of that ancestor's 400 x 300 layout size. The second test shows the size left
 * uncapped when no such ancestor exists.
 */
package com.velsafen.ro9ya_char3iya;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A 200 x 100 drawable in a view inflated with the attributes. */
    private AspectRatioImageView view(String fit, String widthRatio, String heightRatio) {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitDimensions, fit)
                .addAttribute(R.attr.parentViewId, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        // A 2:1 bitmap sets the ratio that every expected size below follows.
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // A target density equal to the display's keeps the intrinsic size at 200 x 100 pixels,
        // unscaled.
        drawable.setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(drawable);
        return view;
    }

    /** The view inside a 400 x 300 ancestor that carries the id. */
    private int[] measure(String fit, String widthRatio, String heightRatio, int widthSpec, int heightSpec) {
        AspectRatioImageView view = view(fit, widthRatio, heightRatio);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.music_controls);
        // The ancestor is never laid out, so the caps come from these layout-param sizes.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        ancestor.addView(view);
        // Only the view is measured, with the given specs.
        view.measure(widthSpec, heightSpec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void sizesToTheDrawablesAspectRatioCappedByTheAncestor() {
        int loose = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // Width fitted to an exact 300 makes the height 300 / 2 = 150; ratios of 1.0 allow up to
        // 400 x 300, so nothing is capped.
        assertEquals(300, measure("width", "1.0", "1.0", exactly(300), loose)[0]);
        assertEquals(150, measure("width", "1.0", "1.0", exactly(300), loose)[1]);
        // Height fitted to an exact 100 makes the width 100 x 2 = 200.
        assertEquals(200, measure("height", "1.0", "1.0", loose, exactly(100))[0]);
        // With both fitted at 300 x 300, the result is 300 x 150, which keeps the 2:1 ratio inside
        // the bounds.
        int[] both = measure("width|height", "1.0", "1.0", exactly(300), exactly(300));
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);

        // The width is capped at 0.5 x 400 = 200, so the height becomes 100.
        int[] capped = measure("width|height", "0.5", "1.0", exactly(600), exactly(600));
        assertEquals(200, capped[0]);
        assertEquals(100, capped[1]);
        // The height is capped at 0.25 x 300 = 75, so the width becomes 150.
        int[] cappedHeight = measure("width|height", "1.0", "0.25", exactly(600), exactly(600));
        assertEquals(150, cappedHeight[0]);
        assertEquals(75, cappedHeight[1]);
    }

    @Test
    public void withNoAncestorOfTheIdInAShownWindowTheSizeStaysUncapped() {
        // setup shows the window; the view becomes its content, and no ancestor carries the id.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view("width|height", "0.5", "1.0");
        shown.setContentView(view);
        view.measure(exactly(600), exactly(600));
        // Uncapped: the exact 600 width sets the height at 300.
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }
}
