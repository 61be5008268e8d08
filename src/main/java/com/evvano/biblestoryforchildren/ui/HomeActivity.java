/*
 * Hosts the home screen. onCreate inflates the layout, places a HomeFragment in mainFrame on a
 * first start, and records the font size the screen was built with. It then sets up push messaging
 * and shows any message carried by the launching intent. Push registration keeps a token and the
 * app version code in a private SharedPreferences file, and a missing token or a changed version
 * makes registerPush subscribe to a topic and fetch a new token. onStart relaunches the screen
 * when the app locale or font size no longer matches what this instance was built with, and a back
 * press exits only when repeated within five seconds.
 */
package com.evvano.biblestoryforchildren.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvano.biblestoryforchildren.BibleStoriesApp;
import com.evvano.biblestoryforchildren.MyFirebaseMessagingService;
import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.model.PushDataResponseModel;
import com.evvano.biblestoryforchildren.utils.ImageUtils;
import com.evvano.biblestoryforchildren.utils.Utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

public class HomeActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance; initPush resets it to an empty string on each
     * creation.
     */
    public static String email;
    public static String name;

    private static final String TAG = "HomeActivity";

    /**
     * Key of the stored push token in the getGCMPreferences file; it is paired with
     * PROPERTY_APP_VERSION so that a token saved under another version code counts as missing.
     */
    public static final String PROPERTY_REG_ID = "gcm_registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";
    /**
     * Font size captured in onCreate; onStart compares it with the global value to decide whether
     * to relaunch.
     */
    private int fontSize;
    /**
     * Becomes true in displayWizard when the settings do not ask for the wizard, and can also be
     * set from outside through setShowingWizard.
     */
    private boolean isShowWizardFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.home_view);
        fontSize = BibleStoriesApp.FONT_SIZE;

        initUI();
        // On recreation the fragment manager restores the earlier fragment itself, so the
        // transaction runs only on a first creation.
        if (savedInstanceState == null) {
            homeFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, homeFragment).commit();
        }

        BibleStoriesApp.isRunning = true;

        initPush();
        // With false, a new token is fetched only when none is stored or the stored one belongs to
        // another app version.
        registerPush(false);

        // A launch from a notification carries a PushDataResponseModel under "push"; other
        // launches have no such extra and show no dialog.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            PushDataResponseModel pushDataResponseModel = bundle.getParcelable("push");
            if (pushDataResponseModel != null) {
                parsePush(pushDataResponseModel);
            }
        }
        displayWizard();
    }

    private void parsePush(PushDataResponseModel pushDataResponseModel) {
        // A null or empty message shows nothing, and the title is added only when it is non-empty.
        if (pushDataResponseModel.message != null && !pushDataResponseModel.message.equals("")) {
            MaterialDialog.Builder alertDialog = new MaterialDialog.Builder(this)
                    .content(pushDataResponseModel.message);

            if (pushDataResponseModel.title != null && !pushDataResponseModel.title.equals("")) {
                alertDialog.title(pushDataResponseModel.title);
            }
            alertDialog.show();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key toggles navigation through the inherited toggleNavigation and
        // consumes the event; other keys keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    public void refreshView() {
        Intent refresh = new Intent(this, HomeActivity.class);
        // The new intent carries the current locale and font size into a rebuilt home screen, with
        // no transition animation.
        refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(refresh);
    }

    @Override
    public void onStart() {
        super.onStart();

        // locale is inherited from the base activity; SettingActivity updates the app-wide locale
        // and font size in its onPause, so returning here with either changed triggers a relaunch.
        if (!locale.equals(BibleStoriesApp.getInstance().getLocale())) {
            refreshView();
        } else if (fontSize != BibleStoriesApp.FONT_SIZE) {
            refreshView();
        }

        // The screen stays on only while the activity is visible; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Back presses counted in the current five-second window; it holds only 0 or 1.
     */
    private int countFinish = 0;

    @Override
    public void onBackPressed() {
        // Example: presses at 0 s and 3 s exit the app. Presses at 0 s and 6 s show the hint
        // twice, because the Runnable from the first press reset the count at 5 s.
        if (countFinish >= 1) {
            countFinish = 0;
            finish();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
            countFinish++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    countFinish = 0;
                }
            }, 5000);
        }
    }

    private String getUserEmail() {
        // First Google account name, otherwise the device's Android ID
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            return accounts[0].name;
        }
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Entri Id pengguna untuk push notification
     */
    private void initPush() {
        // The push user name always ends up as an empty string; the settings are written only when
        // the stored value differs, so later launches skip the save.
        email = "";
        if ((appSetting.username_push == null)
                || !appSetting.username_push.equals(email)) {
            appSetting.username_push = email;
            appSetting.save();
        }
    }

    /**
     * Registrasi push notification
     *
     * @param force
     */
    protected void registerPush(boolean force) {

        // An empty result means either no token yet or a token stored under another app version.
        String registrationId = getRegistrationId(getApplicationContext());

        if (registrationId.isEmpty() || force) {
            // The topic subscription runs on its own thread and does not wait for the token
            // result.
            new Thread() {
                public void run() {
                    FirebaseMessaging.getInstance().subscribeToTopic("evvano_biblestory");
                }
            }.start();

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(HomeActivity.this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String newToken = instanceIdResult.getToken();
                            // The token goes to the server first; storing it locally afterwards
                            // marks registration as done for this version code.
                            MyFirebaseMessagingService.sendRegistrationToServer(getApplicationContext(), newToken);
                            storeRegistrationId(getApplicationContext(), newToken);
                        }
                    });
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The context argument is ignored; both store and get use this activity's private file
        // named "HomeActivity".
        return getSharedPreferences(HomeActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = Utils.getAppVersionCode(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, here on the main thread that runs the success listener.
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there
     * is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Utils.getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    @Override
    protected void onDestroy() {
        // Drawables are released across the whole content tree before the base class tears the
        // activity down.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            ImageUtils.nullViewDrawablesRecursive(view);
            ImageUtils.unbindDrawables(view);
        }
        super.onDestroy();
    }

    private void displayWizard() {
        if (isShowWizardFlag) {
            return;
        }
        // The flag ends up true only when the settings say not to show the wizard, and once it is
        // true, later calls return at once.
        if (appSetting.isShowWizard) {
        } else {
            isShowWizardFlag = true;
        }
    }

    private void toggleMenu() {
        toggleNavigation();
    }

    public boolean isShowingWizard() {
        return isShowWizardFlag;
    }

    public void setShowingWizard(boolean isShowWizardFlag) {
        this.isShowWizardFlag = isShowWizardFlag;
    }

    public Activity getActivity() {
        return this;
    }
}
