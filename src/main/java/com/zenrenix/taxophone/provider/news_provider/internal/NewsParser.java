/*
 * Turns two news sources into NewsItem objects through one constructor. parseItems reads the JSON
 * array of a news answer and tags every item with the given VTM. parseItemFromMap reads the string
 * map of a push. JSON dates go through DateUtils2.parseCompactDateSafe, while a push item gets the
 * current time as its create time and no valid date.
 */
package com.zenrenix.taxophone.provider.news_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util3.DateUtils2;

/**
 * Builds news items from the news answer ("data.news") and from a client_news push.
 */
public class NewsParser {

    /**
     * Null when the answer has no news list.
     */
    public List<NewsItem> parseItems(JsonObject newsResponse, String vtmKey) {
        JsonObject data = newsResponse.getAsJsonObject("data");
        // A missing data object and a news field that is not an array both give null, not an empty
        // list.
        JsonArray news = data != null && data.get("news") != null && data.get("news").isJsonArray()
                ? data.getAsJsonArray("news") : null;
        if (news == null) {
            return null;
        }
        List<NewsItem> items = new ArrayList<>();
        for (JsonElement element : news) {
            JsonObject item = element.getAsJsonObject();
            // Every element has to be an object with an id; is_action defaults to false and
            // version to null when absent.
            items.add(new NewsItem(item.get("id").getAsLong(),
                    string(item, "header"),
                    string(item, "body"),
                    DateUtils2.parseCompactDateSafe(string(item, "create_time")),
                    vtmKey,
                    item.get("is_action") != null && item.get("is_action").getAsBoolean(),
                    string(item, "picture_url"),
                    DateUtils2.parseCompactDateSafe(string(item, "valid_date")),
                    item.get("version") != null ? item.get("version").getAsInt() : null));
        }
        return items;
    }

    private static String string(JsonObject item, String name) {
        JsonElement value = item.get(name);
        // A JSON null and a missing field both give null, so absent dates reach
        // parseCompactDateSafe as null.
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    /**
     * A client_news push: news_id, header, msg, picture_url, is_action, vtm_key, version. Null
     * without a news id.
     */
    public NewsItem parseItemFromMap(Map<String, Object> data) {
        Object id = data.get("news_id");
        if (id == null) {
            return null;
        }
        Object version = data.get("version");
        // Converting through toString accepts the id as either a string or a number, so "42" gives
        // 42; a non-numeric id throws NumberFormatException.
        return new NewsItem(Long.valueOf(id.toString()),
                (String) data.get("header"),
                (String) data.get("msg"),
                new Date(),
                (String) data.get("vtm_key"),
                "true".equals(data.get("is_action")) || "1".equals(data.get("is_action")),
                (String) data.get("picture_url"),
                null,
                version != null ? Integer.valueOf(version.toString()) : null);
    }
}
