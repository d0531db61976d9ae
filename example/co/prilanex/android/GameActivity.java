/*
 * Passes every activity result first to the platform and then to the adapter's static
 * onActivityResult, so a lobby started for result can report back to the client even when the game
 * creates no client itself.
 */
package co.prilanex.android;

import android.app.Activity;
import android.content.Intent;

import co.prilanex.android.unityadapter.UnityAdapter;

/**
 * The game's activity, as Unity's would be: it hands each activity result on to the adapter.
 */
public class GameActivity extends Activity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after the platform's own handling on every result, whatever its request code; the
		// client ignores codes other than its own.
		UnityAdapter.onActivityResult(requestCode, resultCode, data);
	}
}
