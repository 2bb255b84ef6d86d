package com.pelberix.soundeffects;

/**
 * Holder of the styleable index arrays that SlidingPanel and TintableImageView read.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleables {
        private Styleables() {
        }

        /** 0 slideDuration. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** 0 tint. */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
