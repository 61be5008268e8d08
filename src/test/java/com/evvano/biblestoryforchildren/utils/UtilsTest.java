/*
 * Tests the app's helper utilities under Robolectric, which supplies the Android context, URI
 * parsing, storage state and toast record that these helpers need on the JVM. It covers token
 * hashing, file-name encoding round trips, parsing of story-list and story-detail answers, photo
 * orientation lookup and cache clearing. Each test builds its own input, so they share no state
 * and need no order.
 */
package com.evvano.biblestoryforchildren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.evvano.biblestoryforchildren.model.StoryBookModel;
import com.evvano.biblestoryforchildren.model.StoryContentModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void tokensAreTheLowercaseHexMd5() {
        // Known MD5 vectors: the helper must write two lowercase hex digits per byte, keeping the
        // zero bytes that the empty-string digest holds.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMD5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.getMD5(""));
    }

    @Test
    public void encodedFileNamesDecodeAndGarbageDecodesToNothing() {
        String encoded = Encoder.Encrypt("slide_1.png");
        assertEquals("slide_1.png", Encoder.Decrypt(encoded));
        // Line breaks, as a wrapping encoder writes them, are passed over.
        assertEquals("slide_1.png", Encoder.Decrypt(encoded.substring(0, 8) + "\r\n" + encoded.substring(8)));
        // Malformed input gives the empty string, not an exception.
        assertEquals("", Encoder.Decrypt("not base64!"));
    }

    @Test
    public void oneBadStoryDropsTheWholeList() throws Exception {
        // The second story's id is text where a number is expected, so parsing that item fails.
        JSONObject answer = new JSONObject("{\"total\":2,\"data\":[{\"id\":1,\"title\":\"A\"},{\"id\":\"x\"}]}");
        StoryBookModel book = JSONParseUtils.parseJSONStoryBook(null, answer, false);
        assertEquals(2, book.getTotal());
        // The total of 2 is kept, but the failure empties the whole list to null rather than
        // leaving the one good story.
        assertNull(book.getData());
    }

    @Test
    public void pagesTakeTheBaseUrlOfTheirAnswer() throws Exception {
        JSONObject inline = new JSONObject("{\"total\":1,\"data\":[{\"base_url\":\"http://h/s\",\"contents\":[{\"page\":1,\"slide\":\"a\"}]}]}");
        // Inline pages get their story's base_url.
        assertEquals("http://h/s", JSONParseUtils.parseJSONStoryBook(null, inline, false).getData().get(0).getContents()[0].getBaseUrl());

        JSONObject detail = new JSONObject("{\"base_url\":\"http://h/d\",\"data\":[{\"page\":1},{\"page\":2}]}");
        StoryContentModel[] pages = JSONParseUtils.parseJSONStoryBookDetail(null, "http://h/old", detail, false);
        assertEquals(2, pages.length);
        // Checking the second page shows that every page gets it, not only the first.
        assertEquals("http://h/d", pages[1].getBaseUrl());
    }

    @Test
    public void aPhotoTheResolverCannotQueryHasNoOrientation() {
        // No provider answers this authority, so the lookup finds nothing and -1 comes back.
        assertEquals(-1, Utils.getOrientation(RuntimeEnvironment.getApplication(), Uri.parse("content://nothing/1")));
    }

    @Test
    public void clearingACacheFolderThatCannotBeListedStillEnds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Storage must report mounted for the cache folder under it to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A plain file where the folder should be lists as null, as an unreadable folder does.
        new File(Environment.getExternalStorageDirectory(), "BibleStoriesForChildren").createNewFile();

        // Listing a plain file gives null, and the call must still return and show its toast.
        Utils.clearCache(context);
        assertEquals("Cache has been cleared", ShadowToast.getTextOfLatestToast());
    }
}
