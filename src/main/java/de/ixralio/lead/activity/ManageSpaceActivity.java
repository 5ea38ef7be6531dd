/*
 * Offers three buttons that wipe local app state to different depths: the inherited settings, the
 * Lead, Exhibitor and Guest records, or the whole app data directory apart from the lib folder.
 * Each button confirms with an "OK" toast. The recursive delete logs the first entry it fails to
 * remove in a folder and stops descending into that folder.
 */
package de.ixralio.lead.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.base.BaseActivity;
import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;

import java.io.File;

public class ManageSpaceActivity extends BaseActivity {
    private static final String TAG = "ManageSpaceActivity";
    /**
     * Top-level entry of the data directory that clearApplicationData never deletes.
     */
    private static final String LIB_FOLDER = "lib";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_space);

        Button clearSettingsButton = findViewById(R.id.clear_settings_button);
        clearSettingsButton.setOnClickListener(v -> {
            settings.clear();
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        });

        Button clearDatabasesButton = findViewById(R.id.clear_databases_button);
        clearDatabasesButton.setOnClickListener(v -> {
            Lead.deleteAll(Lead.class);
            Exhibitor.deleteAll(Exhibitor.class);
            Guest.deleteAll(Guest.class);
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        });

        Button clearDataButton = findViewById(R.id.clear_data_button);
        clearDataButton.setOnClickListener(v -> {
            clearApplicationData();
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        });
    }

    // Deletes everything in the app's data directory except the native library folder.
    public void clearApplicationData() {
        // The data directory is taken as the parent of the cache directory, so <data>/cache gives
        // <data>, and every sibling of cache, cache itself included, is a candidate for deletion.
        if (getCacheDir() != null && getCacheDir().getParent() != null) {
            File cache = new File(getCacheDir().getParent());
            if (cache.exists()) {
                // list() returns null on an I/O error, in which case nothing is deleted but the
                // toast still appears.
                String[] fileNames = cache.list();
                if (fileNames != null) {
                    boolean deleted = true;
                    for (String fileName : fileNames) {
                        if (!LIB_FOLDER.equals(fileName)) {
                            // deleteDir is called before the && so every entry is still tried
                            // after an earlier failure; the combined result is not used for the
                            // message.
                            deleted = deleteDir(new File(cache, fileName)) && deleted;
                        }
                    }
                }
            }
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes a file or directory tree depth-first and returns true only if it is fully removed.
     * Null gives false, a plain file or empty directory is deleted directly, and the first child
     * that cannot be removed is logged and ends the walk with false, leaving its remaining
     * siblings and the directory in place.
     */
    public boolean deleteDir(File dir) {
        boolean deleted = false;
        final String exceptionHint = "File NOT deleted ";
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children == null) {
                return false;
            }
            for (String child : children) {
                deleted = deleteDir(new File(dir, child));
                if (!deleted) {
                    Log.w(TAG, exceptionHint + child);
                    return false;
                }
            }
        }
        // Runs for plain files as well as for directories whose children were all removed, since a
        // non-empty directory cannot be deleted.
        if (dir != null) {
            deleted = dir.delete();
        }
        return deleted;
    }
}
