package com.evvano.biblestoryforchildren.model;

/**
 * One cell of the home shelf: the story's local id, its texts and its cover address.
 */
public class IconSection {

   public int id;
   public String title;
   public String description;
   public String image_url;

   public IconSection(int id, String title, String description, String image_url) {
      this.id = id;
      this.title = title;
      this.description = description;
      this.image_url = image_url;
   }
}
