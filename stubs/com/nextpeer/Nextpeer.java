// Stand-in for the Nextpeer service, which can't be had here: it prints what it was asked.
package com.nextpeer;

import android.app.Activity;

public class Nextpeer {
	public static void launch(Activity activity, String gameKey) {
		System.out.println("Nextpeer.launch(" + gameKey + ")");
	}
}
