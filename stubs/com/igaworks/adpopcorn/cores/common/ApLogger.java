package com.igaworks.adpopcorn.cores.common;

import android.content.Context;
import android.util.Log;

/** Stand-in for the ad SDK's logger: it writes to android.util.Log at the given level. */
public class ApLogger {
    public static void log(Context context, String tag, String msg, int level) {
        Log.println(level, tag, msg);
    }
}
