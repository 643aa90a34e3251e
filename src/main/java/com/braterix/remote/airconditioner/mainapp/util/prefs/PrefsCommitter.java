package com.braterix.remote.airconditioner.mainapp.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base for strategies that save an editor's pending changes; the base commitEditor writes nothing, so
 * edits need a subclass to stick.
 */
public abstract class PrefsCommitter {
    protected Context context;

    protected PrefsCommitter(Context context) {
        this.context = context;
    }

    /**
     * Persists the Shared Preferences values.
     * @param editor Editor holding the pending changes.
     */
    public void commitEditor(SharedPreferences.Editor editor, boolean ensureCompleted) {}
}
