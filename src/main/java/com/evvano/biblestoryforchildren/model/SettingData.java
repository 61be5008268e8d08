/*
 * Mirrors the app's settings, held in the default SharedPreferences, as public fields. The
 * constructor loads them through read(), callers change the fields directly, and save() writes
 * every field back in one commit. Keys pair one-to-one with fields and mostly equal the field
 * name, but theme is stored as "app_theme" and bookLastUpdate as "book_last_update". A new setting
 * therefore needs the same key in both read() and save(). Each instance is a snapshot, so it does
 * not see another instance's saves until it calls read() again.
 */
package com.evvano.biblestoryforchildren.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvano.biblestoryforchildren.BibleStoriesApp;

public class SettingData {

   public boolean show_banner_airpush;
   public boolean show_banner_admob_home;
   public boolean show_banner_admob_detail;
   public String capital_city;
   public String capital_city_id;
   public int theme;
   public String language_id;
   public String font_size;
   public int page_size;
   public long bookLastUpdate;
   public boolean rate_show;
   public int launch_count;
   public long date_firstlaunch;
   public boolean isCheckUpdate;
   public boolean isNeedUpgrade;
   public boolean isRateAlready;
   public boolean isShowRate;
   public String downloadUrl;
   public String downloadVersion;
   public String username_push;
   public boolean isShowWizard;
   public boolean isShowWizardSetting;
   public boolean isShowWizardDetail;
   /**
    * Kept as a string, like font_size and language_id, so callers must parse it to a number; the
    * default is "15".
    */
   public String auto_play_second;
   public String server_url;
   
   /**
    * Used by both read() and save() to reach the default preferences file.
    */
   private Context context;

   public SettingData(Context context) {
      this.context = context;
      read();
   }

   /**
    * Overwrites every field with the stored value, or with the default shown when the key was
    * never saved, so calling it discards unsaved changes to the fields.
    */
   public void read() {
      SharedPreferences pref = PreferenceManager
            .getDefaultSharedPreferences(context);
      show_banner_airpush = pref.getBoolean("show_banner_airpush", false);
      show_banner_admob_home = pref.getBoolean("show_banner_admob_home", false);
      show_banner_admob_detail = pref.getBoolean("show_banner_admob_detail",
            false);
      capital_city_id = pref.getString("capital_city_id", "JKT");
      capital_city = pref.getString("capital_city", "Jakarta");
      theme = pref.getInt("app_theme", BibleStoriesApp.THEME);
      language_id = pref.getString("language_id", "2");
      font_size = pref.getString("font_size", "14");
      page_size = pref.getInt("page_size", 10);
      // With no stored value this defaults to the current time, so each read before the first save
      // yields a new timestamp.
      bookLastUpdate = pref.getLong("book_last_update", System.currentTimeMillis());
      rate_show = pref.getBoolean("rate_show", true);
      launch_count = pref.getInt("launch_count", 0);
      // Reads as 0 when the key has never been saved.
      date_firstlaunch = pref.getLong("date_firstlaunch", 0);
      isCheckUpdate = pref.getBoolean("isCheckUpdate", false);
      isNeedUpgrade = pref.getBoolean("isNeedUpgrade", false);
      isRateAlready = pref.getBoolean("isRateAlready", false);
      isShowRate = pref.getBoolean("isShowRate", false);
      downloadUrl = pref.getString("downloadUrl", "");
      downloadVersion = pref.getString("downloadVersion", "");
      username_push = pref.getString("username_push", "");
      isShowWizard = pref.getBoolean("isShowWizard", false);
      isShowWizardSetting = pref.getBoolean("isShowWizardSetting", false);
      isShowWizardDetail = pref.getBoolean("isShowWizardDetail", false);
      auto_play_second = pref.getString("auto_play_second", "15");
      server_url = pref.getString("server_url", "https://stories.example");
   }

   /**
    * Writes all fields, changed or not, so an instance that read earlier and saves later
    * overwrites values another instance stored in between.
    */
   public final void save() {
      SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
            .edit();
      edit.putBoolean("show_banner_airpush", show_banner_airpush);
      edit.putBoolean("show_banner_admob_home", show_banner_admob_home);
      edit.putBoolean("show_banner_admob_detail", show_banner_admob_detail);
      edit.putString("capital_city_id", capital_city_id);
      edit.putString("capital_city", capital_city);
      edit.putInt("app_theme", theme);
      edit.putString("language_id", language_id);
      edit.putInt("page_size", page_size);
      edit.putString("font_size", font_size);
      edit.putLong("book_last_update", bookLastUpdate);
      edit.putBoolean("rate_show", rate_show);
      edit.putInt("launch_count", launch_count);
      edit.putLong("date_firstlaunch", date_firstlaunch);
      edit.putBoolean("isCheckUpdate", isCheckUpdate);
      edit.putBoolean("isNeedUpgrade", isNeedUpgrade);
      edit.putBoolean("isRateAlready", isRateAlready);
      edit.putBoolean("isShowRate", isShowRate);
      edit.putString("downloadUrl", downloadUrl);
      edit.putString("downloadVersion", downloadVersion);
      edit.putString("username_push", username_push);
      edit.putBoolean("isShowWizard", isShowWizard);
      edit.putBoolean("isShowWizardSetting", isShowWizardSetting);
      edit.putBoolean("isShowWizardDetail", isShowWizardDetail);
      edit.putString("auto_play_second", auto_play_second);
      edit.putString("server_url", server_url);
      // commit() writes synchronously and blocks the calling thread until the preferences are
      // written.
      edit.commit();
   }
}
