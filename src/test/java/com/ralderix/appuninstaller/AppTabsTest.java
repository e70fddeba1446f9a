/*
 * Robolectric tests that drive the system, user and group tabs of MainActivity through the Phone
 * helpers. Each test installs apps built by aapt, starts the activity, and sets MainActivity's
 * static isRooted or hasRootAccess flag after the start. It then ticks rows and presses buttons,
 * and each helper press runs the queued work before the assertions read the views. Removals done
 * as root are checked by reading the log that the stub su writes, and others by the intent the
 * activity starts.
 */
package com.ralderix.appuninstaller;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.ralderix.appuninstaller.activity.MainActivity;
import com.ralderix.appuninstaller.activity.RootActivity;
import com.ralderix.appuninstaller.apklist.UserAppsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static com.ralderix.appuninstaller.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTabsTest {
    /**
     * The stub su lives in the shared PATH folder for the whole run, so it is deleted after each
     * test; otherwise a later test would find root.
     */
    @After
    public void tearDown() {
        Phone.removeSu();
    }

    /**
     * Reads the title from the Robolectric shadow, because AlertDialog has no title getter.
     */
    private static String title(AlertDialog dialog) {
        return ((ShadowAlertDialog) shadowOf(dialog)).getTitle().toString();
    }

    @Test
    public void userAppsRowsCountTheCheckedAndUninstallThroughTheSystemScreen() throws Exception {
        Phone.install("com.example.notes", 2, "Notes", false);
        Phone.install("com.facebook.katana", 7, "Facebook", false);
        Phone.install("com.android.vending", 8, "Store", false);
        Context context = RuntimeEnvironment.getApplication();
        // Disabling Store is what makes its is_disabled_tv show further down.
        context.getPackageManager().setApplicationEnabledSetting("com.android.vending", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("com.facebook.katana", "com.facebook.katana.Sync");
        // Reporting a running service of Facebook is what makes its is_running_tv visible while
        // Store's stays gone.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        MainActivity activity = Phone.start();
        View tab = Phone.tab(activity, 1);
        View row = Phone.row(tab, Phone.find(tab, "Facebook"));
        assertEquals("com.facebook.katana", text(row, R.id.package_name));
        assertEquals("[Could Uninstall]", text(row, R.id.recommend_tv));
        // For example "Size: 0.01 MB": one or more digits, a point, then exactly two digits.
        assertTrue(text(row, R.id.package_size).matches("Size: \\d+\\.\\d\\d MB"));
        // The APK was written moments ago, so its last-modified date formats as today in the
        // device locale.
        assertEquals(new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date()), text(row, R.id.last_modify));
        assertEquals(View.VISIBLE, row.findViewById(R.id.is_running_tv).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.is_disabled_tv).getVisibility());
        row = Phone.row(tab, Phone.find(tab, "Store"));
        assertEquals("[Key Module]", text(row, R.id.recommend_tv));
        assertEquals(View.GONE, row.findViewById(R.id.is_running_tv).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.is_disabled_tv).getVisibility());

        // With no box ticked, pressing remove only shows the "Nothing selected" dialog, and its
        // positive button is pressed before going on.
        Phone.click(tab, R.id.remove_btn);
        assertEquals("Nothing selected", title(Phone.dialog()));
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);

        Phone.check(tab, "Notes");
        // The button label counts the ticked rows: one box gives "Uninstall (1)".
        assertEquals("Uninstall (1)", text(tab, R.id.remove_btn));
        Phone.click(tab, R.id.remove_btn);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.example.notes", intent.getDataString());
        // Without root only one delete screen is started, for the one ticked package.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Phone.install("com.example.weather", 1, "Weather", false);
        ((UserAppsFragment) Phone.fragment(activity, 1)).onRefresh();
        Phone.runTasks();
        // Phone.names sorts, so the order the list shows does not matter; App Uninstaller is
        // listed as well, though no test installs it.
        assertEquals(Arrays.asList("App Uninstaller", "Facebook", "Notes", "Store", "Weather"), Phone.names(tab));
    }

    @Test
    public void userAppsUninstallWithRootHandsPmUninstallToSu() throws Exception {
        Phone.install("com.example.notes", 2, "Notes", false);
        MainActivity activity = Phone.start();
        File su = Phone.installSu();
        // Set after the start, so the removal goes to su instead of the system delete screen.
        MainActivity.isRooted = true;
        Phone.check(Phone.tab(activity, 1), "Notes");

        Phone.click(Phone.tab(activity, 1), R.id.remove_btn);

        // The stub appends whatever it reads on input to the log, so the command with its newline
        // is found there.
        assertTrue(new String(Files.readAllBytes(su.toPath())).contains("pm uninstall com.example.notes\n"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void systemAppsWithoutRootAskForRootAndShowHowToRoot() throws Exception {
        Phone.install("com.android.browser", 35, "Browser", true);
        MainActivity activity = Phone.start();
        // Without root access, the remove button asks for root instead of removing.
        MainActivity.hasRootAccess = false;
        Phone.check(Phone.tab(activity, 0), "Browser");

        Phone.click(Phone.tab(activity, 0), R.id.remove_btn);
        AlertDialog dialog = Phone.dialog();
        assertEquals("Uninstall app", title(dialog));
        // The negative button of the "Uninstall app" dialog opens RootActivity.
        Phone.click(dialog, AlertDialog.BUTTON_NEGATIVE);

        assertEquals(RootActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void systemAppsWithRootConfirmRemoveThroughSuAndOfferARestart() throws Exception {
        Phone.install("com.android.browser", 35, "Browser", true);
        MainActivity activity = Phone.start();
        File su = Phone.installSu();
        MainActivity.hasRootAccess = true;
        View tab = Phone.tab(activity, 0);
        Phone.click(tab, R.id.remove_btn);
        assertEquals("Nothing selected", title(Phone.dialog()));
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
        Phone.check(tab, "Browser");
        // Browser is the only system app installed, so index 0 is its entry; the path is read
        // before removal for the rm check below.
        String path = MainActivity.systemApps.get(0).getPath();

        Phone.click(tab, R.id.remove_btn);
        AlertDialog confirm = Phone.dialog();
        ((CheckBox) confirm.findViewById(R.id.dont_show_cb)).setChecked(true);
        Phone.click(confirm, AlertDialog.BUTTON_POSITIVE);

        // The path is quoted and followed by "; " and a newline in what su reads.
        assertTrue(new String(Files.readAllBytes(su.toPath())).contains("rm -r '" + path + "'; \n"));
        assertEquals("Restart the phone now?", title(Phone.dialog()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("dont_show_warning_uninstall_system_package", false));
    }

    @Test
    public void groupListsRemovableAppsAndAsksForRootForASystemOne() throws Exception {
        Phone.install("com.android.browser", 35, "Browser", true);
        Phone.install("com.facebook.katana", 7, "Facebook", false);
        Phone.install("com.android.settings", 35, "Settings", true);
        MainActivity activity = Phone.start();
        MainActivity.hasRootAccess = false;
        View tab = Phone.tab(activity, 3);
        // Settings, though also a system app, is not in the group list; Browser and Facebook are.
        assertEquals(Arrays.asList("Browser", "Facebook"), Phone.names(tab));
        Phone.click(tab, R.id.remove_btn);
        assertEquals("Nothing selected", title(Phone.dialog()));
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);

        Phone.check(tab, "Browser");
        // Removing the ticked system app without root access shows the restart question first.
        Phone.click(tab, R.id.remove_btn);

        assertEquals("Restart the phone now?", title(Phone.dialog()));
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Declining the restart leads to the root prompt.
        assertEquals("Uninstall app", title(Phone.dialog()));
    }
}
