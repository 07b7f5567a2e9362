package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson model of the news sources response data; the "newsSources" key fills newsSources, which
 * stays null when the key is absent.
 */
public class SourceResponseData
{
   @Expose private List<NewsSource> newsSources;

   //////////////////////////////////////////////////////////////

   public List<NewsSource> getNewsSources()
   {
      return newsSources;
   }
}
