/*
 * Saves preference edits with a blocking commit whatever the completion flag says, and sends no
 * backup notification.
 */
package com.braterix.remote.airconditioner.mainapp.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class CommitSettingsWriter extends PrefsCommitter {
    public CommitSettingsWriter(Context context) {
        super(context);
    }

    @Override
    public void commitEditor(SharedPreferences.Editor editor, boolean ensureCompleted) {
        editor.commit();
    }
}
