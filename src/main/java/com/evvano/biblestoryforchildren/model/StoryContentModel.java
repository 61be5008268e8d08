/*
 * Models one page of a story and passes it between Android components as a Parcelable; StoryModel
 * parcels an array of these as its contents. The slide, sound, slideFile and soundFile getters
 * turn null into an empty string, while getBaseUrl returns the stored value, including null.
 * writeToParcel and readFromParcel must keep the same field order.
 */
package com.evvano.biblestoryforchildren.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StoryContentModel implements Parcelable {
   private int idLocal;
   private int story_id;
   private int page;
   private String slide;
   private String sound;
   private String base_url;
   private String slideFile;
   private String soundFile;

   public StoryContentModel() {

   }

   private StoryContentModel(Parcel in) {
      readFromParcel(in);
   }

   public int getIdLocal() {
      return idLocal;
   }

   public void setIdLocal(int idLocal) {
      this.idLocal = idLocal;
   }

   public int getStoryId() {
      return story_id;
   }

   public void setStoryId(int story_id) {
      this.story_id = story_id;
   }

   public int getPage() {
      return page;
   }

   public void setPage(int page) {
      this.page = page;
   }

   /**
    * Returns "" instead of null, so callers can check length or concatenate without a null check.
    */
   public String getSlide() {
      return (slide == null ? "" : slide);
   }

   public void setSlide(String slide) {
      this.slide = slide;
   }

   public String getSound() {
      return (sound == null ? "" : sound);
   }

   public void setSound(String sound) {
      this.sound = sound;
   }

   /**
    * Unlike the other string getters, this can return null.
    */
   public String getBaseUrl() {
      return base_url;
   }

   public void setBaseUrl(String base_url) {
      this.base_url = base_url;
   }

   public String getSlideFile() {
      return (slideFile == null ? "" : slideFile);
   }

   public void setSlideFile(String slideFile) {
      this.slideFile = slideFile;
   }

   public String getSoundFile() {
      return (soundFile == null ? "" : soundFile);
   }

   public void setSoundFile(String soundFile) {
      this.soundFile = soundFile;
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
      // Three ints and then five strings, in the exact order readFromParcel reads them back.
      out.writeInt(idLocal);
      out.writeInt(story_id);
      out.writeInt(page);
      out.writeString(slide);
      out.writeString(sound);
      out.writeString(base_url);
      out.writeString(slideFile);
      out.writeString(soundFile);
   }

   /**
    * writeString and readString keep null values, so a null slide or sound survives the round trip
    * and only the getters turn it into "".
    */
   private void readFromParcel(Parcel in) {
      idLocal = in.readInt();
      story_id = in.readInt();
      page = in.readInt();
      slide = in.readString();
      sound = in.readString();
      base_url = in.readString();
      slideFile = in.readString();
      soundFile = in.readString();
   }

   /*
    * (non-Javadoc)
    * @see android.os.Parcelable.Creator<StoryContentModel>()
    */
   public static final Parcelable.Creator<StoryContentModel> CREATOR = new Parcelable.Creator<StoryContentModel>() {
      // Android finds CREATOR by name to unparcel; it calls the private Parcel constructor, which
      // runs readFromParcel.
      @Override
      public StoryContentModel createFromParcel(Parcel in) {
         return new StoryContentModel(in);
      }

      @Override
      public StoryContentModel[] newArray(int size) {
         return new StoryContentModel[size];
      }

   };

}
