/*
 * Base activity for screens built around a navigation drawer. onCreate applies the no-action-bar
 * theme and switches the resource locale, and a subclass calls initUI after setContentView with a
 * layout holding the drawer, toolbar, frame and navigation view ids. Drawer selections go through
 * executeNavigationMenu, which reloads the home fragment, opens settings for a result, opens help
 * in a web view, shows about, or finishes. The home button closes an open drawer, pops the
 * fragment back stack when it has entries, or else toggles the drawer.
 */
package com.evvano.biblestoryforchildren.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.evvano.biblestoryforchildren.BibleStoriesApp;
import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.model.SettingData;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

	protected int currentTHEME;
	protected SettingData appSetting;

	protected Locale locale;

	protected Toolbar toolbar;
	protected DrawerLayout drawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected NavigationView navigationView;
	protected FrameLayout mainFrameLayout;

	/**
	 * Set by subclasses; the reload item does nothing while it is null.
	 */
	protected HomeFragment homeFragment;

	protected int fontSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);

		appSetting = BibleStoriesApp.getSettings();

		locale = BibleStoriesApp.getInstance().getLocale();

		// With no locale held by the app, the language setting decides: id "1" gives Indonesian,
		// and any other id gives US English.
		if (locale == null) {
			if (appSetting.language_id.equals("1")) {
				locale = new Locale("id", "ID");
			} else {
				locale = new Locale("en", "US");
			}
		}

		// Both the JVM default locale and the base context's resources are switched, so strings
		// loaded after this point come from the chosen locale.
		Locale.setDefault(locale);

		Configuration config = new Configuration();
		config.locale = locale;

		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

	}

	/**
	 * Must run after a subclass's setContentView, because every view here is looked up by id in
	 * the current layout.
	 */
	protected void initUI() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		toolbar = (Toolbar) findViewById(R.id.mToolbar);

		mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawerLayout.setDrawerListener(mDrawerToggle);

		mainFrameLayout = (FrameLayout) findViewById(R.id.mainFrame);

		// The toolbar becomes the action bar before its display options are set below.
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setLogo(R.drawable.ic_launcher);
		}

		setTitle(getString(R.string.app_name));

		// Brings the toggle's drawer indicator into step with whether the drawer is currently open
		// or closed.
		mDrawerToggle.syncState();

		navigationView = (NavigationView) findViewById(R.id.navigationView);
		// A null tint list keeps the menu icons in their own colors.
		navigationView.setItemIconTintList(null);

		if (navigationView != null) {
			navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(final MenuItem menuItem) {
					// The drawer closes before the item's action runs, so a screen started from it
					// opens with the drawer shut.
					drawerLayout.closeDrawers();
					executeNavigationMenu(menuItem);

					return true;
				}
			});
		}

	}

	/**
	 * Returns false only when initUI has not yet found a drawer layout.
	 */
	protected boolean toggleNavigation() {
		if (drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawers();
			} else {
				drawerLayout.openDrawer(Gravity.START);
			}

			return true;
		}

		return false;
	}

	public void executeNavigationMenu(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.nav_reload:
			if (homeFragment != null) {
				drawerLayout.closeDrawers();
				homeFragment.loadData(true);
			}

			break;

		case R.id.nav_setting:

			Intent settingIntent = new Intent(BaseActivity.this, SettingActivity.class);
			// The settings screen is started with request code 55, which a subclass can match when
			// the result comes back.
			startActivityForResult(settingIntent, 55);

			break;

		case R.id.nav_help:

			Intent helpIntent = new Intent(BaseActivity.this, WebViewActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("title", getString(R.string.help));
			// Built from the server URL and the language id, so language id 1 gives server_url +
			// "/help/1".
			bundle.putString("url", appSetting.server_url + "/help/" + appSetting.language_id);
			helpIntent.putExtras(bundle);
			startActivity(helpIntent);

			break;

		case R.id.nav_about:
			Intent aboutIntent = new Intent(BaseActivity.this, AboutActivity.class);
			startActivity(aboutIntent);

			break;
		case R.id.nav_exit:
			drawerLayout.closeDrawers();
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(navigationView)) {
				drawerLayout.closeDrawer(navigationView);

				return true;
			} else {
				// With fragments on the back stack, home acts as back; otherwise it opens or
				// closes the drawer.
				boolean back = getSupportFragmentManager().getBackStackEntryCount() > 0;
				if (back) {
					getSupportFragmentManager().popBackStackImmediate();
				} else {
					toggleNavigation();
				}
			}
		}

		// Still passes the item to the superclass, even after home has popped or toggled.
		return super.onOptionsItemSelected(item);
	}

}
