/*
 * Shows the about screen. The toolbar has an up arrow and a logo, the version label shows the
 * installed package's version name, and a link text opens the website string through an
 * ACTION_VIEW intent. Any options item, including up, just finishes the activity.
 */
package com.evvano.biblestoryforchildren.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evvano.biblestoryforchildren.R;

public class AboutActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate to take effect on this activity's window and
		// action bar.
		setTheme(R.style.Theme_AppTheme);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setLogo(R.drawable.about_icon);

		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);

		TextView homeUrl = (TextView) findViewById(R.id.txtUrl);
		homeUrl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getResources().getString(R.string.evvano_website)));
				startActivity(intent);
			}
		});

		// Starts empty, so a failed package lookup, which is swallowed below, leaves the version
		// label with its layout text.
		String versionName = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception e) {

		}

		if (!versionName.equals("")) {
			txtVersion.setText(getResources().getString(R.string.version) + " " + versionName);
		}

	}

	/**
	 * Every menu item closes the screen, not only home.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}
}
