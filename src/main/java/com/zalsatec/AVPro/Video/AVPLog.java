package com.zalsatec.AVPro.Video;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Debug logging under the library's tag. Arguments fill {0}-style placeholders; a message given
 * without arguments is logged as it is.
 */
public final class AVPLog {

    private static final String TAG = "AVProVideo";

    public static void Debug(String message, Object... args) {
        // With arguments, apostrophes act as quotes, so "can't {0}" logs as "cant {0}".
        Log.d(TAG, args.length > 0 ? MessageFormat.format(message, args) : message);
    }
}
