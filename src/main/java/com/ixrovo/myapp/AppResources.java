package com.ixrovo.myapp;

/**
 * Resource arrays that the custom views read, each in the index order of its view.
 */
final class AppResources {

    private AppResources() {
    }

    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleables() {
        }
    }
}
