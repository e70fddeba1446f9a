/*
 * A fragment that lists APK files held in the shared MainActivity.apkList and lets the user
 * delete, install, rename, move or deduplicate them, one at a time or as a checked selection.
 * Selection lives on each ApkInfo through isSelected/setSelected, so the adapter rows, the action
 * buttons, the filter dialog and the batch operations all read and write the same flags. Each
 * dialog is created into the single dialog field, and the button handlers dismiss whatever that
 * field holds last. Moves go through FileExplorerActivity and come back in onActivityResult under
 * request code 101 for one file or 102 for the selection. Most file-changing actions end with
 * activity.reloadTab(2).
 */
package com.ralderix.appuninstaller.apklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.activity.MainActivity;
import com.ralderix.appuninstaller.adapter.AppListAdapter;
import com.ralderix.appuninstaller.config.ComponentToggle;
import com.ralderix.appuninstaller.data.ApkInfo;
import com.ralderix.appuninstaller.fileexplorer.FileExplorerActivity;
import com.ralderix.appuninstaller.util.FileUtil;
import com.ralderix.appuninstaller.util.ProgressTask;
import com.ralderix.appuninstaller.util.StoreUtils;
import com.crash.report.CrashReporter;
import com.root.access.RootAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Refreshes on swipe through onRefresh. Before onCreateView runs, the adapter, buttons and list
 * are null, so updateActionButtons needs the view to exist first; refreshAdapter checks for that
 * itself.
 */
public class ApkListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the most recently shown dialog. Every show method overwrites it, and every cancel
     * handler dismisses through it, so a cancel button always acts on the newest dialog. onDestroy
     * dismisses it so no dialog outlives the fragment.
     */
    private android.app.AlertDialog dialog;

    /**
     * Filter checkboxes in the more-functions dialog. They are re-fetched each time that dialog is
     * built, and updateFilterCounts writes their labels, so all five must be assigned before it
     * runs.
     */
    private CheckBox checkAll;
    private CheckBox checkNewer;
    private CheckBox checkInstalled;
    private CheckBox checkOlder;
    private CheckBox checkOther;
    /**
     * Passed into AppListAdapter. It is the only route by which the adapter can ask the fragment
     * to relabel the action buttons.
     */
    private Handler handler;
    private ListView listView;
    private AppListAdapter adapter;
    private RelativeLayout moreFuncLayout;
    private Button deleteButton;
    private Button installButton;

    /**
     * Checked state of the five filter checkboxes. showMoreFuncDialog clears them through
     * resetSelectFlags each time it opens, so they only carry state while one filter dialog is
     * open.
     */
    private boolean selectAll = false;
    private boolean selectNewer = false;
    private boolean selectInstalled = false;
    private boolean selectOlder = false;
    private boolean selectOther = false;

    /**
     * Views of the batch-rename dialog that updateRenameLabels writes into. They are assigned in
     * showBatchRenameDialog before the first updateRenameLabels call.
     */
    private TextView formatText;
    private TextView exampleText;

    /**
     * Which parts make up a batch-renamed file name. They are kept for the fragment's lifetime, so
     * the rename dialog reopens with the last choice. The checkbox listeners keep at least one of
     * app name or package name enabled, and at least one of version name or version code.
     */
    private boolean appNameEnabled = true;
    private boolean packageNameEnabled = true;
    private boolean versionNameEnabled = true;
    private boolean versionCodeEnabled = true;

    private MainActivity activity;
    /**
     * The single APK chosen with the detail dialog's move button. onActivityResult reads it when
     * request 101 returns.
     */
    private ApkInfo pendingMoveApp;

    public ApkListFragment()
    {
    	super();
    	
    	// A Handler made with no Looper argument binds to the Looper of the thread that builds the
    	// fragment, so handleMessage and the button relabelling run on that thread.
    	this.handler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				switch (message.what)
				{
				// A what of 0 carries an Integer count in obj; any other what is ignored.
				case 0:
					int length = ((Integer) message.obj).intValue();
					updateActionButtons(length);
					
					break;
				}
			}
		};

    }

    /**
     * Adds the count to both button labels only when it is positive. For count 3, each label
     * becomes its string resource followed by " (3)". For 0 or a negative count, the plain labels
     * are restored.
     */
    public void updateActionButtons(int count)
    {
		String deleteString = getString(R.string.delete_button);
		String installString = getString(R.string.install_button);
		
		if (count > 0)
		{
			installString = installString + " (" + count + ")";
			deleteString = deleteString + " (" + count + ")";
		}
		
		deleteButton.setText(deleteString);
		installButton.setText(installString);
    }
    
    /**
     * Rebinds the adapter to the current MainActivity.apkList and not only notifies it, because
     * that static field may hold a new list object after a reload. It does nothing before
     * onCreateView has built the adapter.
     */
    public void refreshAdapter()
    {
    	if (this.adapter != null)
    	{
    		this.adapter.setApps(MainActivity.apkList);
    		this.adapter.notifyDataSetChanged();
    	}
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, or this cast throws. The field is then used for
        // packageManager, settings, reloadTab and dialogs throughout.
        activity = (MainActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listapp_apk, container, false);
        listView = (ListView) rootView.findViewById(R.id.listview);
        // The adapter is built over the same static list the click handlers index. Row positions
        // are therefore taken to match apkList indexes.
        adapter = new AppListAdapter(getActivity(), R.layout.row_detail_package, MainActivity.apkList, handler);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                ApkInfo selectedItem = null;
                try {
                    if (MainActivity.apkList != null) {
                        // The clicked position indexes apkList directly. An index out of range, or
                        // any failure in the detail dialog, is caught and sent to CrashReporter,
                        // not rethrown.
                        selectedItem = MainActivity.apkList.get(position);
                        if (selectedItem != null) {
                            showDetailDialog(selectedItem, 0);
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }
            }
        });
        
        deleteButton = (Button) rootView.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Selected items are copied into a separate list first. The confirmation handler
            	// then deletes exactly the items that were selected when the button was pressed.
            	ArrayList<ApkInfo> selected = new ArrayList<ApkInfo>();
            	for (ApkInfo app: MainActivity.apkList)
            	{
            		if (app.isSelected())
            		{
            			selected.add(app);
            		}
            	}
            	
            	// With nothing selected, the prompt dialog is shown in place of the confirmation.
            	if (selected.size() == 0)
            	{
            		showNoSelectionDialog();
            		return;
            	}
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.dialog_delete_title));
                builder.setMessage(getString(R.string.dialog_delete_content));
                builder.setCancelable(true);
                builder.setNegativeButton(getString(R.string.cancel_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Dismisses through the field, which at this point holds this
                                // confirmation dialog.
                                ApkListFragment.this.dialog.dismiss();
                            }
                        });

                builder.setPositiveButton(getString(R.string.delete_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                try {
                                    boolean success = true;

                                    // Every file is attempted even after one fails. A single
                                    // File.delete returning false is enough to show the failure
                                    // toast instead of the success toast.
                                    for (ApkInfo info: selected)
                                    {
                                    	File fileDelete = info.getFile();
                                    	if (!fileDelete.delete())
                                    		success = false;
                                    }
                                    
                                    if (!success) {
                                        Toast.makeText(ApkListFragment.this.activity,
                                                getString(R.string.fail_delete_sdcard_notify),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(ApkListFragment.this.activity,
                                                getString(R.string.success_notify),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    // Reloads the list whether or not every delete succeeded, so
                                    // surviving files stay listed.
                                    activity.reloadTab(2);
                                    Toast.makeText(ApkListFragment.this.activity, "Done",
                                    		Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    CrashReporter.logException(e);
                                    e.printStackTrace();
                                }
                            }

                        });
                // Stored in the shared field so the cancel handler and onDestroy can reach it.
                dialog = builder.create();
                dialog.show();
            }

        });

        installButton = (Button) rootView.findViewById(R.id.install_btn);
        installButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Only checks that at least one item is selected. The task itself walks the list
            	// again and installs each selected item.
            	boolean selected = false;
            	for (ApkInfo app: MainActivity.apkList)
            	{
            		if (app.isSelected())
            		{
            			selected = true;
            			break;
            		}
            	}
            	if (!selected)
            	{
            		showNoSelectionDialog();
            		return;
            	}
            	
            	// Installation runs through ProgressTask and not on the click thread.
            	new InstallSelectedTask().execute();
            }

        });

        moreFuncLayout = (RelativeLayout) rootView.findViewById(R.id.apk_more_func_rl);
        try {
            // Gives the more-functions bar the same colour as the install button. If the
            // background is not a ColorDrawable, the cast throws, the exception is caught, and the
            // bar keeps its layout colour.
            ColorDrawable drawable = (ColorDrawable) installButton.getBackground();
            moreFuncLayout.setBackgroundColor(drawable.getColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        moreFuncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreFuncDialog();
            }

        });

        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // The fragment receives the pull-to-refresh callback in onRefresh.
        swipeRefresh.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialog when the fragment is destroyed, then drops the reference.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    
    /**
     * Shown by the delete and install buttons when nothing is selected. Its OK handler dismisses
     * through the field, which this method has just set.
     */
    private void showNoSelectionDialog()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.activity);
        builder.setTitle(getString(R.string.select_package_to_uninstall_title));
        builder.setMessage(getString(R.string.select_package_to_uninstall_content_2));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        ApkListFragment.this.dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.show();

    }

    @Override
    public void onRefresh() {
        // The spinner is turned on and off within this one call, so it clears as soon as reloadTab
        // and refreshAdapter return.
        swipeRefresh.setRefreshing(true);
        // Clearing this static flag before reloadTab(2) marks the APK list as not loaded for that
        // reload.
        MainActivity.apkListLoaded = false;
        activity.reloadTab(2);
        this.refreshAdapter();

        swipeRefresh.setRefreshing(false);
    }

    public void showMoreFuncDialog()
    {
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_apk_more_func, null);
            builder.setView(view);
            builder.setCancelable(true);

            // Filter flags start unchecked on every open. The selection flags on the ApkInfo items
            // are left as they are.
            resetSelectFlags();
            // Look up the installed version of each APK that has not been checked yet
            for (ApkInfo apkInfo : MainActivity.apkList)
            {
                // An installed version code of 0 means not looked up yet. The result is cached on
                // the ApkInfo, so later opens skip the PackageManager call for items already
                // resolved.
                if (apkInfo.getInstalledVersionCode() == 0) {
                    PackageInfo pi = null;
                    try {
                        pi = activity.packageManager.getPackageInfo(apkInfo.getPackageName(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (pi != null)
                    {
                        apkInfo.setInstalledVersionCode(pi.versionCode);
                    }
                    else
                    {
                        // A lookup that throws, such as for a package that is not installed,
                        // leaves pi null and stores -1. The filters then treat -1 as "other".
                        apkInfo.setInstalledVersionCode(-1);
                    }
                }
            }
            checkNewer = ((CheckBox) view.findViewById(R.id.apk_more_select_newer));
            checkNewer.setChecked(selectNewer);
            // Each listener is attached after setChecked, so restoring the initial state does not
            // trigger a selection pass.
            checkNewer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    selectNewer = isChecked;
                    selectByFilter(1, isChecked);
                }
            });

            checkInstalled = ((CheckBox) view.findViewById(R.id.apk_more_select_installed));
            checkInstalled.setChecked(selectInstalled);
            checkInstalled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    selectInstalled = isChecked;
                    selectByFilter(2, isChecked);
                }
            });

            checkOlder = ((CheckBox) view.findViewById(R.id.apk_more_select_older));
            checkOlder.setChecked(selectOlder);
            checkOlder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    selectOlder = isChecked;
                    selectByFilter(3, isChecked);
                }
            });
            
            checkOther = ((CheckBox) view.findViewById(R.id.apk_more_select_other));
            checkOther.setChecked(selectOther);
            checkOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    selectOther = isChecked;
                    selectByFilter(4, isChecked);
                }
            });

            checkAll = ((CheckBox) view.findViewById(R.id.apk_more_select_all));
            checkAll.setChecked(selectAll);
            checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The flags are all set before the other boxes are toggled, so their listeners
                    // see the same state.
                    selectAll = selectNewer = selectInstalled = selectOlder = selectOther = isChecked;
                    // A setChecked that changes a box's state fires that box's own listener, which
                    // runs selectByFilter for its category. selectByFilter(0) below then applies
                    // the state to every item, including any no category matched.
                    checkNewer.setChecked(isChecked);
                    checkInstalled.setChecked(isChecked);
                    checkOlder.setChecked(isChecked);
                    checkOther.setChecked(isChecked);

                    // Filter 0 sets every item's selection, then refreshes the counts and the
                    // adapter.
                    selectByFilter(0, isChecked);
                }
            });

            // Must run after all five checkboxes are assigned above, because it writes each of
            // their labels.
            updateFilterCounts();

            ((Button) view.findViewById(R.id.apk_more_move_file_bt)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hasSelection shows its own toast when nothing is selected, and the dialog
                    // stays open.
                    if (hasSelection())
                    {
                        dialog.dismiss();
                        Intent intent = new Intent(ApkListFragment.this.activity,
                                FileExplorerActivity.class);
                        // Request code 102 tells onActivityResult to move every selected file to
                        // the folder the explorer returns.
                        startActivityForResult(intent, 102);
                    }
                }
            });
            ((Button) view.findViewById(R.id.apk_more_batch_rename_bt)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasSelection())
                    {
                        dialog.dismiss();
                        showBatchRenameDialog();
                    }

                }
            });
            ((Button) view.findViewById(R.id.apk_more_delete_duplicate_bt)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasSelection())
                    {
                        dialog.dismiss();
                        int deleteCount = 0;
                        // Compares each selected item with every selected item after it. The
                        // earlier item of a matching pair is kept and the later one is deleted.
                        // For example, if selected items at indexes 0, 2 and 3 share a package
                        // name ignoring case and a version code, the files at 2 and 3 are deleted,
                        // 0 stays, and deleteCount becomes 2.
                        for (int i = 0; i < MainActivity.apkList.size() - 1; i++)
                        {
                            ApkInfo appForward = MainActivity.apkList.get(i);
                            if (!appForward.isSelected())
                                continue;
                            for (int j = i + 1; j < MainActivity.apkList.size(); j++)
                            {
                                ApkInfo appBackward = MainActivity.apkList.get(j);
                                if (!appBackward.isSelected())
                                    continue;

                                // Duplicates are matched on package name, ignoring case, and
                                // version code only; file name, size and version name are not
                                // compared.
                                if (appForward.getPackageName().equalsIgnoreCase(appBackward.getPackageName())
                                        && appForward.getVersionCode() == appBackward.getVersionCode())
                                {
                                    if (FileUtil.deleteFile(appBackward.getPath()))
                                        deleteCount ++;
                                    // Deselecting the later item even when its delete fails keeps
                                    // it from being matched again as an outer item or as a later
                                    // partner.
                                    appBackward.setSelected(false);
                                }
                            }
                        }
                        // The list entries are not removed here; only files are deleted, and the
                        // tab reload rebuilds the list.
                        activity.reloadTab(2);
                        if (deleteCount > 0) {
                            Toast.makeText(activity, "Delete duplicate file successful!", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, "Delete duplicate file unsuccessful!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel_button),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ApkListFragment.this.dialog.dismiss();
                        }
                    });

            // Stored in the shared field so the sub-actions and the cancel button can dismiss it.
            this.dialog = builder.create();
            this.dialog.show();
        } catch (Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Sorts each item into one of four buckets by comparing its installed version code with its
     * own, using the same rules as selectByFilter. It writes total and selected counts into the
     * checkbox labels. It reads installed codes cached by showMoreFuncDialog, so it is only
     * meaningful after that lookup.
     */
    private void updateFilterCounts()
    {
        int totalNewer = 0;
        int totalOlder = 0;
        int totalInstalled = 0;
        int totalOther = 0;
        int selectedNewer = 0;
        int selectedOlder = 0;
        int selectedInstalled = 0;
        int selectedOther = 0;

        for (ApkInfo apk: MainActivity.apkList)
        {
            if (apk.getInstalledVersionCode() == -1)
            {
                totalOther++;
                if (apk.isSelected())
                    selectedOther++;
            }
            else if (apk.getInstalledVersionCode() == apk.getVersionCode())
            {
                // Same code installed as the APK's. For example, APK 5 with installed 5 counts
                // here.
                totalInstalled++;
                if (apk.isSelected())
                    selectedInstalled++;
            }
            else if (apk.getInstalledVersionCode() < apk.getVersionCode() && apk.getInstalledVersionCode() != -1)
            {
                // The APK is newer than the installed copy. For example, APK 5 with installed 3
                // counts here.
                totalNewer++;
                if (apk.isSelected())
                    selectedNewer++;
            }
            else
            {
                // What is left is an installed code above the APK's. For example, APK 5 with
                // installed 7 counts as older.
                totalOlder++;
                if (apk.isSelected())
                    selectedOlder++;
            }
        }

        checkNewer.setText("[Newer] (Total: " + totalNewer + ", Selected:" + selectedNewer + ")");
        checkInstalled.setText("[Installed] (Total: " + totalInstalled + ", Selected:" + selectedInstalled + ")");
        checkOlder.setText("[Older] (Total: " + totalOlder + ", Selected:" + selectedOlder + ")");
        checkOther.setText("[Other] (Total: " + totalOther + ", Selected:" + selectedOther + ")");
        // The total is the list size, and the selected count is the sum of the four buckets. Each
        // item lands in exactly one bucket, so both match the whole list.
        checkAll.setText("[All] (Total: " + MainActivity.apkList.size() + ", Selected:" +
                (selectedOther + selectedOlder + selectedInstalled + selectedNewer) + ")" );

    }

    // filter: 0 all, 1 newer, 2 installed, 3 older, 4 not installed
    private void selectByFilter(int filter, boolean isChecked)
    {
        // Only items matching the filter have their selection changed; the others keep their
        // current state. Unchecking a filter therefore deselects just that category, even items
        // the user ticked by hand.
        for (ApkInfo apkInfo : MainActivity.apkList)
        {
            if (filter == 0)
            {
                apkInfo.setSelected(isChecked);
            }
            else
            {
                if (filter == 1)
                {
                    // Newer needs a real installed version below the APK's. The -1 check keeps
                    // not-installed items, whose code is -1, out of this bucket.
                    if (apkInfo.getVersionCode() > apkInfo.getInstalledVersionCode() && apkInfo.getInstalledVersionCode() != -1)
                    {
                        apkInfo.setSelected(isChecked);
                    }

                }
                else if (filter == 2)
                {
                    if (apkInfo.getVersionCode() == apkInfo.getInstalledVersionCode())
                    {
                        apkInfo.setSelected(isChecked);
                    }
                }
                else if (filter == 3)
                {
                    if (apkInfo.getVersionCode() < apkInfo.getInstalledVersionCode())
                    {
                        apkInfo.setSelected(isChecked);
                    }
                }
                else if (filter == 4)
                {
                    if (apkInfo.getInstalledVersionCode() == -1)
                    {
                        apkInfo.setSelected(isChecked);
                    }
                }
            }
        }
        // Counts are recomputed so the labels track the new selection, then the list redraws its
        // check marks.
        updateFilterCounts();
        refreshAdapter();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled explorer returns no path, so both move branches need RESULT_OK.
        if (resultCode == Activity.RESULT_OK)
        {

            if (requestCode == 102) {

                try {
                    int success = 0;
                    // The explorer returns the chosen destination directory under the "GetPath"
                    // extra.
                    String newPath = data.getStringExtra("GetPath");
                    for (ApkInfo app: MainActivity.apkList)
                    {
                        if (!app.isSelected())
                            continue;

                        File sourceFile = app.getFile();
                        // Files that no longer exist on disk are skipped and do not count towards
                        // success.
                        if (sourceFile.exists()) {
                            String sourcePath = app.getPath();
                            File destFile = new File(newPath, new File(sourcePath).getName());
                            if (FileUtil.copyFile(sourceFile, destFile))
                            {
                                // The source is deleted only after the copy reports success, so a
                                // failed copy leaves the original in place.
                                FileUtil.deleteFile(sourcePath);
                                success++;
                            }
                        }
                    }
                    // Clears the filter checkbox flags; the items' own selection flags are not
                    // changed here.
                    resetSelectFlags();
                    Toast.makeText(activity, success > 0 ? "Move file(s) to folder successful! Tap on app to show detail information!" : "Can not move file(s)!", Toast.LENGTH_LONG).show();
                    activity.reloadTab(2);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    Toast.makeText(activity, "Can not move file(s)!\n" + e.getMessage(), Toast.LENGTH_LONG).show();

                }
            } else if (requestCode == 101 && pendingMoveApp != null) {
                // Moves the single APK stored by the detail dialog's move button, keeping its file
                // name inside the chosen directory.
                try {
                    String newPath = data.getStringExtra("GetPath");
                    String sourcePath = pendingMoveApp.getPath();
                    File destFile = new File(newPath, new File(sourcePath).getName());
                    // As with the batch move, the source is removed only when the copy succeeds.
                    if (FileUtil.copyFile(pendingMoveApp.getFile(), destFile))
                    {
                        FileUtil.deleteFile(sourcePath);
                    }
                    resetSelectFlags();
                    Toast.makeText(activity, "Move file successful! Tap on app to show detail information!", Toast.LENGTH_LONG).show();
                    activity.reloadTab(2);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    Toast.makeText(activity, "Move file unsuccessful!\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Builds the batch-rename dialog. Its four checkboxes toggle the enabled flags, and
     * updateRenameLabels previews the resulting format. The rename action sits on the negative
     * button. It renames each selected file in place to the joined parts plus ".apk". The positive
     * button carries the cancel label and only dismisses.
     */
    public void showBatchRenameDialog(){
    	try {
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_apk_more_func_batch_rename, null);
            builder.setView(view);
            builder.setCancelable(true);

            builder.setTitle("Rename");
            
            //Getting layout components
            formatText = ((TextView) view.findViewById(R.id.batch_rename_format_tv));
            exampleText = ((TextView) view.findViewById(R.id.batch_rename_example_tv));
            
            CheckBox packageNameCheckbox = (CheckBox) view.findViewById(R.id.batch_rename_package_name_cb);
            packageNameCheckbox.setChecked(packageNameEnabled);
            packageNameCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                	// Unchecking package name while app name is already off is refused. The box is
                	// re-checked, the flag restored, and a toast explains the rule. The re-check
                	// fires this listener again with isChecked true, which takes the else branch.
                	if(!isChecked && !appNameEnabled)
                	{
                		packageNameEnabled = !isChecked;
                		// Works inside the listener because the local box is effectively final.
                		packageNameCheckbox.setChecked(!isChecked);
                		Toast.makeText(activity, "At least one of [App Name] or [Package Name] selected!", Toast.LENGTH_LONG).show();	
                	}
                	else
                	{
	                	packageNameEnabled = isChecked;
	                	updateRenameLabels();
                	}
                }
            });

            CheckBox appNameCheckbox = (CheckBox) view.findViewById(R.id.batch_rename_app_name_cb);
            appNameCheckbox.setChecked(appNameEnabled);
            appNameCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                	if(!isChecked && !packageNameEnabled)
                	{
                		appNameEnabled = !isChecked;
                		appNameCheckbox.setChecked(!isChecked);
                		Toast.makeText(activity, "At least one of [App Name] or [Package Name] selected!", Toast.LENGTH_LONG).show();
                	}
                	else
                	{
	                	appNameEnabled = isChecked;
	                	updateRenameLabels();
                	}
                }
            });

            CheckBox versionNameCheckbox = (CheckBox) view.findViewById(R.id.batch_rename_version_name_cb);
            versionNameCheckbox.setChecked(versionNameEnabled);
            versionNameCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                	// The same refusal keeps at least one of version name and version code
                	// enabled.
                	if(!isChecked && !versionCodeEnabled)
                	{
                		versionNameEnabled = !isChecked;
                		versionNameCheckbox.setChecked(!isChecked);
                		Toast.makeText(activity, "At least one of [Version Name] or [Version Code] selected!", Toast.LENGTH_LONG).show();	
                	}
                	else
                	{
	                	versionNameEnabled = isChecked;
	                	updateRenameLabels();
                	}
                }
            });

            CheckBox versionCodeCheckbox = (CheckBox) view.findViewById(R.id.batch_rename_version_code_cb);
            versionCodeCheckbox.setChecked(versionCodeEnabled);
            versionCodeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                	if(!isChecked && !versionNameEnabled)
                	{
                		versionCodeEnabled = !isChecked;
                		versionCodeCheckbox.setChecked(!isChecked);
                		Toast.makeText(activity, "At least one of [Version Name] or [Version Code] selected!", Toast.LENGTH_LONG).show();	
                	}
                	else
                	{	                	
	                	versionCodeEnabled = isChecked;
	                	updateRenameLabels();
                	}
                }
            });
            // The positive slot is labelled with the cancel string and only dismisses the dialog.
            builder.setPositiveButton(getString(R.string.cancel_button),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ApkListFragment.this.dialog.dismiss();
                        }
                    });
            
            // The rename action runs from the negative button, labelled with the batch-rename
            // string.
            builder.setNegativeButton(getString(R.string.batch_rename_button),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	String label = "";
                        	ApkListFragment.this.dialog.dismiss();
                        	int renamedCount = 0;
                        	for (ApkInfo app: MainActivity.apkList)
                        	{
                        		if (app.isSelected())
                        		{
                        			// The label is rebuilt from empty for each selected app. Parts
                        			// are joined in a fixed order: app name, package name, version
                        			// name, version code.
                        			label = "";
                        			if (appNameEnabled == true) label += app.getAppName() + "_";
                        			if (packageNameEnabled == true) label += app.getPackageName() + "_";
                        			if (versionNameEnabled == true) label += app.getVersionName() + "_";
                        			if (versionCodeEnabled == true) label += app.getVersionCode() + "_";
                        			// Strips the trailing underscore and adds the extension. For
                        			// example, app "Foo", package "com.foo", version "2.1" and
                        			// code 21 with all parts on gives "Foo_com.foo_2.1_21.apk".
                        			if (label.length() > 0)
                        			{
                        				label = label.substring(0, label.length() - 1);
                        				label += ".apk";
                        			}
                        			// The call gets the full current path and only the new file
                        			// name, so the file stays in its folder. renamedCount counts
                        			// only calls that return true.
                        			if (FileUtil.renameFile(app.getPath(), label))
                        			{
                        				renamedCount++;
                        			}
                        		}
                        	}
                        	// Clears the filter flags before reloading the tab.
                        	resetSelectFlags();
                            Toast.makeText(activity, "Batch Rename successful: " + renamedCount + " apps!\nTap on app to show detail information!", Toast.LENGTH_LONG).show();
                            activity.reloadTab(2);
                        }
            		});
            
               
            // Fills the preview once before showing, so the format and example match the restored
            // flags.
            updateRenameLabels();
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    	
    }

    /**
     * Builds the same joined format as the rename action, using placeholder words and fixed sample
     * values. It relies on formatText and exampleText having been assigned by
     * showBatchRenameDialog.
     */
    private void updateRenameLabels()
    {
    	String label = "";
    	String example = "";
		if (appNameEnabled == true){
			label += "AppName_";
			example += "RootUninstaller_";
		}

		if (packageNameEnabled == true){
			label += "PackgeName_";
			example += "com.example.appuninstaller_";
		}

		if (versionNameEnabled == true){
			label += "VersionName_";
			example += "1.0.4" + "_";
		}

		if (versionCodeEnabled == true){
			label += "VersionCode_";
			example += "5" + "_";
		}

		// Strips the trailing underscore and appends ".apk" to both strings, just as the rename
		// action does for real names.
		if(label.length() > 0) {
			label = label.substring(0, label.length() - 1);
			label += ".apk";
			example = example.substring(0, example.length() - 1);
			example += ".apk";
		}
		formatText.setText(label);
		exampleText.setText(example);
    }
    
    /**
     * Shows one APK's details and offers install, delete and move on the dialog buttons. Search,
     * store, rename and open-folder are offered on buttons inside the layout. Icon, size and
     * modification date are filled lazily and cached on the ApkInfo. If anything throws while the
     * view is being filled, it is caught and the dialog still shows whatever was set.
     */
    public void showDetailDialog(final ApkInfo apk, final int index) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_detail_apk, null);

        try{
            // The icon is loaded once from the APK's ApplicationInfo and cached; later opens reuse
            // it.
            if (apk.getIcon() == null) {
                apk.setIcon(apk.getApplicationInfo().loadIcon(activity.packageManager));
            }
            if (apk.getIcon() != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.dt_app_icon);
                imageView.setImageDrawable(apk.getIcon());
            }
            TextView appNameTv = (TextView) view.findViewById(R.id.dt_app_name);
            appNameTv.setText("" + apk.getAppName());

            TextView packageNameTv = (TextView) view.findViewById(R.id.dt_package_name);
            packageNameTv.setText("" + apk.getPackageName());


            // A size of 0.0 means not measured yet, so the file is measured once and cached.
            if (apk.getSize() == 0.0) {
                apk.setSize(FileUtil.getFileSizeMb(apk.getFile()));
            }
            TextView packageSizeTv = (TextView) view.findViewById(R.id.dt_package_size);
            packageSizeTv.setText(apk.getSizeText() + " MB");

            TextView packageVersionTv = (TextView) view.findViewById(R.id.dt_apk_version);
            packageVersionTv.setText("" + apk.getVersionName());

            // A null date means not read yet; it is taken from the file's modification time.
            if (apk.getLastModified() == null) {
                apk.setLastModified(new Date(apk.getFile().lastModified()));
            }

            TextView packageLastModifyTv = (TextView) view.findViewById(R.id.dt_package_last_modify);
            // The display format comes from the "setting_datetime_format" preference, defaulting
            // to "MMM d, yyyy".
            String format = activity.settings.getString("setting_datetime_format", "MMM d, yyyy");
            packageLastModifyTv.setText("" + apk.getLastModifiedText(format));

            TextView packagePathTv = (TextView) view.findViewById(R.id.dt_package_path);
            packagePathTv.setText("" + apk.getPath());

            Button googleButton = (Button) view.findViewById(R.id.google_it_2_button);
            googleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.searchOnline(apk, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            Button gplayButton = (Button) view.findViewById(R.id.play_store_button);
            gplayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        StoreUtils.openPlayStore(activity, apk.getPackageName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            Button renameButton = (Button) view.findViewById(R.id.rename_button);
            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // An empty path is skipped, because showRenameDialog needs a path to
                        // split.
                        if (apk.getPath().length() > 0)
                            showRenameDialog(apk.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            Button openFolderButton  = (Button) view.findViewById(R.id.opent_folder_button);
            openFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        // Asks for a content picker with the APK's parent folder as data, offered
                        // through a chooser titled "Open folder".
                        intent.setDataAndType(Uri.parse(apk.getFile().getParent()), "*/apk");
                        startActivity(Intent.createChooser(intent, "Open folder"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.setView(view);
        builder.setTitle("Detail");
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.install_button),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // installApk may install silently or hand off to the system installer.
                            // Tab 1 is reloaded right after, either way.
                            installApk(apk);
                            activity.reloadTab(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

        builder.setPositiveButton(getString(R.string.delete_button),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            showDeleteDialog(apk);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.setNeutralButton(getString(R.string.move_button),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The APK is stored before the explorer starts, because the result
                            // comes back later in onActivityResult under request 101.
                            pendingMoveApp = apk;
                            Intent intent = new Intent(activity,
                                    FileExplorerActivity.class);
                            startActivityForResult(intent, 101);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Offers a new name for the file at the given path and renames it in its own folder when OK is
     * pressed. The path is split at its last '/' into folder and name.
     */
    private void showRenameDialog(String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.rename));
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rename_apk, null);
        final EditText newName = (EditText) view.findViewById(R.id.new_apk_name_ed);

        String oldName = "";
        String path  = "";
        // The split needs a '/' past index 0. For "/sdcard/a/b.apk", the name is "b.apk" and the
        // folder "/sdcard/a". A path with no '/', or only a leading one, leaves both empty, so the
        // edit box starts blank.
        int pos = fileName.lastIndexOf('/');
        if (pos > 0)
        {
            oldName = fileName.substring(pos+1);
            path = fileName.substring(0, pos);
        }
        newName.setText(oldName);

        builder.setView(view);
        builder.setCancelable(true);

        final String finalOldName = oldName;
        final String parentDir = path;
        builder.setPositiveButton(R.string.ok_button,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ApkListFragment.this.dialog.dismiss();
                        try {
                            String label = newName.getText().toString();
                            if (label != null && label.length() > 0) {
                                // ".apk" is added only if it appears nowhere in the name, ignoring
                                // case. "myapp" becomes "myapp.apk", while "MyApp.APK" is left
                                // alone.
                                if (!label.toLowerCase().contains(".apk")) {
                                    label = label + ".apk";
                                }
                                // The old path is rebuilt from the split parts, and only the new
                                // file name is passed, so the file stays in its folder.
                                boolean renamed = FileUtil.renameFile(parentDir + "/" + finalOldName, label);
                                Toast.makeText(activity, getString(renamed ? R.string.success_notify : R.string.fail_notify),
                                        Toast.LENGTH_LONG).show();
                                activity.reloadTab(2);
                            } else {
                                Toast.makeText(activity, getString(R.string.fail_notify),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, getString(R.string.fail_notify),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

        builder.setNegativeButton(R.string.cancel_button,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ApkListFragment.this.dialog.dismiss();
                    }
                });

        this.dialog = builder.create();
        this.dialog.show();

    }



    /**
     * With root access, it first tries a silent install through ComponentToggle. It falls back to
     * the system installer when that returns false. Without root, it goes straight to the
     * installer.
     */
    public void installApk(final ApkInfo apk) {
        // With root access, try a silent install first and fall back to the system installer
        if (RootAccess.hasRootAccess()) {
            // Only a false result triggers the fallback, so a silent install that succeeds opens
            // no installer screen.
            if (!ComponentToggle.installWithRoot(apk.getFile().getPath())) {
                launchInstaller(apk);
            }
        } else {
            launchInstaller(apk);
        }
    }

    /**
     * Hands the file to whatever activity handles the package-archive MIME type. A failure to
     * start it is logged to CrashReporter, not thrown.
     */
    private void launchInstaller(ApkInfo apk) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk.getFile()),
                    "application/vnd.android.package-archive");
            // NEW_TASK lets the installer start as its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Confirms, then deletes a single APK file. It shows which outcome occurred and reloads tab 2
     * either way.
     */
    public void showDeleteDialog(final ApkInfo itemRemove) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);

        builder.setTitle(getString(R.string.dialog_delete_title));
        builder.setMessage(getString(R.string.dialog_delete_content));
        builder.setCancelable(true);

        builder.setNegativeButton(getString(R.string.cancel_button),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ApkListFragment.this.dialog.dismiss();
                    }
                });

        builder.setPositiveButton(getString(R.string.delete_button),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {

                            File fileDelete = itemRemove.getFile();
                            // File.delete reports failure by returning false, not by throwing, so
                            // that is what picks the failure toast.
                            if (!fileDelete.delete()) {
                                Toast.makeText(activity,
                                        getString(R.string.fail_delete_sdcard_notify),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, getString(R.string.success_notify), Toast.LENGTH_LONG).show();
                            }
                            // Reloads even when the delete failed, so the list is rebuilt from
                            // what is on disk.
                            activity.reloadTab(2);
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                            e.printStackTrace();
                        }
                    }

                });
        dialog = builder.create();
        dialog.show();


    }
    /**
     * Stops at the first selected item. Only when none is found does it show the "select at least
     * one" toast, and it returns whether one was found.
     */
    private boolean hasSelection()
    {
        boolean selected = false;
        for(ApkInfo apk: MainActivity.apkList)
        {
            if ( apk.isSelected())
            {
                selected = true;
                break;
            }
        }

        if (!selected)
        {
            Toast.makeText(activity, "Please select at least one file!", Toast.LENGTH_LONG).show();
        }
        return selected;
    }
    /**
     * Clears only the filter checkbox flags; the selection flags on each ApkInfo are not touched.
     */
    private void resetSelectFlags()
    {
        selectAll = selectNewer = selectInstalled = selectOlder = selectOther = false;
    }

    /**
     * Installs every selected APK through ProgressTask, then reports and reloads both tabs. It is
     * created with the host activity, which ProgressTask receives.
     */
    private class InstallSelectedTask extends ProgressTask
    {
        private InstallSelectedTask()
        {
            super(ApkListFragment.this.activity);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The background work is delegated to runInBackground, and the post-execute step to
            // finishProgress.
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            finishProgress(result);
        }

        /**
         * The try wraps the whole loop. An exception from one install is logged and ends the loop,
         * so later selected items are not attempted.
         */
        @Override
        protected Void runInBackground(Void... params)
        {
            try {
                // Each selected item goes through installApk, so the root path and the installer
                // fallback apply to each one in turn.
                for (ApkInfo app: MainActivity.apkList)
                {
                    if (app.isSelected())
                    {
                        installApk(app);
                    }
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void finishProgress(Void aVoid)
        {
            // The base class finishes its own progress handling first. Then the toast is shown and
            // the installed-apps and APK tabs are reloaded.
            super.finishProgress(aVoid);
            try {
                Toast.makeText(activity, activity.getString(R.string.success_notify), Toast.LENGTH_LONG).show();
                activity.reloadTab(1);
                activity.reloadTab(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
