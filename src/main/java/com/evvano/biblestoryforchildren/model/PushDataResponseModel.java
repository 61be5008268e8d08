/*
 * Holds one push message and carries it between Android components as a Parcelable. The integer
 * constants fall into three separate ranges: 10000–10010 for message kinds, 1000–1002 for
 * version-update actions, and 2000–2001 for notification text formats. A Parcel stores no field
 * names, so writeToParcel and readFromParcel must move the same fields in the same order with the
 * same types. readFromParcel is reached only through the private Parcel constructor, which CREATOR
 * calls.
 */
package com.evvano.biblestoryforchildren.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PushDataResponseModel implements Parcelable {
   
   public static final int MESSAGE_PROFILE_UPDATE = 10000;
   public static final int MESSAGE_SYNC_BOOKMARK = 10001;
   public static final int MESSAGE_RELOAD_DAILY_DEVOTIONAL = 10002;
   public static final int MESSAGE_RELOAD_VOTD = 10003;
   public static final int MESSAGE_NEW_BOOKMARK = 10004;
   public static final int MESSAGE_NEW_DAILY_DEVOTIONAL = 10005;
   public static final int MESSAGE_NEW_VOTD = 10006;
   public static final int MESSAGE_SET_FONT = 10007;
   public static final int MESSAGE_SET_LANGUAGE = 10008;
   public static final int MESSAGE_CHANGE_NOTIFICATION = 10009;
   public static final int MESSAGE_RELOAD_SHERMON_NOTE = 10010;
   
   public static final int DOWNLOAD_NEW_VERSION_FORCE = 1000;
   public static final int DOWNLOAD_NEW_VERSION = 1001;
   public static final int CANCEL_NEW_VERSION = 1002;
   
   public static final int NOTIFICATION_PLAIN_TEXT = 2000;
   public static final int NOTIFICATION_HTML_TEXT = 2001;
   
   public int message_id;
   public String title;
   public String image_url;
   public String message;
   public String content;
   public String data;
   public String username;
   public int status_read;
   public long timestamp;
   
   /**
    * status_read and timestamp are not set here and stay 0, so an object built this way and then
    * parcelled carries those zeros through the round trip.
    */
   public PushDataResponseModel(int message_id, String title, String image_url,
         String message, String content, String data, String username) {
      this.message_id = message_id;
      this.title = title;
      this.image_url = image_url;
      this.message = message;
      this.content = content;
      this.data = data;
      this.username = username;
   }
   
   /**
    * Every field keeps its Java default (0 or null); the fields are public, so callers fill them
    * in directly.
    */
   public PushDataResponseModel() {
   }
   
   private PushDataResponseModel(Parcel in) {
      readFromParcel(in);
   }
   
   /* (non-Javadoc)
    * @see android.os.Parcelable#describeContents()
    */
   @Override
   public int describeContents() {
      // 0 means no special objects such as file descriptors are written into the parcel.
      return 0;
   }
   
   /* (non-Javadoc)
    * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
    */
   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeInt(message_id);
      out.writeString(title);
      out.writeString(image_url);
      out.writeString(message);
      out.writeString(content);
      out.writeString(data);
      out.writeString(username);
      out.writeInt(status_read);
      out.writeLong(timestamp);
   }
   
   /**
    * Reads in exactly the sequence writeToParcel wrote: one int, six strings, one int, one long. A
    * new field must go at the same position in both methods, or every later value is read from the
    * wrong offset.
    */
   private void readFromParcel(Parcel in) {
      message_id = in.readInt();
      title = in.readString();
      image_url = in.readString();
      message = in.readString();
      content = in.readString();
      data = in.readString();
      username = in.readString();
      status_read = in.readInt();
      timestamp = in.readLong();
   }
   
   /* (non-Javadoc)
    * @see android.os.Parcelable.Creator<PushDataResponseModel>()
    */
   public static final Parcelable.Creator<PushDataResponseModel> CREATOR = new Parcelable.Creator<PushDataResponseModel>() {
      // Android looks up the public static CREATOR field by name to rebuild the object, and this
      // delegates to the private Parcel constructor.
      @Override
      public PushDataResponseModel createFromParcel(Parcel in) {
         return new PushDataResponseModel(in);
      }

      @Override
      public PushDataResponseModel[] newArray(int size) {
         return new PushDataResponseModel[size];
      }
      
   };
}
