/*
 * Lists the shared MainActivity.systemApps and uninstalls its checked entries behind several gates
 * on the remove button. A click passes through the busy check, the root check and a check for any
 * selection, then through the stored AppSettings flag that decides between the confirmation dialog
 * and starting UninstallSystemTask directly. The adapter reports the checked count through the
 * handler to relabel the button. The adapter, the click handlers and the task all read the static
 * list directly. After uninstalling, the task shows the restart dialog and reloads the lists.
 */
package com.ralderix.appuninstaller.apklist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.crash.report.CrashReporter;
import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.activity.MainActivity;
import com.ralderix.appuninstaller.adapter.AppListAdapter;
import com.ralderix.appuninstaller.data.ApkInfo;
import com.ralderix.appuninstaller.data.AppSettings;
import com.ralderix.appuninstaller.util.Dialogs;
import com.ralderix.appuninstaller.util.ProgressTask;

/**
 * Uninstalling here needs an idle activity and MainActivity.hasRootAccess set. A confirmation
 * dialog comes first unless the user opted out of it.
 */
public class SystemAppsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private MainActivity activity;
    private ListView listView;
    private Button removeButton;
    private AlertDialog dialog;
    /**
     * Persistent preferences; here only the dont_show_warning_uninstall_system_package flag is
     * read and written.
     */
    private AppSettings settings;

    private AppListAdapter adapter;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Bound to the creating thread's Looper by the no-argument constructor, normally the main
     * thread. For what 0, msg.obj must be an Integer holding the checked count; other what values
     * are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int count = (Integer) msg.obj;
                    updateRemoveButtonText(count);
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * A count of 2 gives the uninstall_button text plus " (2)"; zero or less keeps the plain text.
     * Needs onCreateView to have set removeButton.
     */
    public void updateRemoveButtonText(int count) {
        String text = getString(R.string.uninstall_button);
        if (count > 0) {
            text += " (" + count + ")";
        }
        removeButton.setText(text);
    }

    /**
     * Re-points the adapter at the current MainActivity.systemApps object before redrawing, so a
     * list replaced by loadAppList is picked up; no-op before onCreateView.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.setApps(MainActivity.systemApps);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws only, without re-reading MainActivity.systemApps; no-op before onCreateView.
     */
    public void notifyAdapterChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        // Relies on activity being set on the line above, and the settings are read later by the
        // remove button and the confirmation dialog.
        settings = AppSettings.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listapp, container, false);
        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new AppListAdapter(activity, R.layout.row_detail_package, MainActivity.systemApps, handler);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (MainActivity.systemApps != null) {
                        // position indexes the static list directly; an index that no longer fits
                        // throws, and the catch logs it rather than crashing.
                        ApkInfo apkInfo = MainActivity.systemApps.get(position);
                        if (apkInfo != null) {
                            activity.showAppDetails(apkInfo, 1);
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        });

        removeButton = (Button) view.findViewById(R.id.remove_btn);
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While the activity is busy, the whole click is a no-op, with no dialog or other
                // feedback.
                boolean isBusy = activity.isBusy();
                if (!isBusy) {
                    // Without root access the user only sees the root-required dialog, and
                    // nothing is uninstalled.
                    if (MainActivity.hasRootAccess) {
                        boolean isChecked = false;
                        // Stops at the first checked entry, since only whether one exists matters
                        // here; the task scans the list again when it runs.
                        for (ApkInfo info : MainActivity.systemApps) {
                            if (info.isSelected()) {
                                isChecked = true;
                                break;
                            }
                        }
                        if (!isChecked) {
                            showSelectPackageDialog();
                        } else {
                            // The flag defaults to false, so the confirmation keeps appearing
                            // until the user presses OK with the box ticked.
                            if (!settings.getBoolean("dont_show_warning_uninstall_system_package", false)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(activity.getString(R.string.uninstall_app));
                                // Inflated with a null parent because the dialog hosts the view
                                // once it is passed to setView.
                                View dialogUninstallConfirm = activity.getLayoutInflater().inflate(R.layout.dialog_uninstall_comfim, null);
                                final CheckBox checkBox = (CheckBox) dialogUninstallConfirm
                                        .findViewById(R.id.dont_show_cb);
                                builder.setView(dialogUninstallConfirm);
                                builder.setCancelable(true);
                                builder.setPositiveButton(
                                        R.string.ok_button,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    // dialog here is the clicked dialog argument, which
                                                    // shadows the field. The task starts before the
                                                    // preference is written, so if execute throws, the
                                                    // catch skips saving the flag.
                                                    dialog.dismiss();
                                                    new UninstallSystemTask().execute();
                                                    // Only OK can save the opt-out; cancelling with the
                                                    // box ticked stores nothing.
                                                    if (checkBox.isChecked()) {
                                                        settings.putBoolean("dont_show_warning_uninstall_system_package", true);
                                                    }
                                                } catch (Exception e) {
                                                    CrashReporter.logException(e);
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                builder.setNegativeButton(R.string.cancel_button,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });

                                // Kept in the field so onDestroy can dismiss it if the fragment is
                                // destroyed while it is open.
                                dialog = builder.create();
                                dialog.show();
                            } else {
                                new UninstallSystemTask().execute();
                            }
                        }
                    } else {
                        Dialogs.showRootRequiredDialog(activity);
                    }
                }
            }
        });
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Stores the prompt in the shared dialog field, replacing any earlier one, so both the OK
     * button and onDestroy dismiss this dialog.
     */
    private void showSelectPackageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.select_package_to_uninstall_title));
        builder.setMessage(getString(R.string.select_package_to_uninstall_content));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SystemAppsFragment.this.dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // needsRefresh is cleared before the reload. refreshAdapter runs after loadAppList, so the
        // adapter gets whatever MainActivity.systemApps holds once that call returns. The spinner
        // is set and cleared within this one call.
        MainActivity.needsRefresh = false;
        activity.loadAppList(3);
        refreshAdapter();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Uninstalls every checked entry of MainActivity.systemApps through ProgressTask; a failure on
     * one entry is logged and the loop goes on with the rest.
     */
    private class UninstallSystemTask extends ProgressTask {
        @Override
        protected Void doInBackground(Void... params) {
            // A failing uninstall is logged and the loop goes on with the other checked apps.
            for (ApkInfo info : MainActivity.systemApps) {
                if (info.isSelected()) {
                    try {
                        activity.uninstallApp(info);
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        private UninstallSystemTask() {
            super(activity);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The restart dialog is shown unconditionally, with no check of entry types, and
                // list 3 is reloaded before the optional reload of list 2.
                Dialogs.showRestartDialog(activity);
                activity.loadAppList(3);
                if (MainActivity.refreshOther) {
                    activity.loadAppList(2);
                }
            } catch (Exception e) {
                // Errors from the dialog or the reloads are only printed, so the list can stay
                // stale without a crash report.
                e.printStackTrace();
            }
        }
    }
}
