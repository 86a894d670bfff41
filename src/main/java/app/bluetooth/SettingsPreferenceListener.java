package app.bluetooth;

import android.content.SharedPreferences;

import com.fenroto.twtools.SettingsActivity;

import java.util.Locale;

public final class SettingsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final SettingsActivity settingsActivity;

    public SettingsPreferenceListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        u1.b_2 baseActivity = this.settingsActivity;

        // Only language and theme changes are applied; every other key is ignored.
        if (key.equals("appLanguage") || key.equals("appTheme")) {

            // Get system language
            Locale locale = g0.c_2.a(baseActivity.getResources().getConfiguration()).a.get(0);

            // Set application language
            Locale locale2 = new Locale(sharedPreferences.getString("appLanguage", locale.getLanguage()));
            // Uses the first system locale's language when appLanguage is unset, then applies it
            // to this activity.
            baseActivity.y().d(baseActivity, locale2);

            // Set application theme color
            try {
                // A missing theme parses as -1. A non-numeric value throws and is ignored, leaving
                // the theme as it was.
                g.g_2.y(Integer.parseInt(sharedPreferences.getString("appTheme", "-1")));
            } catch (Exception ignored) {
            }
        }
    }
}
