package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson model of the feed that holds the entries; the "entries" key fills entries, which stays null
 * when the key is absent.
 */
public class Feed
{
   @Expose private List<Entry> entries;

   //////////////////////////////////////////////////////////////

   public List<Entry> getEntries()
   {
      return entries;
   }
}
