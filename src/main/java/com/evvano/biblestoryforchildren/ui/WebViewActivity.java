/*
 * Shows a web page in a WebView inside an activity whose action bar has an up arrow. The URL and
 * an optional title arrive as intent extras. While the page loads, the WebChromeClient sets the
 * title to Loading... and drives the window progress bar, then restores the page title at 100.
 * Link clicks pass through HelloWebViewClient, and the back key walks back through the WebView
 * history before it leaves the activity.
 */
package com.evvano.biblestoryforchildren.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvano.biblestoryforchildren.R;

public class WebViewActivity extends AppCompatActivity {

	private WebView webView;
	/**
	 * Title shown once loading finishes; it falls back to the app name when the intent has no
	 * title extra.
	 */
	private String titlePage;
	/**
	 * Shared by onProgressChanged, which sets it, and mProgressRunner, which adds to it.
	 */
	private int mProgress = 0;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setTheme(R.style.Theme_AppTheme);
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView adds content, or the
		// framework throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.web_view);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With no extras nothing is loaded, and the action bar keeps whatever the theme gives
			// it.
			String webViewUrl = extras.getString("url");
			if (extras.containsKey("title"))
				titlePage = extras.getString("title");
			else 
				titlePage = getString(R.string.app_name);
			
			ActionBar abar = getSupportActionBar();
			if (abar != null) {
				abar.setDisplayHomeAsUpEnabled(true);
				abar.setDisplayUseLogoEnabled(true);
				abar.setDisplayShowTitleEnabled(true);
				abar.setLogo(R.drawable.ic_launcher);
			}
			
			webView.loadUrl(webViewUrl);
		}
		
		webView.setWebChromeClient(new WebChromeClient() {
        	
		    @Override
		    public void onProgressChanged(WebView view, int progress) {
		        // Activities and WebViews measure progress with different scales.
	        	setTitle("Loading...");
		        // For example, a WebView progress of 45 becomes 4500 on the window's 0 to 10000
		        // scale.
		        setProgress(progress * 100);
		        mProgress = progress;
	        	// run is called directly rather than posted to mHandler, so it adds 2 to the
	        	// stored progress and applies it straight away.
	        	mProgressRunner.run();
		        
	        	if (progress == 100)
	        		setTitle(titlePage);
		    }
		 });
		
		webView.setWebViewClient(new HelloWebViewClient());
	}
	
	private class HelloWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	
	    	// Returning true below means the WebView never loads a URL on its own: tel links open
	    	// the dialer, http and https links load into this same view, and every other scheme is
	    	// ignored.
	    	if (url.startsWith("tel:")) {
	    		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	            startActivity(intent);
	    	} else if (url.startsWith("http:") || url.startsWith("https:")) {
	    		view.loadUrl(url);
	    	}

	    	return true;
	    }
	}	
	
    Handler mHandler = new Handler();
    
	Runnable mProgressRunner = new Runnable() {
        @Override
        public void run() {
        	// Normal increment
            mProgress = mProgress + 2;
            // Request the activity progress with the current progress * 100
            setSupportProgress(mProgress * 100);
        }
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the up arrow, closes the activity.
		finish();
		return true;
	}

	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Back first steps through the page history, and only an empty history lets the activity
    // handle the key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

    	webView.goBack();
    	return true;
    }

    return super.onKeyDown(keyCode, event);
    }

}
