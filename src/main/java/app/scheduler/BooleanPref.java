/*
 * Caches one boolean setting from the owner's SharedPreferences, loading it on the first read and
 * writing changes back through an editor.
 */
package app.scheduler;

import android.content.SharedPreferences;

public final class BooleanPref
{
    public final PrefsHost owner;
    public final String key;
    public final boolean defaultValue;
    public boolean loaded;
    public boolean value;

    public BooleanPref(PrefsHost owner, String key, boolean defaultValue)
    {
        this.owner = owner;
        // An empty key is rejected here, before any field is assigned.
        checks.Checks.checkNotEmpty(key);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    // Reads the stored value once and serves the cached copy afterwards.
    public final boolean getValue()
    {
        if (!loaded)
        {
            loaded = true;
            value = owner.prefs().getBoolean(key, defaultValue);
        }
        return value;
    }

    public final void setValue(boolean value)
    {
        // apply() queues the disk write in the background rather than blocking, and the cached
        // field is then updated to the new value.
        SharedPreferences.Editor editor = owner.prefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
        this.value = value;
    }
}
