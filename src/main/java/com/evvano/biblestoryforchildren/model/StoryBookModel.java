package com.evvano.biblestoryforchildren.model;

import java.util.List;

/**
 * One answer of the story list: the total the server reports and the stories it sent.
 */
public class StoryBookModel {

   private int total;
   private List<StoryModel> data;

   public int getTotal() {
      return total;
   }

   public void setTotal(int total) {
      this.total = total;
   }

   public List<StoryModel> getData() {
      return data;
   }

   public void setData(List<StoryModel> data) {
      this.data = data;
   }
}
