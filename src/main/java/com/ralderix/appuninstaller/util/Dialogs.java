/*
 * Builds two alert dialogs: one offers a reboot after an uninstall, the other says the device is
 * not rooted and can open RootActivity. The reboot dialog stops appearing once the user ticks its
 * don't-show box, which stores false under reboot_after_uninstall_flag. Its OK button runs the
 * reboot commands inside a ProgressTask, so a spinner shows while they run.
 */
package com.ralderix.appuninstaller.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.activity.RootActivity;
import com.ralderix.appuninstaller.config.ComponentToggle;
import com.ralderix.appuninstaller.data.AppSettings;

public class Dialogs {
	public static void showRestartDialog(final Context context) {
		final AppSettings settings = AppSettings.getInstance(context);
		// Defaults to true, so the dialog appears until the user opts out.
		if (settings.getBoolean("reboot_after_uninstall_flag", true)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.restart_phone_dialog_title));
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_require_restart, null);
			final CheckBox dontShowCheckBox = (CheckBox) layout.findViewById(R.id.dont_show_cb);
			builder.setView(layout);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The opt-out is stored before the reboot task starts, so it is saved before
					// the commands run.
					if (dontShowCheckBox.isChecked())
						settings.putBoolean("reboot_after_uninstall_flag", false);
					// The commands and the pause between them run off the main thread
					new ProgressTask(context) {
						@Override
						protected Void runInBackground(Void... params) {
							try {
								dialog.dismiss();
								// The shutdown broadcast goes first, then a one-second pause, then
								// the reboot; each command is passed to ComponentToggle.runCommand
								// with 1000.
								ComponentToggle.runCommand("am broadcast -a android.intent.action.ACTION_SHUTDOWN", 1000);
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
								ComponentToggle.runCommand("reboot", 1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}
					}.execute();
				}
			});
			builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	public static void showRootRequiredDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.uninstall_app));
		builder.setMessage(context.getString(R.string.device_not_rooted));
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.how_to_root_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Opens the how-to-root screen after closing this dialog.
				Intent intent = new Intent(context, RootActivity.class);
				context.startActivity(intent);
			}
		});
		builder.create().show();
	}
}
