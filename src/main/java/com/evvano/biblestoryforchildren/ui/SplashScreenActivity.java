/*
 * Shows a splash layout and then opens HomeActivity. On Android 6.0 and later it first asks for
 * external storage read and write access. Each permission name has a SharedPreferences flag that
 * is true until the permission has been requested. That flag splits missing permissions into
 * never-asked and asked-before groups, and both groups get requested. If any is still denied in
 * the result, the screen closes with a message. When the app is already marked running, home opens
 * at once; otherwise a background thread waits three seconds, opens home and sets that mark.
 */
package com.evvano.biblestoryforchildren.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evvano.biblestoryforchildren.BibleStoriesApp;
import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.model.SettingData;
import com.evvano.biblestoryforchildren.utils.ImageUtils;
import com.evvano.biblestoryforchildren.utils.Utils;

import java.util.ArrayList;

public class SplashScreenActivity extends AppCompatActivity {

  private SettingData appSetting;
  private static final int ALL_PERMISSIONS_RESULT = 107;
  private ArrayList<String> permissionsToRequest;
  private ArrayList<String> permissionsRejected;
  private SharedPreferences sharedPreferences;
  private Thread welcomeThread;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash_view);

    appSetting = BibleStoriesApp.getSettings();
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    if (hasRuntimePermissions()) {
      requestAllPermissions();
    }
    else
      continueScreen();
  }

  private void continueScreen() {
    // isRunning is only set by the delay thread below, so once one wait has completed, later
    // splashes skip the delay.
    if (BibleStoriesApp.isRunning) {
      finish();

      Intent intent = new Intent(SplashScreenActivity.this, HomeActivity.class);
      startActivity(intent);
    }
    else {
      final int welcomeScreenDuration = 3; //seconds
      // Sleeps in one-second steps, three steps for three seconds, then starts HomeActivity and
      // finishes this screen from the background thread.
      welcomeThread = new Thread() {
        @Override
        public void run() {
          try {
            synchronized (this) {
              int waited = 0;
              while (waited < welcomeScreenDuration) {
                sleep(1000);
                waited++;
              }
            }
          }
          catch (InterruptedException e) {
            // Interrupted by onDestroy: the recreated screen waits and opens home instead.
            return;
          }

          Intent intent = new Intent(SplashScreenActivity.this, HomeActivity.class);
          startActivity(intent);
          finish();
          // Set only after a full wait, so an interrupted wait leaves the next splash to wait
          // again.
          BibleStoriesApp.isRunning = true;
        }
      };
      welcomeThread.start();
    }
  }

  @Override
  protected void onDestroy() {
    // On a configuration change this screen is recreated and starts its own delay.
    if (welcomeThread != null && isChangingConfigurations())
      welcomeThread.interrupt();
    // Strips drawables from the whole view tree before the activity goes away.
    View content = findViewById(android.R.id.content);
    if (content!=null)
    {
      ImageUtils.nullViewDrawablesRecursive(content);
      ImageUtils.unbindDrawables(content);
    }
    super.onDestroy();
  }

  @TargetApi(23)
  public void requestAllPermissions() {
    ArrayList<String> permissions = new ArrayList<>();
    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

    // Never-requested missing permissions go to permissionsToRequest.
    permissionsToRequest = findUnAskedPermissions(permissions);
    //get the permissions we have asked for before but are not granted..
    //we will store this in a global list to access later.
    permissionsRejected = findRejectedPermissions(permissions);

    if (permissionsToRequest.size() > 0)
    {
      String[] requestPermission = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
      // Flags are cleared right after the request, so a denied permission lands in the rejected
      // group on the next launch.
      requestPermissions(requestPermission, ALL_PERMISSIONS_RESULT);
      for (String perm : permissionsToRequest) {
        markAsAsked(perm);
      }
    }
    else if (permissionsRejected.size() > 0) {

      // Flags are reset to true and the same names are requested again, so a denied permission is
      // asked for on every launch. Example: read granted and write denied earlier gives one
      // request, for write only.
      for(String perm: permissionsRejected){
        clearMarkAsAsked(perm);
        permissionsToRequest.add(perm);
      }

      permissionsRejected.clear();

      String[] req = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
      requestPermissions(req, ALL_PERMISSIONS_RESULT);
    }
    else continueScreen();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // The grant array is not used; each requested permission is rechecked with
    // checkSelfPermission, and any still missing closes the screen through the notice.
    permissionsRejected.clear();
    boolean required = false;
    for (String perms : permissionsToRequest) {
      if (!hasPermission(perms)) {
        permissionsRejected.add(perms);
        required = true;
      }
    }

    if (permissionsRejected.size() > 0){
      required = true;
    }

    if (required) {
      makePostRequestSnack();
    }
    else {
      continueScreen();
    }
  }

  private void makePostRequestSnack() {
    // Shows a long notice, then finishes without ever opening home.
    Utils.notifyTheUserLong(this, this.getString(R.string.You_must_accept_all_permissions_to_use_this_application));
    finish();
  }

  @TargetApi(23)
  private boolean hasPermission(String permission) {
    // Below API 23 permissions come with installation, so every permission counts as held.
    if (hasRuntimePermissions()) {
      return (checkSelfPermission(permission) == PackageManager.
          PERMISSION_GRANTED);
    }
    return true;
  }

  private boolean shouldWeAsk(String permission) {
    // Keyed by the permission name. A missing key reads as true, meaning the permission has not
    // been requested yet.
    return (sharedPreferences.getBoolean(permission, true));
  }

  private void markAsAsked(String permission) {
    sharedPreferences.edit().putBoolean(permission, false).apply();
  }

  private void clearMarkAsAsked(String permission){
    sharedPreferences.edit().putBoolean(permission, true).apply();
  }

  private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
    ArrayList<String> result = new ArrayList<>();
    for (String perm : wanted) {
      if (!hasPermission(perm) && shouldWeAsk(perm)) {
        result.add(perm);
      }
    }
    return result;
  }

  private ArrayList<String> findRejectedPermissions(ArrayList<String> wanted) {
    ArrayList<String> result = new ArrayList<String>();
    for (String perm : wanted) {
      if (!hasPermission(perm) && !shouldWeAsk(perm)) {
        result.add(perm);
      }
    }
    return result;
  }

  private boolean hasRuntimePermissions() {
    // True from API 23, the first level with runtime permission requests.
    return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
  }

}
