/*
 * Robolectric tests of the smaller screens: RootActivity's web search, the ad banner's visibility,
 * and the folder picker's browsing and result. Each builds its activity alone with Robolectric,
 * without Phone.start.
 */
package com.ralderix.appuninstaller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.ralderix.appuninstaller.activity.RootActivity;
import com.ralderix.appuninstaller.fileexplorer.FileExplorerActivity;
import com.ralderix.appuninstaller.util.AdBannerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void rootHelpSearchesHowToRootThisDevice() {
        // The query capitalises the manufacturer: "samsung" and "SM-G900F" become "Samsung
        // SM-G900F".
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900F");
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();

        activity.findViewById(R.id.search_how_to_root_bt).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, intent.getAction());
        assertEquals("How to root Samsung SM-G900F", intent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void adBannerStaysHiddenUntilAnAdLoads() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        // The banner starts hidden until an ad loads.
        assertEquals(View.GONE, adView.getVisibility());

        AdBannerListener listener = new AdBannerListener(activity, adView);
        listener.onAdLoaded();
        assertEquals(View.VISIBLE, adView.getVisibility());
        listener.onAdFailedToLoad(3);
        assertEquals(View.GONE, adView.getVisibility());
        // While ads are hidden a load does not show the banner; unhiding shows it again after a
        // load.
        listener.setAdsHidden(true);
        listener.onAdLoaded();
        assertEquals(View.GONE, adView.getVisibility());
        listener.setAdsHidden(false);
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void folderPickerBrowsesAndReturnsTheChosenFolder() {
        new File(Phone.storage(), "B/C").mkdirs();
        new File(Phone.storage(), "A").mkdirs();
        FileExplorerActivity activity = Robolectric.buildActivity(FileExplorerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The list starts with "..", then the folders of external storage in name order.
        assertEquals(Arrays.asList("..", "A", "B"), items(list));

        // Position 2 is B, so the click enters B and lists ".." and its folder C.
        list.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("..", "C"), items(list));
        activity.findViewById(R.id.select_folder_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Selecting returns the folder being browsed, B, under the "GetPath" extra.
        assertEquals(new File(Phone.storage(), "B").getPath(), shadowOf(activity).getResultIntent().getStringExtra("GetPath"));
    }

    /**
     * Reads each adapter item as a String, which is how the picker's adapter holds its entries.
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add((String) list.getAdapter().getItem(i));
        return items;
    }
}
