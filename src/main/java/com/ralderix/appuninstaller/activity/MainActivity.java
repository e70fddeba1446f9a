/*
 * Builds the main screen, whose four pager tabs list installed system apps, installed user apps,
 * APK files found on storage, and a fixed group of removable packages. loadAppList fills each list
 * on a ProgressTask, stores it in a static field, and then calls the matching tab fragment's
 * refreshAdapter, so the fragments read their rows from MainActivity. showAppDetails opens a
 * dialog that leads to uninstall, backup or the services screen. After an uninstall the affected
 * list is reloaded, and onResume reloads the user list once the system uninstall screen was used.
 * Static fields also carry the chosen app's services and name to ServicesListActivity.
 */
package com.ralderix.appuninstaller.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.apklist.ApkListFragment;
import com.ralderix.appuninstaller.apklist.GroupAppsFragment;
import com.ralderix.appuninstaller.apklist.SystemAppsFragment;
import com.ralderix.appuninstaller.apklist.UserAppsFragment;
import com.ralderix.appuninstaller.config.ComponentToggle;
import com.ralderix.appuninstaller.data.ApkInfo;
import com.ralderix.appuninstaller.data.AppSettings;
import com.ralderix.appuninstaller.data.ComponentInfo;
import com.ralderix.appuninstaller.data.UninstallableChecker;
import com.ralderix.appuninstaller.util.ComponentUtil;
import com.ralderix.appuninstaller.util.Dialogs;
import com.ralderix.appuninstaller.util.FileUtil;
import com.ralderix.appuninstaller.util.ProgressTask;
import com.ralderix.appuninstaller.util.RootUtil;
import com.ralderix.appuninstaller.util.StorageVolumes;
import com.root.access.RootAccess;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The start screen: four tabs (system apps, user apps, APK files, group) over lists that are held
 * here, statically, and loaded by loadAppList.
 */
public class MainActivity extends BaseActivity {
    /**
     * Each of these lists is replaced by a new list when its load finishes rather than filled in
     * place, so code holding an older reference keeps the older rows.
     */
    public static ArrayList<ApkInfo> userApps = new ArrayList<ApkInfo>();
    public static ArrayList<ApkInfo> systemApps = new ArrayList<ApkInfo>();
    public static ArrayList<ApkInfo> groupApps = new ArrayList<ApkInfo>();
    public static ArrayList<ApkInfo> apkList = new ArrayList<ApkInfo>();
    /**
     * Set by showServices just before ServicesListActivity is started; no intent extra carries
     * them.
     */
    public static ArrayList<ComponentInfo> selectedServices;
    public static String selectedAppName;
    /**
     * Rewritten at the start of every loadAppList run of any type, so it holds the result of
     * whichever load ran last.
     */
    public static ArrayList<String> runningPackages;
    /**
     * Read by uninstallApp to decide whether pm uninstall through su is tried before the system
     * uninstall screen.
     */
    public static boolean isRooted;
    /**
     * Gates the uninstall button for system apps (type 1): without it the root-required dialog is
     * shown and nothing runs.
     */
    public static boolean hasRootAccess;
    public static boolean refreshOther = true;
    /**
     * Set by uninstallApp when it hands over to the system uninstall screen, and cleared by the
     * next onResume after reloading the user tab.
     */
    public static boolean needsRefresh;
    /**
     * Becomes true when the first APK scan finishes and is never set back to false here.
     */
    public static boolean apkListLoaded;

    public PackageManager packageManager;
    public AppSettings settings;
    /**
     * Number of loads that loadAppList started and whose finishProgress has not run yet.
     */
    private int loadingCount;

    /**
     * The order here must match the type table in reloadTab and the index casts in finishProgress:
     * 0 system, 1 user, 2 APK files, 3 group.
     */
    private final Fragment[] tabs = { new SystemAppsFragment(), new UserAppsFragment(), new ApkListFragment(), new GroupAppsFragment() };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        packageManager = getPackageManager();
        settings = AppSettings.getInstance(this);
        isRooted = RootUtil.isRooted();
        hasRootAccess = RootAccess.hasRootAccess();

        final String[] titles = getResources().getStringArray(R.array.tab_titles);
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        // With a limit of length minus one (3), all four pages stay alive, so finishProgress can
        // refresh a tab that is not on screen.
        pager.setOffscreenPageLimit(tabs.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            // After a restart of the screen the tabs are the restored fragments, not new ones
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return tabs[position] = (Fragment) super.instantiateItem(container, position);
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        // Starts one independent load per tab, so isBusy stays true until the last of the four
        // finishes.
        for (int tab = 0; tab < tabs.length; tab++)
            reloadTab(tab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set when the system's uninstall screen was opened: the user apps may have changed.
        if (needsRefresh) {
            needsRefresh = false;
            // Tab 1 is the user apps list, which reloadTab loads as type 1.
            reloadTab(1);
        }
    }

    public boolean isBusy() {
        // For example, after onCreate starts four loads and three finish, the count is 1 and this
        // still returns true.
        return loadingCount > 0;
    }

    // Tab positions 0 to 3 are loaded as types 3 (system), 1 (user), 2 (APK files) and 9 (group)
    public void reloadTab(int tab) {
        loadAppList(new int[] { 3, 1, 2, 9 }[tab]);
    }

    /**
     * Loads one list off the main thread and hands it to its tab when done: 1 user apps, 3 system
     * apps, 9 the installed apps that UninstallableChecker names, 2 the APK files on the storage.
     */
    public void loadAppList(final int type) {
        // Counted before the task starts, so isBusy is already true when this method returns.
        loadingCount++;
        new ProgressTask(this) {
            // Each task collects into its own list, so loads that overlap never mix their rows.
            private ArrayList<ApkInfo> apps = new ArrayList<ApkInfo>();

            @Override
            protected Void runInBackground(Void... params) {
                runningPackages = ComponentUtil.getRunningServicePackages(MainActivity.this);
                if (type == 2) {
                    ArrayList<File> folders = new ArrayList<File>();
                    // The primary external storage is scanned first, then each mounted external
                    // volume; a null result from StorageVolumes adds no folders.
                    folders.add(Environment.getExternalStorageDirectory());
                    List<File> volumes = StorageVolumes.getMountedExternalVolumes(MainActivity.this);
                    if (volumes != null)
                        folders.addAll(volumes);
                    for (File folder : folders)
                        for (File file : FileUtil.listApkFiles(folder, 0)) {
                            // getPackageArchiveInfo gives null for a file that cannot be parsed as
                            // a package, and such files are skipped.
                            PackageInfo info = packageManager.getPackageArchiveInfo(file.getPath(), 0);
                            if (info != null) {
                                // The info parsed from an archive does not point at the file, so
                                // both dirs are set to its path; ApkInfo builds its File from
                                // sourceDir, and label and icon loading read from these dirs.
                                info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = file.getPath();
                                apps.add(new ApkInfo(info, packageManager, 2));
                            }
                        }
                } else {
                    for (PackageInfo info : packageManager.getInstalledPackages(0)) {
                        // FLAG_SYSTEM set means a preinstalled system package.
                        boolean system = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                        // For type 9 only packages listed in UninstallableChecker are kept, system
                        // or not. Otherwise the app is kept when its system flag equals (type ==
                        // 3). For example, with type 1 a user app gives false == false and is
                        // kept, while a system app gives true == false and is dropped.
                        if (type == 9 ? UninstallableChecker.isUninstallable(info.packageName) : system == (type == 3))
                            apps.add(new ApkInfo(info, packageManager, system ? 1 : 0));
                    }
                }
                return null;
            }

            @Override
            protected void finishProgress(Void result) {
                super.finishProgress(result);
                loadingCount--;
                // Any type other than 1, 3 or 9 falls into the last branch and is treated as the
                // APK file list.
                if (type == 1) {
                    userApps = apps;
                    ((UserAppsFragment) tabs[1]).refreshAdapter();
                } else if (type == 3) {
                    systemApps = apps;
                    ((SystemAppsFragment) tabs[0]).refreshAdapter();
                } else if (type == 9) {
                    groupApps = apps;
                    ((GroupAppsFragment) tabs[3]).refreshAdapter();
                } else {
                    apkList = apps;
                    // Set only after apkList holds the finished scan.
                    apkListLoaded = true;
                    ((ApkListFragment) tabs[2]).refreshAdapter();
                }
            }
        }.execute();
    }

    /**
     * Runs off the main thread. A system app (type 1) is removed through su; a user app through
     * pm uninstall with root, else through the system's uninstall screen.
     */
    public void uninstallApp(ApkInfo app) {
        if (app.getType() == 1) {
            // Row type 1 means a system app, which is removed by deleting its APK at sourceDir as
            // root.
            FileUtil.uninstallAsRoot(this, app.getApplicationInfo().sourceDir);
        } else if (!isRooted || !ComponentToggle.runCommand("pm uninstall " + app.getPackageName(), 30000)) {
            // Also reached when su is present but pm uninstall fails or does not finish within 30
            // seconds. Setting the flag before starting the screen makes the following onResume
            // reload the user tab.
            needsRefresh = true;
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.getPackageName())));
        }
    }

    // type: the tab the app was tapped on, 0 user apps, 1 system apps, 3 group
    public void showAppDetails(final ApkInfo app, final int type) {
        View view = getLayoutInflater().inflate(R.layout.dialog_detail_app, null);
        // A size of 0 means "not measured yet": size and date are computed on the first open and
        // then cached in the ApkInfo.
        if (app.getSize() == 0)
            app.setSize(FileUtil.getApkSizeMb(app.getApplicationInfo()));
        if (app.getLastModified() == null)
            app.setLastModified(new Date(app.getFile().lastModified()));
        ((ImageView) view.findViewById(R.id.dt_app_icon)).setImageDrawable(app.getApplicationInfo().loadIcon(packageManager));
        ((TextView) view.findViewById(R.id.dt_app_name)).setText(app.getAppName());
        ((TextView) view.findViewById(R.id.dt_package_name)).setText(app.getPackageName());
        ((TextView) view.findViewById(R.id.dt_package_size)).setText(app.getSizeText() + " MB");
        ((TextView) view.findViewById(R.id.dt_apk_version)).setText("" + app.getVersionName());
        ((TextView) view.findViewById(R.id.dt_package_last_modify)).setText(app.getLastModifiedText(settings.getString("setting_datetime_format", "MMM d, yyyy")));
        ((TextView) view.findViewById(R.id.dt_package_path)).setText(app.getPath());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setNeutralButton(R.string.services_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showServices(app);
            }
        });
        builder.setNegativeButton(R.string.backup_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileUtil.extractApk(MainActivity.this, app, true);
            }
        });
        builder.setPositiveButton(R.string.uninstall_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only system apps need root; user apps always get the background uninstall.
                if (app.getType() == 1 && !hasRootAccess) {
                    Dialogs.showRootRequiredDialog(MainActivity.this);
                    return;
                }
                // The work runs in a background task because uninstallApp can wait up to 30
                // seconds for su.
                new ProgressTask(MainActivity.this) {
                    @Override
                    protected Void runInBackground(Void... params) {
                        uninstallApp(app);
                        return null;
                    }

                    @Override
                    protected void finishProgress(Void result) {
                        super.finishProgress(result);
                        if (app.getType() == 1)
                            Dialogs.showRestartDialog(MainActivity.this);
                        // The dialog type picks which list to reload: 3 (group) reloads load type
                        // 9, 1 (system) reloads type 3, and any other value reloads type 1 (user).
                        // The reload runs right away even if the system uninstall screen was only
                        // opened; onResume reloads the user list again afterwards.
                        loadAppList(type == 3 ? 9 : type == 1 ? 3 : 1);
                    }
                }.execute();
            }
        });
        builder.create().show();
    }

    // Opens the services screen over the package's services, with their running and enabled state
    private void showServices(ApkInfo app) {
        // Running services are fetched once and then checked for every component, instead of being
        // queried once per component.
        List<ActivityManager.RunningServiceInfo> running = ComponentUtil.getRunningServices(this);
        // The components are copied into a new list that the services screen reads through the
        // static field.
        selectedServices = new ArrayList<ComponentInfo>(ComponentUtil.getPackageComponents(this, app.getPackageName(), 0));
        for (ComponentInfo info : selectedServices) {
            info.running = ComponentUtil.isServiceRunning(info.packageName, info.className, running);
            // Stored inverted, so that true means the component is disabled.
            info.disabled = !ComponentUtil.isComponentEnabled(this, info.packageName, info.className);
        }
        selectedAppName = app.getAppName();
        startActivity(new Intent(this, ServicesListActivity.class));
    }

    public void searchOnline(ApkInfo app, int type) {
        final String hotWord = app.getAppName() + " " + app.getPackageName();
        // The web search intent is tried first. If starting it throws, for example because no app
        // handles it, a Google search URL is opened instead.
        try {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, hotWord);
            startActivity(intent);
        } catch (Exception e) {
            try {
                // The query is URL-encoded, so "Notes com.example.notes" becomes
                // "Notes+com.example.notes".
                String url = "https://www.google.com/?gws_rd=ssl#q=" + URLEncoder.encode(hotWord, "utf-8");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e2) {
                e2.printStackTrace();
                // Shown only when both the search intent and the browser URL fail to start.
                Toast.makeText(this, "Not support!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
