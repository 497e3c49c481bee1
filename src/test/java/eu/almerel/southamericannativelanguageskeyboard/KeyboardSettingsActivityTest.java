/*
 * Checks under Robolectric that the settings screen shows each preference's current value as its
 * summary: upper-cased defaults on first start, the version, and a charset written later straight
 * to the default shared preferences.
 */
package eu.almerel.southamericannativelanguageskeyboard;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsActivityTest {
    @Test
    public void summariesShowTheChosenValues() {
        KeyboardSettingsActivity activity = Robolectric.buildActivity(KeyboardSettingsActivity.class).setup().get();
        assertEquals("SPANISH", activity.findPreference("pref_keyboardLayout").getSummary());
        assertEquals("QUECHUA AYMARA", activity.findPreference("pref_keyboardCharset").getSummary());
        assertEquals("0.8", activity.findPreference("pref_version").getSummary());

        // commit() writes at once, so the summary can be read back right after the change.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_keyboardCharset", "guarani").commit();
        assertEquals("GUARANI", activity.findPreference("pref_keyboardCharset").getSummary());
    }
}
