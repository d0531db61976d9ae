/*
 * The callbacks the client uses to tell the game how a lobby visit ended. Exactly one of them
 * follows each lobby result, except after a play-again.
 */
package co.prilanex.android.client;

/**
 * Receives the client's events about the player's match.
 */
public interface EventsListener {
	/**
	 * Called only for the player whose index in the match is 0; the player count comes from the
	 * lobby's result.
	 */
	void onGameCreated(String matchId, String playerName, int maxPlayersCount);
	void onGameJoined(String matchId, String playerName);
	void onGameStarted(String matchId);
	void onGameFinished(String matchId);
	void onCanceled();
	void onError(int errorCode);
}
