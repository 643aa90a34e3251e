/*
 * Commits preference edits synchronously, ignoring the completion flag, then tells the backup
 * manager the data changed; the manager is built once from the context and shared with subclasses.
 */
package com.braterix.remote.airconditioner.mainapp.util.prefs;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

public class BackupSettingsWriter extends CommitSettingsWriter {
    protected BackupManager backupManager;

    public BackupSettingsWriter(Context context) {
        super(context);
        backupManager = new BackupManager(context);
    }

    @Override
    public void commitEditor(SharedPreferences.Editor editor, boolean ensureCompleted) {
        editor.commit();
        backupManager.dataChanged(); // Notifies the backup manager that there is new data.
    }
}
