package com.zenrenix.taxophone.provider.news_provider.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

/** Two news items are equal when their id, texts, read state, VTM, kind and picture match. */
public class NewsItemTest {

    private static NewsItem news(String pictureUrl) {
        return new NewsItem(7L, "Header", "Body", new Date(1000), "vtm-a", false, pictureUrl, null, 1);
    }

    @Test
    public void itemsWithoutAPictureAreEqualByTheirValues() {
        assertEquals(news(null), news(null));
        assertEquals(news(""), news(null));
        assertEquals(1, Arrays.asList(news("a.png"), news(null)).indexOf(news(null)));
        assertNotEquals(news(null), news("a.png"));
        assertNotEquals(news("a.png"), news(null));
    }
}
