// Stand-in for Unity's UnityPlayer: Unity, the engine that loads this plug-in, can't run here.
// It holds the game's activity and prints each message the plug-in sends to a GameObject.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Null until a test sets it; in Unity the engine sets it itself.
	 */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println(gameObject + "." + method + "(" + message + ")");
	}
}
