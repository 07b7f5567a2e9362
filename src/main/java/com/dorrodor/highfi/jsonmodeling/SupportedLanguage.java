/*
 * Gson model for one language the app can show, holding country, domain, language code and display
 * names read from JSON keys equal to the field names. Only getUseToRetrieveLists adds logic: it
 * falls back to the language name, lowercased, when its own value is absent or empty.
 */
package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;

import java.util.Locale;

public class SupportedLanguage
{
   @Expose private String country;
   @Expose private String domainToUse;
   @Expose private String language;
   @Expose private String languageCode;
   @Expose private String latestName;
   @Expose private String mostPopularName;
   @Expose private String useToRetrieveLists;

   //////////////////////////////////////////////////////////////

   public String getCountry()
   {
      return country;
   }

   //////////////////////////////////////////////////////////////

   public String getDomainToUse()
   {
      return domainToUse;
   }

   //////////////////////////////////////////////////////////////

   public String getLanguage()
   {
      return language;
   }

   //////////////////////////////////////////////////////////////

   public String getLanguageCode()
   {
      return languageCode;
   }

   //////////////////////////////////////////////////////////////

   public String getLatestName()
   {
      return latestName;
   }

   //////////////////////////////////////////////////////////////

   public String getMostPopularName()
   {
      return mostPopularName;
   }

   //////////////////////////////////////////////////////////////

   public String getUseToRetrieveLists()
   {
      // Null and "" both count as unset; for example, with useToRetrieveLists "" and language
      // "English" the result is "english". In that case language must be non-null, or toLowerCase
      // throws a NullPointerException.
      if (useToRetrieveLists == null || useToRetrieveLists.isEmpty())
      {
         // Lowercased by the root locale, so that the key matches on every device.
         return language.toLowerCase(Locale.ROOT);
      }

      // A non-empty value is returned as given, without lowercasing.
      return useToRetrieveLists;
   }

   //////////////////////////////////////////////////////////////

   public void setCountry(String country)
   {
      this.country = country;
   }

   //////////////////////////////////////////////////////////////

   public void setDomainToUse(String domainToUse)
   {
      this.domainToUse = domainToUse;
   }

   //////////////////////////////////////////////////////////////

   public void setLanguage(String language)
   {
      this.language = language;
   }

   //////////////////////////////////////////////////////////////

   public void setLanguageCode(String languageCode)
   {
      this.languageCode = languageCode;
   }

   //////////////////////////////////////////////////////////////

   public void setLatestName(String latestName)
   {
      this.latestName = latestName;
   }

   //////////////////////////////////////////////////////////////

   public void setMostPopularName(String mostPopularName)
   {
      this.mostPopularName = mostPopularName;
   }

   //////////////////////////////////////////////////////////////

   public void setUseToRetrieveLists(String useToRetrieveLists)
   {
      this.useToRetrieveLists = useToRetrieveLists;
   }
}
