/*
 * Stand-in for the locale-aware base activity library, which the registries here do not serve:
 * an AppCompatActivity that shows the locale kept by its LocaleDelegate.
 */
package ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private final LocaleDelegate localeDelegate = new LocaleDelegate();

    public LocaleDelegate getLocaleDelegate() {
        return localeDelegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localeDelegate.applyKeptLocale(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * A screen that was in the back stack while another one changed the locale is recreated when
     * it comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!localeDelegate.isShown(this))
            recreate();
    }
}
