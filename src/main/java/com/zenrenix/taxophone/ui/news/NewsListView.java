/*
 * Declares what a news list screen must offer: clearing and filling the list for a NewsCategory,
 * switching tabs, reading and setting the refresh state, toggling a banner, setting up the top bar
 * and showing a last update time. Callers pass Kotlin function objects as callbacks, so handlers
 * that return Unit can be supplied directly.
 */
package com.zenrenix.taxophone.ui.news;

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import news.wiring.NewsCategory;

public interface NewsListView {
    void clearNewsList();

    void setSelectedTab(int pos);

    boolean isRefreshing();

    void setRefreshing(boolean refreshing);

    /**
     * Both lists are raw List types, so their element types are not checked at compile time.
     * visibilityChangedCallback receives an Integer.
     */
    void setupNewsList(List sourceNewsList,
                       List selectedNewsList,
                       NewsListWrapperView.Listener itemListener,
                       Function1<Integer, Unit> visibilityChangedCallback,
                       NewsCategory category);

    void showNewsBanner(boolean show, Function0<Unit> callback);

    void setupTopBar(TopBarView topBarView, VoidCallback callback,
                     String screenTitle, boolean isProgressVisible);

    boolean isNewsListVisible();

    void setOnNewsClickListener(Function0<Unit> listener);

    void setLastUpdateTime(boolean isVisible, long updateTime);
}
