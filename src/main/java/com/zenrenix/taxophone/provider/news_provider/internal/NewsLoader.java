/*
 * Loads news in two requests: first the version list, then the news whose ids need fetching. For
 * each listed news it reads the cached item with the same id and VTM from the app database and
 * compares versions. The chosen ids are comma-joined into the second request. Both answers go
 * through data(), which turns a failed HTTP call, an empty body or a nonzero code into an
 * IOException. findItemById is a lookup over a list that is already loaded.
 */
package com.zenrenix.taxophone.provider.news_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import com.zenrenix.taxophone.provider.news_provider.models.NewsVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.text.TextUtils;

import api.ApiClient;
import app.database.DatabaseHolder;
import auth.AuthProvider;
import retrofit2.Response;

/**
 * Loads the news of a VTM: the news version answer names every news with its version, and only
 * the news the cache lacks, or holds in an older version, are requested.
 */
public class NewsLoader {

    /**
     * With nothing to request, the answer carries version -100, which leaves the cache as it is.
     */
    public JsonObject getNews(String vtmKey) throws IOException {
        String authToken = AuthProvider.getInstance().getAccessToken();
        // The version answer has to succeed; a failure throws here, before any cache lookup.
        NewsVersion newsVersion = new Gson().fromJson(data(ApiClient.getInstance().fetchNewsVersion(authToken)), NewsVersion.class);

        List<String> ids = new ArrayList<>();
        if (newsVersion != null && newsVersion.getNews() != null) {
            for (NewsVersion.News news : newsVersion.getNews()) {
                NewsItem cached = DatabaseHolder.getInstance().getDatabase().newsDao()
                        .getByItemIdAndVtmKey((long) news.getId(), vtmKey);
                // A news is requested when it is not cached, has no cached version, or has an
                // older one. For example, cached 2 and listed 3 means it is requested; cached 3
                // and listed 3 means it is skipped.
                if (cached == null || cached.getVersion() == null || cached.getVersion() < news.getVersion()) {
                    ids.add(String.valueOf(news.getId()));
                }
            }
        }
        if (ids.isEmpty()) {
            JsonObject data = new JsonObject();
            // The answer is built like a server answer with code 0, so callers parse it the same
            // way as a real one.
            data.addProperty("version", -100);
            JsonObject answer = new JsonObject();
            answer.addProperty("code", 0);
            answer.add("data", data);
            return answer;
        }
        Response<JsonObject> response = ApiClient.getInstance().fetchNews(TextUtils.join(",", ids), authToken);
        // Called only for its checks; the whole body is returned, not just its data.
        data(response);
        return response.body();
    }

    /**
     * The "data" of a successful answer; anything else is an IOException.
     */
    private static JsonObject data(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }
        int code = response.body().get("code").getAsInt();
        if (code != 0) {
            // A nonzero code becomes the message; for example, code 7 gives IOException("7").
            throw new IOException(String.valueOf(code));
        }
        return response.body().getAsJsonObject("data");
    }

    public NewsItem findItemById(List<NewsItem> items, long itemId) {
        if (items != null) {
            for (NewsItem item : items) {
                // getItemId is a boxed Long, so it is null-checked before the comparison unboxes
                // it.
                if (item.getItemId() != null && item.getItemId() == itemId) {
                    return item;
                }
            }
        }
        return null;
    }
}
