/*
 * Gson wrapper for a top-level JSON object whose "responseData" key, matched by field name, holds
 * a SupportedLanguageResponseData.
 */
package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;

public class SupportedLanguageJSON
{
   @Expose private SupportedLanguageResponseData responseData;

   //////////////////////////////////////////////////////////////

   public SupportedLanguageResponseData getResponseData()
   {
      return responseData;
   }

   //////////////////////////////////////////////////////////////

   public void setResponseData(SupportedLanguageResponseData responseData)
   {
      this.responseData = responseData;
   }
}
