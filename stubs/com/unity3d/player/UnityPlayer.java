package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player, with only what the Java side calls. Whoever plays Unity's
 * part sets currentActivity; messages meant for the game's scripts are printed on one line each.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
