/*
 * Copies, sizes, lists, reads and writes files, and removes system APKs through a root shell.
 * extractApk is the main path: it builds a backup file name from AppSettings choices and hands the
 * copy to copyFileWithCp, which runs cp as a separate process. copyFile is the only method that
 * lets IOException through. The others catch their own exceptions and return false, zero, an empty
 * string or an empty list.
 */
package com.ralderix.appuninstaller.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.widget.Toast;

import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.data.ApkInfo;
import com.ralderix.appuninstaller.data.AppSettings;
import com.crash.report.CrashReporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class FileUtil {
	/**
	 * Depth limit for listApkFiles; it is public and mutable, so a change applies to every later
	 * scan.
	 */
	public static int maxDepth = 4;

	public static boolean copyFile(File srcFile, File destFile) throws IOException {
		try (FileInputStream in = new FileInputStream(srcFile); FileOutputStream out = new FileOutputStream(destFile)) {
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1 KB chunks until read returns -1 at end of file.
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
		}
		// try-with-resources closes both streams before this check, which tests only that the
		// destination exists, not its size.
		return destFile.exists();
	}

	public static boolean copyFileWithCp(String srcPath, String destPath) {
		boolean isSuccessful = true;
		File destFile = new File(destPath);
		// Creates any missing parent folders so cp has a directory to write into.
		File parentFile = new File(destFile.getParent());
		if (!parentFile.exists())
			parentFile.mkdirs();

		try {
			String[] copyCmd = new String[3];
			copyCmd[0] = "cp";
			copyCmd[1] = srcPath;
			copyCmd[2] = destPath;
			// exec starts cp and returns without waiting, so true means the process was launched;
			// an error from cp itself is not seen here.
			Runtime.getRuntime().exec(copyCmd);
		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
			isSuccessful = false;
		}
		return isSuccessful;
	}

	public static double getApkSizeMb(ApplicationInfo ai) {
		double size = 0;
		try {
			File apkFile = new File(ai.sourceDir);
			// Converts bytes to megabytes in binary units: 3145728 bytes gives 3.0, and a missing
			// file has length 0.
			size = apkFile.length() / 1024.0 / 1024.0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	public static double getFileSizeMb(File file) {
		double size = 0;
		try {
			size = file.length() / 1024.0 / 1024.0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	// Wraps a value in single quotes so the shell treats it as one literal argument
	public static String shellQuote(String value) {
		// Each embedded quote becomes '\'' (close, escaped quote, reopen), so it's becomes
		// 'it'\''s'; String.valueOf turns null into 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	public static void uninstallAsRoot(Context context, String path) {
		try {
			if (new File(path).exists()) {
				String parentFolderPath = new File(path).getParent();
				// Commands go to the su process's stdin one per line; closing the stream ends the
				// input, so waitFor can return once the shell exits.
				Process process = Runtime.getRuntime().exec("su");
				DataOutputStream os = new DataOutputStream(process.getOutputStream());

				// /system is remounted read-write for the chmod and rm steps, then back to
				// read-only.
				os.writeBytes("mount -o rw,remount /system; \n");

				os.writeBytes("chmod 777 " + shellQuote(parentFolderPath) + "; \n");
				os.writeBytes("chmod 777 " + shellQuote(path) + "; \n");

				os.writeBytes("rm -r " + shellQuote(path) + "; \n");
				os.writeBytes("mount -o ro,remount /system; \n");

				os.flush();
				os.close();
				process.waitFor();

				// Shown whenever the shell exits, whatever rm did; a path that doesn't exist shows
				// nothing.
				Toast.makeText(context, "Uninstalled", Toast.LENGTH_LONG).show();
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Recursively collects .apk files, stopping once the depth reaches maxDepth
	public static ArrayList<File> listApkFiles(File directory, int rootDepth) {
		ArrayList<File> list = new ArrayList<File>();
		// Depth counts from the caller's rootDepth: with rootDepth 0 and maxDepth 4, the folder
		// and three levels below it are scanned, and folders four levels down are not opened.
		if (rootDepth == maxDepth || directory == null)
			return list;
		try {
			File[] files = directory.listFiles();
			for (File file : files)
				if (file.isDirectory())
					list.addAll(listApkFiles(file, rootDepth + 1));
				else if (file.getName().length() > 0) {
					if (file.getName().endsWith(".apk"))
						list.add(file);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static void createFile(String filePath) {
		try {
			File file = new File(filePath);
			File parentFile = new File(file.getParent());
			if (!parentFile.exists())
				parentFile.mkdir();
			// An existing file is deleted first, so createNewFile leaves an empty file.
			if (file.exists())
				file.delete();
			file.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeText(String path, String text) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
			writer.write(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readText(String path) {
		String text = "";
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null)
				text += line;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	public static boolean fileExists(String path) {
		boolean exists = false;
		try {
			exists = new File(path).exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	public static boolean deleteFile(String path) {
		boolean isSuccessful = false;
		try {
			isSuccessful = new File(path).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccessful;
	}

	public static boolean renameFile(String path, String newName) {
		boolean isSuccessful = false;
		try {
			File file = new File(path);
			// newName is a bare name, so the file stays in its current folder.
			isSuccessful = file.renameTo(new File(file.getParent(), newName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccessful;
	}

	public static boolean extractApk(Context context, ApkInfo apkInfo, boolean showNotification) {
		boolean isSuccessful = false;
		try {
			AppSettings settings = AppSettings.getInstance(context);
			String sourcePath = apkInfo.getApplicationInfo().sourceDir;

			// Used when no backup folder is set in settings.
			String destDefaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Root_Uninstaller_Backup";
			String destPath = settings.getString("setting_backup_folder_path", destDefaultPath);

			boolean hasAppName = settings.getBoolean("setting_backup_filename_has_appname", true);
			boolean hasPackageName = settings.getBoolean("setting_backup_filename_has_packagename", false);
			boolean hasVersionName = settings.getBoolean("setting_backup_filename_has_versionname", true);
			boolean hasVersionCode = settings.getBoolean("setting_backup_filename_has_versioncode", false);

			// Each chosen part is followed by _, and the last _ becomes .apk: with app name and
			// version name on, "Maps" and "2.1" give Maps_2.1.apk. With all four options off, the
			// name stays empty.
			String nameFormat = "";
			if (hasAppName)
				nameFormat += apkInfo.getAppName() + "_";
			if (hasPackageName)
				nameFormat += apkInfo.getPackageName() + "_";
			if (hasVersionName)
				nameFormat += apkInfo.getVersionName() + "_";
			if (hasVersionCode)
				nameFormat += apkInfo.getVersionCode() + "_";
			if (nameFormat.length() > 0)
				nameFormat = nameFormat.substring(0, nameFormat.length() - 1) + ".apk";

			if (copyFileWithCp(sourcePath, destPath + "/" + nameFormat)) {
				isSuccessful = true;
				if (showNotification)
					Toast.makeText(context, context.getString(R.string.extractor_success) + ": " + destPath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "SDCard") + "/" + nameFormat, Toast.LENGTH_LONG).show();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only if the cp process could not be started or an exception was thrown.
		if (showNotification)
			Toast.makeText(context, context.getString(R.string.extractor_unsucces), Toast.LENGTH_LONG).show();

		return false;
	}

}
