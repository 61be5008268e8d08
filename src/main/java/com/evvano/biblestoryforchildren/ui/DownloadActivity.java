/*
 * Makes a story's media available on the device before opening it. onCreate reads the story ids
 * and title from the intent and calls isDataReady. That check uses the stored page rows and looks
 * up each slide, sound and background music file by the hash of its URL in the story's folder.
 * Missing files go to a StoryDownloaderConn task, whose listener turns the cancel button into an
 * open button. With no page rows it fetches the details from the server, stores them and runs the
 * check again. When every file is present it goes straight to StoryActivity. onStop cancels the
 * tagged requests and the download.
 */
package com.evvano.biblestoryforchildren.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evvano.biblestoryforchildren.BibleStoriesApp;
import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.VolleySingleton;
import com.evvano.biblestoryforchildren.conn.StoryDownloaderConn;
import com.evvano.biblestoryforchildren.dao.BibleStoriesDatabaseHelper;
import com.evvano.biblestoryforchildren.dao.StoryContentDAO;
import com.evvano.biblestoryforchildren.dao.StoryDAO;
import com.evvano.biblestoryforchildren.model.StoryContentModel;
import com.evvano.biblestoryforchildren.model.StoryModel;
import com.evvano.biblestoryforchildren.utils.Encoder;
import com.evvano.biblestoryforchildren.utils.ImageUtils;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DownloadActivity extends Activity {
	/**
	 * Every detail request carries this tag, so onStop can cancel them all with one call.
	 */
	private static final String TAG = "DownloadTag";
	
	/**
	 * Kept so onStop can cancel it; stays null until isDataReady finds missing files.
	 */
	private StoryDownloaderConn downloader;
	private Button buttonCancel;
	private ProgressBar progressBar;
	private TextView textView1;
	private RequestQueue mQueue;

	/**
	 * The story folder is set in isDataReady and read by isFileExistInCacheDir, so it must be set
	 * before any existence check.
	 */
	private File cacheDir;
	
    private NativeExpressAdView nativeAds;

    private boolean isNativeAdsReady;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_view);
		
		mQueue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();

		textView1 = (TextView) findViewById(R.id.textView1);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Bundle extras = getIntent().getExtras();
		// Without extras this stays true, so the ad loads but no story is checked or downloaded.
		boolean goDownload = true;
		if (extras != null) {
			final int storyId = extras.getInt("story_id");
			final int storyServerId = extras.getInt("story_server_id");
			final String title = extras.getString("title");
			setTitle(title);
			
			// Besides its result, isDataReady may start a download or a detail request; it returns
			// true only when every file is already on disk.
			goDownload = !isDataReady(storyId, storyServerId, title);
			
			// finish runs before startActivity; the story screen still starts, and this screen is
			// not kept behind it.
			if (!goDownload) {
				finish();
				Intent intent = new Intent(DownloadActivity.this, StoryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("story_id", storyId);
				bundle.putString("title", title);
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}	
			
		}
		
		if (goDownload) {
			isNativeAdsReady = false;
			
            final FrameLayout adContainer = (FrameLayout) findViewById(R.id.adContainer);
            		
            nativeAds = new NativeExpressAdView(this);

            nativeAds.setAdSize(AdSize.LARGE_BANNER);
            nativeAds.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            nativeAds.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {                	
                	isNativeAdsReady = true;
                	                    
                    super.onAdLoaded();

                    try {
	                    // Adds the view once only: a later onAdLoaded finds it already has a
	                    // parent and skips addView, which throws for a child that already has one.
	                    if (nativeAds.getParent() == null) {
		                    adContainer.addView(nativeAds);
	                    }
                    } catch (Exception e) {
                    	
                    }
                }
            });
           
            nativeAds.loadAd(new AdRequest.Builder().build());
		}			
	}

	/**
	 * Uses external storage when it is mounted, else the app cache dir, and returns
	 * BibleStoriesForChildren/stories/<languageCode>/<baseUrl> below it, creating folders as
	 * needed. Callers pass the hash of the story's base URL as baseUrl, so code en with hash 12345
	 * gives .../stories/en/12345.
	 */
	private File getCacheDirStory(Context context, String languageCode, String baseUrl) {
		File cacheDir = null;
		File parentDir = null;

		String sdState = android.os.Environment.getExternalStorageState();
		if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			File sdDir = android.os.Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir, "BibleStoriesForChildren");
		} else {
			cacheDir = new File(context.getCacheDir().getAbsolutePath(), "BibleStoriesForChildren");
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		// create sub folder for story
		File storyFolder;
		
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			storyFolder = new File(android.os.Environment.getExternalStorageDirectory() + "/BibleStoriesForChildren/stories/" + languageCode + "/"
					+ baseUrl);
		} else {
			storyFolder = new File(context.getCacheDir().getAbsolutePath() + "/BibleStoriesForChildren/stories/" + languageCode + "/"
					+ baseUrl);
		}

		if (!storyFolder.exists()) {
			storyFolder.mkdirs();
		}

		parentDir = storyFolder;

		return parentDir;
	}
	
	/**
	 * A file is named after the decimal hashCode of its full URL, so the name is computed again to
	 * check for it; a URL whose hashCode is -42 is looked for as file "-42".
	 */
	private boolean isFileExistInCacheDir(String url) {
		boolean exist = false;
		
		String destName = String.valueOf(url.hashCode());
		
		File f = new File(cacheDir, destName);
		if (f.exists()) {
			exist = true;
		}
		
		return exist;
	}
	
	/**
	 * Returns true only when the story has page rows and every file they name is cached. Otherwise
	 * it returns false: missing files start a download, no page rows start a detail request, a
	 * story not found shows the corrupt-story message, and a non-positive id does nothing.
	 */
	private boolean isDataReady(final int storyId, final int storyServerId, final String title) {
		boolean dataReady = false;
		
		if (storyId > 0) {
			StoryModel story = StoryDAO.findByIdLocal(storyId);
			
			if (story != null) {
				List<StoryContentModel> contents = StoryContentDAO.findAllByStoryId(storyId);

				if (contents.size() > 0) {
					story.setContents(contents.toArray(new StoryContentModel[contents.size()]));
										
					// The folder is keyed by language code and the hashed story base URL, the same
					// pair later given to the downloader.
					cacheDir = getCacheDirStory(DownloadActivity.this, story.getLanguageCode(), String.valueOf(story.getBaseUrl().hashCode()));
					
					List<String> fileNeedDownload = new ArrayList<String>();
					
					String destName;
					for (StoryContentModel scm : contents) {							
						// Slide and sound names are stored encrypted. Each is decrypted and joined
						// to its page's base URL, and names that are empty before or after
						// decryption are skipped.
						if (scm.getSlide() != null && !scm.getSlide().equals("")) {
							String slide = Encoder.Decrypt(scm.getSlide());
							
							if (!slide.equals("")) {
								destName = scm.getBaseUrl() + "/" + slide;
								
								if (!isFileExistInCacheDir(destName)) {
									fileNeedDownload.add(destName);
								}
							}
								
						}
						
						if (scm.getSound() != null && !scm.getSound().equals("")) {
							String sound = Encoder.Decrypt(scm.getSound());
							
							if (!sound.equals("")) {
								destName = scm.getBaseUrl() + "/" + sound;
								
								if (!isFileExistInCacheDir(destName))
									fileNeedDownload.add(destName);
							}
						}
					}
					
					// Background music is used as stored, without decryption, and joined to the
					// story's base URL instead of a page's.
					if (story.getBackgroundMusic() != null && !story.getBackgroundMusic().equals("")) {
						destName = story.getBaseUrl() + "/" + story.getBackgroundMusic();
						
						if (!isFileExistInCacheDir(destName))
							fileNeedDownload.add(destName);
					}					
					
					if (fileNeedDownload.size() > 0) {
						String[] fileUrls = fileNeedDownload.toArray(new String[fileNeedDownload.size()]);

						// The downloader gets the same language code, hashed base URL and folder
						// that were used for the existence checks above.
						downloader = new StoryDownloaderConn(this, story.getLanguageCode(), String.valueOf(story.getBaseUrl().hashCode()),
								fileUrls, new StoryDownloaderConn.StoryFileDownloaderListener() {

									@Override
									public void onComplete() {
										textView1.setText(getString(R.string.Download_completed_click_open_story));
										progressBar.setVisibility(View.GONE);
										buttonCancel.setText(getString(R.string.Open_Story));
										// Swaps the finish-only click for one that opens the story
										// with the same id and title.
										buttonCancel.setOnClickListener(null);
										buttonCancel.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												finish();
												Intent intent = new Intent(DownloadActivity.this, StoryActivity.class);
												Bundle bundle = new Bundle();
												bundle.putInt("story_id", storyId);
												bundle.putString("title", title);
												intent.putExtras(bundle);
												intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
												startActivity(intent);
											}
										});
									}

									@Override
									public void onCancelled() {
										finish();
									}
								}, progressBar, cacheDir);

						downloader.execute();
					} else {
						dataReady = true;
					}
				} else {
					// No stored pages: the detail request fetches and stores them, then runs this
					// check again.
					loadDetailFromUrl(BibleStoriesApp.getSettings().server_url + "/api/detail", 1, storyId, title, story.getBaseUrl(), storyServerId);
				}
			} else {
				showMessage(getString(R.string.story_is_corrupt));
			}
		}
		
		return dataReady;
	}
	
	/**
	 * Posts to the UI thread so network callbacks can call it; tapping OK finishes the activity.
	 */
	private void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				new MaterialDialog.Builder(DownloadActivity.this)
						.content(message)
						.positiveText(R.string.ok)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								finish();
							}
						})
						.show();
			}
		});
	}
	
	private void loadDetailFromUrl(String urlDetail, int language_id, final int idLocal, final String title, final String baseUrlDetail, final int serverId) {
		JsonObjectRequest request;

		String lang = BibleStoriesApp.getSettings().language_id;

		// The token is an MD5 of device id, Unix time in seconds and server id plus a fixed salt;
		// the first three are also sent as query parameters.
		String secure_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Milliseconds become whole seconds, so 123456789 ms gives "123456".
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String token = Utils.getMD5(secure_id + timestamp + serverId + "YOUR_TOKEN_SALT");

		String url = urlDetail + "?id=" + serverId + "&timestamp=" + timestamp + "&device_id=" + secure_id
				+ "&token=" + token + "&lang=" + lang;

		request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						StoryContentModel[] contents = JSONParseUtils.parseJSONStoryBookDetail(DownloadActivity.this, baseUrlDetail, response, false);

						// The story's page rows are replaced inside one transaction: old rows for
						// the local id are deleted, then each parsed page is inserted with that
						// id.
						if (contents.length > 0) {
							SQLiteDatabase db = BibleStoriesDatabaseHelper.getHelper().getWritableDatabase();
							db.beginTransaction();

							db.delete("story_contents", "story_id = ?", new String[] { String.valueOf(idLocal) });

							for (StoryContentModel content : contents) {
								content.setStoryId(idLocal);

								ContentValues values = new ContentValues();
								values.put("story_id", content.getStoryId());
								values.put("page", content.getPage());
								values.put("slide", content.getSlide());
								values.put("sound", content.getSound());
								values.put("base_url", content.getBaseUrl());

								values.put("slide_file", content.getSlideFile());
								values.put("sound_file", content.getSoundFile());

								long idLocalDb = db.insert("story_contents", null, values);

								content.setIdLocal((int) idLocalDb);
							}
							
							db.setTransactionSuccessful();
							db.endTransaction();
						
							// Reads the rows back from the database rather than using the parsed
							// array, so the next check sees what was actually stored.
							List<StoryContentModel> listContent = StoryContentDAO.findAllByStoryId(idLocal);
							
							if (listContent != null && listContent.size() > 0) {
								runOnUiThread(new Runnable() {
									public void run() {
										// Second pass: pages now exist, so this either opens the
										// story at once or starts the file download.
										boolean dataReady = isDataReady(idLocal, serverId, title);
										
										if (dataReady) {
											finish();
											
											Intent intent = new Intent(DownloadActivity.this, StoryActivity.class);
											Bundle bundle = new Bundle();
											bundle.putInt("story_id", idLocal);
											bundle.putString("title", title);
											intent.putExtras(bundle);
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
											startActivity(intent);
										}
									}
								});
							} else {
								showMessage(getString(R.string.there_are_no_data));								
							}
						} else {
							showMessage(getString(R.string.there_are_no_data));							
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {	
						// Auth, timeout and server errors share the timeout message; any other
						// error shows the parse error message.
						if (error instanceof AuthFailureError || error instanceof TimeoutError || error instanceof ServerError) {
							showMessage(getString(R.string.timeout_error));							
						} else {
							showMessage(getString(R.string.parse_error));							
						}
					}
				});
						
		// A 20 second timeout and zero retries, so a failed request is reported once instead of
		// being retried.
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		request.setTag(TAG);
		mQueue.add(request);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Keeps the screen on only while the activity is visible; onStop clears the same flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Leaving the screen cancels pending detail requests and any running download.
		mQueue.cancelAll(TAG);
		
		if (downloader != null) {
			downloader.cancel(true);
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override 
	protected void onDestroy() { 
	    // The root content view is handed to ImageUtils before super.onDestroy, while the view
	    // tree still exists.
	    View view = findViewById(android.R.id.content); 
	    if (view != null) { 
	        ImageUtils.nullViewDrawablesRecursive(view); 
	        ImageUtils.unbindDrawables(view); 
	    } 
	     
	    super.onDestroy(); 
	}
}
