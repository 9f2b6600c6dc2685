/*
 * Declares the storage operations for news items, each scoped by a VtmKey string: bulk insert,
 * full clearing, lookups filtered by read state, marking an item read, and deletion by item id or
 * by key.
 */
package app.news;

import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.List;

public abstract class NewsDao {

    public abstract void insertAll(NewsItem... items);

    public abstract void clear();

    public abstract List getByVtmKeyAndReadState(String vtmKey, boolean wasRead);

    public abstract List getSortedByVtmKeyAndReadState(String vtmKey, boolean wasRead);

    public abstract void markAsRead(Long id, String vtmKey);

    public abstract void deleteByItemId(int id);

    public abstract void deleteByVtmKey(String vtmKey);

    public abstract NewsItem getByItemIdAndVtmKey(Long id, String vtmKey);
}
