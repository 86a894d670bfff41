/*
 * Applies the language and theme settings on the settings screen as soon as either changes; other
 * keys are ignored. Both settings are reapplied together, whichever one changed.
 */
package app.bluetooth;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.ConfigurationCompat;

import com.fenroto.twtools.SettingsActivity;

import java.util.Locale;

import ui.BaseActivity;

public final class SettingsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final SettingsActivity settingsActivity;

    public SettingsPreferenceListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        BaseActivity baseActivity = this.settingsActivity;

        if (key.equals("appLanguage") || key.equals("appTheme")) {

            // Get system language
            Locale locale = ConfigurationCompat.getLocales(baseActivity.getResources().getConfiguration()).get(0);

            // Set application language
            Locale locale2 = new Locale(sharedPreferences.getString("appLanguage", locale.getLanguage()));
            // An unset language falls back to the first system locale's language code, so the
            // system language stays in effect.
            baseActivity.getLocaleDelegate().setLocale(baseActivity, locale2);

            // Set application theme color
            try {
                // The string is parsed as an AppCompatDelegate night mode, with a default of -1
                // (follow system), and for example "2" means night mode on. A non-numeric value
                // throws NumberFormatException, which is swallowed and leaves the mode unchanged.
                AppCompatDelegate.setDefaultNightMode(Integer.parseInt(sharedPreferences.getString("appTheme", "-1")));
            } catch (Exception ignored) {
            }
        }
    }
}
