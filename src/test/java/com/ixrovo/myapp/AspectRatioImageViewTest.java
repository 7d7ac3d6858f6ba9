/*
 * Checks how AspectRatioImageView sizes itself around a 2:1 drawable. Each test builds the view
 * from an attribute set naming which sides adjust, the width and height ratios and an optional
 * ancestor id, measures it with exact specs and compares the measured size. The expected numbers
 * show that the view can end smaller than the exact specs, that an adjusted side follows the
 * drawable's ratio, and that a found anchor caps the bounds.
 */
package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Values are given as attribute strings, e.g. "width|height" or "0.5"; a null anchor leaves
     * aspectParent unset.
     */
    private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio, String anchor) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, adjust)
                .addAttribute(R.attr.aspectWidthRatio, widthRatio)
                .addAttribute(R.attr.aspectHeightRatio, heightRatio);
        if (anchor != null) builder.addAttribute(R.attr.aspectParent, anchor);
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        // A 200x100 drawable.
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            // Fixed intrinsic sizes, so BitmapDrawable's density scaling cannot change the 200x100
            // the expected numbers rely on.
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        return view;
    }

    /**
     * Both specs are EXACTLY, which makes each assertion a test of the view overriding the size it
     * is handed.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void bothAdjustedFitsTheDrawableInsideTheBounds() {
        // 300x300 bounds and a 2:1 drawable: the width limits, giving 300 by 300/2 = 150.
        AspectRatioImageView view = view("width|height", "1", "1", null);
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void oneAdjustedSideFollowsTheOther() {
        AspectRatioImageView byWidth = view("width", "1", "1", null);
        // Width stays 300 and height follows it, 300/2 = 150, past the height of 40.
        measure(byWidth, 300, 40);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height", "1", "1", null);
        // Height stays 150 and width follows it, 150*2 = 300, past the width of 40.
        measure(byHeight, 40, 150);
        assertEquals(300, byHeight.getMeasuredWidth());
        assertEquals(150, byHeight.getMeasuredHeight());
    }

    @Test
    public void anAncestorAnchorTightensTheBoundsByItsRatio() {
        // The anchor's 400x400 comes only from its layout params; it is never measured here.
        FrameLayout anchor = new FrameLayout(context);
        // Matches the "@android:id/content" anchor given to the view below.
        anchor.setId(android.R.id.content);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // Puts a view between anchor and image, so the anchor must be found beyond the direct
        // parent.
        FrameLayout middle = new FrameLayout(context);
        anchor.addView(middle);
        AspectRatioImageView view = view("width|height", "0.5", "0.5", "@android:id/content");
        view.setPadding(10, 0, 10, 0);
        middle.addView(view);

        measure(view, 1000, 1000);
        // 400 * 0.5 - 20 padding = 180 wide, so 180x90 plus the padding.
        assertEquals(200, view.getMeasuredWidth());
        // Vertical padding is 0, so the height is the 90 alone.
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void withoutAnAnchorInTheAncestorsTheRatiosAreIgnored() {
        FrameLayout parent = new FrameLayout(context);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // No ancestor has android.R.id.list, so no anchor is found.
        AspectRatioImageView view = view("width|height", "0.5", "0.5", "@android:id/list");
        parent.addView(view);
        // On a screen the walk ends at the window's root, which is no view.
        Robolectric.setupActivity(Activity.class).setContentView(parent);
        measure(view, 300, 300);
        // Same 300x150 as with no anchor at all: the 0.5 ratios had no effect.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
