package co.prilanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.prilanex.android.client.WebUi;
import co.prilanex.android.unityadapter.UnityAdapter;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import server.PrilanexServer;

/**
 * Plays Unity's part for the tests: the game's activity and manifest meta-data, the adapter it
 * creates, and what reaches the GameObject. A lobby page's part is played by following its links
 * through WebUi's own WebView client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public abstract class SdkTest {
	protected static final String OBJECT = "Game";
	protected GameActivity game;
	/**
	 * Becomes the application's meta-data in setUpGame, so later puts from a test still reach any
	 * adapter created afterwards.
	 */
	protected Bundle meta = new Bundle();
	protected PrilanexServer server;
	private PrintStream _stdout = System.out;
	private ByteArrayOutputStream _printed = new ByteArrayOutputStream();

	@Before
	public void setUpGame() throws Exception {
		server = new PrilanexServer();
		// Each test is a fresh game process: no adapter, client or broadcast manager yet.
		ReflectionHelpers.setStaticField(UnityAdapter.class, "_client", null);
		// Also clears results kept from an earlier test, which a new adapter in this test would
		// otherwise receive.
		ReflectionHelpers.setStaticField(UnityAdapter.class, "_stash", null);
		// Drops the broadcast manager, so receivers registered in an earlier test get no
		// broadcasts from this one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Unity's bridge reads this static field to find the game's activity.
		UnityPlayer.currentActivity = game;
		// The game's manifest: its meta-data, and the target SDK that games have now.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = meta;
		game.getApplicationInfo().targetSdkVersion = 34;
		// Every test's game id is g7, which the lobby URL and the log lines are expected to carry.
		meta.putString("co.prilanex.GAME_ID", "g7");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(51.5);
		location.setLongitude(-0.25);
		// Gives GPS a last known fix at 51.5, -0.25, so findGame opens the lobby at once unless a
		// test clears it.
		shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Every printed line is kept for printed() and also echoed to the real output. Only
		// println(String) is echoed; other print calls reach only the buffer.
		System.setOut(new PrintStream(_printed, true) {
			@Override
			public void println(String line) {
				super.println(line);
				_stdout.println(line);
			}
		});
	}

	@After
	public void tearDownGame() {
		System.setOut(_stdout);
		// Stopped after each test; a test that replaced the server stops its replacement.
		server.stop();
	}

	protected UnityAdapter newAdapter() {
		return new UnityAdapter(OBJECT, true);
	}

	/** What was printed since the test began: UnitySendMessage's and the extensions' lines. */
	protected List<String> printed() {
		// Splits the whole buffer on newlines and drops empty lines; "a\n\nb\n" gives [a, b].
		List<String> lines = new ArrayList<>();
		for (String line : _printed.toString().split("\n")) {
			if (line.length() > 0) {
				lines.add(line);
			}
		}
		return lines;
	}

	protected List<String> sent() {
		List<String> lines = new ArrayList<>();
		for (String line : printed()) {
			// Only lines starting "Game." count as messages to the game object; other printed
			// lines are left out.
			if (line.startsWith(OBJECT + ".")) {
				lines.add(line);
			}
		}
		return lines;
	}

	protected void waitFor(BooleanSupplier condition) {
		// The 20-second limit is measured in wall time, and overrunning it fails the test with
		// "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs posted main-thread work, such as background tasks' onPostExecute and dialog
			// clicks, between checks.
			ShadowLooper.idleMainLooper();
			// Gives background threads, such as the routes request and the server, a chance to
			// run.
			Thread.yield();
		}
	}

	protected void waitForSent(String line) {
		waitFor(() -> sent().contains(line));
	}

	protected AlertDialog waitForDialog(String message) {
		// Waits until the latest dialog is showing with exactly this message; an older dialog with
		// the same text doesn't count.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
			&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The lobby the client opens next, as the game saw it started. */
	protected ShadowActivity.IntentForResult nextLobby() {
		waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		// Takes the started activity off the queue, so the next call waits for the following
		// lobby.
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// Fails at once if the client started anything other than WebUi.
		assertEquals(WebUi.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	protected WebUi open(ShadowActivity.IntentForResult lobby) {
		return Robolectric.buildActivity(WebUi.class, lobby.intent).setup().get();
	}

	protected static WebView webView(WebUi ui) {
		// Expects WebUi's WebView to be the first child of the activity's content frame.
		return (WebView) ((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected static String loaded(WebUi ui) {
		return shadowOf(webView(ui)).getLastLoadedUrl();
	}

	/** The page follows a link. */
	protected static boolean follow(WebUi ui, String url) {
		// Calls the lobby's WebView client directly, as the page following the link would; the
		// boolean it returns says whether the client took the link.
		return shadowOf(webView(ui)).getWebViewClient().shouldOverrideUrlLoading(webView(ui), url);
	}

	/** The lobby's result comes back to the game's activity, as Android hands it. */
	protected void returnToGame(ShadowActivity.IntentForResult lobby, WebUi ui) {
		// Hands over whatever result code and intent WebUi set before finishing.
		shadowOf(game).receiveResult(lobby.intent, shadowOf(ui).getResultCode(), shadowOf(ui).getResultIntent());
		// Lets any work that the result posted on the main thread run before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the lobby with findGame, follows one link there, and hands the result back. */
	protected UnityAdapter findGameAndFollow(UnityAdapter adapter, String url) {
		adapter.findGame();
		ShadowActivity.IntentForResult lobby = nextLobby();
		WebUi ui = open(lobby);
		follow(ui, url);
		returnToGame(lobby, ui);
		return adapter;
	}
}
