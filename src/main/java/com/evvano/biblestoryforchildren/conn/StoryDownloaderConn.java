/*
 * Downloads every URL in a list into a cache directory as a background task, and moves a progress
 * bar from 0 to 100 as each file finishes. Each file is saved under the decimal hashCode of its
 * URL. Empty URLs and files already in the cache count as done without any network access. When
 * the run ends, the listener is told that it completed or was cancelled. A message with what equal
 * to -1 sent to the inner handler cancels the task between files.
 */
package com.evvano.biblestoryforchildren.conn;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * doInBackground runs on a worker thread, and the other overridden callbacks run on the UI thread,
 * so the progress bar is only touched from the UI thread.
 */
public class StoryDownloaderConn extends AsyncTask<Void, Integer, String>{
 
 private Activity activity;
 private ProgressBar progressBar;
 private File cacheDir;
 private String[] downloadUrls;
 private int indexFile;
 private StoryFileDownloaderListener listener;
 /**
  * Any other message code is ignored; cancel(true) also interrupts the worker, which can make an
  * in-progress stream read fail and count as an error.
  */
 private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		  if (msg.what == -1){
		   StoryDownloaderConn.this.cancel(true);
		  }
		}
	};
 
 /**
  * Both callbacks run on the UI thread: onComplete from onPostExecute after a full run, and
  * onCancelled from the cancel path.
  */
 public interface StoryFileDownloaderListener{
  public void onComplete();
  public void onCancelled();
 }
 
 public StoryDownloaderConn(Activity activity, String languageCode, String baseUrlHash, 
                    String[] downloadUrls, StoryFileDownloaderListener listener, ProgressBar progressBar, File cacheDir){
 
  this.activity = activity;
  this.listener = listener;
  this.downloadUrls = downloadUrls;
  this.progressBar = progressBar;
  this.cacheDir = cacheDir;
  this.indexFile = 0;
 }
  
 @Override
 protected void onPreExecute() {
  super.onPreExecute();
  // A maximum of 100 lets the values passed to publishProgress be whole percentages.
  progressBar.setMax(100);
 }
  
 /**
  * A file counts as cached just by existing; its size and content are not checked.
  */
 private boolean isFileExistInCacheDir(String url){
  String filename = String.valueOf(url.hashCode());
  File file = new File(cacheDir, filename);
  if (file.exists()){
   return true;
  }
  return false;
 }
 
 /**
  * Returns true for an empty URL, for a cached file, or after a full copy, and false only when
  * opening, reading or writing throws; try-with-resources closes both streams before the catch
  * runs.
  */
 public boolean DownloadFile(String fileUrl){
  if (fileUrl.equals("")) return true;
  
  if (isFileExistInCacheDir(fileUrl)) {
   return true;
  }
  
  String filename = String.valueOf(fileUrl.hashCode());
  File file = new File(cacheDir, filename);
  try {
   URL myFileUrl = new URL(fileUrl);
   try (InputStream is = myFileUrl.openStream(); OutputStream output = new FileOutputStream(file)) {
    Utils.CopyStream(is, output);
   }
  }
  catch (Exception e) {
   e.printStackTrace();
   // A part of a file would count as downloaded on the next run.
   file.delete();
   return false;
  }
  return true;
 }

 @Override
 protected String doInBackground(Void... unused) {
  int errorCount = 0;
  int okCount = 0;
  // Resets the bar before the first file, so a reused bar does not show an old value.
  publishProgress(0);
  double i = 0;
  for (String fileUrl: downloadUrls){
    // Cancellation is checked only between files, so a file that is already downloading runs to
    // its end or its exception.
    if (isCancelled()){
     break;
    }
    
    if (DownloadFile(fileUrl)){
     okCount += 1;
    } else {
     errorCount += 1;
    }
    
    // With no URLs the loop never runs, so this cannot divide by zero. The bar shows the exact
    // fraction of files done: 3 URLs give 33, 66 and 100.
    i += 1;
    publishProgress((int)(i * 100 / downloadUrls.length));
  }
   
  // Counts are joined with a pipe, for example "2|1" for two files fetched or cached and one
  // failure.
  return String.valueOf(okCount) + "|" + String.valueOf(errorCount);
 }
  
 @Override
 protected void onProgressUpdate(Integer... progress) {
  super.onProgressUpdate(progress);
  progressBar.setProgress(progress[0]);
 }

 @Override
 protected void onPostExecute(String result) {
  // Filling the bar here also covers an empty URL list, where no percentage past 0 was published.
  progressBar.setProgress(progressBar.getMax());
  if (isCancelled()){
   listener.onCancelled();
  } else {
   listener.onComplete();
  }
 }

 @Override
 protected void onCancelled() {
  // Shows the cancelled_by_user string through the Utils helper before telling the listener.
  Utils.notifyTheUserLong(activity, activity.getString(R.string.cancelled_by_user));
  // onPostExecute is not called after a cancel, so the listener is told here.
  listener.onCancelled();
  super.onCancelled();
 }
}
