/*
 * Sends error messages to the Android log under one shared tag, which CameraLogger2 also uses for
 * all its output.
 */
package com.velnenor.camera.addon.common;

import android.util.Log;

/**
 * The debug logger class.
 */
public final class CameraLogger {
    /** Logger tag. */
    static final String LOGGER_TAG = "Camera Add-on Framework";

    /**
     * Prints error.
     * @param str A {@link String}.
     */
    public static int e(final String str) {
        return Log.e(LOGGER_TAG, str);
    }
}
