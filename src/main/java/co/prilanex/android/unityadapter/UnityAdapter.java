/*
 * Configures a Prilanex client from the host app's manifest metadata and exposes its game calls to
 * Unity. It also relays the client's events back as string messages. The client lives in a static
 * field, so the static onActivityResult can reach it; results that arrive before any adapter
 * exists are kept in a static list and replayed once the constructor creates the client. The game
 * methods all delegate to that client, so they need a constructed adapter first. Constructing
 * another adapter replaces the shared client.
 */
package co.prilanex.android.unityadapter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import co.prilanex.android.client.Prilanex;
import co.prilanex.android.client.EventsListener;
import co.prilanex.android.client.Extension;
import co.prilanex.android.extensions.NextpeerExtension;
import co.prilanex.android.extensions.ScoreloopExtension;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges the Prilanex client to Unity, forwarding each event by UnitySendMessage to the
 * GameObject named at construction.
 */
public class UnityAdapter implements EventsListener {
	
	static final String TAG = "PrilaNexAdapter";

	private static final String META_DATA_GAME_ID = "co.prilanex.GAME_ID";
	private static final String META_DATA_LOG_ENABLED = "co.prilanex.LOG_ENABLED";
	private static final String META_DATA_TEST_MODE = "co.prilanex.TEST_MODE";
	private static final String META_DATA_NO_CASH = "co.prilanex.NO_CASH";
	private static final String META_DATA_ALTERNATIVE_RESULTS_DELIVERY = "co.prilanex.ALTERNATIVE_RESULTS_DELIVERY";
	private static final String META_DATA_NEXTPEER_GAME_KEY = "co.prilanex.NEXTPEER_GAME_KEY";
	private static final String META_DATA_SCORELOOP_SECRET = "co.prilanex.SCORELOOP_SECRET";
	
	/**
	 * Stays null until a result arrives while no client exists. It is reset to null after replay,
	 * so each buffered result is delivered once.
	 */
	private static List<StashedActivityResult> _stash;
	/**
	 * Static and shared by all adapters; the most recently constructed adapter's client receives
	 * every later activity result.
	 */
	private static Prilanex _client;
	private boolean _verbose = false;
	private String _callbackObjName;
	
    /**
     * Routes a result to the live client, or buffers it in arrival order when no client has been
     * built yet.
     */
    public static void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (_client == null) {
			if (_stash == null) {
				_stash = new ArrayList<>();
			}
			Log.d(TAG, "Stashing activity result " + requestCode + " -> " + resultCode);
			_stash.add(new StashedActivityResult(requestCode, resultCode, data));
		} else {
			Log.d(TAG, "Delivering activity result to client " + requestCode + " -> " + resultCode);
			_client.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public UnityAdapter(String callbackObjName, boolean verbose) {
		// Logging turns on only when the caller asks for it and the manifest flag is not false. A
		// missing flag counts as true, so verbose=true with no LOG_ENABLED entry gives true, and
		// verbose=true with LOG_ENABLED=false gives false.
		_verbose = (verbose && getBooleanMeta(META_DATA_LOG_ENABLED, "Log Enabled", true));

		String gameId = getStringMeta(META_DATA_GAME_ID, "GameId", "");

		// Test mode and no-cash both default to true when their metadata is absent or unreadable.
		boolean testMode = getBooleanMeta(META_DATA_TEST_MODE, "Test Mode", true);
        boolean noCash = getBooleanMeta(META_DATA_NO_CASH, "No Cash", true);
		boolean alternativeResultsDelivery = getBooleanMeta(META_DATA_ALTERNATIVE_RESULTS_DELIVERY, "Alterntive Results Delivery", false);

		String nextpeerGameKey = getStringMeta(META_DATA_NEXTPEER_GAME_KEY, "Nextpeer Game Key", "");
		String scoreloopSecret = getStringMeta(META_DATA_SCORELOOP_SECRET, "Scoreloop Secret", "");

		ArrayList<Extension> extensions = new ArrayList<Extension>();
		// The empty-string defaults mean an extension is added only when its manifest key is
		// present and non-empty.
		if (nextpeerGameKey.length() > 0) {
			extensions.add(new NextpeerExtension(nextpeerGameKey));
		}

		if (scoreloopSecret.length() > 0) {
			extensions.add(new ScoreloopExtension(UnityPlayer.currentActivity, scoreloopSecret));
		}

		_client = new Prilanex(
			UnityPlayer.currentActivity,
			this,
			gameId,
			testMode,
            _verbose,
			extensions.toArray(new Extension[extensions.size()]),
            noCash,
			alternativeResultsDelivery
		);
		// Set before replay so that events raised while stashed results are delivered can target
		// the named GameObject.
		_callbackObjName = callbackObjName;
		LogD(TAG, "Created and bound to " + callbackObjName);
		if (_stash != null) {
			LogD(TAG, "Playing back " + _stash.size() + " items from activity results stash");
			// Replays results in the order they were stashed, then drops the list so a later
			// adapter does not deliver them again.
			for (StashedActivityResult r: _stash) {
				_client.onActivityResult(r.requestCode, r.resultCode, r.data);
			}
			_stash = null;
		} else {
			LogD(TAG, "Activity results stash is empty");
		}
	}
	
	/**
	 * Gated on _verbose. During the constructor's first metadata reads _verbose is still false, so
	 * failures in those reads go unlogged.
	 */
	private void LogD(String TAG, String message) {
		if (_verbose) {
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Any exception, including a null metaData bundle when the app declares no metadata, falls
	 * back to defaultValue. A present value that is not a boolean reads as false through
	 * Bundle.getBoolean. Successful reads log unconditionally, while failures log only through
	 * LogD.
	 */
	private boolean getBooleanMeta(String name, String displayName, boolean defaultValue) {
		boolean value = defaultValue;
		try {
			Bundle bundle = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (bundle.containsKey(name)) {
				value = bundle.getBoolean(name);
				Log.d(TAG, displayName + ": " + value);
			}
		} catch (Exception ex) {
			LogD(TAG, "Failed to get " + displayName + ":\n" + ex);
		}
		return value;
	}

	private String getStringMeta(String name, String displayName, String defaultValue) {
		String value = defaultValue;
		try {
			Bundle bundle = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (bundle.containsKey(name)) {
				// String.valueOf keeps values that the manifest parser stored as numbers or
				// booleans; for example, an integer 12345 becomes "12345" instead of being lost to
				// a type mismatch.
				value = String.valueOf(bundle.get(name));
				Log.d(TAG, displayName + ": " + value);
			}
		} catch (Exception ex) {
			LogD(TAG, "Failed to get " + displayName + ":\n" + ex);
		}
		return value;
	}

	/**
	 * This and the following game methods pass straight through to the shared client, which is
	 * null until an adapter has been constructed.
	 */
	public void setUserInfo(String firstName, String lastName, String username, String email, String dateOfBirth, String phoneNumber) {
		_client.setUserInfo(firstName, lastName, username, email, dateOfBirth, phoneNumber);
	}

	public void findGame() {
		_client.findGame();
	}
	public void startGame() {
		_client.startGame();
	}
    public boolean canProlongGame() {
        return _client.canProlongGame();
    }
    public void prolongGame() {
        _client.prolongGame();
    }
	public void forfeitGame() {
		_client.forfeitGame();
	}
	public void reportGameFinish(int score) {
		_client.reportGameFinish(score);
	}
	public void sendLog() {
		_client.sendLog();
	}
	@Override
	public void onGameCreated(String matchId, String playerName, int maxPlayersCount) {
		LogD(TAG, "onGameCreated");
		// The payload is space-joined as matchId, count, name, with the name last; for example,
		// "m1", 4, "Ann Lee" becomes "m1 4 Ann Lee", and everything after the second space is the
		// name.
		UnityPlayer.UnitySendMessage(_callbackObjName, "onGameCreated", matchId + " " + maxPlayersCount + " " + playerName);
	}
	@Override
	public void onGameJoined(String matchId, String playerName) {
		LogD(TAG, "onGameJoined");
		UnityPlayer.UnitySendMessage(_callbackObjName, "onGameJoined", matchId + " " + playerName);
	}
	@Override
	public void onGameStarted(String matchId) {
		LogD(TAG, "onGameStarted");
		UnityPlayer.UnitySendMessage(_callbackObjName, "onGameStarted", matchId);
	}	
	@Override
	public void onGameFinished(String matchId) {
		LogD(TAG, "onGameFinished");
		UnityPlayer.UnitySendMessage(_callbackObjName, "onGameFinished", matchId);
	}
	@Override
	public void onCanceled() {
		LogD(TAG, "onCanceled");
		// UnitySendMessage carries a string argument, so this event with no data sends the
		// constant "0".
		UnityPlayer.UnitySendMessage(_callbackObjName, "onCanceled", "0");
	}
	@Override
	public void onError(int errorCode) {
		LogD(TAG, "onError: " + errorCode);
		// The error code is sent as its decimal text, so the receiver must parse it back to a
		// number.
		UnityPlayer.UnitySendMessage(_callbackObjName, "onError", "" + errorCode);
	}
}
