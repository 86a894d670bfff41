/*
 * Stand-in for the locale delegate of the locale-aware base activity library, which the
 * registries here do not serve. It keeps the chosen locale in its own preferences file.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class LocaleDelegate {

    private static final String PREFERENCES = "ui.LocaleDelegate";
    private static final String KEY = "locale";

    /**
     * Keeps the locale and recreates the activity when it shows another language.
     */
    public void setLocale(Activity activity, Locale locale) {
        preferences(activity).edit().putString(KEY, locale.toLanguageTag()).apply();
        if (!isShown(activity)) {
            applyKeptLocale(activity);
            activity.recreate();
        }
    }

    void applyKeptLocale(Activity activity) {
        Locale locale = keptLocale(activity);
        if (locale != null) {
            apply(activity.getResources(), locale);
            apply(activity.getApplicationContext().getResources(), locale);
        }
    }

    boolean isShown(Activity activity) {
        Locale locale = keptLocale(activity);
        return locale == null || locale.getLanguage().equals(
                activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    private static Locale keptLocale(Context context) {
        String tag = preferences(context).getString(KEY, null);
        return tag != null ? Locale.forLanguageTag(tag) : null;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
