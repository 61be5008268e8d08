/*
 * Shows the settings screen in a SettingsFragment. Each time the screen pauses, it re-reads the
 * stored settings and publishes the font size and locale app-wide, where HomeActivity.onStart
 * compares them to decide whether to relaunch.
 */
package com.evvano.biblestoryforchildren.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.evvano.biblestoryforchildren.BibleStoriesApp;
import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.model.SettingData;

import java.util.Locale;

public class SettingActivity extends AppCompatActivity {

    private SettingData settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and views use it.
        setTheme(R.style.Theme_AppTheme);
        super.onCreate(savedInstanceState);

        settings = BibleStoriesApp.getSettings();

        setContentView(R.layout.activity_setting);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setLogo(R.drawable.setting_icon_color);
        }

        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            SettingsFragment fragment = SettingsFragment.newInstance(null);
            fragmentTransaction.replace(R.id.mainFrameLayout, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the Up arrow, finishes the screen; the item is never checked.
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        // font_size is stored as text and parsed here, so non-numeric text makes parseInt throw.
        settings.read();
        BibleStoriesApp.FONT_SIZE = Integer.parseInt(settings.font_size);

        // A language_id of "1" selects id-ID, and any other value selects en-US.
        if (settings.language_id.equals("1")) {
            BibleStoriesApp.getInstance().setLocale(new Locale("id", "ID"));
        } else {
            BibleStoriesApp.getInstance().setLocale(new Locale("en", "US"));
        }
        settings.save();

        setResult(RESULT_OK);

        super.onPause();

    }
}
