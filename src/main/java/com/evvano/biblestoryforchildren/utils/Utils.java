/*
 * Static helpers for an Android app that keep no state of their own: stream copying, toasts, soft
 * keyboard control, distance text, drawable lookup by file name, a network check, cache deletion,
 * media orientation queries, version and device strings, and dialogs. Distance text flows from
 * getDistanceStringUsingPref through getDistanceString into the private getDistance, which picks
 * between a range, an upper bound and a single value. checkConn and clearCache report to the user
 * through the toast helpers. The rate dialog is the only helper that reads and writes app-wide
 * settings.
 */
package com.evvano.biblestoryforchildren.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evvano.biblestoryforchildren.BibleStoriesApp;
import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.model.SettingData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Utils {

	/**
	 * Used to CopyStream data in two streams.
	 *
	 * @param in  A {@link java.io.InputStream} to read from.
	 * @param out A {@link java.io.OutputStream} to write to.
	 */
	public static void CopyStream(InputStream in, OutputStream out) throws IOException {
		// Copies until read returns -1. An exception ends the copy and reaches the caller, and
		// neither stream is closed here.
		byte[] buffer = new byte[1024];

		int len = 0;
		while ((len = in.read(buffer, 0, buffer.length)) != -1) {
			// read may fill only part of the buffer, so just len bytes are written on each pass.
			out.write(buffer, 0, len);
		}
	}

	//Displays a message to the user in a brief format
	public static void notifyTheUser(Context context, String message) {
		// A null context skips the toast without an error.
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	//Displays a message to the user in a longer format
	public static void notifyTheUserLong(Context context, String message) {
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	//Shows the soft keyboard for the given view
	public static void showKeyboard(Activity _a, View _v) {
		InputMethodManager imm = (InputMethodManager)_a.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(_v, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Closes the keyboard for the window that holds the given view, with no extra flags.
	 */
	public static void hideKeyboard(Activity _a, View _v) {
		InputMethodManager imm = (InputMethodManager)_a.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(_v.getWindowToken(), 0);
		}
	}

	/**
	 * With metersPerUnit 1000 and decimals 1, the switch to kilometres happens above 1000.
	 * Kilometre values are rounded to one decimal by scaling by 10, rounding and dividing back.
	 * For example, value 1234 with no range gives round(12.34) = 12, so the text is "1.2 km",
	 * while value 750 gives "750 m".
	 */
	private static String getDistance(float value, float radius, boolean showRange, float metersPerUnit, int decimals, String meterText, String kilometerText) {
		StringBuilder sb = new StringBuilder();
		float fval;
		int ival;
		// A range is shown only when the radius is below the value but still more than a tenth of
		// it. For example, value 2400 with radius 400 gives a ratio of 0.167, a minimum of 2400 -
		// 200 = 2200 and a maximum of 2800, so the text is "2.2 - 2.8 km".
		if (showRange && radius < value && (radius / value > 0.1)) {
			float minval = value - radius / 2;
			float maxval = radius + value;

			if (value > metersPerUnit/decimals) {
				minval = (Integer.valueOf(Math.round(minval/metersPerUnit*10))).floatValue() / 10f;
				maxval = (Integer.valueOf(Math.round(maxval/metersPerUnit*10))).floatValue() / 10f;
				sb.append(minval).append(" - ").append(maxval).append(" ").append(kilometerText);
			} else {
				minval = Math.round(minval);
				maxval = Math.round(maxval);
				sb.append((int)minval).append(" - ").append((int)maxval).append(" ").append(meterText);
			}

		} else if (radius > value) {
			if (radius > metersPerUnit/decimals) {
				fval = (Integer.valueOf(Math.round(radius/metersPerUnit*10))).floatValue() / 10f;
				sb.append("< ").append(fval).append(" ").append(kilometerText);
			} else {
				radius = Math.round(radius);
				sb.append("< ").append((int)radius).append(" ").append(meterText);
			}
		} else {

			if (value > metersPerUnit/decimals) {
				fval= (Integer.valueOf(Math.round(value/metersPerUnit* 10))).floatValue() / 10f;
				sb.append(fval).append(" ").append(kilometerText);
			} else {
				ival = Math.round(value);
				sb.append(ival).append(" ").append(meterText);
			}

		}
		return sb.toString();
	}

	public static String getDistanceStringUsingPref(Context context, float value, float radius) {
		// Always asks for a single value or an upper bound, never a range.
		return getDistanceString(value, radius, false, "meter");

	}

	public static String getDistanceString(float value, float radius, boolean showRadius, String pref) {
		String ret = null;

		// The unit texts and the 1000-metre unit are fixed here, whatever is passed in.
		final String meterText = "m";
		final String kilometerText = "km";
		final float metersPerUnit = 1000.0f;
		final int decimals = 1;
		ret = getDistance(value, radius, showRadius, metersPerUnit, decimals, meterText, kilometerText);

		return ret;
	}

	//Returns Time (Stamp) in whole numbers of seconds.
	public static int toTimestampInSeconds(Long time) {
		if (time == null) {
			return 0;
		} else {
			// Integer division drops any part of a second, so 1999 ms becomes 1. The long-to-int
			// cast wraps for seconds beyond the int range.
			return (int)(time/1000);
		}
	}

	public static Drawable getAndroidDrawable(Context context, String fileName)
	{
		// replace removes each extension anywhere in the name, not only at the end, so "cover.png"
		// becomes the resource name "cover".
		fileName = fileName.replace(".png", "");
		fileName = fileName.replace(".jpg", "");
		fileName = fileName.replace(".gif", "");

		final int id = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, so null is returned.
		if (id == 0) {
			return null;
		} else {
			Drawable result = null;
			try {
				result = context.getResources().getDrawable(id);
			} catch (Exception e) {
				result = null;
			}
			return (result);
		}
	}

	public static Bitmap getAndroidDrawableBitmap(Context context, String fileName)
	{
		fileName = fileName.replace(".png", "");
		fileName = fileName.replace(".jpg", "");
		fileName = fileName.replace(".gif", "");

		final int id = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
		if (id == 0) {
			return null;
		} else {
			Drawable result = null;
			try {
				result = context.getResources().getDrawable(id);
			} catch (Exception e) {
				result = null;
			}
			if (result != null) {
				// The cast is outside the try, so the resource must be a bitmap drawable.
				return (((BitmapDrawable) result).getBitmap());
			} else {
				return (null);
			}
		}
	}

	public static boolean checkConn(Context ctx) {
		// Checks without showing the connection toast.
		return checkConn(ctx, false);
	}
	/**
	 * Returns true only when an active network exists and reports both connected and available. A
	 * null active network always ends as false, because the second null check overrides the earlier
	 * assignment.
	 */
	@SuppressWarnings("ConstantConditions")
	public static boolean checkConn(Context ctx, boolean notify) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connect = false;
		if (conMgr != null) {
			NetworkInfo info = conMgr.getActiveNetworkInfo();

			if (info != null) {
				connect = info.isConnected();
				if (!info.isAvailable()) {
					connect = false;
				}
			} else {
				connect = true;
			}

			if (info == null) {
				connect = false;
			}
		}
		if(!connect && notify) {
			Utils.notifyTheUser(ctx, "Please check your internet connection and try again.");
		}
		return connect;
	}

	public static boolean isTablet(Context context) {
		// Both large and xlarge screen size buckets count as a tablet.
		boolean xlarge = ( (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	public static void clearCache(Context context) {
		String state = Environment.getExternalStorageState();
		File cacheBaseDir;
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			cacheBaseDir = new File(Environment
					.getExternalStorageDirectory(), "BibleStoriesForChildren");
		} else {
			cacheBaseDir = context.getCacheDir();
		}
		// Contents are deleted before their directories because File.delete does not remove a
		// non-empty directory. Only three levels are walked, so anything nested deeper keeps its
		// parents in place. listFiles is null for a folder that is missing or cannot be listed.
		File[] cacheBaseDirList = cacheBaseDir.listFiles();
		if (cacheBaseDirList != null) {
			for (File dir : cacheBaseDirList) {
				if (dir.isDirectory()) {
					for (File file : dir.listFiles()) {
						if (file.isDirectory()) {
							for (File images : file.listFiles()) {
								images.delete();
							}
						}
						file.delete();
					}
				}
				dir.delete();
			}
		}

		// A second pass walks the "cache" subfolder below the same base in the same three-level
		// way. Delete results are ignored, and the toast is shown whatever was removed.
		File fileDirectory;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			fileDirectory = new File(
					Environment.getExternalStorageDirectory()
							+ "/BibleStoriesForChildren", "cache");
		}
		else {
			fileDirectory = new File(context.getCacheDir()
					.getAbsolutePath()
					+ "/BibleStoriesForChildren", "cache");
		}
		File[] fileDirectoryList = fileDirectory.listFiles();
		if (fileDirectoryList != null) {
			for (File dir : fileDirectoryList) {
				if (dir.isDirectory()) {
					for (File file : dir.listFiles()) {
						if (file.isDirectory()) {
							for (File images : file.listFiles()) {
								images.delete();
							}
						}
						file.delete();
					}
				}
				dir.delete();
			}
		}
		notifyTheUserLong(context, "Cache has been cleared");
	}

	public static int getOrientation(Context context, Uri photoUri) {
		// Only the orientation column is requested, so the value sits at index 0.
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null,
				null);

		if (cursor == null) {
			return -1;
		}
		try {
			// -1 marks both a missing cursor and a result that is not exactly one row. The finally
			// block closes the cursor on either return.
			if (cursor.getCount() != 1) {
				return -1;
			}

			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	public static String getAppVersion(Context context) {
		// Any lookup failure gives an empty string instead of an exception.
		String version = "";
		try {
			PackageInfo packageInfo =
					context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			version = "";
		}
		return version;
	}

	public static void showAlertMessage(Context context, String title, String message) {
		new MaterialDialog.Builder(context)
				.title(title)
				.content(message)
				.build()
				.show();
	}

	public static String basename(String f) {
		// Without a slash, lastIndexOf gives -1, so the whole string is returned. "a/b/c.png"
		// gives "c.png", and a trailing slash gives "".
		return f.substring(f
				.lastIndexOf("/") + 1);

	}

	public static void showScreenLayout(Activity act, boolean isTitleshown, boolean isFullScreen) {
		if (act != null) {
			// requestWindowFeature has to run before the activity sets its content view, so this
			// must be called early in the activity's setup.
			if (!isTitleshown)
				act.requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (isFullScreen)
				act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// startsWith is case-sensitive. A model "maker X1" from manufacturer "maker" becomes
		// "Maker X1". Otherwise the result is the capitalized manufacturer, a space, and the
		// unchanged model.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public static String capitalize(String s) {
		// null and empty input both give "". Only the first character is changed, so "aBC" becomes
		// "ABC".
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static String getUserAgentString() {
		String http_agent = System.getProperty("http.agent");
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// A missing http.agent property is concatenated as the text "null".
		String result = http_agent + ";" + manufacturer;
		result += ";" + model;
		return result;
	}

	public static String getMD5(String _str) {
		String ret = "";
		MD5 hash = new MD5();
		try {
			// The hex text is read before Final is called. If Update throws
			// UnsupportedEncodingException, the empty string is returned.
			hash.Update(_str, null);
			ret = hash.asHex();
			hash.Final();
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
	}

	public static void showRateDialog(final Context mContext) {
		// The positive and negative buttons both clear rate_show. The neutral button has no
		// handler and leaves the setting as it was.
		new MaterialDialog.Builder(mContext)
				.title(mContext.getString(R.string.rate_app))
				.content(R.string.rate_app_description)
				.positiveText(R.string.rate_now)
				.negativeText(R.string.no_thanks)
				.neutralText(R.string.remind_me_later)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// The settings are read again before the flag is cleared, so the save
						// starts from freshly read values.
						SettingData mSettings = BibleStoriesApp.getSettings();
						mSettings.read();
						mSettings.rate_show = false;
						mSettings.save();
						try {
							// The store link uses the application package name. A device with no
							// app for the market scheme falls into the empty catch.
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getApplicationContext().getPackageName())));
						} catch (ActivityNotFoundException e) {
							// No store app is installed.
						}
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						SettingData mSettings = BibleStoriesApp.getSettings();
						mSettings.read();
						mSettings.rate_show = false;
						mSettings.save();
					}
				})
				.show();
	}
	/**
	 * The deprecation warning is suppressed for the Display width and height getters used in the
	 * fallback below.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenOrientation(Activity activity) {
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int orientation = activity.getResources().getConfiguration().orientation;
		// Derive the orientation from the display size when the configuration doesn't report one
		if(orientation == Configuration.ORIENTATION_UNDEFINED) {
			if(display.getWidth() == display.getHeight()) {
				orientation = Configuration.ORIENTATION_SQUARE;
			} else {
				if(display.getWidth() < display.getHeight()) {
					orientation = Configuration.ORIENTATION_PORTRAIT;
				} else {
					orientation = Configuration.ORIENTATION_LANDSCAPE;
				}
			}
		}
		return orientation;
	}

	public static int getAppVersionCode(Context context) {
		// Any lookup failure gives 0, the same value as the starting default.
		int version_code = 0;
		try {
			PackageInfo packageInfo =
					context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0);
			version_code = packageInfo.versionCode;
		} catch (Exception e) {
			version_code = 0;
		}
		return version_code;
	}
}
