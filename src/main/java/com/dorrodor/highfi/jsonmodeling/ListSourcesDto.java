/*
 * Gson model for a JSON object whose "responseData" key holds a SourceResponseData; @Expose
 * matters when the Gson instance is built to read only exposed fields.
 */
package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListSourcesDto
{
   @SerializedName("responseData")
   @Expose private SourceResponseData responseData;

   //////////////////////////////////////////////////////////////

   public SourceResponseData getResponseData()
   {
      return responseData;
   }

   //////////////////////////////////////////////////////////////

   public void setResponseData(SourceResponseData responseData)
   {
      this.responseData = responseData;
   }
}
