/*
 * Checks three custom views. An AspectRatioImageView with a 100x50 drawable is measured under
 * several aspect settings. A SlidingPanel from the audio_main layout hides when its fade ends and
 * keeps that across a saved and restored state. A TintableImageView in a list row switches its
 * color filter when the row is activated.
 */
package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The three custom views as the layouts use them. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * A plain Activity with AppTheme set, so inflated layouts can resolve the theme's attributes.
     */
    private Activity themedActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        return activity;
    }

    /**
     * The drawable's intrinsic size of 100 by 50 gives a width-to-height ratio of 2 to 1.
     */
    private static AspectRatioImageView measured(Activity activity, AttributeSet attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        Activity activity = themedActivity();
        int exact300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost200 = MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST);

        // With aspect "width", the exact width of 300 is kept and the height becomes 300 * 50 /
        // 100 = 150, within the AT_MOST limit of 200.
        AspectRatioImageView byWidth = measured(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, "width").build(), exact300, atMost200);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // With aspect "height", the exact height of 40 is kept and the width becomes 40 * 100 / 50
        // = 80, even though the width spec says exactly 300.
        AspectRatioImageView byHeight = measured(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, "height").build(), exact300, MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        assertEquals(80, byHeight.getMeasuredWidth());
        assertEquals(40, byHeight.getMeasuredHeight());

        // With both flags set, the result equals the width case: 300 by 150.
        AspectRatioImageView both = measured(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, "width|height").build(), exact300, atMost200);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void slidingPanelHidesAfterItsAnimationAndKeepsThatAcrossStateSave() {
        Activity activity = themedActivity();
        View main = LayoutInflater.from(activity).inflate(R.layout.audio_main, null);
        SlidingPanel panel = (SlidingPanel) main.findViewById(R.id.contentAdLayout);
        // The panel already holds its fade right after inflation, before any layout or drawing.
        Animation fade = panel.getAnimation();
        assertNotNull(fade);
        assertEquals(300, fade.getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // A start time of 0 fixes the timeline, so 301 ms is past the 300 ms duration and ends the
        // animation.
        fade.setStartTime(0);
        Transformation transformation = new Transformation();
        fade.getTransformation(0, transformation);
        fade.getTransformation(301, transformation);
        assertEquals(View.GONE, panel.getVisibility());

        // The state is written to a Parcel and read back through its CREATOR, as a real state save
        // would do.
        Parcelable state = panel.onSaveInstanceState();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SlidingPanel.SavedState restored = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // A freshly inflated panel starts visible; only the restored state makes it GONE.
        SlidingPanel fresh = (SlidingPanel) LayoutInflater.from(activity).inflate(R.layout.audio_main, null)
                .findViewById(R.id.contentAdLayout);
        assertEquals(View.VISIBLE, fresh.getVisibility());
        fresh.onRestoreInstanceState(restored);
        assertEquals(View.GONE, fresh.getVisibility());
    }

    @Test
    public void tintableImageViewTintsPerState() {
        Activity activity = themedActivity();
        View row = LayoutInflater.from(activity).inflate(R.layout.audio_list_row_audio337622, null);
        // The marker is the row's first child.
        TintableImageView marker = (TintableImageView) ((android.view.ViewGroup) row).getChildAt(0);
        int inactive = activity.getResources().getColor(R.color.inactive);
        int accent = activity.getResources().getColor(R.color.accent);

        // The filter uses the SRC_IN mode with the inactive color until the row is activated.
        assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN), marker.getColorFilter());
        // The view's state changes with the row's activation: accent when activated, inactive
        // again when not.
        row.setActivated(true);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), marker.getColorFilter());
        row.setActivated(false);
        assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN), marker.getColorFilter());
    }
}
