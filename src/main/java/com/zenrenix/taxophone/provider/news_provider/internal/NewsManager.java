/*
 * Wraps the news DAO, which is fetched fresh from DatabaseHolder on every call. The synchronous
 * methods run on the caller's thread. The Async ones run the same work on the io scheduler and
 * keep their subscriptions in pending, so cancelPending can drop them. refreshUnreadCount copies
 * the database's unread count into UnreadNewsCounter, so the stored count is accurate only after
 * it runs.
 */
package com.zenrenix.taxophone.provider.news_provider.internal;

import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseHolder;
import app.news.NewsDao;
import app.rx.schedulers.IoScheduler;
import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import settings.AppSettings;

/**
 * The stored news (table News) of each VTM and their unread count.
 */
public class NewsManager {

    /**
     * Shared by both async methods. clear disposes the tasks but leaves the container usable for
     * later ones.
     */
    private final CompositeDisposable pending = new CompositeDisposable();

    private NewsDao dao() {
        return DatabaseHolder.getInstance().getDatabase().newsDao();
    }

    /**
     * Unread news first, then read ones, each newest first.
     */
    public List<NewsItem> getItems(String vtmKey) {
        // The result is copied into a new list, so addAll does not modify the list the DAO
        // returned.
        List<NewsItem> items = new ArrayList<>(dao().getSortedByVtmKeyAndReadState(vtmKey, false));
        items.addAll(dao().getSortedByVtmKeyAndReadState(vtmKey, true));
        return items;
    }

    public void updateItem(NewsItem item) {
        dao().insertAll(item);
    }

    public void deleteById(int itemId) {
        dao().deleteByItemId(itemId);
    }

    public void deleteByKey(String vtmKey) {
        dao().deleteByVtmKey(vtmKey);
    }

    public void clearAll() {
        dao().clear();
    }

    public void refreshUnreadCount(String vtmKey) {
        // Counts by loading every unread row of the VTM and taking the size.
        UnreadNewsCounter.setUnreadCount(dao().getByVtmKeyAndReadState(vtmKey, false).size(), vtmKey);
    }

    public void insertItemAsync(NewsItem item) {
        pending.add(Completable.fromAction(() -> updateItem(item))
                .subscribeOn(IoScheduler.io())
                .subscribe());
    }

    /**
     * Stores a news that came by push as unread and counts it.
     */
    public void markUnreadAsync(NewsItem item) {
        // Set before the task is queued, so the stored row is unread.
        item.setWasRead(false);
        pending.add(Completable.fromAction(() -> {
                    // Storing happens before counting, so the new item is included in the count.
                    updateItem(item);
                    refreshUnreadCount(item.getVtmKey());
                })
                .subscribeOn(IoScheduler.io())
                .subscribe());
    }

    /**
     * Drops the stores not yet done.
     */
    public void cancelPending() {
        pending.clear();
    }

    public AppSettings getAppSettings() {
        return AppSettings.getInstance();
    }
}
