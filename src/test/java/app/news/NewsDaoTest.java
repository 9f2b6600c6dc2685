/*
 * Exercises NewsDao against an in-memory Room database that is built fresh before each test and
 * closed after it, so no rows carry over between tests. A helper builds items from an id, a VTM
 * key and a creation time. The tests insert items, read them filtered by key and read state, mark
 * one as read, and delete by key.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import androidx.room.Room;

import com.zenrenix.taxophone.provider.database_provider.models.AppDatabase;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

/**
 * News kept per VTM in the local database: read state moves an item between the lists, the newest
 * comes first, and a VTM's news are removed together.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsDaoTest {

    private AppDatabase database;
    private NewsDao dao;

    @Before
    public void openDatabase() {
        // allowMainThreadQueries lets the DAO calls run synchronously on the test thread.
        database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries()
                .build();
        dao = database.newsDao();
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    /**
     * The header is derived from the id, so item 3 gets "News 3", which the deletion test reads
     * back.
     */
    private static NewsItem news(long itemId, String vtmKey, long createTime) {
        NewsItem item = new NewsItem();
        item.setItemId(itemId);
        item.setVtmKey(vtmKey);
        item.setHeader("News " + itemId);
        item.setCreateTime(new Date(createTime));
        return item;
    }

    @Test
    public void readStateAndVtmSeparateTheNews() {
        // Two items go to vtm-a, at times 1000 and 3000, and one goes to vtm-b at 2000; that one
        // must not appear in vtm-a's lists.
        dao.insertAll(news(1, "vtm-a", 1000), news(2, "vtm-a", 3000), news(3, "vtm-b", 2000));

        List unread = dao.getSortedByVtmKeyAndReadState("vtm-a", false);
        assertEquals(2, unread.size());
        // Item 2 has the later time, 3000 against 1000, so the sorted query puts the newest item
        // first.
        assertEquals(Long.valueOf(2), ((NewsItem) unread.get(0)).getItemId());

        // Marking an item needs both its id and its key; afterwards vtm-a has one unread item and
        // one read item.
        dao.markAsRead(2L, "vtm-a");
        assertEquals(1, dao.getByVtmKeyAndReadState("vtm-a", false).size());
        assertEquals(1, dao.getByVtmKeyAndReadState("vtm-a", true).size());
        // vtm-b's item was never marked, so its read list stays empty.
        assertEquals(0, dao.getByVtmKeyAndReadState("vtm-b", true).size());
    }

    @Test
    public void aVtmsNewsAreRemovedTogether() {
        dao.insertAll(news(1, "vtm-a", 1000), news(3, "vtm-b", 2000));
        dao.deleteByVtmKey("vtm-a");

        // A lookup by id and key returns null once the row is gone.
        assertNull(dao.getByItemIdAndVtmKey(1L, "vtm-a"));
        assertEquals("News 3", dao.getByItemIdAndVtmKey(3L, "vtm-b").getHeader());
    }
}
