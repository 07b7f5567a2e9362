/*
 * Top-level Gson model for an entry response; its single field holds the parsed response data.
 */
package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;

public class EntryJSON {
    @Expose
    private EntryResponseData responseData;

    public EntryResponseData getResponseData() {
        return this.responseData;
    }

    public void setResponseData(EntryResponseData responseData) {
        this.responseData = responseData;
    }
}
