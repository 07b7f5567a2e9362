/*
 * Holds the state of one tab: its category, title, list of entries and a loading flag. The flag is
 * volatile, so a change made on one thread is seen by others. getItems locks the instance but
 * returns the live list, so every caller shares and mutates the same ArrayList.
 */
package com.dorrodor.highfi.jsonmodeling;

import java.util.ArrayList;

public class TabItem
{
   private Category category;
   private String title;
   private volatile boolean isLoading;
   /**
    * Starts as an empty list, so getItems returns null only after setItems is passed null.
    */
   private ArrayList<Entry> items = new ArrayList<>();

   //////////////////////////////////////////////////////////////

   public Category getCategory()
   {
      return category;
   }

   //////////////////////////////////////////////////////////////

   public ArrayList<Entry> getItems()
   {
      synchronized (this)
      {
         return items;
      }
   }

   //////////////////////////////////////////////////////////////

   public String getTitle()
   {
      return title;
   }

   //////////////////////////////////////////////////////////////

   public boolean isLoading()
   {
      return isLoading;
   }

   //////////////////////////////////////////////////////////////

   public void setCategory(Category category)
   {
      this.category = category;
   }

   //////////////////////////////////////////////////////////////

   public void setItems(ArrayList<Entry> items)
   {
      this.items = items;
   }

   //////////////////////////////////////////////////////////////

   public void setLoading(boolean loading)
   {
      isLoading = loading;
   }

   //////////////////////////////////////////////////////////////

   public void setTitle(String title)
   {
      this.title = title;
   }
}
