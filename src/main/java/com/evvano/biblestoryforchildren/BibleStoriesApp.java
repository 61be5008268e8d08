package com.evvano.biblestoryforchildren;

import android.app.Application;

import com.evvano.biblestoryforchildren.model.SettingData;
import com.evvano.biblestoryforchildren.utils.FontUtils;

import java.util.Locale;

/**
 * The application: holds the one SettingData, the locale the screens compare against, and the
 * values shared across screens.
 */
public class BibleStoriesApp extends Application {

	public static int THEME = R.style.Theme_AppTheme;
	public static int FONT_SIZE = 14;
	/**
	 * Set once the first splash has run, so later launches in the same process skip its delay.
	 */
	public static boolean isRunning = false;

	private static BibleStoriesApp instance;
	private static SettingData settings;

	private Locale locale;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		FontUtils.init(this);

		settings = new SettingData(this);
		FONT_SIZE = Integer.parseInt(settings.font_size);

		// The same rule BaseActivity uses: "1" selects Indonesian, any other id US English.
		if (settings.language_id.equals("1")) {
			locale = new Locale("id", "ID");
		} else {
			locale = new Locale("en", "US");
		}
	}

	public static BibleStoriesApp getInstance() {
		return instance;
	}

	public static SettingData getSettings() {
		return settings;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
