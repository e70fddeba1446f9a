/*
 * Robolectric tests of ServicesListActivity, reached as a user does: the details dialog of an
 * installed app starts it with an intent. open() installs an app with three services, marks one
 * running and one disabled, and builds the screen from the started intent. The tests check the
 * service list, search, details and web lookup, then the switches: without su a change fails and
 * the switch turns back, and without root the all switch asks for root. With the stub su, pm
 * enable and disable commands are read back from its log.
 */
package com.ralderix.appuninstaller;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.Switch;

import com.ralderix.appuninstaller.activity.MainActivity;
import com.ralderix.appuninstaller.activity.ServicesListActivity;
import com.ralderix.appuninstaller.data.ComponentInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.ralderix.appuninstaller.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @After
    public void tearDown() {
        Phone.removeSu();
    }

    // Opens the services screen from the details of an app with three services, SyncService
    // running and Worker disabled
    private static ServicesListActivity open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ".SyncService" and "Worker" are both resolved into com.example.notes, while
        // "com.other.Push" stays as it is.
        Phone.install("com.example.notes", 2, "Notes", false, ".SyncService", "Worker", "com.other.Push");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("com.example.notes", "com.example.notes.SyncService");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.example.notes", "com.example.notes.Worker"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        MainActivity activity = Phone.start();
        int row = Phone.find(Phone.tab(activity, 1), "Notes");
        ((ListView) Phone.tab(activity, 1).findViewById(R.id.listview)).performItemClick(null, row, row);
        Phone.runTasks();
        // The neutral button of the details dialog starts the services screen; that intent is
        // handed to buildActivity.
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The new screen loads its list in the background, so tasks run before it is returned.
        ServicesListActivity services = Robolectric.buildActivity(ServicesListActivity.class, intent).setup().get();
        Phone.runTasks();
        return services;
    }

    @Test
    public void servicesScreenListsFiltersAndDetailsTheAppsServices() throws Exception {
        ServicesListActivity activity = open();
        // Each entry reads name, class name, running, disabled; name is the part after the last
        // dot.
        String[] expected = { "SyncService:com.example.notes.SyncService:true:false", "Worker:com.example.notes.Worker:false:true", "Push:com.other.Push:false:false" };
        for (int i = 0; i < 3; i++) {
            ComponentInfo info = MainActivity.selectedServices.get(i);
            assertEquals(expected[i], info.name + ":" + info.className + ":" + info.running + ":" + info.disabled);
        }
        assertEquals("Notes Services", activity.getTitle().toString());
        // The all switch starts off.
        assertFalse(((Switch) activity.findViewById(R.id.service_all_sw)).isChecked());
        ListView list = (ListView) activity.findViewById(R.id.services_listview);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The filter ignores case: "PUSH" finds Push.
        search.setQuery("PUSH", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Push", ((ComponentInfo) list.getAdapter().getItem(0)).name);
        // An empty query shows all three again.
        search.setQuery("", false);
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        Phone.runTasks();
        AlertDialog dialog = Phone.dialog();
        assertEquals("enabled", text(dialog.getWindow().getDecorView(), R.id.dt_service_state));
        assertEquals("Yes", text(dialog.getWindow().getDecorView(), R.id.dt_service_running));
        Phone.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // The negative button of the details dialog starts a web search for the service name.
        assertEquals("What is SyncService service Android", shadowOf(activity).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void switchesHandPmEnableAndDisableToSuAndNeedRoot() throws Exception {
        ServicesListActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.services_listview);
        // Without su the change fails: the switch turns back on and one toast shows with nothing
        // after the colon.
        Switch first = (Switch) list.getChildAt(0).findViewById(R.id.enable_disable_sw);
        first.setChecked(false);
        assertTrue(first.isChecked());
        assertEquals("Could not change the service: ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // The all switch without root shows the "Uninstall app" root prompt.
        MainActivity.isRooted = false;
        ((Switch) activity.findViewById(R.id.service_all_sw)).setChecked(true);
        Phone.runTasks();
        assertEquals("Uninstall app", shadowOf(Phone.dialog()).getTitle().toString());

        File su = Phone.installSu();
        first.setChecked(false);
        // su is started with no arguments, so echo "$*" writes an empty line first; then the pm
        // command and exit come on its input.
        assertEquals("\npm disable com.example.notes/com.example.notes.SyncService\nexit\n", new String(Files.readAllBytes(su.toPath())));
        // With root, the all switch enables all three services, each written to su followed by
        // exit.
        MainActivity.isRooted = true;
        ((Switch) activity.findViewById(R.id.service_all_sw)).setChecked(true);
        Phone.runTasks();
        String handed = new String(Files.readAllBytes(su.toPath()));
        for (String service : new String[] { "com.example.notes.SyncService", "com.example.notes.Worker", "com.other.Push" })
            assertTrue(handed.contains("\npm enable com.example.notes/" + service + "\nexit\n"));
    }
}
