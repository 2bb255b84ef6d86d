/*
 * A LinearLayout that reads a duration from its XML attributes, attaches the R.anim.fade animation
 * with that duration and sets itself to GONE once the animation ends. Its visibility goes into a
 * SavedState parcel on save and is applied again on restore, so the shown or hidden state survives
 * when the view state is rebuilt.
 */
package com.pelberix.soundeffects;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean collapsed = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ViewAttributes.Styleables.SlidingPanel, 0, 0);

        // Index 0 is the first attribute of the SlidingPanel styleable, and the duration stays at
        // 300 milliseconds when it is absent. The typed array must be recycled only after every
        // value has been read from it.
        duration = styledAttributes.getInt(0, 300);
        styledAttributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
        // setAnimation only attaches the animation. Together with the listener, this means the
        // panel ends up GONE whenever this animation finishes.
        setAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // The cast expects the parcel that onSaveInstanceState above produced. The super state is
        // handed back first, and only then is the saved visibility applied.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationStart(Animation animation)
        {
            // Do nothing.
        }

        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // Hiding happens at the end of the animation, not at its start, so the panel stays
            // visible while the animation runs.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
            // Do nothing.
        }
    };
    static class SavedState extends BaseSavedState
    {
        int visibility;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in)
        {
            super(in);
            // Reads must follow the same order as writeToParcel: first the super state, then the
            // visibility int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android looks up this static CREATOR field by name to rebuild a SavedState from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
