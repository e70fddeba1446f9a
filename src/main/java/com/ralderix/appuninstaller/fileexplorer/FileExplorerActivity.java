/*
 * Lets the user walk through folders, starting at the external storage root. Tapping a name opens
 * that subfolder, tapping ".." opens the parent, and the select button returns the folder
 * currently shown. Each openFolder call resets the current folder, the title, the names and the
 * adapter together, so the tap listener always indexes the list that is on screen.
 */
package com.ralderix.appuninstaller.fileexplorer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralderix.appuninstaller.R;
import com.ralderix.appuninstaller.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder picker: browses folders from external storage and returns the chosen one as RESULT_OK
 * with the path in the "GetPath" extra.
 */
public class FileExplorerActivity extends BaseActivity {
    /**
     * The folder currently shown; this is the path the select button returns.
     */
    private File folder;
    private ListView listView;
    /**
     * Replaced by each openFolder call; the listener reads the field at tap time, so it matches
     * the current adapter.
     */
    private ArrayList<String> names = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                // ".." goes to the parent; any other name opens a child of the current folder.
                openFolder(name.equals("..") ? folder.getParentFile() : new File(folder, name));
            }
        });

        findViewById(R.id.select_folder_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the folder that is open, not a tapped row.
                setResult(RESULT_OK, new Intent().putExtra("GetPath", folder.getPath()));
                finish();
            }
        });

        openFolder(Environment.getExternalStorageDirectory());
    }

    // Lists the subfolders, sorted, with ".." first while there is a parent
    private void openFolder(File dir) {
        folder = dir;
        setTitle(dir.getPath());
        names = new ArrayList<String>();
        // listFiles gives null for an unreadable folder, which then shows only "..", or nothing at
        // the root.
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files)
                if (file.isDirectory())
                    names.add(file.getName());
        // String order is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(names);
        // The root has no parent, so ".." is left out there.
        if (dir.getParentFile() != null)
            names.add(0, "..");
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
