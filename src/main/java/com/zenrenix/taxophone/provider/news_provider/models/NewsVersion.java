/*
 * Gson model of a news version reply: a top-level version plus entries that each carry a version
 * and an id. getMaxVersion and getMinVersion derive a range from the entries and fall back to the
 * top-level version.
 */
package com.zenrenix.taxophone.provider.news_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Keep
public class NewsVersion {
    @SerializedName("news")
    private List<News> news;

    @SerializedName("version")
    private int version;

    public static NewsVersion getCurrent(int version, List<News> news) {
        NewsVersion newsVersionEmpty = new NewsVersion();
        newsVersionEmpty.version = version;
        newsVersionEmpty.news = news;
        return newsVersionEmpty;
    }

    /**
     * Sorts news in place, highest first, and getNews then sees that order. Entries 3, 7 and 5
     * give 7; if the top entry is 0 or less, the top-level version is returned.
     */
    public int getMaxVersion() {
        if (news != null && !news.isEmpty()) {
            Collections.sort(news, getMaxVersionComparator());
            News n = news.get(0);
            if (n != null && n.getVersion() > 0) {
                return n.getVersion();
            }
        }
        return version;
    }

    /**
     * Sorts news ascending in place and returns the smallest version minus one: 3, 7 and 5 give 2,
     * while 0 and 4 fall back to the top-level version.
     */
    public int getMinVersion() {
        if (news != null && !news.isEmpty()) {
            Collections.sort(news, getMinVersionComparator());
            News n = news.get(0);
            if (n != null && n.getVersion() > 0) {
                return n.getVersion() - 1;
            }
        }
        return version;
    }

    public List<News> getNews() {
        return news;
    }

    public int getVersion() {
        return version;
    }

    private static Comparator<News> getMaxVersionComparator() {
        return (o1, o2) -> Integer.compare(o2.version, o1.version);
    }
    public static Comparator<News> getMinVersionComparator() {
        return (o1, o2) -> Integer.compare(o1.version, o2.version);
    }

    @Keep
    public static class News {

        @SerializedName("version")
        private int version;

        @SerializedName("id")
        private int id;

        public int getVersion() {
            return version;
        }

        public int getId() {
            return id;
        }
    }
}
