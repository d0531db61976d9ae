package co.prilanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import co.prilanex.android.client.WebUi;
import co.prilanex.android.unityadapter.UnityAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import server.PrilanexServer;

public class WebUiTest extends SdkTest {
	/**
	 * The full home page URL on the sandbox host, in the form WebUi loads it; loaded(ui) is
	 * compared against it.
	 */
	private static final String HOME = WebUi.SANDBOX_HOST + PrilanexServer.HOME_PATH;

	/**
	 * The intent-for-result of the lobby opened last; a test passes it to returnToGame so the game
	 * sees that lobby's outcome.
	 */
	private ShadowActivity.IntentForResult lobby;

	/**
	 * Uses a fresh adapter each time, stores the captured lobby intent in the field, and returns
	 * the opened WebUi.
	 */
	private WebUi openFindGame() {
		newAdapter().findGame();
		lobby = nextLobby();
		return open(lobby);
	}

	@Test
	public void alternativeDeliveryBroadcastsAndReSendsAStashedResultOnce() {
		// Turns on the alternative delivery path; the first match m1 still reaches the game
		// directly, as the next assert shows.
		meta.putBoolean("co.prilanex.ALTERNATIVE_RESULTS_DELIVERY", true);
		findGameAndFollow(newAdapter(), "prilanex://play?match_id=m1&secret=s1");
		assertEquals("[Game.onGameStarted(m1)]", sent().toString());

		WebUi ui = openFindGame();
		// The game's process ends while the lobby is open: nobody hears the broadcast.
		ReflectionHelpers.setStaticField(UnityAdapter.class, "_client", null);
		// Dropping the broadcast manager's instance also drops its registered receivers, so the
		// play result for m2 can only survive as a stash.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		follow(ui, "prilanex://play?match_id=m2&secret=s2");
		// Runs pending main-thread work so the broadcast for m2 goes out, unheard, before the
		// lobby returns.
		ShadowLooper.idleMainLooper();
		returnToGame(lobby, ui);
		// Only m1 has reached the game; m2 is still held back.
		assertEquals(1, sent().size());
		// A new adapter stands for the restarted game and re-sends the stashed m2 once the looper
		// runs.
		newAdapter();
		ShadowLooper.idleMainLooper();
		assertEquals("Game.onGameStarted(m2)", sent().get(1));
		// A second new adapter sends nothing more, so the stash is cleared after one re-send.
		newAdapter();
		ShadowLooper.idleMainLooper();
		assertEquals(2, sent().size());
	}

	@Test
	public void openSettingsLeavesTheLobbyOpen() {
		WebUi ui = openFindGame();
		// Both the hyphen and underscore spellings are accepted; getNextStartedActivity returns
		// the first of the two settings activities started.
		assertTrue(follow(ui, "prilanex://open-settings"));
		assertTrue(follow(ui, "prilanex://open_settings"));
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(ui).getNextStartedActivity().getAction());
		assertFalse(ui.isFinishing());
	}

	@Test
	public void backPressClosesAndAPageErrorEndsWithLoadError() {
		WebUi ui = openFindGame();
		ui.onBackPressed();
		assertTrue(ui.isFinishing());
		assertEquals(WebUi.RESULT_CLOSED, shadowOf(ui).getResultCode());

		ui = openFindGame();
		// A failed host lookup on the home page makes WebUi blank the view and finish with the
		// page-load-error result.
		shadowOf(webView(ui)).getWebViewClient().onReceivedError(webView(ui), WebViewClient.ERROR_HOST_LOOKUP, "lookup", HOME);
		assertEquals("about:blank", loaded(ui));
		assertEquals(WebUi.RESULT_PAGE_LOAD_ERROR, shadowOf(ui).getResultCode());
	}

	@Test
	public void keepsTheSessionCookieForTheNextLobbyAndItsRequests() {
		UnityAdapter adapter = newAdapter();
		adapter.findGame();
		lobby = nextLobby();
		WebUi ui = open(lobby);
		// The cookie is in place before the page-finished callback, so the lobby can see it when
		// the page finishes.
		CookieManager.getInstance().setCookie(WebUi.SANDBOX_HOST, "_session_id=abc123");
		shadowOf(webView(ui)).getWebViewClient().onPageFinished(webView(ui), HOME);
		follow(ui, "prilanex://play?match_id=m3&secret=s3");
		returnToGame(lobby, ui);
		// With the cookie store emptied, the next lobby can only get the session back from WebUi's
		// own copy.
		CookieManager.getInstance().removeAllCookies(null);

		adapter.prolongGame();
		WebUi next = open(nextLobby());
		assertTrue(CookieManager.getInstance().getCookie(WebUi.SANDBOX_HOST).contains("_session_id=abc123"));
		waitFor(() -> next.isFinishing());
		assertEquals("PUT /mobile/matches/m3/prolong", server.requests.get(1));
		assertEquals("_session_id=abc123", server.cookies.get(1));
	}

	@Test
	public void usesTheSdkUserAgentOnTheServerOnly() {
		WebUi ui = openFindGame();
		// The WebView's default agent, expected back on any host other than the SDK's.
		String original = webView(ui).getSettings().getUserAgentString();
		// Worked case: the SDK host gets the SDK agent, another host restores the default, and
		// HOME switches back and is loaded.
		follow(ui, "http://app.sandbox.sdkhost.example/mobile/help");
		assertEquals("Prilanex Android SDK v0.2.4", webView(ui).getSettings().getUserAgentString());
		follow(ui, "https://www.example.org/terms");
		assertEquals(original, webView(ui).getSettings().getUserAgentString());
		follow(ui, HOME);
		assertEquals("Prilanex Android SDK v0.2.4", webView(ui).getSettings().getUserAgentString());
		assertEquals(HOME, loaded(ui));
	}

	@Test
	public void aNotificationOpensTheHomePage() {
		newAdapter().findGame();
		ShadowActivity.IntentForResult lobby = nextLobby();
		lobby.intent.putExtra("Action", 9).putExtra("MatchId", "m4").putExtra("NotificationId", "n1").putExtra("PushToken", "t1");
		String url = loaded(open(lobby));
		assertTrue(url, url.startsWith(HOME + "?game_id=g7&lat=51.5&lng=-0.25"));
		assertTrue(url, url.endsWith("&notification_id=n1&push_token=t1"));
	}

	@Test
	public void withoutACameraUploadsAnEmptyDocument() {
		// With no camera, the open-camera link shows a dialog instead of starting a capture.
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		WebUi ui = openFindGame();
		assertTrue(follow(ui, "prilanex://open-camera?type=passport"));
		AlertDialog dialog = waitForDialog("You need camera for this action");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> HOME.equals(loaded(ui)));
		assertEquals("POST /mobile/documents", server.requests.get(1));
		assertEquals("passport", new String(server.parts.get("type")));
		assertEquals(0, server.parts.get("document").length);
	}

	@Test
	public void uploadsTheCapturedDocumentAsJpeg() throws Exception {
		// A front camera is present, so the capture intent asks for facing 1.
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		WebUi ui = openFindGame();
		follow(ui, "prilanex://open-camera?type=photo");
		ShadowActivity.IntentForResult capture = shadowOf(ui).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(1, capture.intent.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
		// The camera writes its picture where it was asked to.
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(ui.getExternalCacheDir(), "prilanex_kyc_photo").getPath(), output.getPath());
		// The camera's file is written as a 4x3 PNG, so a JPEG upload proves WebUi re-encodes it
		// rather than sending the file as is.
		Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A successful capture result starts the upload of the written file.
		shadowOf(ui).receiveResult(capture.intent, Activity.RESULT_OK, null);
		waitFor(() -> HOME.equals(loaded(ui)));
		assertEquals("photo", new String(server.parts.get("type")));
		assertEquals("photo.jpeg", server.filenames.get("document"));
		byte[] jpeg = server.parts.get("document");
		// FF D8 is the JPEG start-of-image marker.
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
	}

	@Test
	public void downloadsInstallsAndOpensTheCashExtension() {
		WebUi ui = openFindGame();
		DownloadManager downloads = ui.getSystemService(DownloadManager.class);
		// Only the SDK's own host may hand a package to the installer.
		follow(ui, "https://downloads.other.example/cash.apk");
		// A foreign host starts no download at all.
		assertEquals(0, shadowOf(downloads).getRequestCount());
		// The extension check ignores case, so .APK is accepted.
		assertTrue(follow(ui, WebUi.SANDBOX_HOST + "/downloads/cash.APK"));
		assertEquals("Downloading PrilaNex extension...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		DownloadManager.Request request = shadowOf(downloads).getRequest(0);
		// The file is always saved as CashExtension.apk in public Downloads, whatever name the URL
		// carries.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CashExtension.apk").getPath(),
			shadowOf(request).getDestination().getPath());
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Download id 0 matches the first and only request, so completion opens the package
		// installer.
		ui.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult install = shadowOf(ui).getNextStartedActivityForResult();
		assertEquals("application/vnd.android.package-archive", install.intent.getType());

		// Once installed, the cash extension answers its action.
		Intent cash = new Intent(game.getPackageName() + ".cashextension.MAIN");
		ResolveInfo extension = new ResolveInfo();
		extension.activityInfo = new ActivityInfo();
		extension.activityInfo.packageName = game.getPackageName() + ".cashextension";
		extension.activityInfo.name = "Main";
		// Making the cash action resolvable lets WebUi treat the extension as installed when the
		// install result arrives.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(cash, extension);
		shadowOf(ui).receiveResult(install.intent, Activity.RESULT_OK, null);
		assertEquals(WebUi.RESULT_OPEN_CASH_GAME, shadowOf(ui).getResultCode());
		returnToGame(lobby, ui);
		assertEquals(cash.getAction(), shadowOf(game).getNextStartedActivity().getAction());
		// After starting the cash extension, the game is told onCanceled(0) rather than a match
		// start.
		assertEquals("[Game.onCanceled(0)]", sent().toString());
	}
}
