package co.prilanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import co.prilanex.android.client.WebUi;
import co.prilanex.android.unityadapter.UnityAdapter;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import server.PrilanexServer;

public class UnityAdapterTest extends SdkTest {
	/**
	 * The lobby's start path expected for game g7 at the fix of 51.5, -0.25 that SdkTest sets.
	 */
	private static final String HOME = "/mobile/home?game_id=g7&lat=51.5&lng=-0.25";

	@Test
	public void createsTheClientFromTheManifestMetaData() {
		meta.putString("co.prilanex.NEXTPEER_GAME_KEY", "np-key");
		// Both extensions are given, to check which one plays for fun.
		meta.putString("co.prilanex.SCORELOOP_SECRET", "sl-secret");
		findGameAndFollow(newAdapter(), "prilanex://play-for-fun");
		// Scoreloop is initialized when the client is built, even though it isn't the one chosen.
		assertTrue(printed().contains("Scoreloop.init(sl-secret)"));
		// Nextpeer comes first, so it plays for fun; test mode stays on by default.
		assertTrue(printed().contains("Nextpeer.launch(np-key)"));
		assertFalse(printed().contains("Scoreloop.showGames()"));
		assertEquals("Game.onCanceled(0)", sent().get(0));
		// The first request any client makes is for the routes.
		assertEquals("GET /mobile/routes", server.requests.get(0));

		// Turning test mode off is expected to point the lobby at the production server.
		meta.putBoolean("co.prilanex.TEST_MODE", false);
		newAdapter().findGame();
		// When the extra is missing, -1 makes the check fail instead of matching a default.
		assertEquals(WebUi.SERVER_PRODUCTION, nextLobby().intent.getIntExtra("PrilaNexServer", -1));

		// The platform reads a numeric manifest value as a number.
		meta.putInt("co.prilanex.NEXTPEER_GAME_KEY", 12345);
		findGameAndFollow(newAdapter(), "prilanex://play-for-fun");
		assertTrue(printed().contains("Nextpeer.launch(12345)"));
	}

	@Test
	public void stashesResultsUntilAnAdapterExists() {
		// Saves the lobby's result for a client that no longer exists.
		newAdapter().findGame();
		ShadowActivity.IntentForResult lobby = nextLobby();
		WebUi ui = open(lobby);
		follow(ui, "prilanex://waiting-room?match_id=m1&secret=s1&player_name=Jo Smith&player_index=0&max_players=2");
		// The game was restarted while the lobby was open: its result comes before any adapter.
		ReflectionHelpers.setStaticField(UnityAdapter.class, "_client", null);
		returnToGame(lobby, ui);
		// A result with no adapter must send nothing yet.
		assertTrue(sent().isEmpty());
		newAdapter();
		// The stashed result is expected to reach the game as soon as the next adapter is created.
		assertEquals("[Game.onGameCreated(m1 2 Jo Smith)]", sent().toString());
	}

	@Test
	public void eachLobbyLinkEndsTheLobbyOnceAndBecomesItsEvent() {
		// Each row holds a link, the result code WebUi must finish with, and the one line the game
		// must then receive. A null line means no event and a new lobby. Hyphenated and
		// underscored spellings are expected to behave alike.
		String[][] links = {
			{"prilanex://waiting-room?match_id=m1&secret=s1&player_name=Jo Smith&player_index=0&max_players=2", "8", "Game.onGameCreated(m1 2 Jo Smith)"},
			{"prilanex://waiting-room?match_id=m2&secret=s2&player_name=Al&player_index=1&max_players=3", "8", "Game.onGameJoined(m2 Al)"},
			{"prilanex://waiting-room?match_id=m2", "2", "Game.onError(2)"},
			{"prilanex://play?match_id=m3&secret=s3", "1", "Game.onGameStarted(m3)"},
			{"prilanex://play?secret=s3", "2", "Game.onError(2)"},
			{"prilanex://close", "0", "Game.onCanceled(0)"},
			{"prilanex://play-for-fun", "6", "Game.onCanceled(0)"},
			{"prilanex://play_for_fun", "6", "Game.onCanceled(0)"},
			{"prilanex://open-cash-game", "7", "Game.onCanceled(0)"},
			{"prilanex://open_cash_game", "7", "Game.onCanceled(0)"},
			{"prilanex://location-denied", "3", "Game.onError(3)"},
			{"prilanex://location_denied", "3", "Game.onError(3)"},
			{"prilanex://cannot-prolong-match", "4", "Game.onError(4)"},
			{"prilanex://cannot_prolong_match", "4", "Game.onError(4)"},
			{"prilanex://play-again", "5", null},
			{"prilanex://play_again", "5", null},
		};
		UnityAdapter adapter = newAdapter();
		for (String[] link : links) {
			adapter.findGame();
			ShadowActivity.IntentForResult lobby = nextLobby();
			WebUi ui = open(lobby);
			int before = sent().size();
			// The link must be taken by the client, not loaded as a page.
			assertTrue(link[0], follow(ui, link[0]));
			// A second link, close, must not replace the first link's result code.
			follow(ui, "prilanex://close");
			assertTrue(link[0], ui.isFinishing());
			assertEquals(link[0], Integer.parseInt(link[1]), shadowOf(ui).getResultCode());
			returnToGame(lobby, ui);
			// A location-denied result also shows a notice, which is waited for before the sent
			// lines are checked.
			if (link[1].equals("3")) {
				waitForDialog("Prilanex is unavailable in your current location. Please see our Terms & Conditions for more information on geographical restrictions.");
			}
			if (link[2] != null) {
				assertEquals(link[0], link[2], sent().get(before));
				// Exactly one line per lobby visit, so the result was handled only once.
				assertEquals(link[0], before + 1, sent().size());
			} else {
				// Playing again looks for another game.
				assertEquals(link[0], before, sent().size());
				nextLobby();
			}
		}
	}

	@Test
	public void findGameOpensTheLobbyWithThePlayerAndLocation() {
		UnityAdapter adapter = newAdapter();
		adapter.setUserInfo("Jo", "Smith", "jos", "jo@example.com", "1990-01-02", "555");
		adapter.findGame();
		ShadowActivity.IntentForResult lobby = nextLobby();
		Intent intent = lobby.intent;
		assertEquals(1, intent.getIntExtra("Action", -1));
		assertEquals("g7", intent.getStringExtra("GameId"));
		assertEquals(game.getPackageName(), intent.getStringExtra("BundleId"));
		assertEquals(WebUi.SERVER_SANDBOX, intent.getIntExtra("PrilaNexServer", -1));
		// No NO_CASH meta-data is set here, and the lobby is expected to get NoCash true.
		assertTrue(intent.getBooleanExtra("NoCash", false));
		assertFalse(intent.getBooleanExtra("PrilaNexAlternativeResultDelivery", true));
		assertTrue(intent.getStringExtra("WebUiUrls").contains("ready_path"));
		String url = loaded(open(lobby));
		// The user info and location are expected as query parameters in this order, with the at
		// sign in the email percent-encoded.
		assertTrue(url, url.startsWith(WebUi.SANDBOX_HOST + HOME + "&first_name=Jo&last_name=Smith&username=jos"
			+ "&date_of_birth=1990-01-02&mobile_phone=555&email=jo%40example.com&device[phone_number]=555"));
		assertTrue(url, url.contains("&bundle_id=" + game.getPackageName() + "&cash=false&installed_cash_game=false&page=download"));
	}

	@Test
	public void findGameAsksToActivateOrSkipADisabledLocation() {
		// With GPS off and the passive provider ignored, findGame has no provider left.
		shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		UnityAdapter adapter = newAdapter();
		adapter.findGame();
		waitForDialog("Location services are not active. Please be sure that location services are active on your phone to play for cash.")
			.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Activate should open the platform's location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
		adapter.findGame();
		waitForDialog("Location services are not active. Please be sure that location services are active on your phone to play for cash.")
			.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Skip opens the lobby with no location extra.
		assertNull(nextLobby().intent.getExtras().get("Location"));
	}

	@Test
	public void findGameWaitsForALocationAndOffersRetryOrSkip() {
		LocationManager locations = (LocationManager) game.getSystemService(Context.LOCATION_SERVICE);
		// Clearing GPS's last fix makes findGame wait for a new one.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		UnityAdapter adapter = newAdapter();
		adapter.findGame();
		assertEquals("Retrieving your location...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Advancing 30 seconds reaches the client's location timeout.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		AlertDialog unavailable = waitForDialog("Your location cannot be determined. Please be sure that location services are active on your phone to play for cash.");
		// The first dialog shown, the progress dialog, must be dismissed once the timeout dialog
		// appears.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		// Retry runs findGame again, which waits for the next fix.
		unavailable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.8);
		location.setLongitude(2.3);
		shadowOf(locations).simulateLocation(location);
		// The lobby must carry the new fix at 48.8, not the one from setUp.
		Location sent = (Location) nextLobby().intent.getExtras().get("Location");
		assertEquals(48.8, sent.getLatitude(), 0);
	}

	@Test
	public void noNetworkOffersRetryOrReturn() {
		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network means the client makes no routes request.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		newAdapter().findGame();
		AlertDialog dialog = waitForDialog("You failed to connect to the prilanex network. Please check your internet connection and try again.");
		assertEquals("Return", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[Game.onCanceled(0)]", sent().toString());
		// Return ends the attempt before any request reaches the server.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void anUnavailableServerOffersRetryOrReturn() throws Exception {
		// A stopped server makes the routes request fail, which shows the unavailable dialog.
		server.stop();
		UnityAdapter adapter = newAdapter();
		adapter.findGame();
		String unavailable = "The prilanex service is temporarily unavailable. Please try again later.";
		waitForDialog(unavailable).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[Game.onCanceled(0)]", sent().toString());
		adapter.findGame();
		AlertDialog dialog = waitForDialog(unavailable);
		// A new server is started before retry, so the retried request succeeds.
		server = new PrilanexServer();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		nextLobby();
		// The new server must see exactly one request: the retried routes fetch.
		assertEquals("[GET /mobile/routes]", server.requests.toString());
	}

	@Test
	public void startGameAsksTheServerIfThePlayerIsReady() {
		// Player index 1 joins an existing match, so nothing is stashed yet.
		UnityAdapter adapter = findGameAndFollow(newAdapter(), "prilanex://waiting-room?match_id=m5&secret=s5&player_name=Jo&player_index=1&max_players=2");
		assertFalse(adapter.canProlongGame());
		adapter.startGame();
		waitForSent("Game.onGameStarted(m5)");
		assertTrue(server.requests.contains("GET /mobile/matches/m5/ready"));
		// Only a ready answer from startGame stashes the match.
		assertTrue(adapter.canProlongGame());

		// A broken server must make startGame report onError(10).
		server.broke = true;
		adapter.startGame();
		waitForSent("Game.onError(10)");
	}

	@Test
	public void prolongGamePutsToTheServerForANewSecret() {
		// A play link starts the match at once and stashes it.
		UnityAdapter adapter = findGameAndFollow(newAdapter(), "prilanex://play?match_id=m6&secret=s0");
		assertTrue(adapter.canProlongGame());
		adapter.prolongGame();
		ShadowActivity.IntentForResult lobby = nextLobby();
		// The lobby carries the secret the play link gave.
		assertEquals("s0", lobby.intent.getStringExtra("Secret"));
		WebUi ui = open(lobby);
		// The prolong lobby is expected to finish on its own, without any link being followed.
		waitFor(() -> ui.isFinishing());
		returnToGame(lobby, ui);
		assertEquals("Game.onGameStarted(m6)", sent().get(1));
		assertEquals("PUT /mobile/matches/m6/prolong", server.requests.get(1));

		// The new secret goes with the next request.
		server.broke = true;
		adapter.prolongGame();
		lobby = nextLobby();
		// The secret from the first prolong's result is expected to be kept and sent with this
		// one.
		assertEquals("s1", lobby.intent.getStringExtra("Secret"));
		WebUi refused = open(lobby);
		waitFor(() -> refused.isFinishing());
		returnToGame(lobby, refused);
		assertEquals("Game.onError(4)", sent().get(2));
		// A refused prolong leaves the match stashed.
		assertTrue(adapter.canProlongGame());
	}

	@Test
	public void forfeitAndReportPostTheResultThenFinishTheMatch() {
		UnityAdapter adapter = findGameAndFollow(newAdapter(), "prilanex://play?match_id=m8&secret=s8");
		adapter.forfeitGame();
		assertPostedThenFinished("match_score[score]=forfeit&match_score[secret]=s8", "Game.onGameFinished(m8)");
		// A forfeit that has been closed ends the match, so nothing is left to prolong.
		assertFalse(adapter.canProlongGame());

		findGameAndFollow(adapter, "prilanex://play?match_id=m9&secret=s+9");
		adapter.reportGameFinish(1234);
		// The plus sign in the link's secret must reach the post as %2B. A finish report also
		// posts an empty userdata field, while the forfeit above posts none.
		assertPostedThenFinished("match_score[score]=1234&match_score[secret]=s%2B9&match_score[userdata]=", "Game.onGameFinished(m9)");
	}

	private void assertPostedThenFinished(String postData, String finished) {
		ShadowActivity.IntentForResult lobby = nextLobby();
		WebUi ui = open(lobby);
		// The shadow keeps what WebUi posted on opening, since the post is never sent.
		PostingWebView posted = Shadow.extract(webView(ui));
		// The result is posted under the match id that the lobby intent carried.
		assertTrue(posted.postedUrl, posted.postedUrl.endsWith("/mobile/matches/" + lobby.intent.getStringExtra("MatchId") + "/result"));
		assertEquals(postData, new String(posted.postedData, StandardCharsets.UTF_8));
		follow(ui, "prilanex://close");
		returnToGame(lobby, ui);
		// The last line sent must be the finish event, coming after the lobby closes.
		assertEquals(finished, sent().get(sent().size() - 1));
	}

	@Test
	public void sendLogSharesTheClientLog() {
		newAdapter().sendLog();
		Intent chooser = shadowOf(game).getNextStartedActivity();
		// The chooser wraps the send intent, which is taken out here.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		// The client's creation line must already be in the log when it is shared.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Created for game g7 on " + WebUi.SANDBOX_HOST));

		// The manifest can turn the caller's debug log off.
		meta.putBoolean("co.prilanex.LOG_ENABLED", false);
		UnityAdapter quiet = newAdapter();
		quiet.findGame();
		quiet.sendLog();
		send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With logging off in the manifest, the routes-fetch line must not reach the log file.
		assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("Fetching routes"));
	}
}
