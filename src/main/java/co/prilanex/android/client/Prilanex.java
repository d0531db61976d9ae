/*
 * The client behind the game's calls. It first fetches the server's routes once, then gets a
 * location, then opens the lobby activity WebUi for result, and turns each result into one
 * EventsListener call. Every lobby launch and startGame goes through withRoutes, which caches the
 * routes or offers a retry or return dialog. The id of a match in progress is kept in private
 * shared preferences between setInProgress and endMatch, so canProlongGame holds across restarts.
 * The match's secret is kept only in memory. Results arrive either through onActivityResult or,
 * with alternative delivery, through a local broadcast; never through both.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The client a game creates: it fetches the server's routes, asks for the player's location, opens
 * the lobby (WebUi) and turns the lobby's results into events for the game.
 */
public class Prilanex {
	static final String TAG = "PrilaNex";
	private static final int REQUEST_WEB_UI = 8226;
	/**
	 * At 30000 ms, the timeout that findGame waits for a fresh location fix before offering retry
	 * or skip.
	 */
	private static final long LOCATION_TIMEOUT_MS = 30000;

	private Activity _activity;
	private EventsListener _listener;
	private String _gameId;
	private int _server;
	private boolean _verbose;
	private Extension[] _extensions;
	private boolean _noCash;
	private boolean _alternativeResultDelivery;
	/**
	 * Null until the first successful routes request; after that, withRoutes reuses it and never
	 * fetches again.
	 */
	private JSONObject _routes;
	/**
	 * Merged into every lobby intent; setUserInfo overwrites the same keys on each call.
	 */
	private Bundle _userInfo = new Bundle();
	private String _matchId;
	/**
	 * Set only by keepMatch and never restored from preferences, so after a restart it is null
	 * until a new lobby result arrives.
	 */
	private String _secret;

	public Prilanex(Activity activity, EventsListener listener, String gameId, boolean testMode, boolean verbose,
			Extension[] extensions, boolean noCash, boolean alternativeResultDelivery) {
		_activity = activity;
		_listener = listener;
		_gameId = gameId;
		_server = testMode ? WebUi.SERVER_SANDBOX : WebUi.SERVER_PRODUCTION;
		_verbose = verbose;
		_extensions = extensions;
		_noCash = noCash;
		_alternativeResultDelivery = alternativeResultDelivery;
		// Restores the stashed match id, so prolonging or finishing can refer to a match started
		// before the process was recreated.
		_matchId = matchPrefs().getString(Ui.STASHED_MATCH_ID, null);
		LogD(TAG, "Created for game " + gameId + " on " + WebUi.getHost(_server));
		// Results are then broadcast as ACTION_SEND on the local broadcast manager instead of
		// being set on the activity. Stored results are discarded before being handled, so a
		// re-sent result isn't handled twice.
		if (alternativeResultDelivery) {
			LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					WebUi.discardResults(context);
					handleResult(intent);
				}
			}, new IntentFilter(Intent.ACTION_SEND));
			// Comes after registering, so any result broadcast it triggers finds the receiver
			// above; local broadcasts with no receiver are dropped.
			WebUi.reSendResults(activity);
		}
	}

	/**
	 * Writes only in verbose mode, so a non-verbose client adds nothing to the shared log file.
	 */
	private void LogD(String TAG, String message) {
		if (_verbose) {
			CpLog.d(_activity, TAG, message);
		}
	}

	/**
	 * The stashed match id's only store; its presence is what canProlongGame checks.
	 */
	private SharedPreferences matchPrefs() {
		return _activity.getSharedPreferences(Ui.PRILANEX_MATCH_IN_PROGRESS_PREFS, Context.MODE_PRIVATE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With alternative delivery the result comes by broadcast, and the lobby sets none here.
		if (requestCode != REQUEST_WEB_UI || _alternativeResultDelivery) {
			return;
		}
		// Missing data becomes an empty intent, so handleResult's defaults apply. The result is
		// RESULT_CLOSED and the action is ACTION_NONE, so a lobby left without a result reports
		// onCanceled.
		handleResult(data != null ? data : new Intent());
	}

	public void setUserInfo(String firstName, String lastName, String username, String email, String dateOfBirth, String phoneNumber) {
		_userInfo.putString(Ui.EXTRA_FIRST_NAME_OVERRIDE, firstName);
		_userInfo.putString(Ui.EXTRA_LAST_NAME_OVERRIDE, lastName);
		_userInfo.putString(Ui.EXTRA_USERNAME_OVERRIDE, username);
		_userInfo.putString(Ui.EXTRA_EMAIL_OVERRIDE, email);
		_userInfo.putString(Ui.EXTRA_DATE_OF_BIRTH_OVERRIDE, dateOfBirth);
		_userInfo.putString(Ui.EXTRA_PHONE_NUMBER_OVERRIDE, phoneNumber);
	}

	/**
	 * Asks for the player's location first, then opens the lobby to find a match.
	 */
	public void findGame() {
		final LocationManager manager = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
		// Copied because the list is changed below.
		final List<String> providers = new ArrayList<String>(manager.getProviders(true));
		// The passive provider only relays fixes that other providers are asked for, so it can't
		// be the one asked for a fix.
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		if (providers.isEmpty()) {
			LogD(TAG, "No location provider is enabled");
			// Activate opens the location settings and leaves the game waiting. Skip opens the
			// lobby with no location.
			showDialog(Ui.ERROR_MESSAGE_LOCATION_DISABLED, Ui.BUTTON_LOCATION_DISABLED_ACTIVATE, new Runnable() {
				public void run() {
					_activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}, Ui.BUTTON_LOCATION_DISABLED_SKIP, findGameAt(null));
			return;
		}
		// The first provider that already has a last known fix is used at once, and no dialog is
		// shown.
		for (String provider : providers) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null) {
				findGameAt(location).run();
				return;
			}
		}
		// Only the first enabled provider is asked. The progress dialog can't be cancelled, so the
		// fix or the timeout ends it.
		LogD(TAG, "Waiting for a location from " + providers.get(0));
		final ProgressDialog progress = ProgressDialog.show(_activity, "", Ui.PROGRESS_MESSAGE_LOCATION_FETCH, true, false);
		final Handler handler = new Handler(Looper.getMainLooper());
		final LocationListener listener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Cancels the pending timeout, so it can't also fire and show a dialog after the
				// lobby has opened.
				handler.removeCallbacksAndMessages(null);
				progress.dismiss();
				findGameAt(location).run();
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};
		manager.requestSingleUpdate(providers.get(0), listener, Looper.getMainLooper());
		// If no fix arrives in time, stops listening and dismisses the progress dialog. Retry
		// reruns findGame from the start; skip opens the lobby without a location.
		handler.postDelayed(new Runnable() {
			public void run() {
				manager.removeUpdates(listener);
				progress.dismiss();
				showDialog(Ui.ERROR_MESSAGE_LOCATION_UNAVAILABLE, Ui.BUTTON_LOCATION_UNAVAILABLE_RETRY, new Runnable() {
					public void run() {
						findGame();
					}
				}, Ui.BUTTON_LOCATION_UNAVAILABLE_SKIP, findGameAt(null));
			}
		}, LOCATION_TIMEOUT_MS);
	}

	/**
	 * Wrapped in a Runnable so the same step can be run directly or used as a dialog button's
	 * action; the location may be null.
	 */
	private Runnable findGameAt(final Location location) {
		return new Runnable() {
			public void run() {
				openLobby(Ui.ACTION_FIND_GAME, location, 0);
			}
		};
	}

	/**
	 * Asks the server whether the stored match can start, using the ready URL built from the
	 * routes and the current match id.
	 */
	public void startGame() {
		withRoutes(new Runnable() {
			public void run() {
				final String url = WebUi.makeStartGameUrl(_routes, _server, _matchId);
				// Read on the main thread before the background request, so the request carries
				// the lobby WebView's session for the server host.
				final String cookie = CookieManager.getInstance().getCookie(WebUi.getHost(_server));
				LogD(TAG, "Starting game: " + url);
				new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... args) {
						try {
							HttpGet request = new HttpGet(url);
							if (cookie != null) {
								request.setHeader("Cookie", cookie);
							}
							HttpClient client = new DefaultHttpClient();
							// Redirects are turned off so the redirect target itself can be
							// checked for exit markers; with no Location header, the request URL
							// is checked instead.
							client.getParams().setParameter("http.protocol.handle-redirects", false);
							Header location = client.execute(request).getFirstHeader("Location");
							return WebUi.checkStartGameExitMarkers(location != null ? location.getValue() : url);
						} catch (Exception e) {
							LogD(TAG, "Start game request failed: " + e);
							// Any network or parsing failure becomes one page-load error code,
							// which reaches the game through onError.
							return WebUi.RESULT_PAGE_LOAD_ERROR;
						}
					}

					@Override
					protected void onPostExecute(Integer result) {
						// Only the ready result stashes the match and reports onGameStarted; any
						// other code goes to onError unchanged.
						if (result == WebUi.RESULT_SYNC_GAME_READY) {
							setInProgress();
							_listener.onGameStarted(_matchId);
						} else {
							_listener.onError(result);
						}
					}
				}.execute();
			}
		});
	}

	public boolean canProlongGame() {
		// True from setInProgress until endMatch removes the key, even across process restarts.
		return matchPrefs().contains(Ui.STASHED_MATCH_ID);
	}

	public void prolongGame() {
		// Prolong and forfeit send score 0; like reportGameFinish, they carry the current match id
		// and secret.
		openLobby(Ui.ACTION_PROLONG_GAME, null, 0);
	}

	public void forfeitGame() {
		openLobby(Ui.ACTION_FORFEIT_GAME, null, 0);
	}

	public void reportGameFinish(int score) {
		openLobby(Ui.ACTION_REPORT_GAME_FINISH, null, score);
	}

	public void sendLog() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// The whole log file goes in as text, or an empty string when there is none.
		send.putExtra(Intent.EXTRA_TEXT, CpLog.read(_activity));
		_activity.startActivity(Intent.createChooser(send, null));
	}

	private void setInProgress() {
		matchPrefs().edit().putString(Ui.STASHED_MATCH_ID, _matchId).apply();
	}

	private void keepMatch(Intent data) {
		// Both values are overwritten, and become null when the result lacks these extras.
		_matchId = data.getStringExtra(Ui.EXTRA_MATCH_ID);
		_secret = data.getStringExtra(Ui.EXTRA_SECRET);
	}

	private void endMatch() {
		// The stash is removed before the game is told, so canProlongGame is already false inside
		// onGameFinished. _matchId itself stays in memory.
		matchPrefs().edit().remove(Ui.STASHED_MATCH_ID).apply();
		_listener.onGameFinished(_matchId);
	}

	private void openLobby(final int action, final Location location, final int score) {
		// Every lobby needs the routes, which it receives as JSON text, so the launch waits for
		// withRoutes.
		withRoutes(new Runnable() {
			public void run() {
				Intent intent = new Intent(_activity, WebUi.class);
				intent.putExtra(Ui.EXTRA_ACTION, action);
				intent.putExtra(Ui.EXTRA_GAME_ID, _gameId);
				intent.putExtra(Ui.EXTRA_BUNDLE_ID, _activity.getPackageName());
				intent.putExtra(Ui.EXTRA_SERVER, _server);
				intent.putExtra(Ui.EXTRA_VERBOSE, _verbose);
				intent.putExtra(Ui.EXTRA_ALTERNATIVE_RESULT_DELIVERY, _alternativeResultDelivery);
				intent.putExtra(Ui.EXTRA_NO_CASH, _noCash);
				// Checked on each launch, so a cash extension installed since the last launch is
				// seen.
				intent.putExtra(Ui.EXTRA_HAS_CASH_EXTENSION, Ui.isCashIntentAvailable(_activity));
				intent.putExtra(Ui.EXTRA_FINGERPRINT, fingerprint());
				intent.putExtra(Ui.EXTRA_LOCATION, location);
				intent.putExtra(Ui.EXTRA_WEB_UI_URLS, _routes.toString());
				intent.putExtra(Ui.EXTRA_DEVICE_ID, Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID));
				intent.putExtras(_userInfo);
				// A new search has no match yet. Every other action carries the match id, its
				// secret, the score and an empty userdata.
				if (action != Ui.ACTION_FIND_GAME) {
					intent.putExtra(Ui.EXTRA_MATCH_ID, _matchId);
					intent.putExtra(Ui.EXTRA_SECRET, _secret);
					intent.putExtra(Ui.EXTRA_SCORE, score);
					intent.putExtra(Ui.EXTRA_USERDATA, "");
				}
				LogD(TAG, "Opening the lobby, action " + action);
				// The result returns through onActivityResult with this request code, or through
				// the local broadcast when alternative delivery is on.
				_activity.startActivityForResult(intent, REQUEST_WEB_UI);
			}
		});
	}

	/**
	 * The signing certificate's SHA-1 as "AB:CD:...", or "" when it can't be read.
	 */
	private String fingerprint() {
		try {
			Signature[] signatures = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			StringBuilder fingerprint = new StringBuilder();
			// Only the first signature is used. Each digest byte becomes two upper-case hex
			// digits; for bytes 0xAB and 0x0C the result is "AB:0C".
			for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
				// Adds a colon only before bytes after the first, so the string never starts or
				// ends with one.
				fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02X", b));
			}
			return fingerprint.toString();
		} catch (Exception e) {
			LogD(TAG, "Failed to read the signing certificate: " + e);
			return "";
		}
	}

	/**
	 * Fetches the routes once, with a dialog to retry or return when there is no network or the
	 * server doesn't answer.
	 */
	private void withRoutes(final Runnable next) {
		if (_routes != null) {
			// Cached routes run the next step at once, on the caller's thread.
			next.run();
			return;
		}
		NetworkInfo network = ((ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no connected network, no request is made; the dialog's retry comes back here.
		if (network == null || !network.isConnected()) {
			showRetryDialog(Ui.ERROR_MESSAGE_NO_INTERNET, Ui.BUTTON_NO_INTERNET_RETRY, Ui.BUTTON_NO_INTERNET_RETURN, next);
			return;
		}
		final String url = WebUi.getHost(_server) + WebUi.ROUTES_PATH;
		LogD(TAG, "Fetching routes: " + url);
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... args) {
				try {
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
					// Only status 200 counts. Any other status, a failed request or a body that
					// isn't a JSON object all give null.
					if (response.getStatusLine().getStatusCode() == 200) {
						return new JSONObject(EntityUtils.toString(response.getEntity()));
					}
					LogD(TAG, "Routes request answered " + response.getStatusLine());
				} catch (Exception e) {
					LogD(TAG, "Routes request failed: " + e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject routes) {
				if (routes == null) {
					// The next step is kept, so retry resumes exactly where the routes were
					// needed.
					showRetryDialog(Ui.ERROR_MESSAGE_PRILANEX_UNAVAILABLE, Ui.BUTTON_PRILANEX_UNAVAILABLE_RETRY, Ui.BUTTON_PRILANEX_UNAVAILABLE_RETURN, next);
				} else {
					_routes = routes;
					next.run();
				}
			}
		}.execute();
	}

	/**
	 * Retry calls withRoutes again with the same next step, so it checks the network afresh.
	 * Return ends the attempt with onCanceled.
	 */
	private void showRetryDialog(String message, String retry, String returnButton, final Runnable next) {
		showDialog(message, retry, new Runnable() {
			public void run() {
				withRoutes(next);
			}
		}, returnButton, new Runnable() {
			public void run() {
				_listener.onCanceled();
			}
		});
	}

	/**
	 * The dialog can't be dismissed by back or an outside tap, so one of its two buttons always
	 * decides what happens next.
	 */
	private void showDialog(String message, String positive, final Runnable onPositive, String negative, final Runnable onNegative) {
		new AlertDialog.Builder(_activity)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onPositive.run();
				}
			})
			.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onNegative.run();
				}
			})
			.show();
	}

	private void handleResult(Intent data) {
		// A result without extras counts as closed with no action.
		int result = data.getIntExtra(Ui.EXTRA_RESULT, WebUi.RESULT_CLOSED);
		int action = data.getIntExtra(Ui.EXTRA_ACTION, Ui.ACTION_NONE);
		// Only a closed or play-again result from a finish report or forfeit ends the stashed
		// match.
		boolean matchEnds = (action == Ui.ACTION_REPORT_GAME_FINISH || action == Ui.ACTION_FORFEIT_GAME);
		LogD(TAG, "Lobby result " + result + " for action " + action);
		switch (result) {
			case WebUi.RESULT_SYNC_GAME_FOUND:
				keepMatch(data);
				String playerName = data.getStringExtra(Ui.EXTRA_PLAYER_NAME);
				// A missing player index counts as 0, so the player is reported as the match's
				// creator, with the match's player limit.
				if (data.getIntExtra(Ui.EXTRA_PLAYER_INDEX, 0) == 0) {
					_listener.onGameCreated(_matchId, playerName, data.getIntExtra(Ui.EXTRA_MAX_PLAYERS, 0));
				} else {
					_listener.onGameJoined(_matchId, playerName);
				}
				break;
			case WebUi.RESULT_ASYNC_GAME_READY:
				keepMatch(data);
				// An asynchronous match is ready straight from the lobby, so it is stashed and
				// started here without startGame.
				setInProgress();
				_listener.onGameStarted(_matchId);
				break;
			case WebUi.RESULT_CLOSED:
				if (matchEnds) {
					endMatch();
				} else {
					_listener.onCanceled();
				}
				break;
			case WebUi.RESULT_PLAY_AGAIN:
				// Reports onGameFinished for a match that was reported or forfeited, then starts a
				// whole new search; otherwise play again sends no event.
				if (matchEnds) {
					endMatch();
				}
				findGame();
				break;
			case WebUi.RESULT_PLAY_FOR_FUN:
				// Only the first extension is used. Without one, the player simply returns to the
				// game.
				if (_extensions.length > 0) {
					_extensions[0].playForFun(_activity);
				}
				_listener.onCanceled();
				break;
			case WebUi.RESULT_OPEN_CASH_GAME:
				if (Ui.isCashIntentAvailable(_activity)) {
					// Starts an activity by the action built from the package name and the suffix;
					// the game still gets onCanceled either way.
					_activity.startActivity(new Intent(_activity.getPackageName() + Ui.CASH_EXTENSION_ACTION_SUFFIX));
				}
				_listener.onCanceled();
				break;
			case WebUi.RESULT_LOCATION_DENIED:
				// The player sees an OK-only notice while the game gets onError with the same
				// result code.
				new AlertDialog.Builder(_activity).setMessage(Ui.ERROR_MESSAGE_LOCATION_DENIED).setPositiveButton(android.R.string.ok, null).show();
				_listener.onError(result);
				break;
			default:
				_listener.onError(result);
		}
	}
}
