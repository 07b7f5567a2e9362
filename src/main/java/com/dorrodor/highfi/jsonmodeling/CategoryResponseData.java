package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson model of the categories response data; the "categories" key fills categories, which stays
 * null when the key is absent.
 */
public class CategoryResponseData
{
   @Expose private List<Category> categories;

   //////////////////////////////////////////////////////////////

   public List<Category> getCategories()
   {
      return categories;
   }
}
