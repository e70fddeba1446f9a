/*
 * Shows a help screen about rooting, with a button that starts a web search for how to root this
 * device. The click handler builds a device name from the build manufacturer and model and passes
 * it to searchRoot. searchRoot first tries the system web-search intent, then falls back to
 * opening a search URL in a browser, and shows a toast if neither can start. An ad banner gets a
 * listener when the layout contains one.
 */
package com.ralderix.appuninstaller.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.util.AdBannerListener;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;

public class RootActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the main layout of the activity_help_root
        setContentView(R.layout.activity_help_root);

        // Attach the ad listener to the banner, if present.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        // findViewById returns null when the layout has no view with this id, so the listener is
        // attached only if the banner exists.
        if (adView != null) { 
            adView.setAdListener(new AdBannerListener(this, adView));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // These calls depend on setSupportActionBar having run first; before that
        // getSupportActionBar has no toolbar to return.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Search how to root
        Button searchHowToRootBt = (Button) this.findViewById(R.id.search_how_to_root_bt);
        searchHowToRootBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String deviceName = getDeviceName();
                    if (deviceName != null && deviceName.length() > 0) {
                        searchRoot(deviceName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case sensitive. With manufacturer "HTC" and model "HTC One", only the model
        // is used, so the brand is not repeated. With "samsung" and "SM-G930F", the result is
        // "Samsung SM-G930F".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is; null or empty input gives
     * "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public void searchRoot(String deviceName) {
        final String hotWord = "How to root " + deviceName;
        try {
            // If no app handles ACTION_WEB_SEARCH, startActivity throws, and the catch below tries
            // a plain browser URL instead.
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, hotWord); // query contains search string
            startActivity(intent);
        } catch (Exception e) {
            try {
                // The query is URL-encoded as UTF-8 so its spaces survive in the fragment; "How to
                // root Nexus 5" becomes "How+to+root+Nexus+5".
                String url = "https://www.google.com/?gws_rd=ssl#q="
                        + URLEncoder.encode(hotWord, "utf-8");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
                // Reached only when neither the search intent nor the browser intent could be
                // started.
                Toast.makeText(RootActivity.this, "Not support!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
