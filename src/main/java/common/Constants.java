/*
 * Holds the app's shared log tag; the class cannot be instantiated.
 */
package common;

/**
 * Values shared across the app.
 */
public final class Constants {

    /** Log tag of the app. */
    public static final String TAG = "WhatsDelete";

    private Constants() {
    }
}
