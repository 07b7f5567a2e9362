/*
 * Models one article as both a Gson-read JSON item and a Sugar ORM record, where @Ignore marks
 * link, image and share fields that live in memory but are not stored in the table. Setters for
 * the title, description and published date do extra work: they strip HTML, or derive
 * createdAtDate and a relative age label. Three getters choose a URL by walking a fixed order of
 * fallback fields and adding an http scheme when none is present, picking mobile or AMP variants
 * from flags or a SettingsStore.
 */
package com.dorrodor.highfi.jsonmodeling;

import android.text.Html;

import com.orm.dsl.Ignore;

import com.dorrodor.highfi.MyApplication;
import com.dorrodor.highfi.SettingsStore;
import com.dorrodor.highfi.StringIds;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Entry extends SugarRecord {
    @Expose
    private String author;
    @Expose
    private String title;
    @Expose
    private String shortDescription;
    /**
     * The JSON key is publishedDateJS. Gson writes this field by reflection, so setPublishedDate,
     * and with it createdAtDate, only runs when it is called directly.
     */
    @Expose
    @SerializedName("publishedDateJS")
    private String publishedDate;
    @Expose
    private Integer articleID;
    @Expose
    private Integer sectionID;
    @Expose
    @Ignore
    private String link;
    @Expose
    @Ignore
    private String mobileLink;
    @Expose
    private String originalURL;
    @Expose
    private String originalMobileURL;
    @Expose
    @Ignore
    private String favicon;
    /**
     * Stored in the table, unlike favicon, which getPicture falls back to; a stored entry with no
     * picture therefore gets null from getPicture.
     */
    @Expose
    private String picture;
    @Expose
    @Ignore
    private String shareURL;
    @Expose
    @Ignore
    private String mobileShareURL;
    @Expose
    @Ignore
    private String ampURL;

    @Expose
    @Ignore
    private String clickTrackingLink;
    @Expose
    @Ignore
    private String originalPicture;
    private boolean isVisited = false;

    private Date createdAtDate;
    private String createdAtTitle;
    @Expose
    private Boolean highlight;
    private Boolean dateVisibility;
    private boolean isAd = false;
    private boolean isSelected = false;
    private boolean isFavorite = false;

    /**
     * Appends the UTF-8 URL-encoded device id to link and mobileLink as a deviceID parameter. The
     * contains check means repeated calls add it only once, and null or empty links are skipped.
     * If encoding throws, neither link changes.
     */
    public void AddDeviceIdToLinks(String deviceID) {
        String deviceIDParam;
        try {
            deviceIDParam = URLEncoder.encode(deviceID, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        if (this.mobileLink != null && !this.mobileLink.isEmpty() && !this.mobileLink.contains("deviceID=")) {
            // The parameter is joined with '&', so the link is expected to carry a query string
            // already.
            this.mobileLink += "&deviceID=" + deviceIDParam;
        }
        if (this.link != null && !this.link.isEmpty() && !this.link.contains("deviceID=")) {
            this.link += "&deviceID=" + deviceIDParam;
        }
    }

    public String getAmpURL() {
        return this.ampURL;
    }

    public Integer getArticleID() {
        return this.articleID;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getClickTrackingLink() {
        return this.clickTrackingLink;
    }

    public Date getCreatedAtDate() {
        return this.createdAtDate;
    }

    public String getCreatedAtTitle() {
        return this.createdAtTitle;
    }

    /**
     * Builds an age label relative to the current time; date must not be null. For example, a date
     * 20 minutes ago falls in the under-an-hour branch past 15 minutes, giving "< 30" plus the
     * uppercased minutes unit.
     */
    public String getDateTitleString(Date date) {
        Date currentDate = new Date();
        // A date in the future gives a negative difference and lands in the under-five-minutes
        // case.
        double diffInMilliSec = (double) (currentDate.getTime() - date.getTime());
        double diffInMinutes = diffInMilliSec / 60000.0d;
        double diffInHours = diffInMilliSec / 3600000.0d;

        // Hours are rounded up by adding one and truncating: 5 h 10 m gives (int) 6.17 = 6, so the
        // label is "< 6" with the hour unit, and exactly 3 h gives "< 4".
        if (diffInHours < 1) {
            // under an hour
            if (diffInMinutes < 5) {
                // less than 5 minutes
                return MyApplication.getStringResource(StringIds.justNowText).toUpperCase(Locale.getDefault());
            } else if (diffInMinutes < 15) {
                // less than 15 minutes
                return "< 15 " + MyApplication.getStringResource(StringIds.minutesUnit).toUpperCase(Locale.getDefault());
            } else if (diffInMinutes < 30) {
                // less than 30 minutes
                return "< 30 " + MyApplication.getStringResource(StringIds.minutesUnit).toUpperCase(Locale.getDefault());
            } else if (diffInMinutes < 45) {
                // less than 45 minutes
                return "< 45 " + MyApplication.getStringResource(StringIds.minutesUnit).toUpperCase(Locale.getDefault());
            } else {
                // < 1 hour
                return "< 1 " + MyApplication.getStringResource(StringIds.hourUnit).toUpperCase(Locale.getDefault());
            }
        } else if (diffInHours < 24) {
            // within 24 hours
            return "< " + ((int) (diffInHours + 1.0d)) + " " + MyApplication.getStringResource(StringIds.hourUnit).toUpperCase(Locale.getDefault());
        } else {
            // From 24 hours on, the label is just the date in the default locale's default date
            // style.
            return DateFormat.getDateInstance().format(date);
        }
    }

    public Boolean getDateVisibility() {
        return this.dateVisibility;
    }

    public String getFavicon() {
        return this.favicon;
    }

    public Boolean getHighlight() {
        return this.highlight;
    }

    public String getLink() {
        return this.link;
    }

    public String getMobileLink() {
        return this.mobileLink;
    }

    public String getMobileShareURL() {
        return this.mobileShareURL;
    }

    public String getOriginalMobileURL() {
        return this.originalMobileURL;
    }

    public String getOriginalPicture() {
        return this.originalPicture;
    }

    public String getOriginalURL() {
        return this.originalURL;
    }

    /**
     * An empty picture counts as missing, so it also falls back to favicon.
     */
    public String getPicture() {
        return (this.picture == null || this.picture.isEmpty()) ? this.favicon : this.picture;
    }

    public String getPreferredShareUrl(SettingsStore settingsStore) {
        String articleUrl;
        if (settingsStore.isUseMobileUrl()) {
            articleUrl = getMobileShareURL();
            if (articleUrl != null && !articleUrl.isEmpty()) {
                return articleUrl;
            }
        }
        articleUrl = getShareURL();
        if (articleUrl != null && !articleUrl.isEmpty()) {
            return articleUrl;
        }
        articleUrl = getOriginalMobileURL();
        if (articleUrl == null || articleUrl.isEmpty()) {
            articleUrl = getOriginalURL();
        }
        if (articleUrl.startsWith("https://") || articleUrl.startsWith("http://")) {
            return articleUrl;
        }
        return "http://" + articleUrl;
    }

    // preferAmp - use AMP link if available
    // preferMobile - use mobile link if available
    public String getPreferredUrl(boolean preferMobile, boolean preferAmp) {
        String articleUrl = null;
        if (preferMobile) {
            if (preferAmp) {
                articleUrl = getAmpURL();
            }
            if (articleUrl == null || articleUrl.isEmpty()) {
                articleUrl = getOriginalMobileURL();
            }
        }
        if (articleUrl == null || articleUrl.isEmpty()) {
            articleUrl = getOriginalURL();
        }
        if (articleUrl == null || articleUrl.isEmpty()) {
            articleUrl = getLink();
        }
        if (articleUrl == null || articleUrl.startsWith("https://") || articleUrl.startsWith("http://")) {
            return articleUrl;
        }
        return "http://" + articleUrl;
    }

    public String getPublishedDate() {
        return this.publishedDate;
    }

    public Integer getSectionID() {
        return this.sectionID;
    }

    public String getShareURL() {
        return this.shareURL;
    }

    public String getShortDescription() {
        return this.shortDescription;
    }

    public Integer getSourceID() {
        return this.sourceID;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTrackerUrl(SettingsStore settingsStore) {
        try {
            String urlToUse = getClickTrackingLink();
            if (urlToUse != null && !urlToUse.isEmpty()) {
                return urlToUse;
            }
            if (settingsStore.isUseMobileUrl()) {
                urlToUse = getMobileLink();
            }
            if (urlToUse == null || urlToUse.length() == 0) {
                urlToUse = getLink();
            }
            if (urlToUse.startsWith("https://") || urlToUse.startsWith("http://")) {
                return urlToUse;
            }
            return "http://" + urlToUse;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isAd() {
        return this.isAd;
    }

    public boolean isFavorite() {
        return this.isFavorite;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public boolean isVisited() {
        return this.isVisited;
    }

    public void setAd(boolean ad) {
        this.isAd = ad;
    }

    public void setAmpURL(String ampURL) {
        this.ampURL = ampURL;
    }

    public void setArticleID(Integer articleID) {
        this.articleID = articleID;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setClickTrackingLink(String clickTrackingLink) {
        this.clickTrackingLink = clickTrackingLink;
    }

    /**
     * Also caches the label computed at this moment, so createdAtTitle stays the same as time
     * passes until the date is set again.
     */
    public void setCreatedAtDate(Date date) {
        this.createdAtDate = date;
        this.createdAtTitle = getDateTitleString(date);
    }

    public void setCreatedAtTitle(String createdAtTitle) {
        this.createdAtTitle = createdAtTitle;
    }

    public void setDateVisibility(Boolean dateVisibility) {
        this.dateVisibility = dateVisibility;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public void setFavorite(boolean favorite) {
        this.isFavorite = favorite;
    }

    public void setHighlight(Boolean highlight) {
        this.highlight = highlight;
    }
    public void setLink(String link) {
        this.link = link;
    }

    public void setMobileLink(String mobileLink) {
        this.mobileLink = mobileLink;
    }

    public void setMobileShareURL(String mobileShareURL) {
        this.mobileShareURL = mobileShareURL;
    }

    public void setOriginalMobileURL(String originalMobileURL) {
        this.originalMobileURL = originalMobileURL;
    }

    public void setOriginalPicture(String picture) {
        this.originalPicture = picture;
    }

    public void setOriginalURL(String url) {
        this.originalURL = url;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setPublishedDate(String publishedDate) {
        // Uses the same UTC millisecond pattern as Category. On a parse failure, createdAtDate and
        // createdAtTitle keep their old values, but the raw string is still stored.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        try {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            setCreatedAtDate(simpleDateFormat.parse(publishedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.publishedDate = publishedDate;
    }

    public void setSectionID(Integer sectionID) {
        this.sectionID = sectionID;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public void setShareURL(String shareURL) {
        this.shareURL = shareURL;
    }

    /**
     * HTML is rendered to plain text, with tags removed and entities decoded; null or empty input
     * is ignored and the previous description kept.
     */
    public void setShortDescription(String description) {
        if (description != null && !description.isEmpty()) {
            this.shortDescription = Html.fromHtml(description).toString();
        }
    }

    public void setSourceID(Integer sourceID) {
        this.sourceID = sourceID;
    }

    /**
     * Same HTML stripping as the description; null or empty input leaves the old title in place.
     */
    public void setTitle(String title) {
        if (title != null && !title.isEmpty()) {
            this.title = Html.fromHtml(title).toString();
        }
    }

    public void setVisited(boolean visited) {
        this.isVisited = visited;
    }

    @Expose
    @Ignore
    private Integer sourceID;
}
