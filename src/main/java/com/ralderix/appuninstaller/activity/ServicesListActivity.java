/*
 * Lists the services of one app, taken from the static MainActivity.selectedServices, and lets the
 * user filter them from the action bar search view, open a detail dialog for one, or turn all of
 * them on or off with one switch. The services field tracks the list the adapter currently shows,
 * so a tapped row position picks the right entry after filtering. Enabling and disabling go
 * through ComponentToggle and only run when MainActivity.isRooted is true; otherwise a
 * root-required dialog appears. The bulk switch runs ServiceToggleTask, whose finishProgress
 * refreshes the adapter.
 */
package com.ralderix.appuninstaller.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.adapter.ServiceListAdapter;
import com.ralderix.appuninstaller.config.ComponentToggle;
import com.ralderix.appuninstaller.data.AppSettings;
import com.ralderix.appuninstaller.data.ComponentInfo;
import com.ralderix.appuninstaller.util.AdBannerListener;
import com.ralderix.appuninstaller.util.ComponentUtil;
import com.ralderix.appuninstaller.util.Dialogs;
import com.ralderix.appuninstaller.util.ProgressTask;
import com.crash.report.CrashReporter;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ServicesListActivity extends BaseActivity {
    private ListView listView;
    private ServiceListAdapter adapter;

    // All services
    private ArrayList<ComponentInfo> services;

    /**
     * Holds the most recent detail dialog so onDestroy can dismiss it and the dialog does not
     * outlive the activity's window.
     */
    private AlertDialog dialog;
    private SearchView.OnQueryTextListener queryListener;
    /**
     * Stays null if the menu has no search item or the item has no action view; in that case no
     * query listener is installed.
     */
    private SearchView searchView = null;
    private Switch allSwitch;

    private AppSettings settings;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here closes a dialog that is still showing when the activity goes away;
        // clearing the field drops the reference.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_widget, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        // The filter listener uses the adapter that onCreate builds, and the activity calls
        // onCreate before it builds the options menu.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            queryListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // The query is lower-cased and compared with lower-cased package and class
                    // names, so matching ignores case; "sync" matches "com.example.SyncService".
                    newText = newText.toLowerCase();

                    // A non-empty query builds a new filtered list. An empty query puts the full
                    // shared list back.
                    if (newText.length() > 0) {
                        ArrayList<ComponentInfo> newList = new ArrayList<ComponentInfo>();
                        if (MainActivity.selectedServices != null) {

                            // Avoid to display all services
                            // while the search text is so short (1 char)
                            // we just get the first items
                            int counter = 0;

                            for (final ComponentInfo info : MainActivity.selectedServices) {
                                if (info != null) {

                                    // counter counts added matches, and the break happens once it
                                    // exceeds 30, so at most 31 matches are kept. After the 31st
                                    // match, counter is 31 and the next iteration leaves the loop.
                                    if (counter > 30) {
                                        // get out of the loop
                                        break;
                                    }

                                    // A null packageName or className throws on toLowerCase; the
                                    // catch skips that entry and the scan goes on.
                                    try {
                                        String packageName = info.packageName.toLowerCase();
                                        String className = info.className.toLowerCase();
                                        if (packageName.contains(newText) || className.contains(newText)) {
                                            newList.add(info);
                                            counter++;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                        // The field and the adapter are updated together so that row clicks index
                        // the same list that is displayed.
                        services = newList;
                        adapter.setServices(services);
                        adapter.notifyDataSetChanged();
                    } else {
                        // Show all services
                        services = MainActivity.selectedServices;
                        adapter.setServices(MainActivity.selectedServices);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit only consumes the event, because the list is already filtered on
                    // every text change.
                    return true;
                }
            };

            searchView.setOnQueryTextListener(queryListener);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);

        // Attach the ad listener to the banner, if present.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        if (adView != null) { 
            adView.setAdListener(new AdBannerListener(this, adView));
        }

        // With nothing to show, the activity closes at once, and the return skips wiring up any
        // views.
        if (MainActivity.selectedServices == null || MainActivity.selectedServices.size() == 0) {
            finish();
            return;
        }
        // For example, selectedAppName "Camera" gives the title "Camera Services".
        this.setTitle(MainActivity.selectedAppName + " Services");

        settings = AppSettings.getInstance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // All on/off switch, checked only while no service is disabled
        allSwitch = (Switch) findViewById(R.id.service_all_sw);
        // The scan skips null entries and stops at the first disabled one.
        boolean hasDisabled = false;
        for (ComponentInfo info: MainActivity.selectedServices) {
            if (info != null) {
                try {
                    if (info.disabled) {
                        hasDisabled = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        allSwitch.setChecked(!hasDisabled);
        // The listener is attached after setChecked, so setting the initial state does not start a
        // toggle task.
        allSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Without root nothing is toggled, so the switch is set back; set from inside its
                // listener, a switch does not call it again.
                if (MainActivity.isRooted) {
                    (new ServiceToggleTask(isChecked)).execute();
                } else {
                    button.setChecked(!isChecked);
                    Dialogs.showRootRequiredDialog(ServicesListActivity.this);
                }

            }
        });

        listView = (ListView) findViewById(R.id.services_listview);
        // At first the field points to the same full list object the adapter receives; filtering
        // later replaces it.
        services = MainActivity.selectedServices;
        adapter = new ServiceListAdapter(this, R.layout.row_detail_service, MainActivity.selectedServices);
        listView.setAdapter(adapter);

        // position indexes services, the list the adapter currently shows, so after filtering it
        // picks the filtered entry. An out-of-range position throws and is caught.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    if (services != null) {
                        ComponentInfo info = services.get(position);
                        if (info != null) {
                            showServiceDialog(info);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    // Show dialog for visiting a service in detail
    public void showServiceDialog(final ComponentInfo info) {
        // Builds a detail view for one service, adds an enable or disable button that matches its
        // current state, and adds a web search button. If filling the fields fails, the error is
        // logged and the dialog is still shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = ServicesListActivity.this.getLayoutInflater();

        View viewDetail = inflater.inflate(R.layout.dialog_detail_service, null);

        try {
            if (info.name != null) {
                ((TextView) viewDetail.findViewById(R.id.dt_service_name)).setText("" + info.name);
            }

            // The state is queried through ComponentUtil rather than taken from info.disabled, so
            // changes made after the list loaded are reflected.
            if (!ComponentUtil.isComponentEnabled(this, info.packageName, info.className)) {
                ((TextView) viewDetail.findViewById(R.id.dt_service_state)).setText("disabled");
            } else {
                ((TextView) viewDetail.findViewById(R.id.dt_service_state)).setText("enabled");
            }

            if (info.running) {
                ((TextView) viewDetail.findViewById(R.id.dt_service_running)).setText("Yes");
            } else {
                ((TextView) viewDetail.findViewById(R.id.dt_service_running)).setText("No");
            }

            if (info.className != null) {
                ((TextView) viewDetail.findViewById(R.id.dt_class_name)).setText("" + info.className);
            }

            if (info.packageName != null) {
                ((TextView) viewDetail.findViewById(R.id.dt_package_name)).setText("" + info.packageName);
            }

        } catch (Exception ex) {
            CrashReporter.logException(ex);
            ex.printStackTrace();
        }

        // Set the layout for the dialog
        builder.setView(viewDetail);
        builder.setCancelable(true);

        // Check whether it's enabled or disabled
        boolean isEnabled = ComponentUtil.isComponentEnabled(ServicesListActivity.this, info.packageName, info.className);
        // Get the button name
        if (isEnabled) {
            builder.setPositiveButton(R.string.disable_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (MainActivity.isRooted) {
                        // The component is named as "package/class", for example
                        // "com.example.app/com.example.app.SyncService".
                        ComponentToggle.disableComponent(ServicesListActivity.this, info.packageName + "/" + info.className);

                        // Refreshing rebinds the rows, and each row's switch reads the enabled
                        // state again in the adapter's getView.
                        adapter.notifyDataSetChanged();
                    } else {
                        Dialogs.showRootRequiredDialog(ServicesListActivity.this);
                    }
                }

            });
        } else {
            builder.setPositiveButton(R.string.enable_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (MainActivity.isRooted) {
                        ComponentToggle.enableComponent(ServicesListActivity.this, info.packageName + "/" + info.className);

                        adapter.notifyDataSetChanged();
                    } else {
                        Dialogs.showRootRequiredDialog(ServicesListActivity.this);
                    }
                }

            });
        }
        // The negative button slot is used for the web search.
        builder.setNegativeButton("Google It", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchGoogle(info.name, info.className);
            }

        });

        // Replaces the stored reference so onDestroy dismisses the latest dialog.
        dialog = builder.create();
        dialog.show();
    }

    public void searchGoogle(String serviceName, String className) {
        // For example, a service named "SyncService" gives the query "What is SyncService service
        // Android".
        final String hotWord = "What is " + serviceName + " service Android";

        try {
            // Tries the system web-search intent first. If that throws, it opens an encoded search
            // URL with ACTION_VIEW instead.
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, hotWord); // query contains search string
            startActivity(intent);
        } catch (Exception e) {
            try {
                String url = "https://www.google.com/?gws_rd=ssl#q="
                        + URLEncoder.encode(hotWord, "utf-8");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
                // Reached only when both the search intent and the browser intent failed to start.
                Toast.makeText(ServicesListActivity.this, "Enable package [com.google.android.googlequicksearchbox] before using Google Search function!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies a single enable or disable to every non-null entry in MainActivity.selectedServices,
     * which is the full list and not the filtered one. runInBackground does the toggling and
     * finishProgress refreshes the rows.
     */
    private class ServiceToggleTask extends ProgressTask {
        private boolean enable;

        private ServiceToggleTask(boolean enable) {
            super(ServicesListActivity.this);
            this.enable = enable;
        }

        @Override
        protected Void runInBackground(Void... params) {
            try {
                // The try wraps the whole loop, so the first exception stops the remaining entries
                // from being toggled.
                for (ComponentInfo info: MainActivity.selectedServices) {
                    if (info != null) {
                        if (this.enable) {
                            ComponentToggle.enableComponent(ServicesListActivity.this, info.packageName + "/" + info.className);
                        } else {
                            ComponentToggle.disableComponent(ServicesListActivity.this, info.packageName + "/" + info.className);
                        }
                    }
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void finishProgress(Void param) {
            // The superclass step runs first; then the rows are rebound so each switch shows the
            // new state.
            super.finishProgress(param);

            try {
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
