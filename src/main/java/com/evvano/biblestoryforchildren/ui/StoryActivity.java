/*
 * Shows one story as swipeable pages and plays its sounds. onCreate sets the locale, reads
 * story_id from the intent and loads the story and its page contents through the DAOs. It then
 * posts a handler message that builds the ViewPager of StoryFragment pages and starts the
 * background music and page 0's narration. Page changes, the mode buttons and Music completion
 * callbacks share readMode, the pager position and the autoplay timer. Outside read-myself mode
 * each selected page plays its narration, and in autoplay a finished narration, or a timer for a
 * page without one, advances the pager. An interstitial ad is shown once the reader reaches page
 * posRandom.
 */
package com.evvano.biblestoryforchildren.ui;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvano.biblestoryforchildren.BibleStoriesApp;
import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.dao.StoryContentDAO;
import com.evvano.biblestoryforchildren.dao.StoryDAO;
import com.evvano.biblestoryforchildren.model.SettingData;
import com.evvano.biblestoryforchildren.model.StoryContentModel;
import com.evvano.biblestoryforchildren.model.StoryModel;
import com.evvano.biblestoryforchildren.utils.Encoder;
import com.evvano.biblestoryforchildren.utils.ImageUtils;
import com.evvano.biblestoryforchildren.utils.Music;
import com.evvano.biblestoryforchildren.utils.StoryFileLoader;
import com.evvano.biblestoryforchildren.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.List;
import java.util.Locale;

public class StoryActivity extends AppCompatActivity implements StoryFragment.StoryActivityInterface, Music.OnMusicListener, View.OnClickListener {

	private static final String TAG 			= "StoryActivity";

	private StoryModel data;
	private StoryContentModel[] arrData;

	private ViewPager mPager;
	private RelativeLayout container;
	private ImageView imgInfoButton;
	private StoryPageAdapter adapter;

	public static final int AUTOPLAY 			= 1;
	public static final int READFORME 			= 2;
	public static final int READMYSELF 			= 3;
	/**
	 * Type tag given to each Music along with this listener; in onCompletion only a non-background
	 * type can advance a page.
	 */
	private static final int BACKGROUND_MUSIC 	= 0;
	private static final int SOUND_MUSIC 		= 1;

	private String title;
	/**
	 * Starts at 0, which is none of the modes: page changes still play narration, but nothing
	 * advances on its own.
	 */
	private int readMode = 0;
	private int storyId;
	private SettingData appSetting;

	/**
	 * Lowest page index at which the interstitial may appear; chosen in onCreate.
	 */
	private int posRandom;
	private InterstitialAd interstitial;
  /**
   * Delay before a page without narration advances in autoplay. onCreate replaces it with the
   * setting's seconds times 1000.
   */
  private int AUTOPLAY_DURATIONS = 15000; // in ms
  /**
   * True until the interstitial has been shown once.
   */
  private boolean isNotShowAdYet;

	private String trackViewData;
  private Music backgroundMusic, track;

	/**
	 * Created while the activity is constructed on the main thread, so its messages run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:

				break;
			// Runs on a later turn of the main loop, after onCreate has finished, including its
			// interstitial setup.
			case 1:
				// set up ui
				adapter = new StoryPageAdapter(getSupportFragmentManager(), arrData.length);
				mPager = (ViewPager) findViewById(R.id.pager);
				mPager.setAdapter(adapter);
				mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Page 0 is the cover with the mode buttons; other pages hide them and
						// show the info button that brings them back.
						if (mPager.getCurrentItem() == 0) {
							container.setVisibility(View.VISIBLE);
							imgInfoButton.setVisibility(View.GONE);
						}
						else {
							container.setVisibility(View.GONE);
							imgInfoButton.setVisibility(View.VISIBLE);
						}

						if (readMode != StoryActivity.READMYSELF) {
							// Cancels any pending autoplay advance so it restarts for this page.
							// The current-item check skips narration if the pager has already
							// moved on.
							stopAutoPlay();
							if (mPager.getCurrentItem() == position)
								playSoundFileIndex(position);
						}

						// If the ad has not loaded yet, later pages at or past posRandom try
						// again.
						if (position >= posRandom && isNotShowAdYet) {
							if (interstitial.isLoaded()) {
								isNotShowAdYet = false;
								interstitial.show();
							}
						}

					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

					@Override
					public void onPageScrollStateChanged(int state) {}
				});

  			// play sounds
  			playBackgroundMusic(data.getBackgroundMusic());
  			playSoundFileIndex(0);

        break;
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		appSetting = BibleStoriesApp.getSettings();

		// set the language locale
		Locale locale = BibleStoriesApp.getInstance().getLocale();
		// Without an app locale, language_id "1" picks Indonesian and any other value US English.
		// Applying it before setContentView makes the layout load strings in that locale.
		if (locale == null)
			if (appSetting.language_id.equals("1"))
				locale = new Locale("id", "ID");
			else
				locale = new Locale("en", "US");

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		if (Utils.isTablet(this))
			setContentView(R.layout.story_land_view);
		else
			setContentView(R.layout.story_view);

		isNotShowAdYet = true;
    try {
      // The setting is in seconds, so "10" becomes 10000 ms; a value that fails to parse keeps
      // 15000.
      AUTOPLAY_DURATIONS = 1000 * Integer.parseInt(appSetting.auto_play_second);
    }
    catch (Exception ignored) {}

		boolean multipleAudio = false;
		posRandom = 2;

		Bundle extras = getIntent().getExtras();
		trackViewData = "Story Detail: ";
		if (extras != null) {
			// initialize parameter
			storyId = extras.getInt("story_id");
			trackViewData += storyId;

			title = extras.getString("title");
			setTitle(title);

			// With no extras, or an id of 0 or below, data and arrData stay null, so the pager is
			// never built and the mode buttons do nothing.
			if (storyId > 0) {
				// fetch story
				data = StoryDAO.findByIdLocal(storyId);

				// fetch contents
        if (data != null) {
          List<StoryContentModel> tempData = StoryContentDAO.findAllByStoryId(storyId);

          // A story found with no pages shows the corrupt-story alert and, like a missing story,
          // gets no pager.
          if (tempData.size()>0)
          {
            arrData = tempData.toArray(new StoryContentModel[tempData.size()]);

            data.setContents(arrData);

            // 10 pages give 2 + floor(r × 6), so 2 to 7. With fewer than 4 pages the factor is
            // negative and the result can fall below 2: 3 pages give 1 or 2.
            posRandom = 2 + (int) Math.floor(Math.random() * (tempData.size() - 4));

            // Any page with a non-empty sound name sets multipleAudio, which shows the read-for-me
            // and read-myself buttons.
            for (StoryContentModel c : tempData)
              if (c.getSound() != null && !c.getSound().equals("")) {
                multipleAudio = true;
                break;
              }
          }
          else
            Utils.showAlertMessage(this, title, getString(R.string.story_is_corrupt));
        }
        else
          Utils.showAlertMessage(this, title, getString(R.string.story_is_corrupt));
			}
		}
		
		setTitle(title);
		initUI(multipleAudio);

		// Pager setup goes through the handler and happens only when page contents exist.
		if (arrData != null)
			handler.sendMessage(handler.obtainMessage(1));

    // Prepare an Interstitial Ad Listener
    interstitial = new InterstitialAd(StoryActivity.this);
    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    // Create ad request.
    AdRequest adRequestInter = new AdRequest.Builder().build();
    // Begin loading your interstitial.
    interstitial.loadAd(adRequestInter);
    interstitial.setAdListener(new AdListener() {

      // Pauses page narration while the ad covers the screen, unless the reader is in read-myself
      // mode.
      public void onAdOpened() {
        if (readMode != READMYSELF)
        stopSound();
        super.onAdOpened();
      }

      @Override
      public void onAdClosed() {
        // Restarts the current page's narration from its beginning, again outside read-myself
        // mode.
        int currentPage = mPager.getCurrentItem();
        if (readMode != READMYSELF) {
          playSoundFileIndex(currentPage);
        }
      }
    });

    showShowcase();
	}

	private void initUI(boolean multipleAudio) {

		container = (RelativeLayout) findViewById(R.id.container);
		container.setVisibility(View.VISIBLE);

		imgInfoButton = (ImageView) findViewById(R.id.imgInfoButton);
    DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
    int width = displaymetrics.widthPixels;
    int height = displaymetrics.heightPixels;
    int dimen = Math.min(width, height);
    // The info button's side scales with the shorter screen side at 100 per 768: 1080 × 1920 gives
    // 100 × 1080 / 768 = 140.6, truncated to 140 px.
    dimen = (int)(100 * dimen / 768f);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgInfoButton.getLayoutParams();
    params.width = dimen;
    params.height = dimen;
    imgInfoButton.setLayoutParams(params);
    imgInfoButton.setOnClickListener(this);

		Button btn = (Button) findViewById(R.id.btnHome);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.btnAutoPlay);
		btn.setOnClickListener(this);

		if (multipleAudio) {
			btn = (Button) findViewById(R.id.btnReadForMe);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);

			btn = (Button) findViewById(R.id.btnReadMyself);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
		}
		else {
			btn = (Button) findViewById(R.id.btnReadForMe);
			btn.setVisibility(View.GONE);

			btn = (Button) findViewById(R.id.btnReadMyself);
			btn.setVisibility(View.GONE);
		}
	}

	private void stopAutoPlay() {
    try {
      handler.removeCallbacks(autoplay);
    }
    catch (Exception ignored) {}
	}

  private void runSoundTimer() {
    stopAutoPlay();
    // Cancels first, so through this method at most one autoplay advance is pending.
    handler.postDelayed(autoplay, AUTOPLAY_DURATIONS);
  }

	private Runnable autoplay = new Runnable(){
		public void run() {
			// Counts as finished narration, so in autoplay mode the pager moves to the next page.
			onCompletion(SOUND_MUSIC);
		}
	};

	/**
	 * Decodes the page's stored sound name with Encoder.Decrypt and looks it up under the page's
	 * base URL. The loader is keyed by the story's language code and base URL hash, the same key
	 * the page fragments get. With no content array, no sound name or no file, narration stops and
	 * autoplay starts its timer, so such pages still advance.
	 */
	private void playSoundFileIndex(int index) {

		StoryContentModel[] content = data.getContents();
		if (content != null) {
			StoryContentModel mod = content[index];
			if (mod != null && mod.getSound() != null && !mod.getSound().equals("")) {
				StoryFileLoader loader = new StoryFileLoader(this, data.getLanguageCode(), String.valueOf(data.getBaseUrl().hashCode()));
				String soundLocal = Encoder.Decrypt(mod.getSound());
				File soundFile = loader.getFile(mod.getBaseUrl() + "/" + soundLocal);
				if (soundFile != null)
					playSound(soundFile);
				else {
					stopSound();
					if (readMode == AUTOPLAY)
						runSoundTimer();
				}
			}
			else {
				stopSound();
				if (readMode == AUTOPLAY)
					runSoundTimer();
			}
		}
		else {
			stopSound();
			if (readMode == AUTOPLAY)
				runSoundTimer();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Keeps the screen on while the story is visible. onStop clears the flag and cancels the
		// autoplay timer, so pages don't advance while the story is hidden.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopAutoPlay();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Creates a new StoryFragment for each position from data's contents. The count is fixed at
	 * the page count known when the pager was built.
	 */
	private class StoryPageAdapter extends FragmentStatePagerAdapter {

		private int len;

		public StoryPageAdapter(FragmentManager fm, int length) {
			super(fm);
			len = length;
		}

		@Override
		public Fragment getItem(int position) {
			return StoryFragment.newInstance(data.getLanguageCode(), String.valueOf(data.getBaseUrl().hashCode()), data.getContents()[position]);
		}

		@Override
		public int getCount() {
			return len;
		}
	}

	public void stopSound() {
		if (track != null)
			track.stop();
	}

	@Override
	public void playSound(File soundFile) {

		// The old track is stopped and disposed before a new one is built from the file
		// descriptor. The stream is closed right after Music is constructed.
		stopSound();

    Music tmpMusic = track;
    if (tmpMusic != null) {
      tmpMusic.dispose();
    }

    try {
      FileInputStream fis = new FileInputStream(soundFile);
      FileDescriptor fd = fis.getFD();
      track = new Music(SOUND_MUSIC, fd, this);
      fis.close();
    }
    catch (Exception e) {
      // The old track is disposed, so it must not be played.
      track = null;
      e.printStackTrace();
      Utils.notifyTheUser(this, getString(R.string.error_playing_sound));
    }

    tmpMusic = track;
		if (tmpMusic != null)
    {
      tmpMusic.play();
    }
		else
		{
			// If no player could be built, autoplay falls back to the timer so the story keeps
			// moving.
			stopSound();
			if (readMode == AUTOPLAY)
				runSoundTimer();
		}
	}

	public void stopBackgroundMusic() {
    Music tmpMusic = backgroundMusic;
    if (tmpMusic != null)
      tmpMusic.stop();
  }

	/**
	 * Does nothing for an empty name or a file the loader can't find; otherwise it replaces any
	 * previous background player. The path uses the story's base URL, not a page's.
	 */
	public void playBackgroundMusic(String musicFile) {

		// Set up Music
		if (musicFile != null && !musicFile.equals("")) {
        StoryFileLoader loader = new StoryFileLoader(this, data.getLanguageCode(), String.valueOf(data.getBaseUrl().hashCode()));
        File bgFile = loader.getFile(data.getBaseUrl() + "/" + musicFile);
        if (bgFile != null) {
          Music tmpMusic = backgroundMusic;
          if (tmpMusic != null) {
            tmpMusic.dispose();
          }

          try {
            FileInputStream fis = new FileInputStream(bgFile);
            FileDescriptor fd = fis.getFD();
            backgroundMusic = new Music(BACKGROUND_MUSIC, fd, this);
            fis.close();
          }
          catch (Exception e) {
            // The old player is disposed, so it must not be played.
            backgroundMusic = null;
            e.printStackTrace();
            Utils.notifyTheUser(this, getString(R.string.error_playing_sound));
          }

          tmpMusic = backgroundMusic;
          if (tmpMusic != null)
            tmpMusic.play();
        }
			}
	}

	@Override
	protected void onPause() {
		super.onPause();
    Music tmpMusic = backgroundMusic;
    if (tmpMusic != null) {
      // Both players stop on pause but are disposed only when the activity is finishing; a pause
      // without finishing keeps them allocated.
      if (tmpMusic.isPlaying())
        tmpMusic.stop();
      if (isFinishing())
        tmpMusic.dispose();
    }
    tmpMusic = track;
    if (tmpMusic != null) {
      if (tmpMusic.isPlaying())
        tmpMusic.stop();
      if (isFinishing())
        tmpMusic.dispose();
    }
	}

  @Override
  public void onCompletion(int type) {
    // any completion other than background music advances in autoplay mode
    if (type != BACKGROUND_MUSIC && readMode == AUTOPLAY)
      nextSlide();
  }

  @Override
	public void setReadMode(int mode) {
		// Choosing the current mode again does nothing. Autoplay and read-for-me replay the
		// current page's narration from the start, and in autoplay its completion then advances
		// the page.
		if (readMode != mode) {
			readMode = mode;
			switch(readMode) {
			case AUTOPLAY:
				playSoundFileIndex(mPager.getCurrentItem());
				break;
			case READFORME:
				playSoundFileIndex(mPager.getCurrentItem());
				break;
			case READMYSELF:
        Music tmpMusic = track;
        if (tmpMusic != null) {
          if (tmpMusic.isPlaying())
            tmpMusic.stop();
          // This dispose only runs while the activity is finishing; otherwise read-myself just
          // stops narration.
          if (isFinishing())
            tmpMusic.dispose();
        }
				break;
			}
		}
	}

	@Override
	public void nextSlide() {
		// Posted to the UI thread because onCompletion, a Music callback, can call it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int pos = mPager.getCurrentItem() + 1;
				// Stops at the last page: with 5 pages at index 4, pos 5 is not below 5, so
				// autoplay ends there.
				if (pos < adapter.getCount())
					mPager.setCurrentItem(pos, true);
			}
		});
	}

	@Override
	public void finishActivity() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// The info button reopens the mode panel on any page.
		if (v.getId() == R.id.imgInfoButton) {
			ImageView btn      = (ImageView) findViewById(R.id.imgInfoButton);
			container.setVisibility(View.VISIBLE);
			btn.setVisibility(View.GONE);
		}
		else if (v.getId() == R.id.btnHome) {
			finishActivity();
		}
		else if (mPager == null) {
			// A story without pages has no pager, so the read mode buttons do nothing.
		}
		else if (v.getId() == R.id.btnAutoPlay) {
			ImageView btn      = (ImageView) findViewById(R.id.imgInfoButton);
			container.setVisibility(View.GONE);
			btn.setVisibility(View.VISIBLE);

			setReadMode(StoryActivity.AUTOPLAY);
			// From the cover, autoplay moves straight to page 1, and selecting that page plays its
			// narration.
			if (mPager.getCurrentItem() == 0)
				nextSlide();
		}
		else if (v.getId() == R.id.btnReadForMe) {
			ImageView btn      = (ImageView) findViewById(R.id.imgInfoButton);
			container.setVisibility(View.GONE);
			btn.setVisibility(View.VISIBLE);

			setReadMode(StoryActivity.READFORME);
		}
		else if (v.getId() == R.id.btnReadMyself) {
			ImageView btn      = (ImageView) findViewById(R.id.imgInfoButton);
			container.setVisibility(View.GONE);
			btn.setVisibility(View.VISIBLE);
			setReadMode(StoryActivity.READMYSELF);
		}
	}

  @Override
  protected void onDestroy() {
    // Strips drawables from the whole view tree before the activity is destroyed.
    View content = findViewById(android.R.id.content);
    if (content!=null)
    {
      ImageUtils.nullViewDrawablesRecursive(content);
      ImageUtils.unbindDrawables(content);
    }
    super.onDestroy();
  }

  private void showShowcase() {

    boolean isShowWizardDetail = appSetting.isShowWizardDetail;
  }

}
