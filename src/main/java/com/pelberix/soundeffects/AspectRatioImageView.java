/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, optionally capping the
 * space it may use by a fraction of a chosen ancestor's size. The constructor reads flags, an
 * ancestor id and two ratios from styled attributes once into final fields. onMeasure subtracts
 * padding from the incoming specs, shrinks those sizes to the ancestor cap, then derives the
 * locked dimension or dimensions from the drawable's intrinsic size and passes exact specs to
 * ImageView.onMeasure. Without a drawable, a flag or a positive intrinsic size it passes the
 * original specs through unchanged.
 */
package com.pelberix.soundeffects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthAspect;
	private final boolean heightAspect;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Indexes read below: 0 flags, 1 height ratio, 2 ancestor id, 3 width ratio; defaults are
		// no flags, id -1 meaning no ancestor, and ratio 1.0 meaning no cap.
		TypedArray array = context.obtainStyledAttributes(attrs, CustomAttrs.Styleables.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a flag set: 1 = keep aspect from width, 2 = keep aspect from height
		this.widthAspect = (array.getInt(0, 0x0) & 1) == 1;
		this.heightAspect = (array.getInt(0, 0x0) & 2) == 2;
		this.parentViewId = array.getResourceId(2, -1);
		this.widthRatio = array.getFloat(3, (float) 1.00);
		this.heightRatio = array.getFloat(1, (float) 1.00);
		// The TypedArray goes back to its pool here, so every attribute must be read before this
		// line.
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthAvailableSize  = MeasureSpec.getSize(widthMeasureSpec);
		int heightAvailableSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding   = getPaddingTop() + getPaddingBottom();

		// Doubles keep the fractional ratio math exact until the final rounding below.
		double widthSize  = MeasureSpec.getSize(widthMeasureSpec)  - horizontalPadding;
		double heightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// If the caller specified a parent view to reference for size constraint, and constraining parameters were specified (ratios that change from 1.00), get the parent view and apply constraint
		if (parentViewId != -1 && (widthRatio != 1.00 || heightRatio != 1.00)) {
			View parentView = null;
			// Walks the whole ancestor chain, not just the direct parent, and stops at the first
			// matching id; the loop ends at the first ViewParent that is not a View.
			for (ViewParent parentViewGroup = getParent(); parentViewGroup instanceof View; parentViewGroup = parentViewGroup.getParent()) {
				View currView = (View)parentViewGroup;
				if (currView.getId() == parentViewId) {
					parentView = currView;
					break;
				}
			}
			// Pre-apply ratio and padding adjustment to the size we determined from available size
			if (parentView != null) {
				ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
				if (parentLayoutParams != null) {
					// A positive layout width is preferred; MATCH_PARENT and WRAP_CONTENT are
					// negative, so those fall back to the measured width. E.g. width 400,
					// widthRatio 0.5 and padding 20 give a cap of 180.
					double parentWidthPx    = parentLayoutParams.width>0  ?  parentLayoutParams.width  * widthRatio  - horizontalPadding : parentView.getMeasuredWidth()  * widthRatio  - horizontalPadding;
					double parentHeightPx   = parentLayoutParams.height>0 ?  parentLayoutParams.height * heightRatio - verticalPadding   : parentView.getMeasuredHeight() * heightRatio - verticalPadding;
					// The cap can only shrink the available size, never grow it, and a cap of zero
					// or less is ignored.
					if (parentWidthPx > 0  && widthSize>parentWidthPx)   widthSize = parentWidthPx;
					if (parentHeightPx > 0 && heightSize>parentHeightPx) heightSize = parentHeightPx;
				}
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {

			if (widthAspect && heightAspect) {

				double intrinsicWidth  = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double widthScale  = Math.abs(widthSize/intrinsicWidth);
					double heightScale = Math.abs(heightSize/intrinsicHeight);
					// The smaller scale fits the drawable inside both limits: 300x200 content and
					// a 100x100 drawable give scales 3 and 2, so 200x200 plus padding.
					double scale	   = Math.min(widthScale, heightScale);

					// Adding 0.5 before the int cast rounds these positive values to the nearest
					// pixel; padding is added back because an exact spec is the outer size.
					final int measuredWidth  = (int) (scale * intrinsicWidth  + 0.5) + horizontalPadding;
					final int measuredHeight = (int) (scale * intrinsicHeight + 0.5) + verticalPadding;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
					
				} else {
					// No intrinsic dimensions to lean on
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (widthAspect) {

				double intrinsicWidth = drawable.getIntrinsicWidth();

				if (intrinsicWidth > 0) {
					// E.g. width 300 and a 150x100 drawable give 0.5 + 300*100/150 = 200.5, cast
					// to 200, plus vertical padding; the width spec is kept as given.
					final int measuredHeight = (int) (0.5 + widthSize * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (heightAspect) {

				double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
					// Mirrors the width case: the width follows the height, and the height spec is
					// kept as given.
					final int measuredWidth = (int) (0.5 + heightSize * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
