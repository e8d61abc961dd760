/*
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves. It holds the game's
 * activity and hands each message on as the game would receive it: one log line under the tag
 * "Unity" naming the object, the method and the message.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
