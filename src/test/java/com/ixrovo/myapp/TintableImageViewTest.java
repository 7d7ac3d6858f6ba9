/*
 * Checks that the tint attribute given to TintableImageView becomes a SRC_IN colour filter on its
 * drawable. A colour state list resource yields a filter that follows the view's activated state
 * in both directions, an inline colour yields one fixed filter, and leaving the attribute out
 * leaves no filter at all.
 */
package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * A null tint leaves the attribute out entirely; the white ColorDrawable gives the view
     * something to filter.
     */
    private TintableImageView view(String tint) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (tint != null) builder.addAttribute(R.attr.tint, tint);
        TintableImageView view = new TintableImageView(context, builder.build());
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        return view;
    }

    @Test
    public void aColourListTintFollowsTheDrawableState() {
        TintableImageView view = view("@color/track_mark");
        // Unactivated, the state list resolves to 0xFF9E9E9E; activating it switches the filter to
        // 0xFFE65100.
        assertEquals(new PorterDuffColorFilter(0xFF9E9E9E, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setActivated(true);
        assertEquals(new PorterDuffColorFilter(0xFFE65100, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setActivated(false);
        // Clearing the activated state brings back the grey filter, so the filter is recomputed on
        // each state change and not only once.
        assertEquals(new PorterDuffColorFilter(0xFF9E9E9E, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void anInlineColourTintsOnceAndNoTintLeavesTheViewAlone() {
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN), view("#FF00FF00").getColorFilter());
        assertNull(view(null).getColorFilter());
    }
}
