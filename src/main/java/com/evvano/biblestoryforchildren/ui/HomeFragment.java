/*
 * Shows the grid of stories for the current language, with a banner ad that joins the layout once
 * an ad loads. loadData reads stories from the local database. If there are none, or a reload is
 * asked for, it fetches the book list from the server with Volley, and a worker thread replaces
 * that language's rows in the stories and story_contents tables. Results return to the main thread
 * as Handler messages: 1 runs the rating-prompt check, 2 rebuilds the grid from arrData, and -1
 * and CANCEL_PROGRESS close the progress dialog and show an alert. Tapping a grid item opens
 * DownloadActivity for that story, and onStop cancels queued requests.
 */
package com.evvano.biblestoryforchildren.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvano.biblestoryforchildren.BibleStoriesApp;
import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.dao.BibleStoriesDatabaseHelper;
import com.evvano.biblestoryforchildren.dao.StoryDAO;
import com.evvano.biblestoryforchildren.model.IconSection;
import com.evvano.biblestoryforchildren.model.SettingData;
import com.evvano.biblestoryforchildren.model.StoryBookModel;
import com.evvano.biblestoryforchildren.model.StoryContentModel;
import com.evvano.biblestoryforchildren.model.StoryModel;
import com.evvano.biblestoryforchildren.ui.components.BookGridView;
import com.evvano.biblestoryforchildren.ui.components.DashboardViewAdapter;
import com.evvano.biblestoryforchildren.utils.JSONParseUtils;
import com.evvano.biblestoryforchildren.utils.Utils;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * Set only in onAttach when the host is a HomeActivity; it stays null under any other host.
     */
    private HomeActivity parentActivity;

    /**
     * Also used as the Volley request tag, which onStop uses to cancel every request still queued
     * under it.
     */
    private static final String TAG = "HomeActivity";
    protected SettingData appSetting;
    private BookGridView categoryContainer;

    /**
     * Written by the worker thread in loadFromUrl and read on the main thread only after message
     * 2, which is sent once the writes are done.
     */
    private List<StoryModel> arrData;

    /**
     * Index-aligned with the grid positions; the click handler looks up an entry by its position.
     */
    private List<IconSection> sections;
    /**
     * Progress bar untuk menampilkan proses loading.
     */
    private MaterialDialog progressBar;
    private Handler handler;
    /**
     * What-code posted when the user cancels the progress dialog; 99 stays clear of the 1, 2 and
     * -1 codes.
     */
    private final int CANCEL_PROGRESS = 99;

    /**
     * A new queue is created with each view.
     */
    private RequestQueue mQueue;


    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment, container, false);
        final LinearLayout mainDashboard = (LinearLayout) v.findViewById(R.id.mainDashboard);

        adView = new AdView(parentActivity);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.SMART_BANNER);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        adView.setLayoutParams(params);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The banner joins the layout only after an ad loads; the parent check stops a later load
        // from adding it a second time.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try {
                    if (adView.getParent() == null) {
                        mainDashboard.addView(adView);
                    }
                } catch (Exception e) {
                }
            }
        });

        mQueue = Volley.newRequestQueue(getActivity().getApplicationContext());

        appSetting = BibleStoriesApp.getSettings();

        categoryContainer = (BookGridView) v.findViewById(R.id.categoryContainer);

        BibleStoriesApp.isRunning = true;
        // A Handler built with no looper binds to the creating thread, here the main thread, so
        // worker results are handled on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == 1) {
                    // Each handled message 1 counts as one launch. The rating dialog appears on
                    // the 7th counted launch, which resets the count to 0, or else once a week has
                    // passed since date_firstlaunch, which restarts the week. Example: a count of
                    // 6 becomes 7, so the dialog shows and the count drops to 0. Example: a count
                    // of 3 with a first launch 8 days ago gives 691200 s, at least 604800, so the
                    // dialog shows.
                    if (appSetting.rate_show) {
                        appSetting.launch_count = appSetting.launch_count + 1;

                        // 0 means the value was never set, so the first counted launch starts the
                        // clock.
                        if (appSetting.date_firstlaunch == 0) {
                            appSetting.date_firstlaunch = System.currentTimeMillis();
                        }

                        long tot_second = (System.currentTimeMillis() - appSetting.date_firstlaunch)
                                / 1000;

                        //Show the dialog if ...
                        if (appSetting.launch_count >= 7) {
                            appSetting.launch_count = 0;
                            Utils.showRateDialog(getActivity()); //panggil dialog
                        } else {
                            // a week since the first launch
                            if (tot_second >= (7 * 24 * 60 * 60)) {
                                appSetting.date_firstlaunch = System.currentTimeMillis();
                                Utils.showRateDialog(getActivity());
                            }
                        }
                        appSetting.save();
                    }
                } else if (msg.what == 2) {
                    // arrData was filled by the worker thread before this message was sent. A
                    // fragment that has left its activity has no list to fill.
                    if (isAdded()) {
                        buildList(arrData);
                    }
                    // Failures while dismissing are swallowed; the grid has already been rebuilt.
                    try {
                        progressBar.dismiss();
                    } catch (Exception e) {
                    }
                } else if (msg.what == -1) {
                    // Messages with code -1 carry the alert text in obj.
                    final String msg1 = (String) msg.obj;
                    try {
                        progressBar.dismiss();
                        Utils.showAlertMessage(getActivity(),
                                getActivity().getTitle().toString(), msg1);
                    } catch (Exception e) {
                    }

                } else if (msg.what == CANCEL_PROGRESS) {
                    try {
                        progressBar.dismiss();
                        Utils.showAlertMessage(getActivity(),
                                getActivity().getTitle().toString(), getString(R.string.cancelled_by_user));
                    } catch (Exception e) {
                    }
                }
                super.handleMessage(msg);
            }
        };

        loadData(false);

        return v;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof HomeActivity) {
            parentActivity = (HomeActivity) activity;
        }
    }

    /**
     * Load Data dari db Server Melalui Volley.
     */
    private void loadFromUrl() {
        // The dialog is built once per fragment and reused; cancelling it posts CANCEL_PROGRESS to
        // the handler.
        if (progressBar == null) {
            progressBar = new MaterialDialog.Builder(parentActivity)
                    .cancelable(true)
                    .progress(true, 0)
                    .content(R.string.loading_data).build();

            progressBar.setCancelMessage(handler.obtainMessage(CANCEL_PROGRESS));
        }
        if (!progressBar.isShowing()) {
            progressBar.show();
        }

        // Captured once, so the request, the delete and the inserts on the worker thread all use
        // the same code even if the settings change meanwhile.
        final String languageCode = appSetting.language_id;
        // Keeps "UNKNOWN" only when reading the ID throws.
        String devID = "UNKNOWN";
        try {
            devID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        // The timestamp is in seconds; the MD5 hash of device ID, timestamp and key is sent next
        // to the two plain values.
        long timestamp = System.currentTimeMillis() / 1000;
        String token = devID + timestamp + "YOUR_TOKEN_KEY";
        token = Utils.getMD5(token);

        String url = appSetting.server_url + "/api/book?timestamp=" + timestamp + "&device_id=" + devID
                + "&token=" + token + "&lang=" + languageCode;
        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                // The response arrives on the main thread, so parsing and database writes move to
                // a new thread.
                new Thread() {
                    public void run() {
                        StoryBookModel sbm = JSONParseUtils.parseJSONStoryBook(getActivity(), response, false);

                        // A total of 0 stores nothing: existing rows stay, and an alert is shown
                        // instead.
                        if (sbm.getTotal() > 0) {
                            SQLiteDatabase sq = BibleStoriesDatabaseHelper.getHelper().getWritableDatabase();
                            // The delete and all inserts commit together in one transaction, and
                            // only this language's stories are removed.
                            sq.beginTransaction();
                            sq.delete("stories", "language_code = ?", new String[]{languageCode});

                            ContentValues v;
                            arrData = sbm.getData();
                            for (StoryModel sm : arrData) {
                                v = new ContentValues();
                                v.put("id", sm.getId());
                                v.put("title", sm.getTitle());
                                v.put("description", sm.getDescription());
                                v.put("image_url", sm.getImageUrl());
                                v.put("background_music", sm.getBackgroundMusic());
                                v.put("base_url", sm.getBaseUrl());

                                sm.setLanguageCode(languageCode);

                                v.put("language_code", languageCode);

                                // insert returns -1 on failure. That id is still set on the model,
                                // but its pages are skipped, and the click handler ignores ids
                                // that are not above 0.
                                long rowID = sq.insert("stories", null, v);
                                sm.setIdLocal((int) rowID);
                                if (rowID > 0 && sm.getContents() != null) {
                                    // Pages already stored under this local id are cleared before
                                    // the fresh pages are inserted.
                                    sq.delete("story_contents", "story_id = ?", new String[]{String.valueOf(rowID)});
                                    for (StoryContentModel scm : sm.getContents()) {
                                        scm.setStoryId((int) rowID);

                                        v = new ContentValues();
                                        v.put("story_id", scm.getStoryId());
                                        v.put("page", scm.getPage());
                                        v.put("slide", scm.getSlide());
                                        v.put("sound", scm.getSound());
                                        v.put("base_url", scm.getBaseUrl());
                                        v.put("slide_file", scm.getSlideFile());
                                        v.put("sound_file", scm.getSoundFile());
                                        long rowID2 = sq.insert("story_contents", null, v);
                                        scm.setIdLocal((int) rowID2);
                                    }
                                }
                            }

                            sq.setTransactionSuccessful();
                            sq.endTransaction();
                            sq.close();
                            // bookLastUpdate moves only when the server sent at least one story.
                            if (arrData.size() > 0) {
                                appSetting.bookLastUpdate = System.currentTimeMillis();
                                appSetting.save();
                            }
                            handler.sendMessage(handler.obtainMessage(2));
                        } else {
                            // The fragment may have left its activity by now, so the activity
                            // gives the text.
                            handler.sendMessage(handler.obtainMessage(-1, parentActivity.getString(R.string.there_are_no_data)));
                        }
                    }
                }.start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Auth, timeout and server errors share the timeout text; anything else, including
                // a body that is not valid JSON, shows the parse error.
                if (volleyError instanceof AuthFailureError) {
                    handler.sendMessage(handler.obtainMessage(-1, getString(R.string.timeout_error)));
                } else if (volleyError instanceof TimeoutError) {
                    handler.sendMessage(handler.obtainMessage(-1, getString(R.string.timeout_error)));
                } else if (volleyError instanceof ServerError) {
                    handler.sendMessage(handler.obtainMessage(-1, getString(R.string.timeout_error)));
                } else {
                    handler.sendMessage(handler.obtainMessage(-1, getString(R.string.parse_error)));
                }
            }
        });
        // 20 s timeout, one retry and backoff multiplier 1: the retry's timeout becomes 20000 +
        // 20000 × 1 = 40000 ms, so a request can take up to about 60 s before the error listener
        // runs.
        jor.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.f));
        jor.setTag(TAG);
        mQueue.add(jor);
    }

    /**
     * isReload true always goes to the server; false reads the local rows and goes to the server
     * only when there are none. In both server cases arrAP is empty, so the grid is blank until
     * message 2 arrives.
     */
    public void loadData(boolean isReload) {
        List<StoryModel> arrAP = new ArrayList<>();
        if (!isReload) {
            arrAP = StoryDAO.findAllByLanguageCode(appSetting.language_id);
            if (arrAP.size() == 0) {
                isReload = true;
            }
        }
        if (isReload) {
            if (Utils.checkConn(getActivity(), true)) {
                loadFromUrl();
            }
        } else {
            // Message 1, and with it the rating check, is sent only when local rows exist.
            handler.sendMessage(handler.obtainMessage(1));
        }
        buildList(arrAP);
    }

    private String getUniqueFolder() {
        // Hashes a constant, so every call returns the same string.
        return String.valueOf("cover".hashCode());
    }

    private void buildList(List<StoryModel> arrBO) {
        // A fresh list on each call keeps positions matching the adapter built from it.
        sections = new ArrayList<>();

        for (StoryModel sm : arrBO) {
            // The cover address is built as baseUrl + "/" + imageUrl.
            sections.add(new IconSection(sm.getIdLocal(), sm.getTitle(),
                    sm.getDescription(), sm.getBaseUrl() + "/" + sm.getImageUrl()));
        }

        DashboardViewAdapter dva = new DashboardViewAdapter(getActivity(),
                getUniqueFolder(), sections);
        categoryContainer.setAdapter(dva);

        categoryContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                IconSection bo = sections.get(pos);
                // Ids of 0 or below come from failed inserts and are ignored.
                if (bo != null && bo.id > 0) {

                    // Looks the story up by its local row id; a null result means the row is gone,
                    // and the story is reported as corrupt.
                    StoryModel sm = StoryDAO.findByIdLocal(bo.id);
                    if (sm != null) {
                        Intent intent = new Intent(getActivity(), DownloadActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("story_id", bo.id);
                        bundle.putString("title", bo.title);
                        // Both ids are passed on: the local row id and the server's id.
                        bundle.putInt("story_server_id", sm.getId());
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);

                    } else {
                        Utils.showAlertMessage(getActivity(), bo.title, getString(R.string.story_is_corrupt));
                    }
                }

            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();

        // Only requests still queued are cancelled; a response already handed to the worker thread
        // still finishes its database writes.
        mQueue.cancelAll(TAG);

    }

    @Override
    public void onDestroyView() {
        // A new view builds a new banner, so this one stops loading.
        adView.destroy();
        super.onDestroyView();
    }
}
