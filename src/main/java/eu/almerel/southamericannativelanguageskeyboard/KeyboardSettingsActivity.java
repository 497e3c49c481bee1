/*
 * Shows the keyboard settings screen, built from the preferences resource, and makes the layout
 * and charset entries display their current values as summaries. The summaries are set once on
 * creation and refreshed from the change listener. That listener is registered only between
 * onResume and onPause, so no callbacks arrive while the activity is paused.
 */
package eu.almerel.southamericannativelanguageskeyboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class KeyboardSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    String keyLayout = "pref_keyboardLayout";
    String keyCharset = "pref_keyboardCharset";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preferences);

        Preference versPref = findPreference("pref_version");
        versPref.setSummary("0.8");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SetSummary(prefs, keyLayout);
        SetSummary(prefs, keyCharset);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both summaries are refreshed on any preference change, not just for the key that
        // changed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SetSummary(prefs, keyLayout);
        SetSummary(prefs, keyCharset);
    }
    
    /**
     * Builds a display label from the stored value by turning underscores into spaces and
     * upper-casing. For example, 'some_layout' becomes 'SOME LAYOUT', and an unset value gives an
     * empty summary.
     */
    void SetSummary(SharedPreferences prefs, String key) {
        
        String keyID = prefs.getString(key, "");
        
        keyID = keyID.replace("_", " ");
        keyID = keyID.toUpperCase();
        
        Preference pref = findPreference(key);
        if (pref != null)
            pref.setSummary(keyID);
        else
            pref.setSummary("xx");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener while paused
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }
}
