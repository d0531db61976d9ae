/*
 * Holds one activity result, with its request code, result code and data exactly as received, so
 * that it can be replayed once a client exists.
 */
package co.prilanex.android.unityadapter;

import android.content.Intent;

/**
 * An activity result that arrived before any client existed.
 */
class StashedActivityResult {
	/**
	 * Stored unchanged, so the replayed call sees the same arguments as the original.
	 */
	final int requestCode;
	final int resultCode;
	final Intent data;

	StashedActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
