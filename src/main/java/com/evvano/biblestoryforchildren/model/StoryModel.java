/*
 * Models one story, with its metadata and an array of StoryContentModel pages, and passes it
 * between Android components as a Parcelable. The pages are written as a nested parcelable array
 * after the eight scalar fields. Reading must therefore restore the scalars first and then rebuild
 * the array with StoryContentModel's class loader. The title, description and image URL getters
 * turn null into an empty string. Background music, base URL, language code and contents are
 * returned as stored and may be null.
 */
package com.evvano.biblestoryforchildren.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class StoryModel implements Parcelable {

   private int idLocal;
   private int id;
   private String title;
   private String description;
   private String image_url;
   private String background_music;
   private String base_url;
   private String language_code;
   /**
    * Both null and an empty array survive parcelling; getContents returns this same array, so a
    * caller that edits it changes this model.
    */
   private StoryContentModel[] contents;

   public StoryModel() {

   }

   private StoryModel(Parcel in) {
      readFromParcel(in);
   }

   public int getIdLocal() {
      return idLocal;
   }

   public void setIdLocal(int idLocal) {
      this.idLocal = idLocal;
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getTitle() {
      return (title == null ? "" : title);
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getDescription() {
      return (description == null ? "" : description);
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getImageUrl() {
      return (image_url == null ? "" : image_url);
   }

   public void setImageUrl(String image_url) {
      this.image_url = image_url;
   }

   public String getBackgroundMusic() {
      return background_music;
   }

   public void setBackgroundMusic(String background_music) {
      this.background_music = background_music;
   }

   public String getBaseUrl() {
      return base_url;
   }

   public void setBaseUrl(String base_url) {
      this.base_url = base_url;
   }

   public String getLanguageCode() {
      return language_code;
   }

   public void setLanguageCode(String language_code) {
      this.language_code = language_code;
   }

   public StoryContentModel[] getContents() {
      return contents;
   }

   public void setContents(StoryContentModel[] contents) {
      this.contents = contents;
   }

   /*
    * (non-Javadoc)
    * @see android.os.Parcelable#describeContents()
    */
   @Override
   public int describeContents() {
      return 0;
   }

   /*
    * (non-Javadoc)
    * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
    */
   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeInt(idLocal);
      out.writeInt(id);
      out.writeString(title);
      out.writeString(description);
      out.writeString(image_url);
      out.writeString(background_music);
      out.writeString(base_url);
      out.writeString(language_code);
      // writeParcelableArray records each element's class name before its data, which is why the
      // reader must pass a class loader that can find StoryContentModel.
      out.writeParcelableArray(contents, flags);
   }

   private void readFromParcel(Parcel in) {
      idLocal = in.readInt();
      id = in.readInt();
      title = in.readString();
      description = in.readString();
      image_url = in.readString();
      background_music = in.readString();
      base_url = in.readString();
      language_code = in.readString();
      // readParcelableArray returns a Parcelable[], so copy into the typed array
      Parcelable[] parcelables = in
            .readParcelableArray(StoryContentModel.class.getClassLoader());
      // A direct cast of Parcelable[] to StoryContentModel[] would throw ClassCastException; for
      // example, a 3-page story comes back as Parcelable[3] and is copied element by element into
      // a new StoryContentModel[3].
      contents = parcelables == null ? null
            : Arrays.copyOf(parcelables, parcelables.length, StoryContentModel[].class);
   }

   /*
    * (non-Javadoc)
    * @see android.os.Parcelable.Creator<StoryModel>()
    */
   public static final Parcelable.Creator<StoryModel> CREATOR = new Parcelable.Creator<StoryModel>() {
      // Android finds CREATOR by name to unparcel; it calls the private Parcel constructor, which
      // runs readFromParcel.
      @Override
      public StoryModel createFromParcel(Parcel in) {
         return new StoryModel(in);
      }

      @Override
      public StoryModel[] newArray(int size) {
         return new StoryModel[size];
      }

   };

}
