/*
 * Robolectric tests of MainActivity as a whole: the four tabs at start, reloading a tab after
 * recreation, the details dialog with its backup and uninstall buttons, the refresh on return from
 * the system delete screen, and the restart dialog. Apps come from Phone.install and files from
 * Phone.makeApk, and Phone.runTasks is called whenever queued background work must finish before
 * an assertion. Root commands are read back from the stub su log.
 */
package com.ralderix.appuninstaller;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ralderix.appuninstaller.activity.MainActivity;
import com.ralderix.appuninstaller.util.Dialogs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.ralderix.appuninstaller.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        Phone.removeSu();
    }

    @Test
    public void startShowsTheFourTabsEachWithItsItems() throws Exception {
        Phone.install("com.example.notes", 2, "Notes", false);
        Phone.install("com.android.settings", 35, "Settings", true);
        Phone.install("com.android.browser", 35, "Browser", true);
        // An APK left in the Download folder of external storage is what fills the APK files tab
        // with "Game".
        Phone.makeApk(new File(Phone.storage(), "Download"), "com.example.game", 1, "Game");

        MainActivity activity = Phone.start();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        String[] titles = new String[4];
        for (int i = 0; i < 4; i++)
            titles[i] = pager.getAdapter().getPageTitle(i).toString();
        assertEquals(Arrays.asList("System apps", "User apps", "APK files", "Group"), Arrays.asList(titles));
        assertEquals(Arrays.asList("Browser", "Settings"), Phone.names(Phone.tab(activity, 0)));
        assertEquals(Arrays.asList("App Uninstaller", "Notes"), Phone.names(Phone.tab(activity, 1)));
        assertEquals(Arrays.asList("Game"), Phone.names(Phone.tab(activity, 2)));
        // Of the three installed apps only Browser is in the group tab.
        assertEquals(Arrays.asList("Browser"), Phone.names(Phone.tab(activity, 3)));
        // Phone.start ran every queued task, so no load is still in progress.
        assertFalse(activity.isBusy());

        // After recreation, reloadTab(1) picks up an app installed later, once its task runs.
        activity = Phone.controller.recreate().get();
        Phone.install("com.example.weather", 1, "Weather", false);
        activity.reloadTab(1);
        Phone.runTasks();
        assertEquals(Arrays.asList("App Uninstaller", "Notes", "Weather"), Phone.names(Phone.tab(activity, 1)));
    }

    @Test
    public void appDetailsShowTheAppAndBackItUp() throws Exception {
        Phone.install("com.example.notes", 2, "Notes", false);
        MainActivity activity = Phone.start();
        View tab = Phone.tab(activity, 1);
        int row = Phone.find(tab, "Notes");

        ((ListView) tab.findViewById(R.id.listview)).performItemClick(null, row, row);
        Phone.runTasks();
        AlertDialog dialog = Phone.dialog();
        assertEquals("Notes", text(dialog.getWindow().getDecorView(), R.id.dt_app_name));
        assertEquals("com.example.notes", text(dialog.getWindow().getDecorView(), R.id.dt_package_name));
        // makeApk sets versionName to versionCode plus ".0", so version 2 shows as "2.0".
        assertEquals("2.0", text(dialog.getWindow().getDecorView(), R.id.dt_apk_version));
        assertEquals(MainActivity.userApps.get(row).getPath(), text(dialog.getWindow().getDecorView(), R.id.dt_package_path));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.dt_package_size).endsWith(" MB"));

        Phone.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // The backup is named label, underscore, version name: "Notes_2.0.apk".
        File backup = new File(Phone.storage(), "Root_Uninstaller_Backup/Notes_2.0.apk");
        // Polls up to 50 times every 100 ms, about 5 s, while the backup is still empty, since the
        // copy may not be done when runTasks returns.
        for (int i = 0; i < 50 && backup.length() == 0; i++)
            Thread.sleep(100);
        // The backup must match the installed APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(MainActivity.userApps.get(row).getPath()).toPath()), Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void uninstallFromDetailsOpensTheSystemScreenWithoutRootAndReloadsOnReturn() throws Exception {
        Phone.install("com.example.notes", 2, "Notes", false);
        MainActivity activity = Phone.start();
        int row = Phone.find(Phone.tab(activity, 1), "Notes");
        activity.showAppDetails(MainActivity.userApps.get(row), 0);

        Phone.click(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.example.notes", intent.getDataString());
        // Leaving for the delete screen flags a refresh.
        assertTrue(MainActivity.needsRefresh);
        Object before = MainActivity.userApps;
        // Resuming sees the flag, clears it and reloads, so userApps becomes a new list object.
        Phone.controller.pause().resume();
        Phone.runTasks();
        assertFalse(MainActivity.needsRefresh);
        assertNotSame(before, MainActivity.userApps);
    }

    @Test
    public void restartDialogRebootsThroughSuAndCanBeSilenced() throws Exception {
        MainActivity activity = Phone.start();
        File su = Phone.installSu();
        Dialogs.showRestartDialog(activity);
        AlertDialog dialog = Phone.dialog();
        ((CheckBox) dialog.findViewById(R.id.dont_show_cb)).setChecked(true);

        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE);

        String handed = new String(Files.readAllBytes(su.toPath()));
        // The shutdown broadcast must reach su before reboot; the whole log is the failure
        // message.
        assertTrue(handed, handed.indexOf("am broadcast -a android.intent.action.ACTION_SHUTDOWN") < handed.indexOf("reboot"));
        Dialogs.showRestartDialog(activity);
        // With the box ticked on the last one, the restart dialog no longer shows at all.
        assertNull(Phone.dialog());
    }
}
