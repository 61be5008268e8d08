/*
 * Carries a version-update action with its title and message; the action codes 1000–1002 match the
 * same-named constants in PushDataResponseModel.
 */
package com.evvano.biblestoryforchildren.model;

public class StickyUpdateApp {
   public static final int DOWNLOAD_NEW_VERSION_FORCE = 1000;
   public static final int DOWNLOAD_NEW_VERSION = 1001;
   public static final int CANCEL_NEW_VERSION = 1002;

   public int action;
   public String title;
   public String message;
   
   public StickyUpdateApp(int action, String title, String message) {
      this.action = action;
      this.title = title;
      this.message = message;
   }
}
