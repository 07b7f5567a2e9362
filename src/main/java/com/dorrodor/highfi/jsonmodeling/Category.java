/*
 * Models one category node read by Gson: a depth and a parent section id place it in a tree, and
 * an optional expiry time is kept both as the raw string and as a UTC Date parsed lazily. Fields
 * without @Expose are client-side state. isAvailabilityExpired reads the expiry through
 * getAvailableUntilDate, which parses the string on first use, and toString indents the title by
 * depth.
 */
package com.dorrodor.highfi.jsonmodeling;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Category {
    @Expose
    private Integer depth;
    @Expose
    private boolean highlight;
    @Expose
    private String htmlFilename;
    @Expose
    private Integer parentSectionID;
    @Expose
    private Integer sectionID;
    @Expose
    private String title;
    @Expose
    private String availableUntil;

    private String domainToUse;
    private boolean selectedAsFavorite;
    private Date availableUntilDate;

    public String getAvailableUntil() {
        return this.availableUntil;
    }

    public Date getAvailableUntilDate() {
        // Gson fills availableUntil by reflection without calling the setter, so the Date is built
        // here on first access; if parsing fails it stays null and parsing is retried on each
        // call.
        if (this.availableUntilDate == null && this.availableUntil != null) {
            setAvailableUntil(this.availableUntil);
        }
        return this.availableUntilDate;
    }

    public Integer getDepth() {
        return this.depth;
    }

    public String getDomainToUse() {
        return this.domainToUse;
    }

    public String getHtmlFilename() {
        return this.htmlFilename;
    }

    public Integer getParentSectionID() {
        return this.parentSectionID;
    }

    public Integer getSectionID() {
        return this.sectionID;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isAvailabilityExpired() {
        Date date = new Date();
        Date availableUntilDate = getAvailableUntilDate();
        // A missing or unparsable expiry counts as never expired.
        return availableUntilDate != null ? availableUntilDate.before(date) : false;
    }

    public boolean isHighlight() {
        return this.highlight;
    }

    public boolean isSelectedAsFavorite() {
        return this.selectedAsFavorite;
    }

    public void setAvailableUntil(String availableUntil) {
        // Expects millisecond precision, read as UTC. Trailing text such as a zone suffix is
        // ignored, but a value without milliseconds fails to parse, which leaves
        // availableUntilDate unchanged while the raw string is still stored.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        try {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.availableUntilDate = simpleDateFormat.parse(availableUntil);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.availableUntil = availableUntil;
    }

    public void setAvailableUntilDate(Date date) {
        this.availableUntilDate = date;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }

    public void setDomainToUse(String domainToUse) {
        this.domainToUse = domainToUse;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public void setHtmlFilename(String htmlFilename) {
        this.htmlFilename = htmlFilename;
    }

    public void setParentSectionID(Integer parentSectionID) {
        this.parentSectionID = parentSectionID;
    }

    public void setSectionID(Integer sectionID) {
        this.sectionID = sectionID;
    }

    public void setSelectedAsFavorite(boolean selectedAsFavorite) {
        this.selectedAsFavorite = selectedAsFavorite;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (this.depth != null) {
            // Adds three spaces for each level beyond the first: depth 3 gives six spaces before
            // the title, and a depth of 1, 0 or null gives none.
            for (int i = 1; i < this.depth.intValue(); i++) {
                stringBuilder.append("   ");
            }
        }
        stringBuilder.append(this.title);
        return stringBuilder.toString();
    }
}
