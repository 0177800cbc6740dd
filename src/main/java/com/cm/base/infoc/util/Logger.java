/*
 * Writes debug messages to the Android log under the tag "infoc".
 */
package com.cm.base.infoc.util;

import android.util.Log;

public final class Logger {
    public static void log(final String message) {
        Log.d("infoc", message);
    }
}
