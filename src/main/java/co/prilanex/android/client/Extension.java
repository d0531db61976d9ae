/*
 * Lets the game plug in a service that the client hands the activity to when the lobby's result is
 * play for fun.
 */
package co.prilanex.android.client;

import android.app.Activity;

/**
 * A service the lobby hands the player to when they pick "play for fun".
 */
public interface Extension {
	void playForFun(Activity activity);
}
