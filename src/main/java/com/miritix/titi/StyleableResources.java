package com.miritix.titi;

/**
 * The styleable attribute arrays that custom views read, as aapt declares them in R.styleable.
 */
final class StyleableResources {

    private StyleableResources() {
    }

    static final class StyleableAttributes {

        /**
         * Indexes: 0 aspectMode (flags: 1 width, 2 height), 1 heightRatio, 2 referenceView,
         * 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableAttributes() {
        }
    }
}
