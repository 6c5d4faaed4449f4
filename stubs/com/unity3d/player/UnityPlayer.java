package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not served. It holds the activity that Unity
 * would set and writes each message that the plug-in sends to the log under the tag {@link #TAG}.
 */
public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    /**
     * Only logs in this stub, unlike Unity, which calls the method on the named GameObject.
     */
    public static void UnitySendMessage(String object, String method, String text) {
        Log.i(TAG, object + "." + method + ": " + text);
    }
}
