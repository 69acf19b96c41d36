/*
 * Thin wrapper over the app's private preferences file, which is named after the package. Writes
 * are strings applied in the background. Reads go through getAll, so the caller gets back whatever
 * type was stored and must cast it.
 */
package puzzle.appservice.com.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void saveToPrefs(Context context, String key, String value) {
        // apply writes to disk in the background; a read right after it already sees the new value
        // in memory.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * The stored value of key, of whatever type it was stored with, or defaultValue when there is
     * none.
     */
    public static Object getFromPrefs(Context context, String key, Object defaultValue) {
        Object value = prefs(context).getAll().get(key);
        return value != null ? value : defaultValue;
    }
}
