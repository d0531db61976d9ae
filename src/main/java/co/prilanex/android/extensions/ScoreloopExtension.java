/*
 * Hands the player to the Scoreloop library's game list for play-for-fun.
 */
package co.prilanex.android.extensions;

import android.app.Activity;

import co.prilanex.android.client.Extension;

import com.scoreloop.Scoreloop;

/**
 * Plays for fun in Scoreloop's games, set up with the game's Scoreloop secret.
 */
public class ScoreloopExtension implements Extension {
	public ScoreloopExtension(Activity activity, String secret) {
		// Initialization happens when the extension is built, before the lobby can ask for
		// play-for-fun.
		Scoreloop.init(activity, secret);
	}

	@Override
	public void playForFun(Activity activity) {
		Scoreloop.showGames(activity);
	}
}
