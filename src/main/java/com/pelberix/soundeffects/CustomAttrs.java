package com.pelberix.soundeffects;

/**
 * Holder of the styleable index arrays that AspectRatioImageView reads.
 */
public final class CustomAttrs {
    private CustomAttrs() {
    }

    public static final class Styleables {
        private Styleables() {
        }

        /** 0 aspect flags, 1 heightRatio, 2 parentViewId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
