/*
 * Loads four typefaces from the app's assets on first request and caches each in a static field,
 * so every later caller gets the same Typeface object. Each getter is synchronized on the class,
 * so two threads asking at once cannot both load the same font. The application instance must
 * exist before the first call, because createFromAsset reaches the assets through it.
 */
package com.vellanex.sobrr.base.util;

import android.graphics.Typeface;

/**
 * The app's typefaces, loaded once each from the assets under fonts/ through the application
 * instance and then shared.
 */
public class FontUtil {

    private static Typeface regularTypeFace;
    private static Typeface lightTypeFace;
    private static Typeface boldTypeFace;
    private static Typeface lightItalicTypeFace;

    public static synchronized Typeface getRegularTypeFace() {
        if (regularTypeFace == null) {
            regularTypeFace = createFromAsset("fonts/Regular.ttf");
        }
        return regularTypeFace;
    }

    public static synchronized Typeface getLightTypeFace() {
        if (lightTypeFace == null) {
            lightTypeFace = createFromAsset("fonts/Light.ttf");
        }
        return lightTypeFace;
    }

    public static synchronized Typeface getBoldTypeFace() {
        if (boldTypeFace == null) {
            boldTypeFace = createFromAsset("fonts/Bold.ttf");
        }
        return boldTypeFace;
    }

    public static synchronized Typeface getLightItalicTypeFace() {
        if (lightItalicTypeFace == null) {
            lightItalicTypeFace = createFromAsset("fonts/LightItalic.ttf");
        }
        return lightItalicTypeFace;
    }

    /**
     * If loading throws, the field stays null, so the next call to that getter tries again.
     */
    private static Typeface createFromAsset(String path) {
        return Typeface.createFromAsset(SobrrActionUtil.getSobrrAppInstance().getAssets(), path);
    }
}
