/*
 * Shows the shared MainActivity.groupApps list with checkable rows and uninstalls the checked
 * entries. MainActivity owns that list as static state, and the adapter, the row-click handler,
 * the remove button and UninstallAllTask all read it directly, so refreshAdapter is how a newly
 * assigned list reaches the adapter. The adapter reports the checked count through the handler,
 * which rewrites the remove button's label. A remove click scans the selection and either shows a
 * prompt when nothing is checked or starts UninstallAllTask. When that task finishes, it reloads
 * the lists through MainActivity.loadAppList.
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
import com.ralderix.appuninstaller.util.Dialogs;
import com.ralderix.appuninstaller.util.ProgressTask;

public class GroupAppsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private MainActivity activity;
    private ListView listView;
    private Button removeButton;
    private AlertDialog dialog;

    private AppListAdapter adapter;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the fragment, normally the main thread, which lets updateRemoveButtonText touch the
     * view. For what 0, msg.obj must be an Integer or the cast throws ClassCastException; other
     * what values are ignored.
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
     * The count is appended in parentheses only when it is positive: 3 gives the uninstall_button
     * text followed by " (3)", while 0 leaves the plain text. removeButton is assigned in
     * onCreateView, so a call before the view exists throws NullPointerException.
     */
    public void updateRemoveButtonText(int count) {
        String text = getString(R.string.uninstall_button);
        if (count > 0) {
            text += " (" + count + ")";
        }
        removeButton.setText(text);
    }

    /**
     * Hands the adapter whatever MainActivity.groupApps holds now, which may be a different object
     * from the one passed at construction, then redraws. Does nothing until onCreateView has
     * created the adapter.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.setApps(MainActivity.groupApps);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws without re-reading MainActivity.groupApps, so it shows only in-place changes to the
     * list the adapter already holds; no-op before onCreateView.
     */
    public void notifyAdapterChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached once and used for every later call into MainActivity; the host must be a
        // MainActivity or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listapp, container, false);
        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new AppListAdapter(getActivity(), R.layout.row_detail_package, MainActivity.groupApps, handler);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (MainActivity.groupApps != null) {
                        // position indexes the shared list directly; if the list changed after the
                        // rows were drawn, get can throw or return another entry, and the catch
                        // below logs the exception instead of crashing.
                        ApkInfo apkInfo = MainActivity.groupApps.get(position);
                        if (apkInfo != null) {
                            activity.showAppDetails(apkInfo, 3);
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
                // isChecked can only become true alongside or before hasSystemApp, so the break
                // below never leaves isChecked false once a type-1 entry is found; entries after
                // it are not inspected.
                boolean isChecked = false;
                boolean hasSystemApp = false;
                for (ApkInfo info : MainActivity.groupApps) {
                    if (info.isSelected()) {
                        isChecked = true;
                        // type 1 items need the extra handling before and after uninstall
                        if (info.getType() == 1) {
                            hasSystemApp = true;
                            // The root dialog appears only when the activity is idle and there is
                            // no root access. Showing it does not stop the task below from
                            // starting.
                            if (!activity.isBusy() && !MainActivity.hasRootAccess) {
                                Dialogs.showRootRequiredDialog(activity);
                            }
                            break;
                        }
                    }
                }
                if (!isChecked) {
                    showSelectPackageDialog();
                } else {
                    // hasSystemApp is fixed at click time, while the task re-reads the selection
                    // itself when it runs.
                    new UninstallAllTask(hasSystemApp).execute();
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
        // Dismissing here keeps the last shown dialog from outliving the fragment's window.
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
                        // dialog, rather than through the dialog argument.
                        GroupAppsFragment.this.dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRefresh() {
        // No reload happens here, unlike the other list screens: the spinner is set and cleared
        // within this one call, and the only work is rebinding the adapter to the current
        // MainActivity.groupApps.
        refreshLayout.setRefreshing(true);
        refreshAdapter();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Built on ProgressTask with the activity; doInBackground walks the shared list and uninstalls
     * each checked entry, then onPostExecute shows the follow-up dialog and reloads.
     */
    private class UninstallAllTask extends ProgressTask {
        /**
         * True when the click found a checked type-1 entry; it alone decides whether the restart
         * dialog appears afterwards.
         */
        private boolean hasSystemApp;

        @Override
        protected Void doInBackground(Void... params) {
            // A failing uninstall is logged and the loop goes on with the other checked apps.
            for (ApkInfo info : MainActivity.groupApps) {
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

        private UninstallAllTask(boolean hasSystemApp) {
            super(activity);
            this.hasSystemApp = hasSystemApp;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The superclass step runs first. Exceptions from the dialog or the reloads are only
            // printed, not sent to CrashReporter, so a failure here leaves the list unreloaded
            // without crashing.
            super.onPostExecute(result);
            try {
                if (hasSystemApp) {
                    Dialogs.showRestartDialog(activity);
                }
                activity.loadAppList(9);
                if (MainActivity.refreshOther) {
                    activity.loadAppList(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
