/*
 * Hands the player to the Nextpeer library's launch for play-for-fun, using the key given at
 * construction.
 */
package co.prilanex.android.extensions;

import android.app.Activity;

import co.prilanex.android.client.Extension;

import com.nextpeer.Nextpeer;

/**
 * Plays for fun in Nextpeer's tournaments, with the game's Nextpeer key.
 */
public class NextpeerExtension implements Extension {
	private String _gameKey;

	public NextpeerExtension(String gameKey) {
		_gameKey = gameKey;
	}

	@Override
	public void playForFun(Activity activity) {
		// Uses the key stored at construction, with the activity the client passes in.
		Nextpeer.launch(activity, _gameKey);
	}
}
