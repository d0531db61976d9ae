package co.prilanex.android;

import co.prilanex.android.client.WebUi;
import co.prilanex.android.unityadapter.UnityAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * One match as a Unity game plays it. Unity can't run here, so this does its part under
 * Robolectric: SdkTest gives the game's activity (GameActivity, which hands activity results to
 * the adapter) and its manifest meta-data, and starts the stand-in server; the lobby page's part
 * is played by following the links it would show. Each UnitySendMessage prints one line.
 * Start it with: mvn -q test -Dtest=UnityHostExample
 */
public class UnityHostExample extends SdkTest {
	@Test
	public void playOneMatch() {
		// Lets the client treat this as a cash game; when NO_CASH is left unset, the lobby intent
		// in UnityAdapterTest carries NoCash true.
		meta.putBoolean("co.prilanex.NO_CASH", false);
		// What the game's C# code does through Unity's Java bridge.
		UnityAdapter adapter = new UnityAdapter(OBJECT, true);
		adapter.setUserInfo("Jo", "Smith", "jo", "jo@example.com", "1990-01-02", "+15550100");
		adapter.findGame();

		// Blocks until the client has started the lobby activity, which happens only after the
		// background routes request returns.
		ShadowActivity.IntentForResult lobby = nextLobby();
		WebUi ui = open(lobby);
		System.out.println("Lobby page: " + loaded(ui));
		// The lobby finds an opponent and sends the player to the waiting room.
		follow(ui, "prilanex://waiting-room?match_id=m1&secret=s1&player_name=Jo&player_index=0&max_players=2");
		// Delivers the lobby's result to GameActivity, which hands it through the adapter to the
		// client; the match id m1 comes from the link above.
		returnToGame(lobby, ui);

		// The match id comes from the waiting-room result handled just above, so startGame has to
		// come after returnToGame.
		adapter.startGame();
		waitForSent(OBJECT + ".onGameStarted(m1)");

		// Opens a lobby for the finish report carrying the kept match id, its secret and the score
		// 4200.
		adapter.reportGameFinish(4200);
		lobby = nextLobby();
		ui = open(lobby);
		// The result page's close button.
		follow(ui, "prilanex://close");
		returnToGame(lobby, ui);
	}
}
