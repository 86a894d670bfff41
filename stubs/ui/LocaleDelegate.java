/*
 * Stand-in for the locale delegate of the locale-aware base activity library, which the registries
 * here do not serve. It keeps the chosen locale in its own preferences file.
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
        if (!isShown(activity))
            activity.recreate();
    }

    /**
     * Returns the context with the kept locale, which the application's resources take too.
     */
    static Context wrap(Context base) {
        Locale locale = keptLocale(base);
        if (locale == null)
            return base;
        Resources application = base.getApplicationContext().getResources();
        Configuration configuration = new Configuration(application.getConfiguration());
        configuration.setLocale(locale);
        application.updateConfiguration(configuration, application.getDisplayMetrics());
        configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    static boolean isShown(Activity activity) {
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
}
