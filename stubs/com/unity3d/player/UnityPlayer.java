/*
 * Stand-in for Unity's engine bridge, which the game that loads this plug-in provides. It keeps
 * the game's activity and writes each message for the game to the Android log under the tag
 * "Unity", so that a run can read what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String LOG_TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
    }
}
