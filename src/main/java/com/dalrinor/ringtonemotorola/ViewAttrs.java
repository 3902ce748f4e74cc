package com.dalrinor.ringtonemotorola;

/**
 * Attribute sets that the app's own views read.
 */
public final class ViewAttrs {

    public static final class Styleable {
        /** Adjust flags, height ratio, parent id, width ratio: the indices AspectRatioImageView reads. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
