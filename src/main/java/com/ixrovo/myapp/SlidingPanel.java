/*
 * A LinearLayout that reads a duration from its styled attributes, keeps a fade animation loaded
 * from resources, and holds a listener that hides the panel once an animation ends. A nested
 * saved-state type carries one int through a Parcel after the superclass state and reads it back
 * in the same order.
 */
package com.ixrovo.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

  private int duration = 300;
  private boolean hidden = false;
  private Animation fadeAnimation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
    // Index 0 is the first attribute of the SlidingPanel styleable; when the layout omits it, the
    // 300 default matches the field initializer.
    duration = attributes.getInt(0, 300);

    // Recycling returns the TypedArray to its shared pool, so it has to come after the last read.
    attributes.recycle();

    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    public final void onAnimationEnd(Animation animation) {
      // GONE takes the panel out of layout rather than only hiding it, so siblings reclaim its
      // space once the animation finishes.
      setVisibility(GONE);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
  };

  static class SavedState extends BaseSavedState {

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      public final SavedState createFromParcel(Parcel in) {
        return new SavedState(in, (byte) 0);
      }

      public final SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
    int value;

    private SavedState(Parcel in) {
      super(in);
      // The int is read after the superclass state, mirroring the write order in writeToParcel;
      // swapping either side would corrupt restored values.
      this.value = in.readInt();
    }

    SavedState(Parcel in, byte b) {
      this(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(value);
    }
  }
}
