package com.evvano.biblestoryforchildren.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

/**
 * Looks up downloaded story files for one story, first in a per-instance map and then on disk.
 */
public class StoryFileLoader {

    private HashMap<String, File> cache=new HashMap<String, File>();

    private File cacheDir;

    /**
     * Files live under BibleStoriesForChildren/stories/languageCode/baseStoryFolder, on external
     * storage when mounted and otherwise in the app cache dir.
     */
    public StoryFileLoader(Context context, String languageCode, String baseStoryFolder) {

        // Find the dir to save cached files
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            cacheDir =new File(Environment.getExternalStorageDirectory(),
                    "BibleStoriesForChildren");
        } else {
            cacheDir =new File(context.getCacheDir().getAbsolutePath(),
                    "BibleStoriesForChildren");
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // Create the story sub-directory
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            cacheDir =new File(Environment.getExternalStorageDirectory()
                    + "/" + "BibleStoriesForChildren/stories/" + languageCode + "/" + baseStoryFolder);
        } else {
            cacheDir =new File(context.getCacheDir().getAbsolutePath()
                    + "/" + "BibleStoriesForChildren/stories/" + languageCode + "/" + baseStoryFolder);
        }

        // mkdirs also creates the stories and language folders in between.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getFile(String url) {

        // Check from the memory cache first
        if (this.cache.containsKey(url)) {
            return this.cache.get(url);
        }

        // Search for the file in the cache dir
        File file=getFileFromCacheDir(url);
        // Only found files are remembered, so a file that appears later is still found on a later
        // call. Deletions are not noticed.
        if (file != null) {
            this.cache.put(url, file);
            return file;
        } else {
            return null;
        }
    }

    private File getFileFromCacheDir(String url) {

        // Files are named by the decimal url.hashCode(), which can be negative, and two URLs may
        // share a name.
        String filename = String.valueOf(url.hashCode());
        File f=new File(cacheDir, filename);
        if (f.exists()) {
            return f;
        } else {
            return null;
        }

    }
}
