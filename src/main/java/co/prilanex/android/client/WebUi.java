/*
 * Runs a full-screen WebView activity that drives a server-hosted web flow and turns special
 * marker URLs into result codes for the calling app. onCreate reads the launching intent's extras,
 * restores a stored session cookie, builds a URL from the routes JSON, and then loads a page,
 * posts a match result, or sends a background PUT through HttpRequestTask. Every navigation passes
 * through CustomWebViewClient into checkExitMarkers, which can start an APK download, start a
 * document-photo upload, open settings, or finish with a result. reportResult makes sure only the
 * first outcome is delivered, either as a local broadcast plus a stash in preferences or through
 * setResult. The session id is kept in step across the WebView cookie store, the _sessionId field
 * and SharedPreferences.
 */
package co.prilanex.android.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every outcome reaches the caller through finish(Intent), guarded by reportResult so that back
 * presses, markers, load errors and onDestroy can't each deliver their own result.
 */
public class WebUi extends Activity {
    static final String TAG = "PrilaNexWebUi";

    // Result reporting
    private boolean _alternativeResultDelivery = true;
    /**
     * Values carried in the "Result" extra, and also used as the activity result code when
     * setResult delivery is chosen; RESULT_CLOSED (0) is the default wherever the extra or stashed
     * value is missing.
     */
    public static final int RESULT_CLOSED = 0;
    public static final int RESULT_ASYNC_GAME_READY = 1;
    public static final int RESULT_PAGE_LOAD_ERROR = 2;
    public static final int RESULT_LOCATION_DENIED = 3;
    public static final int RESULT_CANNOT_PROLONG_GAME = 4;
    public static final int RESULT_PLAY_AGAIN = 5;
    public static final int RESULT_PLAY_FOR_FUN = 6;
    public static final int RESULT_OPEN_CASH_GAME = 7;
    public static final int RESULT_SYNC_GAME_FOUND = 8;
    public static final int RESULT_SYNC_GAME_READY = 9;
    public static final int RESULT_NOT_ENOUGH_FUNDS = 10;

    // Prilanex server
    public static final String SANDBOX_HOST = "https://app.sandbox.sdkhost.example";
    public static final String QA_HOST = "http://app.qa.sdkhost.example";
    public static final String PRODUCTION_HOST = "https://app.sdkhost.example";
    public static final String INTEGRATION_HOST = "http://integration.sdkhost.example";
    /**
     * Selectors for getHost; any value other than sandbox, production or QA, including an unknown
     * number, resolves to INTEGRATION_HOST.
     */
    public static final int SERVER_INTEGRATION = 0;
    public static final int SERVER_SANDBOX = 1;
    public static final int SERVER_PRODUCTION = 2;
    public static final int SERVER_QA = 3;
    /**
     * Read once in onCreate from the "PrilaNexServer" extra and used for every URL, cookie domain
     * and host comparison in this activity.
     */
    private int _server;
    private boolean _verbose;
    /**
     * Kept in a field so the dialog's own click and cancel listeners can dismiss it after feeding
     * the no-camera result into onActivityResult.
     */
    private AlertDialog _noCameraForKyc;

    // Prilanex API
    public static final String ROUTES_PATH = "/mobile/routes";
    /**
     * Matched with contains() rather than equals() in updateSessionId, so a cookie name that still
     * has the leading space left by splitting on ';' is recognised.
     */
    private static final String COOKIE_SESSION_ID = "_session_id";
    private static final String ORIENTATION_TABLET = "tablet";
    public static final String FORFEIT = "forfeit";
    /**
     * Form field names for the urlencoded body built by makeUrlEncodedPostData; the brackets are
     * sent as written, because only values pass through Uri.encode.
     */
    private static final String POST_ARGUMENT_SCORE = "match_score[score]";
    private static final String POST_ARGUMENT_USERDATA = "match_score[userdata]";
    private static final String POST_ARGUMENT_SECRET = "match_score[secret]";
    /**
     * The session id survives between launches under STASHED_SESSION_ID in this preferences file,
     * written by updateSessionId and read by recoverSessionId.
     */
    private static final String PRILANEX_PREFERENCES = "PrilaNexPrefs";
    private static final String STASHED_SESSION_ID = "SessionId";
    /**
     * Markers are compared with equals() against the part of the URL before '?', so
     * "…://play?match_id=1" matches PRILANEX_MARKER_PLAY while "…://play/x" does not.
     */
    private static final String PRILANEX_MARKER_PLAY = "prilanex://play";
    private static final String PRILANEX_MARKER_CANNOT_PROLONG_MATCH = "prilanex://cannot-prolong-match";
    /**
     * Several markers have a hyphen form and an underscore form, and checkExitMarkers accepts both
     * for the same result.
     */
    private static final String PRILANEX_MARKER_CANNOT_PROLONG_MATCH_ALT = "prilanex://cannot_prolong_match";
    private static final String PRILANEX_MARKER_CLOSE = "prilanex://close";
    private static final String PRILANEX_MARKER_LOCATION_DENIED = "prilanex://location-denied";
    private static final String PRILANEX_MARKER_LOCATION_DENIED_ALT = "prilanex://location_denied";
    private static final String PRILANEX_MARKER_NOT_ENOUGH_FUNDS = "prilanex://not-enough-funds";
    private static final String PRILANEX_MARKER_PLAY_FOR_FUN = "prilanex://play-for-fun";
    private static final String PRILANEX_MARKER_PLAY_FOR_FUN_ALT = "prilanex://play_for_fun";
    private static final String PRILANEX_MARKER_PLAY_AGAIN = "prilanex://play-again";
    private static final String PRILANEX_MARKER_PLAY_AGAIN_ALT = "prilanex://play_again";
    private static final String PRILANEX_MARKER_OPEN_CASH_GAME = "prilanex://open-cash-game";
    private static final String PRILANEX_MARKER_OPEN_CASH_GAME_ALT = "prilanex://open_cash_game";
    private static final String PRILANEX_MARKER_OPEN_CAMERA = "prilanex://open-camera";
    private static final String PRILANEX_MARKER_OPEN_SETTINGS = "prilanex://open-settings";
    private static final String PRILANEX_MARKER_OPEN_SETTINGS_ALT = "prilanex://open_settings";
    private static final String PRILANEX_MARKER_WAITING_ROOM = "prilanex://waiting-room";

    /**
     * Names of query arguments appended by makeUrl, or read back from marker URLs by getUrlArgs.
     */
    private static final String PRILANEX_ARG_INSTALLED_CASH_GAME = "installed_cash_game";
    private static final String PRILANEX_ARG_ORIENTATION = "orientation";
    private static final String PRILANEX_ARG_CASH = "cash";
    private static final String PRILANEX_ARG_PAGE = "page";
    private static final String PRILANEX_ARG_MATCH_ID = "match_id";
    private static final String PRILANEX_ARG_SECRET = "secret";
    private static final String PRILANEX_ARG_PLAYER_NAME = "player_name";
    private static final String PRILANEX_ARG_PLAYER_INDEX = "player_index";
    private static final String PRILANEX_ARG_MAX_PLAYERS = "max_players";

    /**
     * Keys looked up in the routes JSON (_urls); each value is a path appended to the host, and it
     * may hold ":name" placeholders.
     */
    private static final String PATH_KEY_HOME = "home_path";
    private static final String PATH_KEY_UPLOAD_DOCUMENT = "upload_document";
    private static final String PATH_KEY_READY = "ready_path";
    private static final String PATH_KEY_MATCH_RESULT = "match_result_path";
    private static final String PATH_KEY_MATCH_PROLONG = "match_prolong_path";
    /**
     * Has the same value as PATH_KEY_HOME, so the for-cash branch in onCreate resolves to the same
     * route as the plain home URL.
     */
    private static final String PATH_KEY_PLAY_FOR_CASH = "home_path";


    private static final String PRILANEX_ARG_FIRST_NAME = "first_name";
    private static final String PRILANEX_ARG_LAST_NAME = "last_name";
    private static final String PRILANEX_ARG_USERNAME = "username";
    private static final String PRILANEX_ARG_DATE_OF_BIRTH = "date_of_birth";
    private static final String PRILANEX_ARG_MOBILE_PHONE = "mobile_phone";
    private static final String PRILANEX_ARG_EMAIL = "email";

    private static final String PRILANEX_ARG_DOCUMENT = "document";
    private static final String PRILANEX_ARG_TYPE = "type";

    /**
     * Device-registration arguments; like the other plain arguments they are added to the query
     * only when their value is non-null and non-empty.
     */
    private static final String PRILANEX_ARG_GCM_REG_ID = "device[gcm_reg_id]";
    private static final String PRILANEX_ARG_ADM_REG_ID = "device[adm_reg_id]";
    private static final String PRILANEX_ARG_DEVICE_ANDROID_ID = "device[android_id]";
    private static final String PRILANEX_ARG_DEVICE_PHONE_NUMBER = "device[phone_number]";
    private static final String PRILANEX_ARG_NOTIFICATION_ID = "notification_id";
    private static final String PRILANEX_ARG_PUSH_TOKEN = "push_token";
    private static final String PRILANEX_ARG_BUNDLE_ID = "bundle_id";
    private static final String PRILANEX_ARG_ANDROID_SIGNATURE = "android_signature";


    /**
     * A leading ':' makes makeUrl substitute the value into the URL text in place of the
     * placeholder instead of adding a query argument.
     */
    private static final String ARG_KEY_GAME_ID = ":game_id";
    private static final String ARG_KEY_MATCH_ID = ":match_id";
    private static final String ARG_KEY_GPS_LATITUDE = ":gps_latitude";
    private static final String ARG_KEY_GPS_LONGITUDE = ":gps_longitude";

    private static final String HEADER_COOKIE = "Cookie";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Sent as the page argument only when cash is disabled and the cash extension isn't installed.
     */
    private static final String PAGE_DOWNLOAD = "download";

    private WebView _webView;
    /**
     * Set by the first reportResult call and reset to false in onCreate; once it is set, no
     * further result is delivered.
     */
    private boolean _resultReported;
    /**
     * Parsed routes map; it is empty when the routes JSON is malformed, and then makeUrl yields
     * the bare host plus any query arguments.
     */
    private JSONObject _urls;
    /**
     * An empty string means no session; recoverSessionId defaults to "", so later code can call
     * length() on it without a null check.
     */
    private String _sessionId;
    /**
     * Captured in onCreate before any change, so setUserAgentForUrl can switch back to it for
     * pages on other hosts.
     */
    private String _originalUserAgent;
    private String _pluginUserAgent;
    /**
     * Home URL built in onCreate and loaded whenever a HttpRequestTask request ends in an
     * exception (null Result).
     */
    private String _fallbackUrl = "";
    private Context _context;
    /**
     * Request code for document capture; onActivityResult is also called by hand with its negation
     * (-8227) as the result code to signal that no camera is available.
     */
    private static final int REQUEST_SELECT_PICTURE = 8227;
    /**
     * File Uri handed to the camera as its output target, used as the image source when the result
     * intent carries no data, and cleared after each attempt.
     */
    private Uri _documentImageUri;
    /**
     * Value of the "type" argument from the open-camera marker; it becomes both the "type" form
     * field and the uploaded file name "<type>.jpeg".
     */
    private String _documentType;

    /**
     * Non-null only while an APK download started by checkExitMarkers is running; the completion
     * receiver hides it and the cancel listener clears it.
     */
    private ProgressDialog _downloadProgress = null;
    /**
     * Id returned by DownloadManager.enqueue; the completion receiver queries only this id, so a
     * newer download replaces interest in the older one.
     */
    private long _downloadId;
    private static final int REQUEST_CASH_INSTALLATION = 8228;
    /**
     * Registered in onCreate and unregistered in onDestroy; it listens for download-complete
     * broadcasts from the system.
     */
    private BroadcastReceiver _downloadReceiver;

    /**
     * Writes only when the "PrilaNexVerbose" extra was true; the TAG parameter hides the field of
     * the same name, so callers choose the tag.
     */
    private void LogD(String TAG, String message) {
    	if(_verbose) {
    		CpLog.d(_context, TAG, message);
    	}
    }

    /**
     * Static so that makeStartGameUrl can build URLs without an activity instance.
     */
    public static String getHost(int server) {
        return (server == SERVER_SANDBOX) ? SANDBOX_HOST : (
                (server == SERVER_PRODUCTION) ? PRODUCTION_HOST : (
                (server == SERVER_QA) ? QA_HOST : INTEGRATION_HOST));
    }

    private String getHost() {
    	return getHost(_server);
    }

    /**
     * Test-and-set: the first call flips _resultReported and returns true, and every later call
     * returns false, so a guarded finish runs at most once per activity.
     */
    private boolean reportResult() {
        if(_resultReported) {
            return false;
        }
        else {
            _resultReported = true;
            return true;
        }
    }

    /**
     * Builds the result Intent with ACTION_SEND as its action; the same object is broadcast
     * locally or passed to setResult, and it always carries both "Action" and "Result".
     */
    private static Intent makeResult(int action, int result) {
    	Intent data = new Intent(Intent.ACTION_SEND);
        data.putExtra("Action", action);
    	data.putExtra("Result", result);
    	return data;
    }

    /**
     * Echoes the "Action" extra the activity was started with, so the receiver can tell which
     * request produced the result.
     */
    private Intent makeResult(int result) {
    	return makeResult(getIntent().getIntExtra("Action", Ui.ACTION_INIT), result);
    }

    private Intent makeAsyncGameReadyResult(String matchId, String secret) {
    	Intent data = makeResult(RESULT_ASYNC_GAME_READY);
        data.putExtra("MatchId", matchId);
        data.putExtra("Secret", secret);
        return data;
    }

    /**
     * Carries the waiting-room data; note that stashResults persists only Action, Result, MatchId
     * and Secret, so a re-sent result lacks the player fields.
     */
    private Intent makeSyncGameFoundResult(String matchId, String secret, String playerName, int playerIndex, int maxPlayers) {
    	Intent data = makeResult(RESULT_SYNC_GAME_FOUND);
        data.putExtra("MatchId", matchId);
        data.putExtra("Secret", secret);
        data.putExtra("PlayerName", playerName);
        data.putExtra("PlayerIndex", playerIndex);
        data.putExtra("MaxPlayers", maxPlayers);
        return data;
    }

    /**
     * Separate preferences file from the session one; it holds the last delivered result so
     * reSendResults can replay it.
     */
    private static final String STASHED = "PrilaNexWebUiResultPrefs";

    /**
     * Persists the outgoing result before it is broadcast, so a receiver that was not registered
     * at that moment can still get it later via reSendResults.
     */
    private void stashResults(Context context, Intent intent) {
    	LogD(TAG, "Stashing WebUI results");
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(STASHED, MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putInt("Action", intent.getIntExtra("Action", Ui.ACTION_NONE));
        preferencesEditor.putInt("Result", intent.getIntExtra("Result", RESULT_CLOSED));
        preferencesEditor.putString("MatchId", intent.getStringExtra("MatchId"));
        preferencesEditor.putString("Secret", intent.getStringExtra("Secret"));
        preferencesEditor.apply();
    }

    /**
     * Resets only "Action" to ACTION_NONE; that alone stops reSendResults, while the other stored
     * values stay in place.
     */
    public static void discardResults(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(STASHED, MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putInt("Action", Ui.ACTION_NONE);
        preferencesEditor.apply();
    }

    /**
     * Rebuilds the stashed result and broadcasts it locally; it does nothing while the stored
     * Action equals ACTION_NONE, and missing ids come back as empty strings.
     */
    public static void reSendResults(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(STASHED, MODE_PRIVATE);
        if(preferences.getInt("Action", Ui.ACTION_NONE) != Ui.ACTION_NONE) {
            Intent data = makeResult(
                preferences.getInt("Action", Ui.ACTION_NONE),
                preferences.getInt("Result", RESULT_CLOSED));
            data.putExtra("MatchId", preferences.getString("MatchId", ""));
            data.putExtra("Secret", preferences.getString("Secret", ""));
            LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(data);
        }
    }

    /**
     * Chooses one of two delivery paths according to the "PrilaNexAlternativeResultDelivery" extra
     * (default true), then closes the activity in both cases.
     */
    private void finish(Intent data) {
        LogD(TAG, "WebUi finished: " + data.getIntExtra("Result", RESULT_CLOSED));
        if(_alternativeResultDelivery) {
            stashResults(_context, data);
            // The broadcast uses the LocalBroadcastManager, so only receivers registered in this
            // app process get it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(data);
        }
        else {
            // The "Result" extra doubles as the activity result code, for example
            // RESULT_PLAY_AGAIN gives resultCode 5.
            setResult(data.getIntExtra("Result", RESULT_CLOSED), data);
        }
        finish();
    }

    /**
     * A routes string that doesn't parse as JSON yields an empty object instead of an exception,
     * so every route lookup then falls back to the bare host.
     */
    private static JSONObject initUrls(String routesJson) {
        JSONObject object;
        try {
            object = new JSONObject(routesJson);
        } catch (JSONException e) {
            object = new JSONObject();
        }
        return object;
    }

    private String makeUrl(String key, String... args) {
        return makeUrl(getHost(), _urls, key, args);
    }

    /**
     * Appends the route path for key to url, then walks args as name/value pairs; a trailing
     * unpaired element is ignored. Example: route "/m/:match_id/r" with args
     * (":match_id","42","a","b","c","","d","x y") gives host+"/m/42/r?a=b&d=x%20y", because "c"
     * has an empty value and is skipped.
     */
    private static String makeUrl(String url, JSONObject urls, String key, String... args) {
        if (urls.has(key)) {
            String path = "";
            // A route stored as something other than a JSON string is not caught here; only a
            // JSONException leaves path empty.
            try {
                path = (String) urls.get(key);
            } catch (JSONException e) {
            }
            url += path;
        }
        for (int i = 0; i < args.length / 2; i++) {
            // Placeholder replacement acts on the whole URL built so far, host included, and
            // replaces every occurrence of the placeholder.
            if (args[i * 2].startsWith(":")) {
                url = url.replace(args[i * 2], args[i * 2 + 1]);
            } else {
                // Null or empty values are dropped, so optional extras such as a missing location
                // or name simply leave their argument out.
                if(args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0) {
                    // Chooses '?' for the first query argument and '&' after it, which also works
                    // when the route path already carries a query string.
                    url += (url.contains("?")) ? "&" : "?";
                    url += args[i * 2] + "=" + Uri.encode(args[i * 2 + 1]);
                }
            }
        }
        return url;
    }

    /**
     * Unlike makeUrl, this keeps empty values and has no placeholder handling; called with no
     * arguments it returns an empty byte array, as in the prolong request.
     */
    private static byte[] makeUrlEncodedPostData(String... args) {
        byte[] postData = null;
        try {
            String postString = "";
            for (int i = 0; i < args.length / 2; i++) {
                if (i > 0) {
                    postString += "&";
                }
                postString += args[i * 2] + "=" + Uri.encode(args[i * 2 + 1]);
            }
            // If the UTF-8 encoding lookup throws, postData stays null and the caller posts a null
            // body.
            postData = postString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return postData;
    }

    /**
     * Includes the session id, so the boundary changes from one session to the next; the same
     * string must go into both the body and the Content-Type header.
     */
    private String makeBoundary() {
        return "0xKhTmLbOuNdArYx" + _sessionId;
    }

    /**
     * Any encoding failure becomes an empty array, so the multipart builder loses that fragment
     * silently instead of aborting.
     */
    private static byte[] utf8(final String s) {
        try {
            return s.getBytes("UTF-8");
        }
        catch(Exception e) {
            return new byte[] {};
        }
    }

    /**
     * Takes args in groups of four (name, content type, file name, value); a trailing incomplete
     * group is ignored. A part without a content type is written as text, with value cast to
     * String, while a part with one is written as binary bytes.
     */
    private static byte[] makeMultipartFormPostData(String boundary, Object... args) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (int i = 0; i < args.length / 4; i++) {
                final String name = (String)args[i*4+0];
                final String contentType = (String)args[i*4+1];
                final String filename = (String)args[i*4+2];
                final Object value = args[i*4+3];
                // Each part begins with CRLF, "--boundary" and CRLF, so even the first part is
                // preceded by an empty line before its delimiter.
                stream.write(utf8("\r\n--" + boundary + "\r\n"));
                if(filename != null && filename.length() > 0) {
                    stream.write(utf8("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n"));
                }
                else {
                    stream.write(utf8("Content-Disposition: form-data; name=\"" + name + "\"\r\n"));
                }
                if(contentType != null && contentType.length() > 0) {
                    // A binary part with a null value keeps only its Content-Disposition line and
                    // gets no headers terminator or data.
                    if(value != null) {
                        stream.write(utf8("Content-Type: " + contentType + "\r\n"));
                        stream.write(utf8("Content-Transfer-Encoding: binary\r\n\r\n"));
                        stream.write((byte[])value);
                    }
                }
                else {
                    stream.write(utf8("\r\n"));
                    stream.write(utf8((String)value));
                }
            }
            // The closing delimiter ends with "--", which marks the end of the multipart body.
            stream.write(utf8("\r\n--" + boundary + "--\r\n"));
            return stream.toByteArray();
        }
        catch(Exception e) {
            return new byte[] {};
        }
    }

    /**
     * Loads the id saved by updateSessionId, or "" when none was ever saved, so _sessionId is
     * never null after this call.
     */
    private void recoverSessionId() {
    	_sessionId = _context.getSharedPreferences(PRILANEX_PREFERENCES, MODE_PRIVATE).getString(STASHED_SESSION_ID, "");
    }

    /**
     * Must run after CookieSyncManager.createInstance, because it calls getInstance().sync(); with
     * no stored id it leaves the cookie store untouched.
     */
    private void setWebViewSessionId() {
    	if(_sessionId.length() != 0) {
    		// The cookie domain is the bare host name parsed from the server URL, so the WebView
    		// sends the id on requests to that host.
    		String cookieString = "_session_id=" + _sessionId + "; domain=" + Uri.parse(getHost()).getHost();
            CookieManager.getInstance().setCookie(getHost(), cookieString);
            LogD(TAG, "Setting session cookie for " + getHost());
            CookieSyncManager.getInstance().sync();
    	}
    }

    /**
     * Scans the WebView cookies for the server host and copies the session cookie into the field
     * and preferences. Example: "a=1; _session_id=xyz" splits into "a=1" and " _session_id=xyz",
     * and the second gives "xyz"; an empty value leaves the old id in place.
     */
    private void updateSessionId() {
        String cookieString = CookieManager.getInstance().getCookie(getHost());
        if(cookieString != null) {
            for(String cookie : cookieString.split(";")) {
                // Only the text between the first and second '=' becomes the value, since
                // split("=") separates on every '='.
                String[] nameValue = cookie.split("=");
                if(nameValue.length >= 2) {
                    if(nameValue[0].contains(COOKIE_SESSION_ID)) {
                        String sessionId = nameValue[1].trim();
                        if(sessionId.length() > 0) {
                            _sessionId = sessionId;
                            SharedPreferences preferences = _context.getSharedPreferences(PRILANEX_PREFERENCES, MODE_PRIVATE);
                            SharedPreferences.Editor preferencesEditor = preferences.edit();
                            preferencesEditor.putString(STASHED_SESSION_ID, sessionId);
                            preferencesEditor.apply();
                        }
                    }
                }
            }
        }
    }

    /**
     * Doesn't call super, so Back never steps through web history; the first press reports
     * RESULT_CLOSED and finishes, and later presses do nothing.
     */
    public void onBackPressed() {
        if(reportResult()) {
            finish(makeResult(RESULT_CLOSED));
        }
    }

    /**
     * Setup order matters: the routes and session must be ready before the first URL is built and
     * loaded, and the receiver must be registered before any download can finish.
     */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	_context = this;
        Intent intent = getIntent();
        // With no server extra, all traffic goes to the integration host.
        _server = intent.getIntExtra("PrilaNexServer", SERVER_INTEGRATION);
        _verbose = intent.getBooleanExtra("PrilaNexVerbose", false);
        // Defaults to true, which selects the broadcast-and-stash delivery in finish(Intent) over
        // setResult.
        _alternativeResultDelivery = intent.getBooleanExtra("PrilaNexAlternativeResultDelivery", true);
        int action = intent.getIntExtra("Action", Ui.ACTION_INIT);
        String gameId = intent.getStringExtra("GameId");
        String bundleId = intent.getStringExtra("BundleId");
        boolean noCash = intent.getBooleanExtra("NoCash", false);
        boolean hasCashExtension = intent.getBooleanExtra("HasCashExtension", false);
        String fingerprint = intent.getStringExtra("Fingerprint");
        // Location is optional; when it is null the latitude and longitude placeholders are
        // replaced with "".
        Location location = (Location)(intent.getExtras().get("Location"));
        String gcmRegId = intent.getStringExtra("PrilaNexGcmRegId");
        String admRegId = intent.getStringExtra("PrilaNexAdmRegId");
        String deviceId = intent.getStringExtra("PrilaNexDeviceId");
        String phoneNumber = intent.getStringExtra("PrilaNexPhoneNumber");
        boolean isTablet = Ui.isTablet(_context);

        LogD(TAG, "WebUi.GCM regID: " + gcmRegId);

        String firstName = "";
        String lastName = "";
        String username = "";
        String dateOfBirth = "";
        String email = "";

        // A missing or malformed routes string yields an empty map, as described at initUrls.
        _urls = initUrls(intent.getStringExtra("WebUiUrls"));
    	// Creates the sync manager that setWebViewSessionId and onPageFinished later obtain with
    	// getInstance().
    	CookieSyncManager.createInstance(_context);
        recoverSessionId();
    	setWebViewSessionId();
        registerDownloadsReceiver();
        // Reset here so that a recreated activity starts able to report again.
        _resultReported = false;
        _webView = new WebView(_context);
        // JavaScript and script-opened windows are enabled because the server pages drive
        // navigation, including the marker URLs.
        _webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setBuiltInZoomControls(false);
        _webView.setVerticalScrollBarEnabled(false);
        _webView.setHorizontalScrollBarEnabled(false);
        _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    	CookieManager.getInstance().setAcceptCookie(true);
        // All navigation inside the view is routed through checkExitMarkers by this client.
        _webView.setWebViewClient(new CustomWebViewClient(this));
        _webView.setWebChromeClient(new CustomWebChromeClient());

        // Read before any override; setUserAgentForUrl switches between this and _pluginUserAgent
        // according to the host of each URL.
        _originalUserAgent = _webView.getSettings().getUserAgentString();
        _pluginUserAgent = "Prilanex Android SDK v0.2.4";

    	LogD(TAG, "Started webUi, cookie set: " + (CookieManager.getInstance().getCookie(getHost()) != null));
        LogD(TAG, "AllowFileAccess = " + _webView.getSettings().getAllowFileAccess());
        LogD(TAG, "BlockNetworkImage = " + _webView.getSettings().getBlockNetworkImage());
        LogD(TAG, "BlockNetworkLoads = " + _webView.getSettings().getBlockNetworkLoads());
        LogD(TAG, "DatabaseEnabled = " + _webView.getSettings().getDatabaseEnabled());
        LogD(TAG, "DatabasePath = " + _webView.getSettings().getDatabasePath());
        LogD(TAG, "DomStorageEnabled = " + _webView.getSettings().getDomStorageEnabled());
        LogD(TAG, "JavaScriptCanOpenWindowsAutomatically = " + _webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        LogD(TAG, "JavaScriptEnabled = " + _webView.getSettings().getJavaScriptEnabled());
        LogD(TAG, "LoadWithOverviewMode = " + _webView.getSettings().getLoadWithOverviewMode());
        LogD(TAG, "LoadsImagesAutomatically = " + _webView.getSettings().getLoadsImagesAutomatically());
        LogD(TAG, "UseWideViewPort = " + _webView.getSettings().getUseWideViewPort());
        LogD(TAG, "UserAgentString = " + _webView.getSettings().getUserAgentString());
        LogD(TAG, "PluginState = " + _webView.getSettings().getPluginState());

        // Check for player data overrides
        String firstNameOverride = intent.getStringExtra("PrilaNexFirstNameOverride");
        // Each override applies only when it is non-empty; otherwise the field stays "" and
        // makeUrl leaves that argument out of the URL.
        if(firstNameOverride != null && firstNameOverride.length() > 0) {
            firstName = firstNameOverride;
        }
        String lastNameOverride = intent.getStringExtra("PrilaNexLastNameOverride");
        if(lastNameOverride != null && lastNameOverride.length() > 0) {
            lastName = lastNameOverride;
        }
        String usernameOverride = intent.getStringExtra("PrilaNexUsernameOverride");
        if(usernameOverride != null && usernameOverride.length() > 0) {
            username = usernameOverride;
        }
        String dateOfBirthOverride = intent.getStringExtra("PrilaNexDateOfBirthOverride");
        if(dateOfBirthOverride != null && dateOfBirthOverride.length() > 0) {
            dateOfBirth = dateOfBirthOverride;
        }
        String emailOverride = intent.getStringExtra("PrilaNexEmailOverride");
        if(emailOverride != null && emailOverride.length() > 0) {
            email = emailOverride;
        }
        // The phone override replaces the device-supplied number, which feeds both the
        // mobile_phone and device[phone_number] arguments.
        String phoneNumberOverride = intent.getStringExtra("PrilaNexPhoneNumberOverride");
        if(phoneNumberOverride != null && phoneNumberOverride.length() > 0) {
            phoneNumber = phoneNumberOverride;
        }

        // Home URL loaded when a request made outside the web view fails
        _fallbackUrl = makeUrl(PATH_KEY_HOME,
                ARG_KEY_GAME_ID, gameId,
                ARG_KEY_GPS_LATITUDE, (location == null) ? "" : Double.toString(location.getLatitude()),
                ARG_KEY_GPS_LONGITUDE, (location == null) ? "" : Double.toString(location.getLongitude()),
                PRILANEX_ARG_FIRST_NAME, firstName,
                PRILANEX_ARG_LAST_NAME, lastName,
                PRILANEX_ARG_USERNAME, username,
                PRILANEX_ARG_DATE_OF_BIRTH, dateOfBirth,
                PRILANEX_ARG_MOBILE_PHONE, phoneNumber,
                PRILANEX_ARG_EMAIL, email,
                PRILANEX_ARG_DEVICE_PHONE_NUMBER, phoneNumber,
                PRILANEX_ARG_DEVICE_ANDROID_ID, deviceId,
                PRILANEX_ARG_GCM_REG_ID, gcmRegId,
                PRILANEX_ARG_ADM_REG_ID, admRegId,
                PRILANEX_ARG_ORIENTATION, (isTablet ? ORIENTATION_TABLET : ""),
                PRILANEX_ARG_BUNDLE_ID, bundleId,
                PRILANEX_ARG_ANDROID_SIGNATURE, fingerprint.replaceAll(":", ""),
                PRILANEX_ARG_CASH, (noCash ? "false" : "true"),
                PRILANEX_ARG_INSTALLED_CASH_GAME, (hasCashExtension ? "true" : "false"),
                PRILANEX_ARG_PAGE, (noCash && ! hasCashExtension ? PAGE_DOWNLOAD : ""));

        // The fallback URL just built carries the same arguments as the find-game URL below, minus
        // the notification ones; the page argument is "download" only when noCash is true and
        // hasCashExtension is false.
        switch(action) {
            // Actions not listed here start no load, and the view stays empty until something else
            // navigates it.
            default: break;

            // Posts through the WebView, so the server's response and any redirects render in the
            // view and pass through shouldOverrideUrlLoading.
            case Ui.ACTION_FORFEIT_GAME: {
                String matchId = getIntent().getStringExtra("MatchId");
                String secret = getIntent().getStringExtra("Secret");
                String url = makeUrl(PATH_KEY_MATCH_RESULT, ARG_KEY_MATCH_ID, matchId);
                // The forfeit body has the score field set to the literal "forfeit" instead of a
                // number, along with the match secret.
                byte[] postData = makeUrlEncodedPostData(
                        POST_ARGUMENT_SCORE, FORFEIT,
                        POST_ARGUMENT_SECRET, secret);
                LogD(TAG, "Reporting forfeit: " + url);
                
                _webView.postUrl(url, postData);
                break;
            }
            case Ui.ACTION_REPORT_GAME_FINISH: {
                String matchId = getIntent().getStringExtra("MatchId");
                // A missing "Score" extra reports 0.
                int score = getIntent().getIntExtra("Score", 0);
                String secret = getIntent().getStringExtra("Secret");
                String userdata = intent.getStringExtra("Userdata");
                String url = makeUrl(PATH_KEY_MATCH_RESULT, ARG_KEY_MATCH_ID, matchId);
                byte[] postData = makeUrlEncodedPostData(
                        POST_ARGUMENT_SCORE, Integer.toString(score),
                        POST_ARGUMENT_SECRET, secret,
                        POST_ARGUMENT_USERDATA, userdata);
                LogD(TAG, "Reporting score: " + url);
                _webView.postUrl(url, postData);
                break;
            }
            // Uses HttpRequestTask instead of the WebView so that a 302 Location can be checked
            // against the markers before anything is shown; a cannot-prolong marker, for example,
            // finishes with RESULT_CANNOT_PROLONG_GAME.
            case Ui.ACTION_PROLONG_GAME: {
                String matchId = getIntent().getStringExtra("MatchId");
                String url = makeUrl(PATH_KEY_MATCH_PROLONG, ARG_KEY_MATCH_ID, matchId);
                // The PUT carries an empty body; the match id travels only in the URL path.
                byte[] postData = makeUrlEncodedPostData();
                LogD(TAG, "Trying to prolong game: " + url);

                new HttpRequestTask() {
                    // Runs on the UI thread after doInBackground, so touching the WebView here is
                    // allowed.
                    public void onPostExecute(Result result) {
                        // A null result means the request threw, and the home URL is loaded
                        // instead.
                        if (result == null) {
                            LogD(TAG, "Fallback to home: " + _fallbackUrl);
                            _webView.loadUrl(_fallbackUrl); // Fallback to home
                        } else {
                            if (result.redirect != null && result.redirect.length() > 0) {
                                // A redirect that matches no marker is loaded in the WebView as a
                                // normal page.
                                if (!(checkExitMarkers(result.redirect))) // Check for exit markers
                                    _webView.loadUrl(result.redirect);
                            } else {
                                // Non-302 responses, and success responses among them, are shown
                                // by rendering the response text directly.
                                _webView.loadData(result.loadedPage, "text/html", "UTF-8");
                            }
                        }
                    }
                }.execute("PUT", url, new ByteArrayEntity(postData));

                break;
            }

            case Ui.ACTION_FIND_GAME:
            case Ui.ACTION_SHOW_NOTIFICATION: {
                // When true, the URL is built from PATH_KEY_PLAY_FOR_CASH, which names the same
                // route as home.
                boolean isFindGamePlayForCash = intent.getBooleanExtra("PrilaNexForCash", false);

                String notificationId = "";
                String pushToken = "";
                // Notification id and push token are read only when a MatchId extra is present;
                // otherwise they stay "" and are left out of the URL.
                if (intent.hasExtra("MatchId")) {
                    notificationId = intent.getStringExtra("NotificationId");
                    pushToken = intent.getStringExtra("PushToken");
                }

                String url = makeUrl(isFindGamePlayForCash ? PATH_KEY_PLAY_FOR_CASH : PATH_KEY_HOME,
                        ARG_KEY_GAME_ID, gameId,
                        ARG_KEY_GPS_LATITUDE, (location == null) ? "" : Double.toString(location.getLatitude()),
                        ARG_KEY_GPS_LONGITUDE, (location == null) ? "" : Double.toString(location.getLongitude()),
                        PRILANEX_ARG_FIRST_NAME, firstName,
                        PRILANEX_ARG_LAST_NAME, lastName,
                        PRILANEX_ARG_USERNAME, username,
                        PRILANEX_ARG_DATE_OF_BIRTH, dateOfBirth,
                        PRILANEX_ARG_MOBILE_PHONE, phoneNumber,
                        PRILANEX_ARG_EMAIL, email,
                        PRILANEX_ARG_DEVICE_PHONE_NUMBER, phoneNumber,
                        PRILANEX_ARG_DEVICE_ANDROID_ID, deviceId,
                        PRILANEX_ARG_GCM_REG_ID, gcmRegId,
                        PRILANEX_ARG_ADM_REG_ID, admRegId,
                        PRILANEX_ARG_ORIENTATION, (isTablet ? ORIENTATION_TABLET : ""),
                        PRILANEX_ARG_BUNDLE_ID, bundleId,
                        PRILANEX_ARG_ANDROID_SIGNATURE, fingerprint.replaceAll(":", ""),
                        PRILANEX_ARG_CASH, (noCash ? "false" : "true"),
                        PRILANEX_ARG_INSTALLED_CASH_GAME, (hasCashExtension ? "true" : "false"),
                        PRILANEX_ARG_PAGE, (noCash && ! hasCashExtension ? PAGE_DOWNLOAD : ""),
                        PRILANEX_ARG_NOTIFICATION_ID, notificationId,
                        PRILANEX_ARG_PUSH_TOKEN, pushToken);

                // Looks for matches
                LogD(TAG, "Looking for matches: " + url);
                // A URL built from an empty routes map is just the host plus query, so the
                // server's root page is loaded.
                _webView.loadUrl(url);
                break;
            }
        }
        // The view is attached after the requests start; loads begun above continue and become
        // visible once the view is on screen.
        setContentView(_webView);
    }

    private void registerDownloadsReceiver() {
        // Receiver for completed downloads
        _downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The receiver is registered for ACTION_DOWNLOAD_COMPLETE only, but the action is
                // checked again before use.
                final String action = intent.getAction();
                // from here we could query the DownloadManager for the
                // downloaded file
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // The id from the broadcast is only logged; the query below uses _downloadId,
                    // so only the download this activity enqueued is examined.
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    LogD(TAG, "Download completed, id: " + downloadId);
                    // Query the DownloadManager for the download
                    // started by this activity:
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(_downloadId);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    final Cursor c = dm.query(query);
                    // Then we check if the download was successful:
                    if (c.moveToFirst()) {
                        // The dialog is hidden for any finished download of ours, failed or not,
                        // and then dropped.
                        if (_downloadProgress != null) {
                            _downloadProgress.hide();
                            _downloadProgress = null;
                        }

                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only a successful status starts the installer; a failed download just
                        // ends with the dialog gone.
                        if (DownloadManager.STATUS_SUCCESSFUL == c
                                .getInt(columnIndex)) {

                            // If it was successful, we can get the Uri to the
                            // downloaded file from the DownloadManager:
                            String uriString = c
                                    .getString(c
                                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            LogD(TAG, "Local downloaded file to localURI: "
                                    + uriString);

                            // Finally, we can now pass the Uri to an intent and
                            // invoke the Android package installer:
                            final Intent installationIntent = new Intent(
                                    Intent.ACTION_VIEW);
                            // The APK MIME type makes the system package installer handle the
                            // local file Uri.
                            installationIntent.setDataAndType(Uri
                                            .parse(uriString),
                                    "application/vnd.android.package-archive");
                            // The installer's return comes back to onActivityResult under
                            // REQUEST_CASH_INSTALLATION.
                            startActivityForResult(installationIntent, REQUEST_CASH_INSTALLATION);
                        }
                    }
                    // Closed on every path through this branch, including an empty result.
                    c.close();
                }
            }
        };

        // Registered with the activity context, so the matching unregisterReceiver in onDestroy is
        // needed to avoid a leaked receiver.
        registerReceiver(_downloadReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Handles the installer's return and the document capture; other request codes go to the
     * superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogD(TAG, "onActivityResult " + requestCode + " -> " + resultCode);

        if (requestCode == REQUEST_CASH_INSTALLATION) {
            // The installer's resultCode is ignored; the activity finishes with
            // RESULT_OPEN_CASH_GAME only if Ui.isCashIntentAvailable returns true and nothing was
            // reported earlier.
            if(Ui.isCashIntentAvailable(_context) && reportResult()) {
            	finish(makeResult(RESULT_OPEN_CASH_GAME));
            }
        } else if(requestCode == REQUEST_SELECT_PICTURE) {
            LogD(TAG, "Image selected, data: " + data);

            // Starts empty so the upload still goes out, with a zero-length document, when no
            // image can be read or there is no camera.
            byte[] imageData = new byte[0];
            Uri imageUri = _documentImageUri;

            // A picker returns its content Uri in data; a camera that wrote to EXTRA_OUTPUT
            // usually does not, so the file Uri prepared in checkExitMarkers is used instead.
            if (data != null && data.getData() != null) {
                LogD(TAG, "Using image returned by intent: " + imageUri);
                imageUri = data.getData();
            }
            else {
                LogD(TAG, "Falling back to image: " + _documentImageUri);
            }

            if (imageUri != null) {
                try {
                    // Negated request code marks a missing camera
                    if(resultCode == -REQUEST_SELECT_PICTURE) {
                        LogD(TAG, "Camera was not available");
                    }
                    else {
                        // Any image is re-encoded to JPEG at quality 100 to match the "image/jpeg"
                        // part type, and the bitmap is recycled straight after compressing to
                        // release its memory.
                        Bitmap bm = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), imageUri);
                        if (bm != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            bm.recycle();
                            imageData = stream.toByteArray();
                            LogD(TAG, "JPG image size: " + imageData.length);
                        }
                    }

                    String boundary = makeBoundary();
                    String url = makeUrl(PATH_KEY_UPLOAD_DOCUMENT);
                    // Two parts: a text part "type" holding _documentType, then the binary
                    // "document" part named for example "passport.jpeg" when the type is
                    // "passport".
                    byte[] postData = makeMultipartFormPostData(boundary,
                        PRILANEX_ARG_TYPE, "", "", _documentType,
                        PRILANEX_ARG_DOCUMENT, "image/jpeg", _documentType + ".jpeg", imageData);
                    // The header must repeat the boundary used in the body, or the server cannot
                    // split the parts.
                    String contentType = "multipart/form-data; boundary=" + boundary;

                    // Sent with HttpRequestTask so the session cookie header is added by hand and
                    // a 302 can be checked against the markers, as in the prolong request.
                    new HttpRequestTask() {
                        public void onPostExecute(Result result) {
                            if (result == null) {
                                LogD(TAG, "Fallback to home: " + _fallbackUrl);
                                _webView.loadUrl(_fallbackUrl); // Fallback to home
                            }
                            else {
                                if (result.redirect != null && result.redirect.length() > 0) {
                                    if (!(checkExitMarkers(result.redirect))) // Check for exit markers
                                        _webView.loadUrl(result.redirect);
                                }
                                else {
                                    _webView.loadData(
                                        result.loadedPage,
                                        "text/html", "UTF-8");
                                }
                            }
                        }
                    }.execute("POST", url, new ByteArrayEntity(postData), contentType);
                }
                catch(IOException ex) {
                    // A failed read also skips the upload, because the post is built inside the
                    // same try block.
                    LogD(TAG, "Failed to read image data:\n" + ex);
                }
            }

            // Cleared after every attempt, including the no-camera path, so a later result can't
            // reuse an old type or file.
            _documentImageUri = null;
            _documentType = null;
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Unregisters the download receiver, then reports RESULT_CLOSED if nothing was reported yet,
     * so every launch ends with a result.
     */
    public void onDestroy() {
    	super.onDestroy();
        unregisterReceiver(_downloadReceiver);
    	if(reportResult()) {
        	finish(makeResult(RESULT_CLOSED));
        }
    }

    private static String getUrlScheme(String url) {
        String[] parts = url.split("\\?");
        return (parts.length == 0) ? "" : parts[0];
    }

    /**
     * Parses name=value pairs after the first '?' without URL-decoding them. Example:
     * "a=1&b=&c=x=y" gives {a:1, c:x}; "b" has no value and is dropped, and a repeated name keeps
     * its last value.
     */
    private static Map getUrlArgs(String url) {
        Map args = new HashMap();
        String[] parts = url.split("\\?");
        if(parts.length >= 2) {
            String[] argsArray = parts[1].split("&");
            for(String pair : argsArray) {
                String[] argParts = pair.split("=");
                if(argParts.length >= 2) {
                    args.put(argParts[0], argParts[1]);
                }
            }
        }
        return args;
    }

    /**
     * Returns true when the URL was consumed here (a download, a capture, settings or a finish)
     * and false when the caller should load it as a normal page.
     */
    private boolean checkExitMarkers(String url) {
    	LogD(TAG, "Checking: " + url);
        // An APK link counts only when its host equals the server host; the scheme is not
        // compared, and a URL with a query after ".apk" does not match.
        if(url.toLowerCase().endsWith(".apk") && Uri.parse(getHost()).getHost().equals(Uri.parse(url).getHost())) {
            final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));

            // Remove a previously downloaded extension
            File existingApk = new File(android.os.Environment
                    .getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_DOWNLOADS)
                    .getAbsolutePath(), "CashExtension.apk");
            LogD(TAG, "Cleaning up existing download: " + existingApk.getAbsolutePath());
            if(existingApk.exists()) {
                if(!existingApk.delete()) {
                    LogD(TAG, "Failed to delete " + existingApk);
                }
            }

            request.setDestinationInExternalPublicDir(
                    android.os.Environment.DIRECTORY_DOWNLOADS,
                    "CashExtension.apk");
            // Stored for the completion receiver and the cancel listener; a new download replaces
            // the id of any earlier one.
            _downloadId = dm.enqueue(request);
            LogD(TAG, "Started download from: " + url);
            // The dialog is cancelable; cancelling removes the queued download and drops the
            // dialog reference.
            _downloadProgress = ProgressDialog.show(_context, "",
                    "Downloading PrilaNex extension...", true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dm.remove(_downloadId);
                            _downloadProgress = null;
                        }
                    });

            return true;
        }
        else {
            String scheme = getUrlScheme(url);
            Map args = getUrlArgs(url);
            // Runs before every marker check, so a session cookie set by the page is saved even
            // when the marker finishes the activity.
            updateSessionId();
            // An open-camera marker without a "type" argument is not handled here and falls
            // through to the other checks.
            if(scheme.equals(PRILANEX_MARKER_OPEN_CAMERA) && args.containsKey(PRILANEX_ARG_TYPE)) {
                _documentType = (String)args.get(PRILANEX_ARG_TYPE);

                final Intent intentPick = new Intent();
                intentPick.setType("image/*");
                intentPick.setAction(Intent.ACTION_GET_CONTENT);

                // An empty file named from a fixed prefix plus the document type is created in the
                // external cache; its file Uri becomes the camera output and the fallback image
                // source. Failures are only printed.
                final File cacheDir = _context.getExternalCacheDir();
                final File filename = new File(cacheDir, "prilanex_kyc_" + _documentType);

                try {
                    FileOutputStream out = new FileOutputStream(filename);
                    out.flush();
                    out.close();
                    MediaStore.Images.Media.insertImage(
                        _context.getContentResolver(),
                        filename.getAbsolutePath(),
                        filename.getName(), filename.getName());
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                _documentImageUri = Uri.fromFile(filename);
                // Only the type "photo" asks for the front camera; every other type uses the back
                // camera feature check.
                boolean frontFacing = _documentType.equals("photo");
                LogD(TAG, frontFacing ? "Using front facing camera" : "Using back facing camera");
                String feature = frontFacing ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA;

                PackageManager pm = _context.getPackageManager();
                // The camera counts as available only if the CAMERA permission is granted and the
                // device reports the required camera feature.
                boolean cameraEnabled = (pm.checkPermission(Manifest.permission.CAMERA, _context.getPackageName()) == PackageManager.PERMISSION_GRANTED &&
                    	pm.hasSystemFeature(feature));

                final Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The capture writes into the prepared file, which onActivityResult reads when the
                // result intent has no data Uri.
                intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, _documentImageUri);
                intentCapture.putExtra("android.intent.extras.CAMERA_FACING", (frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK));

                final String title = cameraEnabled ? "Select or take a new picture" : "Select a picture";
                final Intent chooseIntent = Intent.createChooser(intentPick, title);
                if(cameraEnabled) {
                    chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentCapture });
                }
                // Without a camera, both the OK button and cancelling the dialog call
                // onActivityResult with -8227, which still uploads an empty document and resets
                // the state.
                if (!(cameraEnabled)) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(_context);
                    alert.setMessage("You need camera for this action");
                    alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onActivityResult(REQUEST_SELECT_PICTURE, -REQUEST_SELECT_PICTURE, null);
                            _noCameraForKyc.dismiss();
                        }
                    });

                    alert.setCancelable(true);
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            onActivityResult(REQUEST_SELECT_PICTURE, -REQUEST_SELECT_PICTURE, null);
                            _noCameraForKyc.dismiss();
                        }
                    });
                    _noCameraForKyc = alert.create();
                    _noCameraForKyc.show();
                }
                else {
                    // The result returns to onActivityResult under REQUEST_SELECT_PICTURE.
                    startActivityForResult(intentCapture, REQUEST_SELECT_PICTURE);
                }
                return true;
            }
            else if((scheme.equals(PRILANEX_MARKER_OPEN_CASH_GAME) || scheme.equals(PRILANEX_MARKER_OPEN_CASH_GAME_ALT)) && reportResult()) {
                finish(makeResult(RESULT_OPEN_CASH_GAME));
                return true;
            }
            else if(scheme.equals(PRILANEX_MARKER_OPEN_SETTINGS) || scheme.equals(PRILANEX_MARKER_OPEN_SETTINGS_ALT)) {
                Intent intentSettings = new Intent();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    intentSettings.setAction(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                } else {
                    intentSettings.setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                }
                startActivity(intentSettings);
                return true;
            }
            else if((scheme.equals(PRILANEX_MARKER_LOCATION_DENIED) || scheme.equals(PRILANEX_MARKER_LOCATION_DENIED_ALT)) && reportResult()) {
                finish(makeResult(RESULT_LOCATION_DENIED));
                return true;
            }
            else if((scheme.equals(PRILANEX_MARKER_CANNOT_PROLONG_MATCH) || scheme.equals(PRILANEX_MARKER_CANNOT_PROLONG_MATCH_ALT)) && reportResult()) {
                finish(makeResult(RESULT_CANNOT_PROLONG_GAME));
                return true;
            }
            else if(scheme.equals(PRILANEX_MARKER_CLOSE) && reportResult()) {
                finish(makeResult(RESULT_CLOSED));
                return true;
            }
            else if((scheme.equals(PRILANEX_MARKER_PLAY_AGAIN) || scheme.equals(PRILANEX_MARKER_PLAY_AGAIN_ALT)) && reportResult()) {
                finish(makeResult(RESULT_PLAY_AGAIN));
                return true;
            }
            else if((scheme.equals(PRILANEX_MARKER_PLAY_FOR_FUN) || scheme.equals(PRILANEX_MARKER_PLAY_FOR_FUN_ALT)) && reportResult()) {
                finish(makeResult(RESULT_PLAY_FOR_FUN));
                return true;
            }
            else if(scheme.equals(PRILANEX_MARKER_WAITING_ROOM)) {
                if(args.containsKey(PRILANEX_ARG_MATCH_ID) && args.containsKey(PRILANEX_ARG_SECRET)
                        && args.containsKey(PRILANEX_ARG_PLAYER_NAME) && args.containsKey(PRILANEX_ARG_PLAYER_INDEX) && args.containsKey(PRILANEX_ARG_MAX_PLAYERS)) {
                    String matchId = (String)args.get(PRILANEX_ARG_MATCH_ID);
                    String secret = (String)args.get(PRILANEX_ARG_SECRET);
                    String playerName = (String)args.get(PRILANEX_ARG_PLAYER_NAME);
                    int playerIndex = Integer.parseInt((String)args.get(PRILANEX_ARG_PLAYER_INDEX));
                    int maxPlayers = Integer.parseInt((String)args.get(PRILANEX_ARG_MAX_PLAYERS));

                    if(reportResult()) {
                        finish(makeSyncGameFoundResult(matchId, secret, playerName, playerIndex, maxPlayers));
                        return true;
                    }
                }
                else if(reportResult()) {
                    finish(makeResult(RESULT_PAGE_LOAD_ERROR));
                    return true;
                }
            }
            else if(scheme.equals(PRILANEX_MARKER_PLAY)) {
                if(args.containsKey(PRILANEX_ARG_MATCH_ID) && args.containsKey(PRILANEX_ARG_SECRET)) {
                    String matchId = (String)args.get(PRILANEX_ARG_MATCH_ID);
                    String secret = (String)args.get(PRILANEX_ARG_SECRET);
                    if(reportResult()) {
                        finish(makeAsyncGameReadyResult(matchId, secret));
                        return true;
                    }
                }
                else if(reportResult()) {
                    finish(makeResult(RESULT_PAGE_LOAD_ERROR));
                    return true;
                }
    		}
    	}
        // Reached by non-marker URLs and by marker branches skipped because a result was already
        // reported.
        return false;
    }

    /**
     * Static check on the scheme part of a URL: the not-enough-funds marker gives
     * RESULT_NOT_ENOUGH_FUNDS, while the play marker and every other URL give
     * RESULT_SYNC_GAME_READY.
     */
    public static int checkStartGameExitMarkers(String url) {
        String scheme = getUrlScheme(url);
        if(scheme.equals(PRILANEX_MARKER_PLAY)) {
            return RESULT_SYNC_GAME_READY;
        }
        else if(scheme.equals(PRILANEX_MARKER_NOT_ENOUGH_FUNDS)) {
            return RESULT_NOT_ENOUGH_FUNDS;
        }
        else {
            return RESULT_SYNC_GAME_READY;
        }
    }

    /**
     * Replaces the failing page with about:blank before finishing with RESULT_PAGE_LOAD_ERROR; if
     * a result was already reported, only the blanking happens.
     */
    private void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogD(TAG, "Web View (" + view.toString() + ") error: " + errorCode + " / " + description + " / " + failingUrl);
        _webView.loadUrl("about:blank");
        if(reportResult()) {
            finish(makeResult(RESULT_PAGE_LOAD_ERROR));
        }
    }

    private void setUserAgentForUrl(String url) {
        if(url != null) {
            String host = getHost();
            String altHost = host;
            if(altHost.startsWith("http://")) {
                altHost = altHost.replace("http://", "https://");
            }
            else if(altHost.startsWith("https://")) {
                altHost = altHost.replace("https://", "http://");
            }

            boolean plugin = url.contains(host)
                || url.contains(altHost);
            String userAgent = plugin ? _pluginUserAgent : _originalUserAgent;
            _webView.getSettings().setUserAgentString(userAgent);
        }
    }

    /**
     * Forwards page console output to LogD, so it appears only in verbose mode; the default
     * handling still runs.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogD(TAG, consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());

            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Static so code without this activity can build the ready URL from the same routes JSON and
     * server selector.
     */
    public static String makeStartGameUrl(JSONObject urls, int server, String matchId) {
        return makeUrl(getHost(server), urls, PATH_KEY_READY, ARG_KEY_MATCH_ID, matchId);
    }

    /**
     * Arguments are the method ("GET", "POST" or "PUT"), the URL, an optional HttpEntity body and
     * an optional Content-Type. The result goes to onPostExecute in the anonymous subclasses, and
     * it is null when the request threw.
     */
    private class HttpRequestTask extends AsyncTask<Object, Void, HttpRequestTask.Result> {
        /**
         * redirect is non-empty only for a 302, and loadedPage holds the whole body; the raw
         * response is kept as well.
         */
        public class Result {
            public HttpResponse response;
            public String loadedPage;
            public String redirect;
            public Result(HttpResponse response, String loadedPage, String redirect) {
                this.response = response;
                this.loadedPage = loadedPage;
                this.redirect = redirect;
            }
        }

        @Override
        protected Result doInBackground(Object... args)  {
            String method = (String)args[0];
            String url = (String)args[1];
            // Extra arguments are optional by position, so a content type can only be given
            // together with a body.
            HttpEntity postBody = (args.length > 2) ? (HttpEntity)args[2] : null;
            String postContentType = (args.length > 3) ? (String)args[3] : null;
            LogD(TAG, "HttpRequest Method: " + method + ", Url: " + url + ", SessionId set: " + (_sessionId.length() > 0));
            try
            {
                HttpResponse response = null;
                // A new client per request; its cookie store is separate from the WebView's, so
                // the session cookie is added by hand below.
                HttpClient client = new DefaultHttpClient();
                // Redirect following is off so a 302 comes back with its Location header, where
                // the caller checks it against the markers.
                client.getParams().setParameter("http.protocol.handle-redirects", false);
                // Any other method string sends nothing; response stays null, and the caller gets
                // an empty page with no redirect.
                if(method.equals("GET")) {
                    HttpGet request = new HttpGet(url);
                    if(_sessionId.length() > 0)
                        request.setHeader(HEADER_COOKIE, "_session_id=" + _sessionId);
                    response = client.execute(request);
                }
                else if(method.equals("POST")) {
                    HttpPost request = new HttpPost(url);
                    request.setEntity(postBody);
                    if(_sessionId.length() > 0)
                        request.setHeader(HEADER_COOKIE, "_session_id=" + _sessionId);
                    if(postContentType != null)
                        request.setHeader(HEADER_CONTENT_TYPE, postContentType);
                    response = client.execute(request);
                }
                else if(method.equals("PUT")) {
                    HttpPut request = new HttpPut(url);
                    request.setEntity(postBody);
                    if(_sessionId.length() > 0)
                        request.setHeader(HEADER_COOKIE, "_session_id=" + _sessionId);
                    if(postContentType != null)
                        request.setHeader(HEADER_CONTENT_TYPE, postContentType);
                    response = client.execute(request);
                }
                String loadedPage = "";
                String location = url;
                int statusCode = 200;
                String reasonPhrase = "";
                String redirect = "";
                if(response != null) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream content = entity.getContent();
                        BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                        String line;
                        // readLine drops line breaks, so the body is rejoined as one line, which
                        // is harmless for the HTML passed to loadData.
                        while ((line = buffer.readLine()) != null) {
                            loadedPage += line;
                        }
                    }
                    // location defaults to the request URL, but it matters only in the log unless
                    // the status is 302.
                    if(response.getFirstHeader("Location") != null)
                        location = response.getFirstHeader("Location").getValue();
                    statusCode = response.getStatusLine().getStatusCode();
                    reasonPhrase = response.getStatusLine().getReasonPhrase();
                    // Only 302 counts as a redirect; a 301 or 303 leaves redirect empty, and the
                    // caller renders that response's body.
                    if(statusCode == 302) redirect = location;
                }
                LogD(TAG, "HttpResponse Code: " + statusCode + ", Reason: " + reasonPhrase + ", Location: " + location + ", Content: " + loadedPage);
                return new Result(response, loadedPage, redirect);
            }
            catch(Exception e)
            {
                // Network errors and parse errors both end here; the null result makes the caller
                // load _fallbackUrl.
                LogD(TAG, e.toString());
            }
            return null;
        }
    }

    /**
     * Holds the activity so every navigation can reach checkExitMarkers, the user-agent switch,
     * session tracking and error reporting.
     */
    private class CustomWebViewClient extends WebViewClient {
        private WebUi _context;
        static final String TAG = "PrilaNexWebUi";

        public CustomWebViewClient(WebUi context) {
            this._context = context;
        }

        /**
         * Returning null lets the WebView fetch every resource itself; the call is only logged.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            LogD(TAG, "### shouldInterceptRequest");
            return null;
        }

        /**
         * Always returns true and loads non-marker URLs itself, so the user agent can be switched
         * before the request is made; markers never reach the network.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean exit = _context.checkExitMarkers(url);
            if(!exit) {
                _context.setUserAgentForUrl(url);
                LogD(TAG, "Loading url: " + url);
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Syncs the cookies first so updateSessionId reads the latest session cookie and stores it
         * for the next launch.
         */
        public void onPageFinished(WebView view, String url) {
            CookieSyncManager.getInstance().sync();
            _context.updateSessionId();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Routes load errors to the activity, which blanks the view and reports
            // RESULT_PAGE_LOAD_ERROR.
            _context.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogD(TAG, "Ssl error: " + error);
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }
    }
}
