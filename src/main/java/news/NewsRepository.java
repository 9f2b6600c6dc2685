package news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.news_provider.internal.NewsLoader;
import com.zenrenix.taxophone.provider.news_provider.internal.NewsManager;
import com.zenrenix.taxophone.provider.news_provider.internal.NewsParser;
import com.zenrenix.taxophone.provider.news_provider.internal.UnreadNewsCounter;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import app.garlavex.GarlaVexManager;

import java.util.List;
import java.util.Map;

import app.log.AppLogger;

import io.reactivex.Single;

import settings.AppSettings;

/**
 * Process-wide singleton. Its state (the has-flags, forceUpdate, sync id/key) is shared by every
 * caller and overwritten by whichever load or observe ran last.
 */
public class NewsRepository {
    private final NewsLoader newsLoader = new NewsLoader();
    private final NewsManager newsCache = new NewsManager();
    private final NewsParser itemMapper = new NewsParser();
    private boolean hasActionItems;
    private boolean hasRegularItems;
    private boolean hasItems;
    private boolean forceUpdate;
    private Long lastSyncId;
    private String lastSyncKey;

    private static NewsRepository instance;

    private NewsRepository() {
    }

    /**
     * Double-checked lazy creation. The field is not volatile, so only the creation under the
     * class lock is serialized.
     */
    public static NewsRepository getInstance() {
        if (instance == null) {
            synchronized (NewsRepository.class) {
                if (instance == null) {
                    instance = new NewsRepository();
                }
            }
        }
        return instance;
    }

    public Single<List<NewsItem>> loadNews() {
        AppLogger.getInstance().debugTagged(NewsRepository.class, "LOADING", "I started");
        // The key is read once here, when the Single is built, so a VTM switched before
        // subscription still loads news for the old key.
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        return Single.fromCallable(
                        () -> newsLoader.getNews(vtmKey)
                )
                .map(
                        newsResponse -> mergeNews(vtmKey, newsResponse)
                );
    }

    /**
     * Resets the action/regular flags before recomputing them from the merged list. extractItems
     * may set them earlier from the fetched items alone, and the loop below then sets them again.
     */
    private List<NewsItem> mergeNews(String vtmKey, JsonObject newsResponse) {
        hasActionItems = false;
        hasRegularItems = false;
        List<NewsItem> cachedItems = newsCache.getItems(vtmKey);
        List<NewsItem> fetchedItems = extractItems(newsResponse);
        List<NewsItem> newsItems = mergeItems(cachedItems, fetchedItems, vtmKey);

        if (newsItems != null) {
            for (NewsItem item : newsItems) {
                if (item.isAction()) {
                    hasActionItems = true;
                } else {
                    hasRegularItems = true;
                }
            }
        } else {
            // When the merge yields null, this falls back to the cache. If the cache also returns
            // null, the loop and the isEmpty call below throw.
            newsItems = newsCache.getItems(vtmKey);
            for (NewsItem item : newsItems) {
                if (item.isAction()) {
                    hasActionItems = true;
                } else {
                    hasRegularItems = true;
                }
            }
        }

        // This overwrites the hasItems value that extractItems set from the fetched list, so the
        // flag reflects the merged result.
        hasItems = !newsItems.isEmpty();

        // The unread count is refreshed only after the cache has been updated, so it counts the
        // merged items.
        newsCache.refreshUnreadCount(vtmKey);

        return newsItems;
    }

    /**
     * Returns null when "data" or its "version" is missing or non-primitive, or when the version
     * equals -100. In that case the caller keeps the cache unchanged.
     */
    private List<NewsItem> extractItems(JsonObject newsResponse) {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        JsonElement dataElement = newsResponse.get("data");
        if (dataElement != null && dataElement.isJsonObject() && !dataElement.isJsonNull()) {
            JsonObject dataObject = dataElement.getAsJsonObject();
            if (dataObject != null && dataObject.isJsonObject() && !dataObject.isJsonNull()) {
                JsonElement versionElement = dataObject.get("version");
                if (versionElement != null && versionElement.isJsonPrimitive() && !versionElement.isJsonNull()) {
                    // getAsInt throws if the primitive is not numeric. The error then propagates
                    // through the Single.
                    int version = versionElement.getAsInt();
                    if (version != -100) {
                        List<NewsItem> items = itemMapper.parseItems(newsResponse, vtmKey);

                        if (items != null) {
                            for (NewsItem item : items) {
                                if (item.isAction()) {
                                    hasActionItems = true;
                                } else {
                                    hasRegularItems = true;
                                }
                            }
                        }
                        hasItems = items != null && !items.isEmpty();
                        return items;
                    } else return null;
                }
            }
        }
        return null;
    }

    /**
     * A fetched item is written only when it is new to the cache, or when its version is strictly
     * higher than the cached one. For example, cached v2 vs fetched v3 replaces the item, while v3
     * vs v3 is skipped. An item with a null id is looked up as -1.
     */
    private List<NewsItem> mergeItems(List<NewsItem> cachedItems, List<NewsItem> fetchedItems, String vtmKey) {
        if (fetchedItems != null && !fetchedItems.isEmpty()) {
            for (NewsItem fetchedItem : fetchedItems) {
                long itemId = fetchedItem.getItemId() != null ? fetchedItem.getItemId() : -1;
                NewsItem cachedItem = newsLoader.findItemById(cachedItems, itemId);

                if (cachedItem != null) {
                    if (isCachedItemOutdated(cachedItem, fetchedItem)) {
                        // The id is narrowed to int for deleteById. Ids above Integer.MAX_VALUE
                        // wrap, and a null id deletes id 0.
                        int idToDelete = fetchedItem.getItemId() != null ? (int) fetchedItem.getItemId().longValue() : 0;
                        newsCache.deleteById(idToDelete);
                    } else {
                        continue;
                    }
                }
                newsCache.updateItem(fetchedItem);
            }
        }
        return newsCache.getItems(vtmKey);
    }

    private boolean isCachedItemOutdated(NewsItem cachedItem, NewsItem fetchedItem) {
        // When either version is null the cached copy is treated as current and kept.
        return cachedItem.getVersion() != null &&
                fetchedItem.getVersion() != null &&
                cachedItem.getVersion() < fetchedItem.getVersion();
    }

    public void deleteOldNews(long itemId) {
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if (vtmKey != null && !vtmKey.isEmpty()) {
            // Negative ids are clamped to 0 before being stored. Nothing happens without a
            // selected VTM key.
            if (itemId < 0) {
                itemId = 0;
            }

            UnreadNewsCounter.setUnreadCount(itemId, vtmKey);
        }
    }

    public void setForceUpdate(boolean force) {
        this.forceUpdate = force;
    }

    public void setSyncState(Long syncId, String syncKey) {
        lastSyncId = syncId;
        lastSyncKey = syncKey;
    }

    public void saveItem(NewsItem newsItem) {
        newsCache.insertItemAsync(newsItem);
    }

    public synchronized void markUnreadAsync(NewsItem newsItem) {
        newsCache.markUnreadAsync(newsItem);
    }

    public void cancelPending() {
        newsCache.cancelPending();
    }

    public NewsItem mapItem(Map<String, Object> data) {
        return itemMapper.parseItemFromMap(data);
    }

    public void decrementUnread(String vtmKey) {
        UnreadNewsCounter.decrementUnread(vtmKey);
    }

    public void clearItems() {
        newsCache.clearAll();
    }

    public void deleteItem(int itemId) {
        newsCache.deleteById(itemId);
    }

    public void removeByKey(String vtmKey) {
        newsCache.deleteByKey(vtmKey);
    }

    public Single<List<NewsItem>> observeNews(String vtmKey) {
        return Single.fromCallable(() -> getCachedNews(vtmKey))
                .map(this::applyNewsFlags);
    }

    private List<NewsItem> getCachedNews(String vtmKey) {
        return getNewsFromCache(vtmKey);
    }

    /**
     * Unlike mergeNews, this throws on a null list from the cache.
     */
    private List<NewsItem> applyNewsFlags(List<NewsItem> newsItems) {
        hasActionItems = false;
        hasRegularItems = false;
        hasItems = !newsItems.isEmpty();
        if (!newsItems.isEmpty()) {
            for (NewsItem item : newsItems) {
                if (item.isAction()) {
                    hasActionItems = true;
                } else {
                    hasRegularItems = true;
                }
            }
        }
        return newsItems;
    }

    public List<NewsItem> getNewsFromCache(String vtmKey) {
        return newsCache.getItems(vtmKey);
    }

    public Long getLastSyncId() {
        return lastSyncId;
    }

    public String getLastSyncKey() {
        return lastSyncKey;
    }

    public AppSettings getAppSettings() {
        return newsCache.getAppSettings();
    }

    public long getUnreadCount(String vtmKey) {
        return UnreadNewsCounter.getUnreadCount(vtmKey);
    }

    public boolean hasActionItems() {
        return hasActionItems;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean hasItems() {
        return hasItems;
    }

    public boolean hasRegularItems() {
        return hasRegularItems;
    }
}
