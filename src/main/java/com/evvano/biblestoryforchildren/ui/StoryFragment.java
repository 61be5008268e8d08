/*
 * Shows one story slide as a full-screen image. newInstance packs the language code, story folder
 * and slide model into the fragment arguments, and onCreate records the screen size in pixels.
 * onCreateView then reads the arguments back, finds the slide file through StoryFileLoader,
 * decodes it at a reduced sample size in decodeFile and hands the result to ImageUtils with the
 * screen size. When the container activity implements StoryActivityInterface, onAttach keeps it as
 * parentActivity.
 */
package com.evvano.biblestoryforchildren.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.model.StoryContentModel;
import com.evvano.biblestoryforchildren.utils.Encoder;
import com.evvano.biblestoryforchildren.utils.ImageUtils;
import com.evvano.biblestoryforchildren.utils.StoryFileLoader;
import com.evvano.biblestoryforchildren.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class StoryFragment extends Fragment {
	
	/**
     * Returns a new instance of this fragment for the given language,
     * story folder and slide data.
     */
    public static StoryFragment newInstance(String languageCode, String baseStoryFolder, StoryContentModel data) {
    	// The keys written here must match the ones read back in onCreateView; the framework keeps
    	// fragment arguments, so the values also reach a fragment that is re-created after a
    	// configuration change.
    	StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        args.putString("language_code", languageCode);
        args.putString("base_folder", baseStoryFolder);
        args.putParcelable("data", data);
        fragment.setArguments(args);
        return fragment;
    }
    
    private View currentView;
    /**
     * Screen size in pixels, filled in onCreate; it stays 0 until then, and both decodeFile and
     * the resize step read it.
     */
    private int screenHeight = 0;
	private int screenWidth = 0;
	
	private StoryContentModel data;
	private String languageCode;
	private String baseStoryFolder;
	
	// Container Activity may implement this interface
	public interface StoryActivityInterface {
		void setReadMode(int audioMode);
		void finishActivity();
		void nextSlide();
		void playSound(File file);
		void stopSound();
	}

	/**
	 * Stays null when the activity does not implement StoryActivityInterface, so any use has to
	 * check for null first.
	 */
	private StoryActivityInterface parentActivity = null;
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fragment lifecycle runs onCreate before onCreateView, so these sizes are set by the
		// time the slide is decoded.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keep the callback only if the container activity implements it
        if (activity instanceof StoryActivityInterface) {
        	parentActivity = (StoryActivityInterface) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	currentView = inflater.inflate(R.layout.story_fragment, container, false);
		
		Bundle args = getArguments();		
		if (args != null) {
			data = args.getParcelable("data");
			// Without a slide model the inflated layout is returned with its ImageView left empty.
			if (data != null) {
				languageCode = args.getString("language_code");
				baseStoryFolder = args.getString("base_folder");
				
				ImageView imageSlide = (ImageView) currentView.findViewById(R.id.imageSlide);
				StoryFileLoader fileLoader = new StoryFileLoader(getActivity(), languageCode, baseStoryFolder);
				
				String desKey = data.getSlide();
				
				// The model's slide value goes through Encoder.Decrypt first, and only the result
				// is used as the file name.
				desKey = Encoder.Decrypt(desKey);
	           
	            // The path handed to the loader is the model's base URL, a slash, and that name.
	            File file = fileLoader.getFile(data.getBaseUrl() +"/" + desKey);
	            
	            // A null file leaves the image view empty.
	            if (file != null) {
		            // Decode image and then set to view
		            try {
		            	
		            	// Decoding takes two steps: decodeFile subsamples by a power of two to cut
		            	// memory use, then ImageUtils.resizeBitmap gets the screen width and
		            	// height.
		            	Bitmap bmp = decodeFile(file);
		            	bmp = ImageUtils.resizeBitmap(bmp, screenWidth, screenHeight);
		            	
						if (bmp != null)
							imageSlide.setImageBitmap(bmp);
					} catch (Exception e) {
					}
	            }
    		}		
		}
		
		return currentView;
	}
    
    // decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f){
	    // Returns null when the file cannot be opened or decoding fails; any error other than a
	    // missing file is also shown to the user through Utils.notifyTheUser.
	    try {
	        //decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
	        // memory is allocated. The stream is opened again for the real decode because the
	        // first one has been read.
	        o.inJustDecodeBounds = true;
	        try (FileInputStream in = new FileInputStream(f)) {
	            BitmapFactory.decodeStream(in,null,o);
	        }
	        
	        // Example on a 1920x1080 screen: an 8000x6000 image halves once to 4000x3000 with
	        // scale 2. The next halves, 2000 and 1500, are tested, and 1500 is below 1920, so the
	        // loop stops at scale 2. A 4000x3000 image stops at once with scale 1.
	        int maxScale = Math.max(screenWidth, screenHeight);
	        //Find the sample size while both halved sides still cover the largest screen side
	        int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        
			int scale=1;
	        while (true) {
	            if (width_tmp / 2 < maxScale || height_tmp / 2 < maxScale)
	                break;
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale *= 2;
	        }
	
	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        // A sample size of 2 keeps every second pixel in each direction, so the bitmap needs
	        // about a quarter of the memory.
	        o2.inSampleSize = scale;
	        try (FileInputStream in = new FileInputStream(f)) {
	            return BitmapFactory.decodeStream(in, null, o2);
	        }
	    } 
	    catch (FileNotFoundException e) {}
	    catch (Exception e) {
	    	Utils.notifyTheUser(getActivity(), e.getMessage());
	    }
	    return null;
	}
    
}
