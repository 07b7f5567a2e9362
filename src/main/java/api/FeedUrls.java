package api;

import android.text.TextUtils;

import com.dorrodor.highfi.SettingsStore;
import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

/**
 * Feed URLs outside the lists, such as a widget's.
 */
public abstract class FeedUrls {
    /**
     * The first page of a category's feed, built as ViewData builds it for the lists: hidden
     * sections go only into latest and popular feeds.
     */
    public static String forCategory(Category category, SettingsStore settings) {
        String url = "https://en.news.example/";
        if (!category.getDomainToUse().isEmpty()) {
            url = "https://" + category.getDomainToUse() + "/";
        }
        url += category.getHtmlFilename();
        Set<String> hidden = settings.getFilteredCategories();
        if ((!ViewData.IsAnyPopularCategory(category.getSectionID()) && !ViewData.IsAnyLatestCategory(category.getSectionID())) || hidden == null || hidden.isEmpty()) {
            url += "/json-private?t=123";
        } else {
            url += "/json-private?jsonHideSections=" + TextUtils.join(",", hidden);
        }
        try {
            url += "&deviceID=" + URLEncoder.encode(settings.getUniqueId(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }
}
