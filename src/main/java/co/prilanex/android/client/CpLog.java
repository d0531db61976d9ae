/*
 * Writes each debug line both to the platform log and to a file in the app's files directory, and
 * gives the file back as one string for sharing. The client calls d for each verbose message, and
 * read when the player sends the log.
 */
package co.prilanex.android.client;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Debug log that also keeps each line in a file in the app's files folder, so it can be sent.
 */
public class CpLog {
	private static final String LOG_FILE = "prilanex.log";

	public static void d(Context context, String tag, String message) {
		Log.d(tag, message);
		// Opens the file in append mode, so every call adds one line and keeps earlier ones,
		// including lines from earlier runs. It reopens and closes the file on each call.
		try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true)) {
			writer.write(tag + ": " + message + "\n");
		} catch (IOException e) {
			// A failed write is only reported to the platform log; the caller never sees the
			// error.
			Log.d(tag, "Failed to write log file: " + e);
		}
	}

	/**
	 * Returns the whole file decoded as UTF-8, or an empty string when the file is missing or
	 * can't be read.
	 */
	static String read(Context context) {
		try {
			return new String(Files.readAllBytes(new File(context.getFilesDir(), LOG_FILE).toPath()), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
