package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson model of the supported-languages response data; the "supportedLanguages" key fills
 * supportedLanguages, which stays null when the key is absent.
 */
public class SupportedLanguageResponseData
{
   @Expose private List<SupportedLanguage> supportedLanguages;

   //////////////////////////////////////////////////////////////

   public List<SupportedLanguage> getSupportedLanguages()
   {
      return supportedLanguages;
   }
}
