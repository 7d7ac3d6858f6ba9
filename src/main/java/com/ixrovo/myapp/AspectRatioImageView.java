/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads
 * adjust flags, an optional ancestor anchor id and two ratios from styled attributes into final
 * fields. onMeasure first works out the content area from the incoming specs minus padding. When
 * an anchor and a non-1.0 ratio are set, it may shrink that area to a fraction of the anchor's
 * size. It then derives one or both dimensions from the drawable's intrinsic size and hands
 * EXACTLY specs to ImageView.onMeasure.
 */
package com.ixrovo.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Bit flags read from attribute 0; a value of 3 sets both and selects the fit-inside mode in
     * onMeasure.
     */
    private static final int ADJUST_WIDTH = 1;
    private static final int ADJUST_HEIGHT = 2;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 holds the adjust flags, 1 the height ratio, 2 the anchor view, 3 the width ratio.
        adjustWidth = (a.getInt(0, 0) & AspectRatioImageView.ADJUST_WIDTH)
                == AspectRatioImageView.ADJUST_WIDTH;
        adjustHeight = (a.getInt(0, 0) & AspectRatioImageView.ADJUST_HEIGHT)
                == AspectRatioImageView.ADJUST_HEIGHT;

        // -1 means no anchor and skips the ancestor search in onMeasure.
        anchorViewId = a.getResourceId(2, -1);
        // With both ratios at the 1.0 default, onMeasure ignores the anchor even when an anchor id
        // is set.
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        // The TypedArray is returned to the pool here and must not be read afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        int w;
        int h;
        // Starts as the content area the parent offers; the anchor step below can only lower it.
        double boundedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double boundedHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Apply bounds supplied from the anchor view.
        if ((anchorViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent parent = this.getParent();
            // The loop ends at the first ancestor whose id matches, or when the parent chain
            // reaches a non-View root.
            while (parent instanceof View) {
                final View anchorView = (View) parent;
                if (anchorView.getId() == anchorViewId) {
                    ViewGroup.LayoutParams layoutParams = anchorView.getLayoutParams();
                    if (layoutParams == null) {
                        break;
                    }
                    double bound;

                    // Set bounds for width and apply padding.
                    bound = layoutParams.width > 0 ? layoutParams.width : anchorView.getMeasuredWidth();
                    bound *= widthRatio;
                    bound -= horizontalPadding;
                    // Only lowers the bound. A non-positive result, for example when padding
                    // exceeds the scaled anchor size, leaves the bound unchanged.
                    boundedWidth = bound > 0 && boundedWidth > bound ? bound : boundedWidth;

                    // Set bounds for height and apply padding.
                    bound = layoutParams.height > 0 ? layoutParams.height : anchorView.getMeasuredHeight();
                    bound *= heightRatio;
                    bound -= verticalPadding;
                    boundedHeight = bound > 0 && boundedHeight > bound ? bound : boundedHeight;

                    // Stops after the first matching ancestor, even if an outer ancestor has the
                    // same id.
                    break;
                } else {
                    parent = anchorView.getParent();
                }
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            // Both flags set: scale uniformly to fit inside both bounds. Example: a 200x100
            // drawable in a 300x120 area gives xRatio 1.5 and yRatio 1.2. The smaller ratio, 1.2,
            // yields 240x120 before padding is added back.
            if ((adjustWidth) && (adjustHeight)) {
                // NOTE: squish image by factor
                final double w0 = d.getIntrinsicWidth();
                final double h0 = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so they fall back to ImageView's own
                // measuring.
                if ((w0 > 0) && (h0 > 0)) {
                    // Math.abs keeps the scale positive when padding exceeds the offered size and
                    // the bound goes negative.
                    final double xRatio = Math.abs(boundedWidth / w0);
                    final double yRatio = Math.abs(boundedHeight / h0);
                    final double xyRatio = Math.min(xRatio, yRatio);

                    w = (int) (xyRatio * w0 + .5) + horizontalPadding;
                    h = (int) (xyRatio * h0 + .5) + verticalPadding;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // EXACTLY forces ImageView to adopt the computed size rather than renegotiate it.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                // Width-only: the width spec passes through unchanged, and the height follows the
                // bounded width. Example: 300 available for a 200x100 drawable gives a height of
                // 150 plus vertical padding.
                if (adjustWidth) {
                    final double w0 = d.getIntrinsicWidth();
                    final double h0 = d.getIntrinsicHeight();

                    if (w0 > 0) {
                        h = (int) (0.5 + boundedWidth * h0 / w0);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
                    h += verticalPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                } else if (adjustHeight) {
                    final double w0 = d.getIntrinsicWidth();
                    final double h0 = d.getIntrinsicHeight();

                    if (h0 > 0) {
                        w = (int) (0.5 + boundedHeight * w0 / h0);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
                    w += horizontalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Set once in the constructor; onMeasure reads them on every measure pass.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    private final int anchorViewId;
    private final double widthRatio;
    private final double heightRatio;
}
