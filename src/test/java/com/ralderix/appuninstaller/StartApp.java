/*
 * Runs the app end to end under Robolectric. It sets up installed packages and apk archives
 * through Phone, then launches MainActivity. Next it walks every page of the activity's ViewPager
 * and every row of that page's ListView, printing each row's three labels. Last, it draws the
 * window's decor view into a bitmap.
 */
package com.ralderix.appuninstaller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderix.appuninstaller.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the phone's part. It installs a few sample apps, opens MainActivity, prints
 * each tab with its rows and saves a screenshot to target/start.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The Download archive for com.example.notes has version 22 against the installed 21,
        // giving a newer archive of an installed package; com.example.game has no installed
        // counterpart.
        Phone.install("com.example.notes", 21, "Notes", false, ".SyncService");
        Phone.install("com.example.weather", 3, "Weather", false);
        Phone.install("com.android.settings", 35, "Settings", true);
        Phone.install("com.android.browser", 35, "Browser", true);
        Phone.makeApk(new File(Phone.storage(), "Download"), "com.example.notes", 22, "Notes");
        Phone.makeApk(new File(Phone.storage(), "Download"), "com.example.game", 1, "Game");
        MainActivity activity = Phone.start();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            System.out.println("== " + pager.getAdapter().getPageTitle(tab));
            // The cast assumes every page is a support Fragment whose view already exists and
            // holds R.id.listview; a page with no view yet makes getView() return null here.
            ListView list = (ListView) ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, tab)).getView().findViewById(R.id.listview);
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                // A null convertView makes the adapter build a fresh row, so each printed row has
                // its own view.
                View view = list.getAdapter().getView(row, null, list);
                // Each row layout must contain all three of these TextViews or findViewById
                // returns null.
                System.out.println("   " + ((TextView) view.findViewById(R.id.app_name)).getText()
                        + "  " + ((TextView) view.findViewById(R.id.package_name)).getText()
                        + "  " + ((TextView) view.findViewById(R.id.recommend_tv)).getText());
            }
        }

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode in the class annotation is what makes this draw real pixels rather
        // than an empty bitmap.
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start.png");
    }
}
