/*
 * Plain push-message holder; username starts as empty, never null by default.
 */
package com.evvano.biblestoryforchildren.model;

public class PushMessage {
   public int message_id;
   public String message;
   public String alert;
   public String username = "";
}
