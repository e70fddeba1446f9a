package com.ralderix.appuninstaller;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ralderix.appuninstaller.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in the tests and the start: APK files made by aapt, apps installed from them,
 * and the background work run on demand.
 */
public class Phone {
    private static PausedExecutorService background;

    // An APK file made by aapt; services are android:name values of <service> tags
    public static File makeApk(File folder, String packageName, int versionCode, String label, String... services) throws Exception {
        File work = Files.createTempDirectory("apk").toFile();
        StringBuilder manifest = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode + ".0\"><application android:label=\"" + label + "\">");
        for (String service : services)
            manifest.append("<service android:name=\"").append(service).append("\"/>");
        FileWriter writer = new FileWriter(new File(work, "AndroidManifest.xml"));
        writer.write(manifest + "</application></manifest>");
        writer.close();
        folder.mkdirs();
        File apk = new File(folder, packageName + "_" + versionCode + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", new File(work, "AndroidManifest.xml").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0)
            throw new IllegalStateException("aapt failed for " + packageName);
        return apk;
    }

    // Installs an app as the package manager would, from an APK file made by aapt
    public static PackageInfo install(String packageName, int versionCode, String label, boolean system, String... services) throws Exception {
        File apk = makeApk(Files.createTempDirectory("app").toFile(), packageName, versionCode, label, services);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = packageManager.getPackageArchiveInfo(apk.getPath(), 0);
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        if (system)
            info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(packageManager).installPackage(info);
        return info;
    }

    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    // Background tasks wait until runTasks, so a test sees each step
    public static MainActivity start() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runTasks();
        return activity;
    }

    public static void runTasks() {
        do
            shadowOf(getMainLooper()).idle();
        while (background.runAll() > 0);
    }
}
