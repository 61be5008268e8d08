/*
 * Turns JSON responses into story models. parseJSONStoryBook reads a "total" count and a "data"
 * array of stories, each with optional fields and an optional "contents" array of pages.
 * parseJSONStoryBookDetail reads a "data" array of pages alone. Both methods copy a base URL onto
 * every page model and skip keys that are absent. On any exception they pass the parse_error
 * string to Utils.notifyTheUserLong when showError is set, and return what they have built instead
 * of throwing.
 */
package com.evvano.biblestoryforchildren.utils;

import android.content.Context;

import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.model.StoryBookModel;
import com.evvano.biblestoryforchildren.model.StoryContentModel;
import com.evvano.biblestoryforchildren.model.StoryModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParseUtils {

    /**
     * Never returns null: a null jsonObject yields an empty StoryBookModel. setData runs only
     * after the whole "data" loop, and setContents only after each story's page loop. So an
     * exception partway through drops the list being built and setData is never called, while a
     * total read earlier stays set.
     */
    public static StoryBookModel parseJSONStoryBook(Context context, JSONObject jsonObject, boolean showError) {
        StoryBookModel storyBookModel = new StoryBookModel();
        try {
            if (jsonObject != null) {
                if (jsonObject.has("total")) {
                    storyBookModel.setTotal(jsonObject.getInt("total"));
                }

                if (jsonObject.has("data")) {
                    List<StoryModel> stories = new ArrayList<StoryModel>();
                    JSONArray jsonDataArray = jsonObject.getJSONArray("data");
                    for(int i = 0; i < jsonDataArray.length(); i++) {

                        JSONObject jsonStory = jsonDataArray.getJSONObject(i);
                        StoryModel storyModel = new StoryModel();

                        if (jsonStory.has("id")) {
                            // getInt and getString throw JSONException when a key is present with
                            // an incompatible value, such as "id": "abc". That aborts the whole
                            // parse through the outer catch, not just this story.
                            storyModel.setId(jsonStory.getInt("id"));
                        }

                        if (jsonStory.has("title")) {
                            storyModel.setTitle(jsonStory.getString("title"));
                        }

                        if (jsonStory.has("description")) {
                            storyModel.setDescription(jsonStory.getString("description"));
                        }

                        if (jsonStory.has("image_url")) {
                            storyModel.setImageUrl(jsonStory.getString("image_url"));
                        }

                        if (jsonStory.has("background_music")) {
                            storyModel.setBackgroundMusic(jsonStory.getString("background_music"));
                        }

                        if (jsonStory.has("base_url")) {
                            storyModel.setBaseUrl(jsonStory.getString("base_url"));
                        }

                        if (jsonStory.has("language_code")) {
                            storyModel.setLanguageCode(jsonStory.getString("language_code"));
                        }

                        if (jsonStory.has("contents")) {
                            List<StoryContentModel> contents = new ArrayList<StoryContentModel>();
                            JSONArray jsonContentArray = jsonStory.getJSONArray("contents");
                            for (int j = 0; j < jsonContentArray.length(); j++) {

                                JSONObject jsonContent = jsonContentArray.getJSONObject(j);
                                StoryContentModel storyContentModel = new StoryContentModel();

                                if (jsonContent.has("page")) {
                                    storyContentModel.setPage(jsonContent.getInt("page"));
                                }

                                if (jsonContent.has("slide")) {
                                    storyContentModel.setSlide(jsonContent.getString("slide"));
                                }

                                if (jsonContent.has("sound")) {
                                    storyContentModel.setSound(jsonContent.getString("sound"));
                                }

                                // Each page inherits the story's base URL. This works because
                                // base_url is read above, before the contents loop; a story
                                // without base_url passes whatever getBaseUrl returns by default.
                                storyContentModel.setBaseUrl(storyModel.getBaseUrl());

                                contents.add(storyContentModel);
                            }
                            // Pages are kept in JSON array order and are not sorted by their page
                            // number.
                            storyModel.setContents(contents.toArray(new StoryContentModel[contents.size()]));
                        }

                        stories.add(storyModel);
                    }
                    storyBookModel.setData(stories);
                }
            }
        } catch (Exception e) {
            if (showError) {
                Utils.notifyTheUserLong(context, context.getString(R.string.parse_error));
            }
        }
        return storyBookModel;
    }

    /**
     * Unlike parseJSONStoryBook, this method adds pages to the list one at a time. After an
     * exception the returned array still holds every page parsed before the failure. A null
     * jsonObject or a missing "data" key gives an empty array, never null.
     */
    public static StoryContentModel[] parseJSONStoryBookDetail(Context context, String baseUrl, JSONObject jsonObject, boolean showError) {
        List<StoryContentModel> contents = new ArrayList<StoryContentModel>();
        try {
            if (jsonObject != null) {
                if (jsonObject.has("base_url")) {
                    // A base_url in the response replaces the caller's baseUrl for every page;
                    // when it is absent, the argument is used as given.
                    baseUrl = jsonObject.getString("base_url");
                }

                if (jsonObject.has("data")) {
                    JSONArray jsonContentArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonContentArray.length(); i++) {

                        JSONObject jsonContent = jsonContentArray.getJSONObject(i);
                        StoryContentModel storyContentItem = new StoryContentModel();

                        if (jsonContent.has("slide")) {
                            storyContentItem.setSlide(jsonContent.getString("slide"));
                        }

                        if (jsonContent.has("page")) {
                            storyContentItem.setPage(jsonContent.getInt("page"));
                        }

                        if (jsonContent.has("sound")) {
                            storyContentItem.setSound(jsonContent.getString("sound"));
                        }

                        storyContentItem.setBaseUrl(baseUrl);

                        contents.add(storyContentItem);

                    }
                }
            }
        } catch (Exception e) {
            if (showError) {
                Utils.notifyTheUserLong(context, context.getString(R.string.parse_error));
            }
        }

        return contents.toArray(new StoryContentModel[contents.size()]);
    }
}
