/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList. The list is
 * read from the first attribute of its styleable at construction or set later through setTintList.
 * The filter color is chosen for the current drawable state and chosen again whenever that state
 * changes, so states such as pressed can show different colors. The blend mode defaults to SRC_IN.
 */
package com.pelberix.soundeffects;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        tintMode = PorterDuff.Mode.SRC_IN;

        this.initTint(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        tintMode = PorterDuff.Mode.SRC_IN;

        this.initTint(context, attrs, 0);
    }

    private void applyTint()
    {
        if (tintList != null)
        {
            // The fallback 0 is used when the list has no entry matching the current drawable
            // state.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr)
    {
        if (context != null)
        {
            // A Resources.NotFoundException from these lookups is swallowed, which leaves tintList
            // unset and the view drawn untinted.
            try
            {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, ViewAttributes.Styleables.TintableImageView, defStyleAttr, 0);
                int resourceId = typedArray.getResourceId(0, 0);

                // A non-zero id is resolved through AppCompatResources. Otherwise the attribute is
                // read as an inline color, which gives null when it is absent, and in that case
                // applyTint does nothing.
                if (resourceId != 0)
                {
                    this.tintList = AppCompatResources.getColorStateList(context, resourceId);
                }
                else
                {
                    this.tintList = typedArray.getColorStateList(0);
                }
                typedArray.recycle();

                applyTint();
            }
            catch (Resources.NotFoundException ignored)
            {

            }
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode)
    {
        this.tintList = tint;
        this.tintMode = tintMode;

        // A null tint clears any existing filter instead of leaving the old color in place, but
        // the new tintMode is still stored.
        if (tint != null)
        {
            super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // Only a stateful list can change color with state, so other lists skip the recompute.
        if (this.tintList != null && this.tintList.isStateful())
        {
            applyTint();
        }
    }
}
