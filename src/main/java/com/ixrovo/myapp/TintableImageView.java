/*
 * An ImageView that reads a tint colour list from a styled attribute and applies it as a colour
 * filter matching the current drawable state. Both constructors load the attribute, and
 * drawableStateChanged reapplies the filter when the view's state changes and the list varies by
 * state.
 */
package com.ixrovo.myapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    private void applyTint() {
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context == null) return;
        // If a referenced colour resource is missing, the exception is swallowed and tintList
        // stays null, so the image draws untinted.
        try {
            TintTypedArray attr = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            int resId = attr.getResourceId(0, 0);
            // A resource reference goes through AppCompatResources; otherwise the attribute is
            // read directly as a colour or list.
            tintList = resId != 0 ? AppCompatResources.getColorStateList(context, resId) : attr.getColorStateList(0);
            attr.recycle();
            applyTint();
        } catch (Resources.NotFoundException ignored) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list gives one colour for every state, so the filter set at load time
        // already holds.
        if (tintList != null && tintList.isStateful()) applyTint();
    }
}
