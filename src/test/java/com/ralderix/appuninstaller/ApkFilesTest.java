/*
 * Robolectric tests for the APK files tab. Each test writes APK files into the fake storage first
 * and then starts MainActivity, so the scan in onCreate finds them. The tests drive the tab's
 * buttons, checkboxes and dialogs, run pending tasks, and then check the files on disk, the
 * intents that were started, and the latest toast. Tests that need root create su and rely on
 * tearDown to remove it.
 */
package com.ralderix.appuninstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ralderix.appuninstaller.activity.MainActivity;
import com.ralderix.appuninstaller.apklist.ApkListFragment;
import com.ralderix.appuninstaller.data.ApkInfo;
import com.ralderix.appuninstaller.fileexplorer.FileExplorerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.ralderix.appuninstaller.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkFilesTest {
    private MainActivity activity;
    private View tab;

    /**
     * Removes any su that a test created, so the next test starts without root.
     */
    @After
    public void tearDown() {
        Phone.removeSu();
    }

    /**
     * Must run after the files exist, because the APK list is scanned while the activity starts;
     * tab 2 is the APK files page.
     */
    private void start() {
        activity = Phone.start();
        tab = Phone.tab(activity, 2);
    }

    // Taps the row and gives the APK details dialog
    private AlertDialog details(String name) {
        int position = Phone.find(tab, name);
        ((ListView) tab.findViewById(R.id.listview)).performItemClick(null, position, position);
        // Lets the background work behind the tap finish before the dialog is read.
        Phone.runTasks();
        return Phone.dialog();
    }

    private static String intentClass(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void scanListsApkFilesAndInstallsOrDeletesTheSelected() throws Exception {
        File notes = Phone.makeApk(new File(Phone.storage(), "Download"), "com.example.notes", 2, "Notes");
        File game = Phone.makeApk(new File(Phone.storage(), "a/b"), "com.example.game", 1, "Game");
        start();
        // Game is listed before Notes even though Notes was written first.
        assertEquals(Arrays.asList("Game", "Notes"), Phone.names(tab));
        Phone.click(tab, R.id.install_btn);
        // Tapping install with nothing checked only shows this message; the next click closes it.
        assertEquals("Check at least one APK file.", shadowOf(Phone.dialog()).getMessage().toString());
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);

        Phone.check(tab, "Notes");
        Phone.check(tab, "Game");
        // Both button labels count the checked rows.
        assertEquals("Install (2)", text(tab, R.id.install_btn));
        assertEquals("Delete (2)", text(tab, R.id.delete_btn));
        Phone.click(tab, R.id.install_btn);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without su, each file gets its own installer view intent, and the order is not fixed, so
        // either path is accepted first.
        assertTrue(install.getData().getPath(), install.getData().getPath().equals(notes.getPath()) || install.getData().getPath().equals(game.getPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Done successfully.", ShadowToast.getTextOfLatestToast());

        Phone.check(tab, "Notes");
        Phone.check(tab, "Game");
        Phone.click(tab, R.id.delete_btn);
        // Delete asks for confirmation first; confirming removes both files and empties the list.
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(notes.exists() || game.exists());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Phone.names(tab).size());

        Phone.makeApk(new File(Phone.storage(), "Download"), "com.example.notes", 3, "Notes");
        ((ApkListFragment) Phone.fragment(activity, 2)).onRefresh();
        Phone.runTasks();
        assertEquals(Arrays.asList("Notes"), Phone.names(tab));
    }

    @Test
    public void installWithRootHandsPmInstallToSu() throws Exception {
        File notes = Phone.makeApk(new File(Phone.storage(), "Download"), "com.example.notes", 2, "Notes");
        start();
        // su is created only after onCreate has read the root flags, yet the test expects the
        // install to go through su.
        File su = Phone.installSu();
        Phone.check(tab, "Notes");

        Phone.click(tab, R.id.install_btn);

        // su receives pm install -r with the path in single quotes, the form installWithRoot
        // builds, and no installer screen is started.
        assertTrue(new String(Files.readAllBytes(su.toPath())).contains("pm install -r '" + notes.getPath() + "'\n"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void apkDetailsShowTheFileAndOpenSearchStoreFolderAndInstaller() throws Exception {
        File notes = Phone.makeApk(new File(Phone.storage(), "Download"), "com.example.notes", 2, "Notes");
        start();
        AlertDialog dialog = details("Notes");
        assertEquals("com.example.notes", text(dialog.getWindow().getDecorView(), R.id.dt_package_name));
        // A file made with version 2 shows its version name as "2.0".
        assertEquals("2.0", text(dialog.getWindow().getDecorView(), R.id.dt_apk_version));
        assertEquals(notes.getPath(), text(dialog.getWindow().getDecorView(), R.id.dt_package_path));

        Phone.click(dialog.getWindow().getDecorView(), R.id.google_it_2_button);
        // The query is the app name, a space and the package name.
        assertEquals("Notes com.example.notes", shadowOf(activity).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
        Phone.click(dialog.getWindow().getDecorView(), R.id.play_store_button);
        assertEquals("market://details?id=com.example.notes", shadowOf(activity).getNextStartedActivity().getDataString());
        Phone.click(dialog.getWindow().getDecorView(), R.id.opent_folder_button);
        // The folder button starts a wrapping intent whose inner intent's data is the APK's folder
        // path.
        Intent folder = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(notes.getParent(), folder.getDataString());
        Phone.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // The negative button opens the APK file itself.
        assertEquals(notes.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void renameAddsApkOnlyWhenMissingAndRefusesAnEmptyName() throws Exception {
        File folder = new File(Phone.storage(), "Download");
        Phone.makeApk(folder, "com.example.notes", 2, "Notes");
        start();
        // Each pair gives a typed name and the expected file name: "notes" gets ".apk" appended,
        // while "Notes.APK" is kept because its extension is recognised regardless of case.
        String[][] cases = { { "notes", "notes.apk" }, { "Notes.APK", "Notes.APK" } };
        for (String[] names : cases) {
            Phone.click(details("Notes").getWindow().getDecorView(), R.id.rename_button);
            AlertDialog rename = Phone.dialog();
            ((EditText) rename.findViewById(R.id.new_apk_name_ed)).setText(names[0]);
            Phone.click(rename, AlertDialog.BUTTON_POSITIVE);
            // The folder holds only the new name, so rename replaces the file rather than copying
            // it.
            assertEquals(Arrays.asList(names[1]), Arrays.asList(folder.list()));
            assertEquals("Done successfully.", ShadowToast.getTextOfLatestToast());
        }

        // An empty name and a name inside a missing subfolder both fail and leave Notes.APK as it
        // was.
        for (String name : new String[] { "", "missing/notes" }) {
            Phone.click(details("Notes").getWindow().getDecorView(), R.id.rename_button);
            ((EditText) Phone.dialog().findViewById(R.id.new_apk_name_ed)).setText(name);
            Phone.click(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
            assertEquals("Failed.", ShadowToast.getTextOfLatestToast());
            assertEquals(Arrays.asList("Notes.APK"), Arrays.asList(folder.list()));
        }
    }

    @Test
    public void moveToAPickedFolderAndDeleteWithItsFailure() throws Exception {
        File notes = Phone.makeApk(new File(Phone.storage(), "Download"), "com.example.notes", 2, "Notes");
        File target = new File(Phone.storage(), "Backup");
        target.mkdirs();
        start();

        Phone.click(details("Notes"), AlertDialog.BUTTON_NEUTRAL);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileExplorerActivity.class.getName(), intentClass(picker));
        // Simulates the folder picker returning the Backup path in the "GetPath" extra.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("GetPath", target.getPath()));
        Phone.runTasks();
        assertFalse(notes.exists());
        File moved = new File(target, notes.getName());
        assertTrue(moved.exists());

        AlertDialog dialog = details("Notes");
        // The file is removed behind the open dialog, so the delete confirmed next cannot succeed.
        moved.delete();
        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE);
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Some files could not be deleted.", ShadowToast.getTextOfLatestToast());
    }

    // Opens the more-functions dialog with the files a v6 (newer), a v5 twice (installed), a v4 (older), b v1 (other)
    private AlertDialog moreFunctions() throws Exception {
        // The files are created only once per activity; later calls just reopen the dialog over
        // the current list.
        if (activity == null) {
            Phone.install("com.example.a", 5, "A", false);
            for (int version : new int[] { 6, 5, 4 })
                Phone.makeApk(new File(Phone.storage(), "Download"), "com.example.a", version, "A");
            Phone.makeApk(new File(Phone.storage(), "Download"), "com.example.b", 1, "B");
            Phone.makeApk(new File(Phone.storage(), "Copy"), "com.example.a", 5, "A");
            start();
        }
        Phone.click(tab, R.id.apk_more_func_rl);
        return Phone.dialog();
    }

    private static String box(AlertDialog dialog, int id) {
        return ((CheckBox) dialog.findViewById(id)).getText().toString();
    }

    private static void check(AlertDialog dialog, int id, boolean checked) {
        ((CheckBox) dialog.findViewById(id)).setChecked(checked);
        // Checkbox changes start tasks, which are run here so the labels and selections are up to
        // date.
        Phone.runTasks();
    }

    @Test
    public void moreFunctionsCountAndSelectEachKindAndDeleteDuplicates() throws Exception {
        AlertDialog dialog = moreFunctions();
        // One newer, two installed, one older and one other add up to the All total of 5.
        assertEquals("[Newer] (Total: 1, Selected:0)", box(dialog, R.id.apk_more_select_newer));
        assertEquals("[Installed] (Total: 2, Selected:0)", box(dialog, R.id.apk_more_select_installed));
        assertEquals("[Older] (Total: 1, Selected:0)", box(dialog, R.id.apk_more_select_older));
        assertEquals("[Other] (Total: 1, Selected:0)", box(dialog, R.id.apk_more_select_other));

        check(dialog, R.id.apk_more_select_older, true);
        assertEquals("[Older] (Total: 1, Selected:1)", box(dialog, R.id.apk_more_select_older));
        assertEquals("[All] (Total: 5, Selected:1)", box(dialog, R.id.apk_more_select_all));
        // Checking Older selects only the version-4 row.
        for (ApkInfo apk : MainActivity.apkList)
            assertEquals(apk.getVersionCode() == 4, apk.isSelected());
        // Checking and then clearing All resets the selection before Installed is checked.
        check(dialog, R.id.apk_more_select_all, true);
        check(dialog, R.id.apk_more_select_all, false);
        check(dialog, R.id.apk_more_select_installed, true);
        assertEquals("[Installed] (Total: 2, Selected:2)", box(dialog, R.id.apk_more_select_installed));
        assertEquals("[All] (Total: 5, Selected:2)", box(dialog, R.id.apk_more_select_all));

        Phone.click(dialog.getWindow().getDecorView(), R.id.apk_more_delete_duplicate_bt);
        assertEquals("Delete duplicate file successful!", ShadowToast.getTextOfLatestToast());
        // Deleting duplicates with both version-5 files selected removes one file, taking the five
        // files on disk and the list down to 4.
        assertEquals(4, new File(Phone.storage(), "Download").list().length + new File(Phone.storage(), "Copy").list().length);
        assertEquals(4, MainActivity.apkList.size());

        // A second B file is added to Copy and the tab is reloaded, so the next dialog sees two
        // copies of B. Both files are then removed from disk before the click, which makes the
        // delete fail.
        Phone.makeApk(new File(Phone.storage(), "Copy"), "com.example.b", 1, "B");
        activity.reloadTab(2);
        Phone.runTasks();
        dialog = moreFunctions();
        check(dialog, R.id.apk_more_select_other, true);
        new File(Phone.storage(), "Copy/com.example.b_1.apk").delete();
        new File(Phone.storage(), "Download/com.example.b_1.apk").delete();
        Phone.click(dialog.getWindow().getDecorView(), R.id.apk_more_delete_duplicate_bt);
        assertEquals("Delete duplicate file unsuccessful!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batchRenameKeepsOneOfEachPairAndMoveTakesTheSelection() throws Exception {
        AlertDialog dialog = moreFunctions();
        Phone.click(dialog.getWindow().getDecorView(), R.id.apk_more_batch_rename_bt);
        // Batch rename refuses to open with nothing selected.
        assertEquals("Please select at least one file!", ShadowToast.getTextOfLatestToast());
        check(dialog, R.id.apk_more_select_other, true);
        Phone.click(dialog.getWindow().getDecorView(), R.id.apk_more_batch_rename_bt);
        AlertDialog rename = Phone.dialog();
        assertEquals("AppName_PackgeName_VersionName_VersionCode.apk", text(rename.getWindow().getDecorView(), R.id.batch_rename_format_tv));
        check(rename, R.id.batch_rename_app_name_cb, false);
        check(rename, R.id.batch_rename_package_name_cb, false);
        // The second uncheck is refused: the package name box stays checked, and a toast explains
        // that one of the two names is required.
        assertTrue(((CheckBox) rename.findViewById(R.id.batch_rename_package_name_cb)).isChecked());
        assertEquals("At least one of [App Name] or [Package Name] selected!", ShadowToast.getTextOfLatestToast());
        check(rename, R.id.batch_rename_version_name_cb, false);
        assertEquals("PackgeName_VersionCode.apk", text(rename.getWindow().getDecorView(), R.id.batch_rename_format_tv));
        // The example file name is not built from the selected B file.
        assertEquals("com.example.appuninstaller_5.apk", text(rename.getWindow().getDecorView(), R.id.batch_rename_example_tv));
        Phone.click(rename, AlertDialog.BUTTON_NEGATIVE);
        // Cancelling leaves the B file under its old name.
        assertTrue(new File(Phone.storage(), "Download/com.example.b_1.apk").exists());

        dialog = moreFunctions();
        check(dialog, R.id.apk_more_select_all, true);
        Phone.click(dialog.getWindow().getDecorView(), R.id.apk_more_move_file_bt);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        File target = new File(Phone.storage(), "Moved");
        target.mkdirs();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("GetPath", target.getPath()));
        Phone.runTasks();
        // With every row selected, Download ends up empty and Moved holds 4 files.
        assertEquals(0, new File(Phone.storage(), "Download").list().length);
        assertEquals(4, target.list().length);
    }
}
