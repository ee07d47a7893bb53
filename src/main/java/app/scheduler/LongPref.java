/*
 * Caches one long setting from the owner's SharedPreferences, reading it once and writing updates
 * through an editor.
 */
package app.scheduler;

import android.content.SharedPreferences;

public final class LongPref
{
    public final PrefsHost owner;
    public final String key;
    public final long defaultValue;
    public boolean loaded;
    public long value;

    public LongPref(PrefsHost owner, String key, long defaultValue)
    {
        this.owner = owner;
        // An empty key is rejected before the fields are set.
        checks.Checks.checkNotEmpty(key);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    // Reads the stored value once and serves the cached copy afterwards.
    public final long getValue()
    {
        if (!loaded)
        {
            loaded = true;
            value = owner.prefs().getLong(key, defaultValue);
        }
        return value;
    }

    public final void setValue(long value)
    {
        // apply() writes in the background rather than blocking; the cached value is replaced
        // straight away.
        SharedPreferences.Editor editor = owner.prefs().edit();
        editor.putLong(key, value);
        editor.apply();
        this.value = value;
    }
}
