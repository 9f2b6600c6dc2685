/*
 * Declares the news screen host beyond BaseView: tab selection, category and load flags, refresh
 * stop and sync reset, banner setup, analytics logging calls, resume and dispose hooks, and
 * attaching a NewsListView and a tab listener.
 */
package com.zenrenix.taxophone.ui.news;

import app.order.OrderController;

import base.BaseView;

import news.wiring.NewsCategory;

public interface NewsView extends BaseView {
    void setSelectedTab(int pos);

    void resetSyncState();

    void setNewsCategory(NewsCategory category);

    void stopRefresh();

    void setNeedToLoadNews(boolean needToLoad);

    /**
     * Returns an OrderController, so callers get that type under this getter name.
     */
    OrderController getNewsProvider();

    void logDiscountsAutoOpen(boolean autoOpened);

    String getScreenTitle();

    void setupNewsBanner();

    void logDetailsScreens();

    void setTabListener(NewsTabPresenter.NewsTabListener tabListener);

    void onResume();

    void logScreen();

    void attachView(NewsListView view);

    void dispose();
}
