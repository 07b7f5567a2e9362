/*
 * Gson model for one news source, mapping the JSON keys "sourceID" and "sourceName" onto fields
 * with plain getters and setters.
 */
package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewsSource
{
   /**
    * Integer rather than int, so a missing or null "sourceID" stays null instead of 0, and callers
    * that unbox it must check first.
    */
   @SerializedName("sourceID")
   @Expose private Integer sourceID;
   @SerializedName("sourceName")
   @Expose private String sourceName;

   //////////////////////////////////////////////////////////////

   public Integer getSourceID()
   {
      return sourceID;
   }

   //////////////////////////////////////////////////////////////

   public String getSourceName()
   {
      return sourceName;
   }

   //////////////////////////////////////////////////////////////

   public void setSourceID(Integer sourceID)
   {
      this.sourceID = sourceID;
   }

   //////////////////////////////////////////////////////////////

   public void setSourceName(String sourceName)
   {
      this.sourceName = sourceName;
   }
}
