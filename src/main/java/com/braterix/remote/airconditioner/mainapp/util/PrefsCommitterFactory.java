package com.braterix.remote.airconditioner.mainapp.util;

import android.content.Context;
import android.os.Build;

import com.braterix.remote.airconditioner.mainapp.util.prefs.AsyncBackupSettingsWriter;
import com.braterix.remote.airconditioner.mainapp.util.prefs.BackupSettingsWriter;
import com.braterix.remote.airconditioner.mainapp.util.prefs.CommitSettingsWriter;
import com.braterix.remote.airconditioner.mainapp.util.prefs.PrefsCommitter;

/**
 * Picks the strongest writer the platform has: apply with backup (API 9+), commit with backup
 * (API 8), or a plain commit.
 */
public class PrefsCommitterFactory {

    public static PrefsCommitter create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return new AsyncBackupSettingsWriter(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return new BackupSettingsWriter(context);
        }
        return new CommitSettingsWriter(context);
    }
}
