/*
 * Saves pending preference edits and then flags the backup manager: a caller that needs the write
 * finished gets a blocking commit, otherwise an apply that returns at once.
 */
package com.braterix.remote.airconditioner.mainapp.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AsyncBackupSettingsWriter extends BackupSettingsWriter {
    public AsyncBackupSettingsWriter(Context context) {
        super(context);
    }

    @Override
    public void commitEditor(SharedPreferences.Editor editor, boolean ensureCompleted) {
        if (ensureCompleted) {
            editor.commit();
        } else {
            editor.apply();
        }
        backupManager.dataChanged(); // Notifies the backup manager that there is new data.
    }
}
