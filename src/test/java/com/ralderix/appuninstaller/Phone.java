package com.ralderix.appuninstaller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderix.appuninstaller.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in the tests and the start: APK files made by aapt, apps installed from them,
 * and the background work run on demand.
 */
public class Phone {
    private static PausedExecutorService background;
    public static ActivityController<MainActivity> controller;
    // The phone's PATH (set by the pom): cp as on a phone, su only while a test puts one there
    private static final File BIN = new File(System.getenv("PATH"));

    static {
        BIN.mkdirs();
        try {
            Files.createSymbolicLink(new File(BIN, "cp").toPath(), new File("/bin/cp").toPath());
        } catch (Exception alreadyThere) {
        }
    }

    /**
     * Puts an su on the phone that runs nothing: it logs its arguments and its input to the
     * returned file and answers as root. removeSu takes it away.
     */
    public static File installSu() throws Exception {
        File log = File.createTempFile("su-", ".log");
        File su = new File(BIN, "su");
        FileWriter writer = new FileWriter(su);
        writer.write("#!/bin/sh\necho \"$*\" >> " + log + "\n/bin/cat >> " + log + "\necho uid=0\n");
        writer.close();
        su.setExecutable(true);
        return log;
    }

    public static void removeSu() {
        new File(BIN, "su").delete();
    }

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
        Process aapt = new ProcessBuilder("/usr/bin/aapt", "package", "-f", "-M", new File(work, "AndroidManifest.xml").getPath(),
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

    // The newest dialog still showing, progress dialogs aside
    public static AlertDialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog) && dialogs.get(i).isShowing())
                return (AlertDialog) dialogs.get(i);
        return null;
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        runTasks();
    }

    public static void click(View view, int id) {
        view.findViewById(id).performClick();
        runTasks();
    }

    public static Fragment fragment(MainActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    // The root view of the tab at that position
    public static View tab(MainActivity activity, int position) {
        return fragment(activity, position).getView();
    }

    // A row of a tab's list, bound as the list shows it
    public static View row(View tab, int position) {
        ListView list = (ListView) tab.findViewById(R.id.listview);
        return list.getAdapter().getView(position, null, list);
    }

    // The position of the app with that name in a tab
    public static int find(View tab, String name) {
        int i = names(tab).size() - 1;
        while (i >= 0 && !text(row(tab, i), R.id.app_name).equals(name))
            i--;
        return i;
    }

    // Ticks the box of the app with that name in a tab, as the user does
    public static void check(View tab, String name) {
        ((CheckBox) row(tab, find(tab, name)).findViewById(R.id.selected_cb)).setChecked(true);
        runTasks();
    }

    // The app names in a tab, sorted
    public static List<String> names(View tab) {
        ListView list = (ListView) tab.findViewById(R.id.listview);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(row(tab, i), R.id.app_name));
        Collections.sort(names);
        return names;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    // Background tasks wait until runTasks, so a test sees each step
    public static MainActivity start() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        runTasks();
        return controller.get();
    }

    public static void runTasks() {
        do
            shadowOf(getMainLooper()).idle();
        while (background.runAll() > 0);
    }
}
