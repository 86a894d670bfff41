/*
 * Stand-in for the locale-aware base activity library, which the registries here do not serve: an
 * AppCompatActivity that shows the locale kept by its LocaleDelegate.
 */
package ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private final LocaleDelegate localeDelegate = new LocaleDelegate();

    public LocaleDelegate getLocaleDelegate() {
        return localeDelegate;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleDelegate.wrap(base));
    }

    /**
     * A screen that was in the back stack while another one changed the locale is recreated when
     * it comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!LocaleDelegate.isShown(this))
            recreate();
    }
}
