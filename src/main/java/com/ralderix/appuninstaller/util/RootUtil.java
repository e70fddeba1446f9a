/*
 * Checks whether the device has root and kills an app's process through RootHelper.
 */
package com.ralderix.appuninstaller.util;

import android.app.ActivityManager;
import android.content.Context;

import com.root.shell.RootHelper;

import java.io.File;

public class RootUtil {
	public static boolean isRooted() {
		// True if a busybox binary exists at that path or RootHelper.isRootAvailable reports root.
		return new File("/su/xbin/busybox").exists() || RootHelper.isRootAvailable();
	}

	// Kills the first running process that hosts the given package
	public static boolean killPackageProcess(Context context, String packageName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Returns after the first match, so other processes listing the package keep running;
		// returns false if none lists it.
		for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses())
			for (String pkg : process.pkgList)
				if (pkg.equals(packageName)) {
					RootHelper.killProcess(process.processName);
					return true;
				}
		return false;
	}
}
