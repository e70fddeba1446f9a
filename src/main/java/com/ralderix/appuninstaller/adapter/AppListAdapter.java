/*
 * Binds ApkInfo entries to list rows showing the app name, icon, selection checkbox and optional
 * package name, install time, size, recommendation label, disabled marker and running marker. Four
 * boolean settings decide which optional parts appear; loadPrefs reads them at construction and
 * again on each setApps. Checkbox changes update the item's selection flag and post the total
 * selected count to the supplied Handler. A missing last-modified time or size is computed on
 * first bind and cached on the ApkInfo. Each binding step has its own catch, so a failure is
 * logged and the row is still returned.
 */
package com.ralderix.appuninstaller.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.activity.MainActivity;
import com.ralderix.appuninstaller.config.ComponentToggle;
import com.ralderix.appuninstaller.data.ApkInfo;
import com.ralderix.appuninstaller.data.AppSettings;
import com.ralderix.appuninstaller.data.KeyModuleChecker;
import com.ralderix.appuninstaller.data.UninstallableChecker;
import com.ralderix.appuninstaller.util.FileUtil;
import com.crash.report.CrashReporter;

import java.io.File;
import java.util.Date;
import java.util.List;

public class AppListAdapter extends ArrayAdapter {
    private final Context context;
    private AppSettings settings;
    private List<ApkInfo> apps;
    /**
     * Receives the selected-count messages sent by sendSelectedCount.
     */
    private Handler handler;

    private PackageManager packageManager;

    /**
     * The superclass also gets the list, but getCount and getItem read this.apps, so a list
     * swapped in by setApps takes effect.
     */
    public AppListAdapter(Context context, int resource, List<ApkInfo> apps, Handler handler) {
        super(context, resource, apps);

        this.context = context;
        this.settings = AppSettings.getInstance(context);
        this.apps = apps;
        this.handler = handler;

        // Get PackageManager from context
        this.packageManager = context.getPackageManager();

        loadPrefs();
    }

    /**
     * Every flag defaults to true, so each optional field shows until its setting is turned off.
     */
    private void loadPrefs() {
        this.showPackageName = settings.getBoolean("pref_show_package_name", true);
        this.showSize = settings.getBoolean("pref_show_size", true);
        this.showStatus = settings.getBoolean("pref_show_status", true);
        this.showInstallTime = settings.getBoolean("pref_show_install_time", true);
    }

    @Override
    public int getCount() {
        // Counts this.apps, the list setApps may have replaced, rather than the list held by the
        // superclass.
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return getApp(position);
    }

    public ApkInfo getApp(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    /**
     * Counts over the whole list, not just the visible rows; with 3 of 10 apps selected it posts
     * 3.
     */
    private void sendSelectedCount() {
        int count = 0;
        for (ApkInfo app: apps) {
            if (app.isSelected()) {
                count++;
            }
        }

        // send message to the UI thread
        this.handler.obtainMessage(0, Integer.valueOf(count)).sendToTarget();
    }

    private class ViewHolder {
        TextView appName;
        TextView packageText;
        CheckBox checkBox;
        ImageView icon;
        TextView sizeText;
        TextView lastModifyText;
        TextView recommendText;
        TextView runningText;
        TextView disabledText;
    }

    /**
     * A null runningPackages set means no package counts as running.
     */
    public boolean isRunning(String pkgName) {
        return MainActivity.runningPackages != null && MainActivity.runningPackages.contains(pkgName);
    }

    private boolean showPackageName;
    private boolean showSize;
    private boolean showStatus;
    private boolean showInstallTime;


    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        try {
            View rowView = view;
            ViewHolder viewHolder;
            // A recycled row reuses the holder stored in its tag. A new row is inflated and its
            // holder is stored in the tag. If building the holder fails, the bare inflated row is
            // returned.
            if (rowView != null) {
                viewHolder = (ViewHolder) rowView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_detail_package, null);
                try {
                    viewHolder = new ViewHolder();
                    viewHolder.appName = (TextView) rowView.findViewById(R.id.app_name);
                    viewHolder.packageText = (TextView) rowView.findViewById(R.id.package_name);
                    viewHolder.icon = (ImageView) rowView.findViewById(R.id.app_icon);
                    viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.selected_cb);
                    viewHolder.sizeText = (TextView) rowView.findViewById(R.id.package_size);
                    viewHolder.lastModifyText = (TextView) rowView.findViewById(R.id.last_modify);
                    viewHolder.recommendText = (TextView) rowView.findViewById(R.id.recommend_tv);
                    viewHolder.runningText = (TextView) rowView.findViewById(R.id.is_running_tv);
                    viewHolder.disabledText = (TextView) rowView.findViewById(R.id.is_disabled_tv);
                    rowView.setTag(viewHolder);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                    return rowView;
                }
            }

            try {
                // The listener is replaced before setChecked below, so any callback fired by
                // setChecked writes this row's own value to this position, not to the position the
                // recycled view showed before.
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        try {
                            apps.get(position).setSelected(isChecked);

                            sendSelectedCount();
                        } catch (Exception ex) {
                            CrashReporter.logException(ex);
                            ex.printStackTrace();
                        }
                    }
                });

                ApkInfo app = apps.get(position);
                if (app != null) {
                    try {
                        viewHolder.checkBox.setChecked(app.isSelected());
                        viewHolder.appName.setText("" + app.getAppName());
                        if (showPackageName) {
                            viewHolder.packageText.setText("" + app.getPackageName());
                            viewHolder.packageText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.packageText.setVisibility(View.GONE);
                        }

                        // -- Last modify time
                        if (showInstallTime) {
                            // The time is taken once from the APK file at sourceDir and cached.
                            // File.lastModified returns 0 when the file cannot be read, which
                            // yields the epoch.
                            if (app.getLastModified() == null) {
                                try {
                                    File file = new File(app.getApplicationInfo().sourceDir);
                                    long lastModifyTime = file.lastModified();

                                    app.setLastModified(new Date(lastModifyTime));
                                } catch (Exception ex) {
                                    CrashReporter.logException(ex);
                                    ex.printStackTrace();
                                }
                            }

                            // The display pattern comes from the "setting_datetime_format"
                            // setting; the default gives the abbreviated month, the day and the
                            // four-digit year.
                            viewHolder.lastModifyText.setText("" + app.getLastModifiedText(settings.getString("setting_datetime_format",
                                    "MMM d, yyyy")));

                            viewHolder.lastModifyText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.lastModifyText.setVisibility(View.GONE);
                        }

                        // Size
                        if (showSize) {
                            // A size of 0 counts as not yet computed, so an app whose computed
                            // size is 0 is measured again on every bind.
                            if (app.getSize() == 0) {
                                app.setSize(FileUtil.getApkSizeMb(app.getApplicationInfo()));
                            }
                            viewHolder.sizeText.setText("Size: " + app.getSizeText() + " MB");
                            viewHolder.sizeText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.sizeText.setVisibility(View.GONE);
                        }

                        // Status label
                        if (showStatus) {
                            String pName = app.getPackageName();
                            // A key module takes priority over the uninstallable label; if neither
                            // applies, the label is hidden.
                            if (app.getPackageName().length() > 0) {
                                if (KeyModuleChecker.isKeyModule(pName)) {
                                    viewHolder.recommendText.setText("[Key Module]");
                                    viewHolder.recommendText.setVisibility(View.VISIBLE);
                                } else if (UninstallableChecker.isUninstallable(pName)) {
                                    viewHolder.recommendText.setText("[Could Uninstall]");
                                    viewHolder.recommendText.setVisibility(View.VISIBLE);
                                } else {
                                    viewHolder.recommendText.setVisibility(View.GONE);
                                }
                            } else {
                                viewHolder.recommendText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            viewHolder.recommendText.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        CrashReporter.logException(e);
                        e.printStackTrace();
                    }

                    // Icon background
                    try {
                        // setBackground exists from Jelly Bean (API 16) onward; older releases use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            viewHolder.icon.setBackgroundDrawable(app.getApplicationInfo().loadIcon(packageManager));
                        } else {
                            viewHolder.icon.setBackground(app.getApplicationInfo().loadIcon(packageManager));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // hide/show disabled string label
                    try {
                        if (showStatus) {
                            // The disabled marker shows when ComponentToggle reports that the
                            // whole package is not enabled.
                            if (ComponentToggle.isPackageEnabled(context, app.getPackageName())) {
                                viewHolder.disabledText.setVisibility(View.GONE);
                            } else {
                                viewHolder.disabledText.setVisibility(View.VISIBLE);
                            }

                            // The running state is recomputed on every bind: 1 means running and 2
                            // means not running, and only 1 shows the marker.
                            if (this.isRunning(app.getPackageName())) {
                                app.setRunningState(1);
                            } else {
                                app.setRunningState(2);
                            }

                            if (app.getRunningState() == 1) {
                                viewHolder.runningText.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.runningText.setVisibility(View.GONE);
                            }
                        } else {
                            // hide them all
                            viewHolder.disabledText.setVisibility(View.GONE);
                            viewHolder.runningText.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
                e.printStackTrace();
            }
            return rowView;
        } catch (Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
            return view;
        }
    }

    /**
     * Replaces the list and rereads the display settings so changed preferences apply. It does not
     * call notifyDataSetChanged itself.
     */
    public void setApps(List<ApkInfo> apps) {
        this.apps = apps;
        loadPrefs();
    }
}
