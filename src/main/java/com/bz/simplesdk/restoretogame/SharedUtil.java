/*
 * Persists restore state in a private preferences file: the done flag, the launch count and the
 * version code of the last successful restore. Writes use apply(), which updates the in-memory
 * values at once and writes to disk asynchronously.
 */
package com.bz.simplesdk.restoretogame;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedUtil {

    private final SharedPreferences preferences;

    public SharedUtil(Context context) {
        this.preferences = context.getSharedPreferences("com.bz.simplesdk.restoretogame", Context.MODE_PRIVATE);
    }

    public boolean getRestoreFlag() throws Exception {
        return this.preferences.getBoolean("restore_flag", false);
    }

    public Integer getStartCount() throws Exception {
        return this.preferences.getInt("start_count", 0);
    }

    public Integer getVersionCode() throws Exception {
        // -1 marks a code that was never stored, so it becomes null for the caller.
        int versionCode = this.preferences.getInt("version_code", -1);
        return versionCode == -1 ? null : versionCode;
    }

    public void setRestoreFlag(boolean bool) throws Exception {
        this.preferences.edit().putBoolean("restore_flag", bool).apply();
    }

    public void setStartCount(int startCount) throws Exception {
        this.preferences.edit().putInt("start_count", startCount).apply();
    }

    public void setVersionCode(int versionCode) throws Exception {
        this.preferences.edit().putInt("version_code", versionCode).apply();
    }

}
