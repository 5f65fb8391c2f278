/*
 * chooseDirectory builds one AlertDialog whose list is backed by the subdirs list. openDir refills
 * that list for a folder and refreshes the adapter and title. Both a row tap and a newly made
 * folder go through openDir. The open folder is held in dir, which OK reports through
 * ChosenDirectoryListener, while Cancel closes without a call. openDir needs listAdapter and
 * dialog to exist, so it first runs after create.
 */
package com.lantetro.playerfree.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dialog that browses folders. The title shows the open folder, the list its parent ("..") and
 * its subfolders; tapping one opens it in the same dialog, and OK hands the open folder to the
 * listener.
 */
public class DirectoryChooserDialog {

    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    private Context context;
    private ChosenDirectoryListener listener;
    /**
     * Decides whether the New folder button is added; it must be set before chooseDirectory, which
     * reads it once.
     */
    private boolean newFolderEnabled = true;
    private String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
    private File dir;
    /**
     * Backs listAdapter directly, so openDir changes it in place and then notifies the adapter.
     */
    private List<String> subdirs = new ArrayList<String>();
    private ArrayAdapter<String> listAdapter;
    private AlertDialog dialog;

    public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setNewFolderEnabled(boolean enabled) {
        newFolderEnabled = enabled;
    }

    /**
     * Opens the dialog at dir; "" or a path that is not a folder opens the sdcard root.
     */
    public void chooseDirectory(String dirPath) {
        // dirPath must not be null, since equals is called on it.
        File start = new File(dirPath.equals("") ? sdcard : dirPath);
        if (!start.isDirectory())
            start = new File(sdcard);

        listAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, subdirs);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(start.getAbsolutePath())
                .setAdapter(listAdapter, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Reports whichever folder is open when OK is pressed; tapping a row only
                        // opens it.
                        listener.onChosenDir(dir.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (newFolderEnabled) {
            builder.setNeutralButton("New folder", null);
        }
        dialog = builder.create();
        // With no click listener given to setAdapter the dialog stays open on a tap; this one opens
        // the tapped folder instead.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = subdirs.get(position);
                // The ".." row exists only when dir has a parent, so getParentFile is not null
                // here. For example, in /sdcard/Music ".." opens /sdcard and "Rock" opens
                // /sdcard/Music/Rock.
                openDir(name.equals("..") ? dir.getParentFile() : new File(dir, name));
            }
        });
        // Fills the list and sets dir before show, so OK has a folder to report even with no tap.
        openDir(start);
        dialog.show();
        if (newFolderEnabled) {
            // Set after show, so the button does not close the dialog.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askNewFolder();
                }
            });
        }
    }

    private void openDir(File folder) {
        dir = folder;
        subdirs.clear();
        // A root folder has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null)
            subdirs.add("..");
        List<String> names = new ArrayList<String>();
        // listFiles gives null for an unreadable folder, and the list then holds only "..", if
        // any.
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory())
                    names.add(f.getName());
            }
        }
        // "alpha", "Beta", "gamma" keep this order; a case-sensitive sort would put "Beta" first.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        subdirs.addAll(names);
        listAdapter.notifyDataSetChanged();
        dialog.setTitle(dir.getAbsolutePath());
    }

    private void askNewFolder() {
        final EditText name = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("New folder")
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // mkdir makes one level and returns false when the folder exists or cannot
                        // be made; the dialog then stays on the current folder.
                        File folder = new File(dir, name.getText().toString());
                        if (folder.mkdir())
                            openDir(folder);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
