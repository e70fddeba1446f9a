/*
 * Saves the chosen theme in the default shared preferences and opens an email chooser for
 * feedback.
 */
package com.ralderix.appuninstaller.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ThemeFeedback {
	public static void saveThemeSelection(Context context, int theme) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// apply writes in the background; getThemeSelection reads the same key.
		sharedPref.edit().putInt("theme_selection", theme).apply();
	}

	public static int getThemeSelection(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 2 when no theme has been saved yet.
		return sharedPref.getInt("theme_selection", 2);
	}

	public static void sendFeedbackEmail(Context context) {
		String[] recipients = { "feedback@developer.example" };
		String[] ccs = { "" };
		// ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the recipients go in
		// EXTRA_EMAIL.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_CC, ccs);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Root Uninstaller (1.2.4) - Feedback");
		intent.putExtra(Intent.EXTRA_TEXT, "Hi Sample Developer,\n\nI need your support!");
		try {
			context.startActivity(Intent.createChooser(intent, "Send email..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
		}
	}
}
