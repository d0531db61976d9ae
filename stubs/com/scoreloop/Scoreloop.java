// Stand-in for the Scoreloop service, which can't be had here: it prints what it was asked.
package com.scoreloop;

import android.app.Activity;

public class Scoreloop {
	public static void init(Activity activity, String secret) {
		System.out.println("Scoreloop.init(" + secret + ")");
	}

	public static void showGames(Activity activity) {
		System.out.println("Scoreloop.showGames()");
	}
}
