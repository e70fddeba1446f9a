/*
 * Lists the shared MainActivity.userApps and uninstalls the checked entries, with no root check
 * and no confirmation step. The adapter reports the checked count through the handler to relabel
 * the remove button, and a remove click either prompts when nothing is checked or starts
 * UninstallTask. That task uninstalls each checked entry of the static list, then reloads list 1,
 * and list 2 as well when MainActivity.refreshOther is set. Pull-to-refresh clears
 * MainActivity.needsRefresh, reloads list 1 and rebinds the adapter.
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
import android.widget.ListView;

import com.crash.report.CrashReporter;
import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.activity.MainActivity;
import com.ralderix.appuninstaller.adapter.AppListAdapter;
import com.ralderix.appuninstaller.data.ApkInfo;
import com.ralderix.appuninstaller.util.ProgressTask;

public class UserAppsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private MainActivity activity;
    private ListView listView;
    private Button removeButton;
    private AlertDialog dialog;

    private AppListAdapter adapter;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Bound to the creating thread's Looper, normally the main thread, so the button can be
     * updated from its messages. For what 0, msg.obj must be an Integer; other what values are
     * ignored.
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
     * A count of 5 gives the uninstall_button text plus " (5)"; zero keeps the plain text.
     * removeButton must already be set by onCreateView.
     */
    public void updateRemoveButtonText(int count) {
        String text = getString(R.string.uninstall_button);
        if (count > 0) {
            text += " (" + count + ")";
        }
        removeButton.setText(text);
    }

    /**
     * Hands the adapter the current MainActivity.userApps object, which may have been replaced
     * since construction, and redraws; no-op before onCreateView.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.setApps(MainActivity.userApps);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws without re-reading the static list; no-op before onCreateView.
     */
    public void notifyAdapterChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later call into MainActivity uses this cached reference; a host of any other type
        // makes the cast throw.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listapp, container, false);
        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new AppListAdapter(getActivity(), R.layout.row_detail_package, MainActivity.userApps, handler);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (MainActivity.userApps != null) {
                        // position indexes the shared list directly; a stale index throws, and the
                        // catch logs it rather than crashing.
                        ApkInfo apkInfo = MainActivity.userApps.get(position);
                        if (apkInfo != null) {
                            activity.showAppDetails(apkInfo, 0);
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
                boolean isChecked = false;
                // Only whether any entry is checked matters, so the scan stops at the first one;
                // the task re-scans the list when it runs.
                for (ApkInfo info : MainActivity.userApps) {
                    if (info.isSelected()) {
                        isChecked = true;
                        break;
                    }
                }
                if (!isChecked) {
                    showSelectPackageDialog();
                } else {
                    new UninstallTask().execute();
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
        // Dismisses the last prompt so it does not outlive the fragment's window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showSelectPackageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.select_package_to_uninstall_title));
        builder.setMessage(getString(R.string.select_package_to_uninstall_content));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses through the field, which holds the most recently created
                        // dialog, not through the dialog argument.
                        UserAppsFragment.this.dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // The reload runs before refreshAdapter, so the adapter is handed the list as it stands
        // after loadAppList returns; the spinner is cleared in the same call.
        MainActivity.needsRefresh = false;
        activity.loadAppList(1);
        refreshAdapter();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Uninstalls each checked entry of MainActivity.userApps through ProgressTask; a failing entry
     * is logged and the rest are still tried.
     */
    private class UninstallTask extends ProgressTask {
        @Override
        protected Void doInBackground(Void... params) {
            // A failing uninstall is logged and the loop goes on with the other checked apps.
            for (ApkInfo info : MainActivity.userApps) {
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

        private UninstallTask() {
            super(activity);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // No restart dialog here, unlike the other list screens; reload errors are only
                // printed, not sent to CrashReporter.
                activity.loadAppList(1);
                if (MainActivity.refreshOther) {
                    activity.loadAppList(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
