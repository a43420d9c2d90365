package com.selvevo.mp3;

/**
 * The styleable attribute arrays the app's views read.
 */
public class Attrs {
    public static class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
