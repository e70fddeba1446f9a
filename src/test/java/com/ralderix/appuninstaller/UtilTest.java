/*
 * Tests the app's utility classes against the Robolectric Application context and shadowed system
 * services. They cover file scanning and copying, backup file naming, and lookup of running
 * services and processes. They also cover su detection, the saved theme choice, the feedback mail
 * and the Play Store web fallback. Each test sets up its own files, preferences or shadow state.
 */
package com.ralderix.appuninstaller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ralderix.appuninstaller.data.ApkInfo;
import com.ralderix.appuninstaller.util.ComponentUtil;
import com.ralderix.appuninstaller.util.FileUtil;
import com.ralderix.appuninstaller.util.RootUtil;
import com.ralderix.appuninstaller.util.StorageVolumes;
import com.ralderix.appuninstaller.util.StoreUtils;
import com.ralderix.appuninstaller.util.ThemeFeedback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Removes su after every test, so the su installed by the root test cannot make isRooted
        // true in the tests that run later.
        Phone.removeSu();
    }

    @Test
    public void fileUtilFindsApksDownToItsDepthAndCopiesRenamesAndReadsFiles() throws Exception {
        File root = Files.createTempDirectory("scan").toFile();
        // The five paths sit zero to four folders below root, plus one non-apk file at the top.
        for (String path : new String[] { "a.apk", "a.txt", "1/b.apk", "1/2/3/c.apk", "1/2/3/4/d.apk" }) {
            new File(root, path).getParentFile().mkdirs();
            FileUtil.writeText(new File(root, path).getPath(), "x\ny");
        }
        List<String> found = new ArrayList<String>();
        // With depth 0 the scan returns a, b and c but not d: it reaches c.apk three folders down
        // but not d.apk four folders down, and it skips a.txt by its extension.
        for (File file : FileUtil.listApkFiles(root, 0))
            found.add(file.getName());
        Collections.sort(found);
        assertEquals(Arrays.asList("a.apk", "b.apk", "c.apk"), found);
        // A folder that does not exist gives an empty list rather than an exception.
        assertEquals(0, FileUtil.listApkFiles(new File(root, "missing"), 0).size());

        // The file was written as "x\ny" and reads back as "xy", so readText drops the line
        // breaks.
        assertEquals("xy", FileUtil.readText(new File(root, "a.apk").getPath()));
        assertTrue(FileUtil.copyFile(new File(root, "a.apk"), new File(root, "copy.apk")));
        assertTrue(FileUtil.renameFile(new File(root, "copy.apk").getPath(), "renamed.apk"));
        assertArrayEquals(Files.readAllBytes(new File(root, "a.apk").toPath()), Files.readAllBytes(new File(root, "renamed.apk").toPath()));
        // copy.apk was already renamed away, so renaming it again fails and returns false.
        assertFalse(FileUtil.renameFile(new File(root, "copy.apk").getPath(), "again.apk"));
        assertTrue(FileUtil.deleteFile(new File(root, "renamed.apk").getPath()));
        assertFalse(FileUtil.fileExists(new File(root, "renamed.apk").getPath()));
    }

    @Test
    public void backupNameFollowsTheSettingsAndGoesToTheBackupFolder() throws Exception {
        File apk = Phone.makeApk(Files.createTempDirectory("apk").toFile(), "com.example.notes", 7, "Notes");
        ApkInfo info = new ApkInfo(context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0), context.getPackageManager(), 2);
        info.getApplicationInfo().sourceDir = apk.getPath();
        File folder = Files.createTempDirectory("backup").toFile();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_backup_folder_path", folder.getPath())
                .putBoolean("setting_backup_filename_has_appname", false).putBoolean("setting_backup_filename_has_packagename", true)
                .putBoolean("setting_backup_filename_has_versioncode", true).commit();

        assertTrue(FileUtil.extractApk(context, info, false));

        File backup = new File(folder, "com.example.notes_7.0_7.apk");
        // Polls every 100 ms for up to 5 seconds until the backup reaches the source's size, since
        // the copy may still be running after extractApk returns.
        for (int i = 0; i < 50 && backup.length() < apk.length(); i++)
            Thread.sleep(100);
        assertEquals(apk.length(), backup.length());
    }

    @Test
    public void runningServicesAndProcessesAreReadFromTheActivityManager() throws Exception {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
        for (String name : new String[] { "com.b/.S", "com.a/.S", "com.b/.T" }) {
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.service = ComponentName.unflattenFromString(name);
            services.add(service);
        }
        shadowOf(manager).setServices(services);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.b:remote", 4242, new String[] { "com.b" });
        shadowOf(manager).setProcesses(Arrays.asList(process));

        assertEquals(Arrays.asList("com.a", "com.b"), ComponentUtil.getRunningServicePackages(context));
        // com.b.T matches the component com.b/.T, whose short class expands to the full name;
        // com.a only runs .S, so its lookup is false.
        assertTrue(ComponentUtil.isServiceRunning("com.b", "com.b.T", ComponentUtil.getRunningServices(context)));
        assertFalse(ComponentUtil.isServiceRunning("com.a", "com.a.T", ComponentUtil.getRunningServices(context)));
        // An uninstalled package yields an empty component list.
        assertEquals(0, ComponentUtil.getPackageComponents(context, "com.not.installed", 0).size());
        assertTrue(RootUtil.killPackageProcess(context, "com.b"));
        assertFalse(RootUtil.killPackageProcess(context, "com.a"));
    }

    @Test
    public void rootIsFoundOnlyWithSuAndNoRemovableVolumeHere() throws Exception {
        assertFalse(RootUtil.isRooted());
        Phone.installSu();
        assertTrue(RootUtil.isRooted());
        // No removable volume is mounted here, so the lookup returns null rather than an empty
        // list.
        assertNull(StorageVolumes.getMountedExternalVolumes(context));
    }

    @Test
    public void themeChoiceFeedbackMailAndStoreFallBackToTheWeb() {
        // With nothing saved yet, the theme selection defaults to 2.
        assertEquals(2, ThemeFeedback.getThemeSelection(context));
        ThemeFeedback.saveThemeSelection(context, 0);
        assertEquals(0, ThemeFeedback.getThemeSelection(context));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThemeFeedback.sendFeedbackEmail(activity);
        // The feedback call starts a chooser; the mail intent is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("feedback@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        String web = "https://play.google.com/store/apps/details?id=com.example.notes";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "com.example.browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checkActivities on, starting an intent that no registered activity resolves throws.
        // Only the browser handles the web URL, so the store call must end by starting that
        // address.
        shadowOf(context).checkActivities(true);
        StoreUtils.openPlayStore(activity, "com.example.notes");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
