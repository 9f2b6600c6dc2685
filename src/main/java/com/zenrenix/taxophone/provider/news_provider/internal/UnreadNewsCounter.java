/*
 * Keeps one long per VTM in PreferencesStore, under a key built from the VTM key. Reads default to
 * 0, and decrementUnread is a read followed by a write.
 */
package com.zenrenix.taxophone.provider.news_provider.internal;

import app.prefs.PreferencesStore;

/**
 * The number of unread news of each VTM, kept in the preferences so the menu badge shows it
 * before the news are loaded again.
 */
public abstract class UnreadNewsCounter {

    private static String key(String vtmKey) {
        // For example, VTM "abc" uses the key "unread_news_count_abc".
        return "unread_news_count_" + vtmKey;
    }

    public static long getUnreadCount(String vtmKey) {
        return PreferencesStore.getLongWithDefault(key(vtmKey), 0);
    }

    public static void setUnreadCount(long count, String vtmKey) {
        PreferencesStore.putLong(key(vtmKey), count);
    }

    /**
     * One news of the VTM was read; the count does not go below 0.
     */
    public static void decrementUnread(String vtmKey) {
        long count = getUnreadCount(vtmKey);
        // At 0 nothing is written.
        if (count > 0) {
            setUnreadCount(count - 1, vtmKey);
        }
    }
}
