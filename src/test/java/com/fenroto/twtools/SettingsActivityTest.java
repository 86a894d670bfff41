/*
 * Robolectric tests for SettingsActivity and AboutActivity. The first checks that the preferences
 * start from their defaults and that a new language or theme takes effect without leaving the
 * screen: titles turn Spanish and the night mode changes. The second checks the About screen's
 * title, up arrow and version text, and that up navigation finishes it.
 */
package com.fenroto.twtools;

import static com.fenroto.twtools.Idle.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The preference fragment sits in R.id.settings and is looked up again on every call, so each
     * lookup sees the fragment the activity holds at that moment.
     */
    private static ListPreference preference(SettingsActivity activity, String key) {
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        return fragment.findPreference(key);
    }

    @Test
    public void settingsApplyLanguageAndThemeAtOnce() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        assertEquals("Settings", activity.getTitle().toString());
        assertEquals("#6200ee", preference(activity, "appPodsColor").getValue());
        assertEquals("5000", preference(activity, "appPopupTimeout").getValue());

        preference(activity, "appLanguage").setValue("es");
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        assertEquals("Ajustes", activity.getTitle().toString());
        assertEquals("Color de los auriculares", preference(activity, "appPodsColor").getTitle().toString());

        preference(activity, "appTheme").setValue("2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // AppCompatDelegate's default night mode is static, so the theme is set back before the
        // test ends.
        preference(controller.get(), "appTheme").setValue("-1");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().onSupportNavigateUp());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersionAndGoesUp() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("About", activity.getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches contained text regardless of case, so exactly one view must
        // carry the version string.
        activity.getWindow().getDecorView().findViewsWithText(found, "Version 18", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        activity.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
