/*
 * Holds shared constants for the Prilanex client: intent extra keys, action codes, stored-value
 * keys, preference names and user-facing dialog texts. It also has small helpers that check the
 * device's screen size and whether an activity can handle a given intent. isCashIntentAvailable
 * builds on isIntentAvailable, probing for an activity registered under an action derived from the
 * app's own package name. There is no instance state, and the helpers need no call order beyond
 * having a valid Context.
 */
package co.prilanex.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.util.Log;

import java.util.List;

/**
 * Package-private with only static members, so other client classes use it as a namespace and
 * never need an instance.
 */
class Ui {
	public static final String EXTRA_ACTION = "Action";

	/**
	 * Action codes are plain ints sent under EXTRA_ACTION; ACTION_NONE (-1) sits outside the
	 * non-negative range used by the rest.
	 */
	public static final int ACTION_NONE = -1; 
	public static final int ACTION_INIT = 0; 
	public static final int ACTION_FIND_GAME = 1; 
	public static final int ACTION_FORFEIT_GAME = 2; 
	public static final int ACTION_REPORT_GAME_FINISH = 3; 
    public static final int ACTION_PROLONG_GAME = 5;
    public static final int ACTION_SHOW_NOTIFICATION = 9;
    public static final int ACTION_SHOW_NOTIFICATION_HANDLED = 10;

    /**
     * A compile-time false flag, so any branch guarded by it is fixed at build time rather than at
     * runtime.
     */
    public static final boolean ALLOW_GALLERY_IMAGES_FOR_KYC = false;
	
    public static final String EXTRA_HAS_CASH_EXTENSION = "HasCashExtension";

	public static final String EXTRA_FOR_CASH = "PrilaNexForCash";
	public static final String EXTRA_NO_CASH = "NoCash";
	
	public static final String EXTRA_VERBOSE = "PrilaNexVerbose";
	public static final String EXTRA_GCM_REG_ID = "PrilaNexGcmRegId";
	public static final String EXTRA_ADM_REG_ID = "PrilaNexAdmRegId";
	public static final String EXTRA_PUSH_TOKEN = "PushToken";
	public static final String EXTRA_SERVER = "PrilaNexServer";
	public static final String EXTRA_DEVICE_ID = "PrilaNexDeviceId";
	public static final String EXTRA_ANDROID_ID = "PrilaNexAndroidId";
	public static final String EXTRA_PHONE_NUMBER = "PrilaNexPhoneNumber";
	public static final String EXTRA_LAUNCH_MODE = "PrilaNexLaunchMode";
	public static final String EXTRA_FIRST_NAME_OVERRIDE = "PrilaNexFirstNameOverride";
	public static final String EXTRA_LAST_NAME_OVERRIDE = "PrilaNexLastNameOverride";
	public static final String EXTRA_USERNAME_OVERRIDE = "PrilaNexUsernameOverride";
	public static final String EXTRA_PHONE_NUMBER_OVERRIDE = "PrilaNexPhoneNumberOverride";
	public static final String EXTRA_EMAIL_OVERRIDE = "PrilaNexEmailOverride";
	public static final String EXTRA_DATE_OF_BIRTH_OVERRIDE = "PrilaNexDateOfBirthOverride";
	public static final String EXTRA_ALTERNATIVE_RESULT_DELIVERY = "PrilaNexAlternativeResultDelivery";
	
	public static final String STASHED_GCM_REG_ID = "GcmRegId";
	public static final String STASHED_GCM_REG_TIMESTAMP = "GcmRegTimeStamp";
	public static final String STASHED_GCM_REG_VERSION_CODE = "GcmRegVersionCode";
	
	public static final String STASHED_MATCH_ID = "MatchId";

	public static final String EXTRA_BUNDLE_ID = "BundleId";
	public static final String EXTRA_GAME_ID = "GameId";
	public static final String EXTRA_MAX_PLAYERS = "MaxPlayers";
	public static final String EXTRA_MATCH_ID = "MatchId";
	public static final String EXTRA_PLAYER_NAME = "PlayerName";
	public static final String EXTRA_PLAYER_INDEX = "PlayerIndex";
	public static final String EXTRA_LOCATION = "Location";
	public static final String EXTRA_SCORE = "Score";
	public static final String EXTRA_SECRET = "Secret";
	public static final String EXTRA_RESULT = "Result";
	public static final String EXTRA_USERDATA = "Userdata";
	public static final String EXTRA_FINGERPRINT = "Fingerprint";
	public static final String EXTRA_WEB_UI_URLS = "WebUiUrls";
	
	public static final String CASH_EXTENSION_PACKAGE_SUFFIX = ".cashextension";
	/**
	 * Chained from the package suffix, so the resulting action is always ".cashextension.MAIN";
	 * changing the package suffix also changes the action that isCashIntentAvailable looks up.
	 */
	public static final String CASH_EXTENSION_ACTION_SUFFIX = CASH_EXTENSION_PACKAGE_SUFFIX + ".MAIN";
	public static final String PROGRESS_MESSAGE_DOWNLOAD_CASH_EXTENSION = "Downloading PrilaNex extension...";

	public static final String BUTTON_LOCATION_DISABLED_ACTIVATE = "Activate";
	public static final String BUTTON_LOCATION_DISABLED_SKIP = "Skip";
	public static final String ERROR_MESSAGE_LOCATION_DISABLED = "Location services are not active. Please be sure that location services are active on your phone to play for cash.";

	public static final String PROGRESS_MESSAGE_LOCATION_FETCH = "Retrieving your location...";
	public static final String BUTTON_LOCATION_UNAVAILABLE_RETRY = "Retry";
	public static final String BUTTON_LOCATION_UNAVAILABLE_SKIP = "Skip";
	public static final String ERROR_MESSAGE_LOCATION_UNAVAILABLE = "Your location cannot be determined. Please be sure that location services are active on your phone to play for cash.";

	public static final String BUTTON_PRILANEX_UNAVAILABLE_RETRY = "Retry";
	public static final String BUTTON_PRILANEX_UNAVAILABLE_RETURN = "Return";
	public static final String ERROR_MESSAGE_PRILANEX_UNAVAILABLE = "The prilanex service is temporarily unavailable. Please try again later.";

	public static final String ERROR_MESSAGE_LOCATION_DENIED = "Prilanex is unavailable in your current location. Please see our Terms & Conditions for more information on geographical restrictions.";

	public static final String BUTTON_NO_INTERNET_RETRY = "Retry";
	public static final String BUTTON_NO_INTERNET_RETURN = "Return";
	public static final String ERROR_MESSAGE_NO_INTERNET = "You failed to connect to the prilanex network. Please check your internet connection and try again.";
	
	public static final String PRILANEX_WEB_UI_RESULT_PREFS = "PrilaNexWebUiResultPrefs";

	public static final String PRILANEX_MATCH_IN_PROGRESS_PREFS = "PrilaNexMatchInProgressPrefs";

	public static final String BUTTON_NO_CAMERA_OK = "OK";
	public static final String ERROR_MESSAGE_NO_CAMERA_FOR_KYC = "You need camera for this action";
	
	/**
	 * Masks screenLayout down to its size bits and treats LARGE and XLARGE both as tablets; for
	 * example, a size of XLARGE (4) passes the >= LARGE (3) test, while NORMAL (2) fails it.
	 */
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
    /**
     * Resolves the intent against installed activities and reports true when at least one matches.
     * MATCH_DEFAULT_ONLY limits matches to activities that accept the default category, which is
     * what an implicit startActivity call would also need.
     */
    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        // An empty list, meaning nothing can handle the intent, yields false.
        return list.size() > 0;
    }

    /**
     * Prefixes the calling app's package name, so each host app probes its own extension; for
     * example, package "com.example.game" looks up "com.example.game.cashextension.MAIN".
     */
    public static boolean isCashIntentAvailable(Context ctx) {
    	String action = ctx.getPackageName() + CASH_EXTENSION_ACTION_SUFFIX;
    	// Logs unconditionally, unlike the adapter's verbose-gated logging.
    	Log.d("PrilaNex", "Looking up " + action);
        return isIntentAvailable(ctx, new Intent(action));
    }
}
