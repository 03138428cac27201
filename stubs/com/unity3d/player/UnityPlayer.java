/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity host provides at run time.
 * It holds only what the plug-in uses: the game's activity, and the message to a game object,
 * which is logged under the tag "UnityPlayer" where Unity would hand it to the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
