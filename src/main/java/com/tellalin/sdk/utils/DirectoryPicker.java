/*
 * Shows an AlertDialog titled with the current folder's absolute path that lists its subfolders by
 * name in sorted order. Tapping one moves the directory field into it and calls show again, so
 * each level is a fresh dialog. The positive button hands the current path to the callback, and
 * Cancel only closes. The field lives on the instance, so a later show starts where the last one
 * stopped.
 */
package com.tellalin.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A plain dialog that lists the folders of the shown folder, starting at external storage: a tap
 * opens a folder, and the choose button hands the shown folder's path to the callback.
 */
public class DirectoryPicker
{
    public interface DirectoryCallback
    {
        void onDirectoryChosen(String directory);
    }

    private final Activity          activity;
    private final DirectoryCallback callback;
    private File                    directory = Environment.getExternalStorageDirectory();

    public DirectoryPicker(Activity activity, DirectoryCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
    }

    public void show()
    {
        final List<String> folders = new ArrayList<>();
        // listFiles returns null for a folder that cannot be read or does not exist. The dialog
        // then lists nothing but can still choose this folder.
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                    folders.add(file.getName());
            }
        }
        Collections.sort(folders);
        new AlertDialog.Builder(activity)
                .setTitle(directory.getAbsolutePath())
                .setItems(folders.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // folders is captured from this call, so which indexes the list shown in
                        // this very dialog.
                        directory = new File(directory, folders.get(which));
                        show();
                    }
                })
                .setPositiveButton("Choose", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        callback.onDirectoryChosen(directory.getAbsolutePath());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
