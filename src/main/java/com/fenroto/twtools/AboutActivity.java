package com.fenroto.twtools;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import ui.BaseActivity;

/**
 * Activity che mostra la schermata di informazioni.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the theme supplies an action bar. Otherwise the calls fail.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);

        setContentView(R.layout.activity_about);
        setTitle(R.string.menu_about);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like Back; returning true marks it handled.
        onBackPressed();
        return true;
    }
}
