/*
 * Top-level Gson model for a category response; its single field holds the parsed response data.
 */
package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;

public class CategoriesJSON {
    @Expose
    private CategoryResponseData responseData;

    public CategoryResponseData getResponseData() {
        return responseData;
    }

    public void setResponseData(CategoryResponseData responseData) {
        this.responseData = responseData;
    }
}
