package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;

/**
 * Gson model of the entries response data; the "feed" key fills feed, which stays null when the
 * key is absent.
 */
public class EntryResponseData
{
   @Expose private Feed feed;

   //////////////////////////////////////////////////////////////

   public Feed getFeed()
   {
      return feed;
   }
}
