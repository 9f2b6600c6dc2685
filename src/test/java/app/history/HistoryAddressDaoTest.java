/*
 * Checks HistoryAddressDao on a Room database that lives only in memory and is rebuilt before each
 * test. Named rows count as favourites and the rest as history. The id-based insertAddress
 * rewrites an existing row column by column. insertAbort refuses an existing id while insertAll
 * replaces it, and deletes remove one row or all of them.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteConstraintException;

import androidx.room.Room;

import com.zenrenix.taxophone.provider.database_provider.models.AppDatabase;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The trip address history in the local Room database: favourites are the named rows, the update
 * by id writes each value to its own column, and deletes remove rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryAddressDaoTest {

    private AppDatabase database;
    private HistoryAddressDao dao;

    @Before
    public void openDatabase() {
        // The in-memory database vanishes on close. Main-thread queries are allowed because the
        // tests call the DAO directly.
        database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries()
                .build();
        dao = database.historyAddressDao();
    }

    @After
    public void closeDatabase() {
        // Closing after each test drops all rows, so tests cannot see each other's data.
        database.close();
    }

    /**
     * Fills every column. The title, hash and trip date are derived from the id so rows stay
     * distinct, for example id 3 gets hash "hash3".
     */
    private static HistoryAddress address(int id, String subtitle, String name) {
        HistoryAddress address = new HistoryAddress();
        address.setId(id);
        address.setTitle("Tverskaya " + id);
        address.setSubtitle(subtitle);
        address.setLat(55.76);
        address.setLon(37.60);
        address.setHash("hash" + id);
        address.setName(name);
        address.setCount(1);
        address.setLastTripDate(new Date(1_700_000_000_000L + id));
        return address;
    }

    @Test
    public void favouritesAreTheNamedRowsAndHistoryTheOthers() {
        // Only row 2 has a name, so it is the single favourite and rows 1 and 3 are history.
        dao.insertAll(address(1, "Moscow", null), address(2, "Moscow", "Home"), address(3, "Tula", null));

        assertEquals(1, dao.getNamedAddresses().size());
        assertEquals("Home", dao.getNamedAddresses().get(0).getName());
        assertEquals(2, dao.getUnnamedAddresses().size());
        assertEquals(3, dao.getAll().size());
        assertEquals("hash3", dao.findByHash("hash3").getHash());
        // Rows 1 and 2 share the subtitle "Moscow", and Tula is not counted.
        assertEquals(2, dao.findBySubtitle("Moscow").size());
    }

    @Test
    public void updateByIdKeepsNameAndPoiInTheirColumns() {
        HistoryAddress stored = address(7, "Moscow", null);
        // A value that insertAddress does not take, set to check that the update leaves it alone.
        stored.setIsCleanPoi(1);
        dao.insertAll(stored);

        // The assertions below map the values this way: "2" goes to the entrance number, 5 to the
        // count, "Work" to the name and 1 to isPoi. The last argument, 7, selects the existing row
        // to rewrite.
        dao.insertAddress("Arbat 1", "Moscow", "2", 55.75, 37.59, "search", 5,
                new Date(1_700_000_100_000L), "hash7", "Work", 1, 7);

        HistoryAddress updated = dao.findById(7);
        assertEquals("Work", updated.getName());
        assertEquals(1, updated.getIsPoi());
        assertEquals(5, updated.getCount());
        assertEquals("2", updated.getEntranceNumber());
        // isCleanPoi is not among insertAddress's values, so it keeps the 1 it was stored with.
        assertEquals(1, updated.getIsCleanPoi());
    }

    @Test
    public void abortInsertRejectsAnExistingRowWhileInsertAllReplacesIt() {
        dao.insertAll(address(4, "Moscow", null));
        try {
            // A second row with id 4 must throw SQLiteConstraintException and leave the stored row
            // unchanged.
            dao.insertAbort(address(4, "Tula", "Dacha"));
            fail("a second row with the same id was accepted");
        } catch (SQLiteConstraintException expected) {
            assertEquals("Moscow", dao.findById(4).getSubtitle());
        }
        // insertAll replaces the row with the same id instead of failing.
        dao.insertAll(address(4, "Tula", "Dacha"));
        assertEquals("Tula", dao.findById(4).getSubtitle());
    }

    @Test
    public void deletesRemoveOneRowOrAll() {
        dao.insertAll(address(1, "Moscow", null), address(2, "Moscow", "Home"));
        dao.deleteById(1);
        // findById returns null for a deleted id.
        assertNull(dao.findById(1));
        assertEquals(1, dao.getAll().size());

        // deleteAll empties the table, so getAll returns an empty list.
        dao.deleteAll();
        assertEquals(0, dao.getAll().size());
    }
}
