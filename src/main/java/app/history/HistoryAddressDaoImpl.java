/*
 * Stores and reads HistoryAddress rows in the HistoryAddresses table of a Room database, copying
 * each row's fourteen columns to and from the entity's fields. Writes go through insertion,
 * deletion and shared statements built once in the constructor. Every write method opens a
 * transaction, runs its statement, marks success and then ends the transaction, so an exception
 * thrown before the mark rolls the change back. The SQL reads take a pooled query, walk the cursor
 * into new HistoryAddress objects, and close the cursor and release the query in a finally block.
 * Dates cross the boundary as Long timestamps through DateConverter, and several reads split rows
 * by whether Name is NULL.
 */
package app.history;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import app.util.dates.DateConverter;

import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;


/**
 * Implements HistoryAddressDao on top of one RoomDatabase; all SQL runs on the database passed to
 * the constructor, and the adapters and statements below are bound to that same database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryAddressDaoImpl implements HistoryAddressDao {
  // The database that every statement, transaction and query in this class runs against; it is set
  // once and never replaced.
  private final RoomDatabase __db;

  // Writes whole entities with INSERT OR REPLACE, so a row whose key collides with an existing row
  // takes its place instead of failing; insertAll and insertList use it.
  private final EntityInsertionAdapter __insertionAdapterOfHistoryAddress;

  // Same column binding as the replacing adapter, but with INSERT OR ABORT, so a key collision
  // throws instead of overwriting; only insertAbort uses it.
  private final EntityInsertionAdapter __insertionAdapterOfHistoryAddress_1;

  // Deletes entities by their id alone; no other field of the entity affects which row is removed.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfHistoryAddress;

  // Reusable UPDATE that rewrites eleven columns of the row with a given id; insertAddress
  // acquires it and releases it after each call.
  private final SharedSQLiteStatement __preparedStmtOfAddAddress;

  // Reusable statement that sets Name to NULL on every row; it takes no arguments.
  private final SharedSQLiteStatement __preparedStmtOfClearAllNames;

  // Reusable statement that sets Name to NULL on one row, picked by id.
  private final SharedSQLiteStatement __preparedStmtOfClearNameById;

  // Only wires SQL text and binding code to the database; nothing is read or written here, and no
  // transaction is opened.
  public HistoryAddressDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryAddress = new EntityInsertionAdapter<HistoryAddress>(__db) {
      @Override
      public String createQuery() {
        // Fourteen placeholders in the same order as the column list; the bind method below fills
        // them by position, so the column list and the bind indexes must change together.
        return "INSERT OR REPLACE INTO `HistoryAddresses`(`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`,`IsPoi`,`IsCleanPoi`,`CleanCity`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryAddress value) {
        // A null id is bound as SQL NULL, which leaves the column's value to the table's own rule
        // for that column instead of a number chosen here.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getSubtitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSubtitle());
        }
        if (value.getEntranceNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEntranceNumber());
        }
        // Lat and Lon are primitive doubles, so they are always bound as numbers and can never be
        // NULL in a row written here.
        stmt.bindDouble(5, value.getLat());
        stmt.bindDouble(6, value.getLon());
        if (value.getObtainedFrom() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getObtainedFrom());
        }
        // Count, like IsPoi and IsCleanPoi below, is an int widened to long for binding, so it is
        // never NULL either.
        stmt.bindLong(8, value.getCount());
        final Long _tmp;
        // The date is turned into a Long timestamp; when the converter returns null the column
        // gets SQL NULL instead of a number.
        _tmp = DateConverter.toTimestamp(value.getLastTripDate());
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp);
        }
        if (value.getHash() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getHash());
        }
        if (value.getName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getName());
        }
        // IsPoi and IsCleanPoi are stored as integers; the reads below turn them back with getInt.
        stmt.bindLong(12, value.getIsPoi());
        stmt.bindLong(13, value.getIsCleanPoi());
        if (value.getCleanCity() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCleanCity());
        }
      }
    };
    // A second insertion adapter with the same binding; only the conflict clause differs from the
    // one above.
    this.__insertionAdapterOfHistoryAddress_1 = new EntityInsertionAdapter<HistoryAddress>(__db) {
      @Override
      public String createQuery() {
        // On a key collision SQLite aborts this statement and the call throws, leaving the
        // existing row untouched.
        return "INSERT OR ABORT INTO `HistoryAddresses`(`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`,`IsPoi`,`IsCleanPoi`,`CleanCity`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryAddress value) {
        // Binding identical to the replacing adapter, index for index; a schema change has to be
        // made in both binders and in every read below.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getSubtitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSubtitle());
        }
        if (value.getEntranceNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEntranceNumber());
        }
        stmt.bindDouble(5, value.getLat());
        stmt.bindDouble(6, value.getLon());
        if (value.getObtainedFrom() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getObtainedFrom());
        }
        stmt.bindLong(8, value.getCount());
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getLastTripDate());
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp);
        }
        if (value.getHash() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getHash());
        }
        if (value.getName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getName());
        }
        stmt.bindLong(12, value.getIsPoi());
        stmt.bindLong(13, value.getIsCleanPoi());
        if (value.getCleanCity() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCleanCity());
        }
      }
    };
    this.__deletionAdapterOfHistoryAddress = new EntityDeletionOrUpdateAdapter<HistoryAddress>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only; if the entity's id is null the comparison id = NULL is never true in
        // SQL, so no row is deleted.
        return "DELETE FROM `HistoryAddresses` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryAddress value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // Placeholder order here differs from the insert: isPoi is the tenth placeholder and Name the
    // eleventh, with id last as the twelfth; IsCleanPoi and CleanCity are not set, so the update
    // keeps their stored values.
    this.__preparedStmtOfAddAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE HistoryAddresses SET Title = ?, Subtitle = ?, Entrance = ?, Lat = ?, Lon = ?, ObtainedFrom = ?, Count = ?, LastTripDate = ?, Hash = ?, isPoi = ?,Name = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllNames = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row loses its Name in one statement; after it,
        // getNamedAddresses returns an empty list.
        final String _query = "UPDATE HistoryAddresses SET Name = NULL";
        return _query;
      }
    };
    this.__preparedStmtOfClearNameById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows other than the one with this id keep their Name.
        final String _query = "UPDATE HistoryAddresses SET Name = NULL WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(HistoryAddress... addresses) {
    // Begin, mark successful, end in finally: if insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row already written in this call.
    __db.beginTransaction();
    try {
      // Each element of the varargs array is bound and run in turn inside the one transaction; an
      // empty array writes nothing and still commits.
      __insertionAdapterOfHistoryAddress.insert(addresses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAbort(HistoryAddress address) {
    __db.beginTransaction();
    try {
      // If the abort clause fires, the exception leaves this method before
      // setTransactionSuccessful, so the transaction is rolled back and the exception reaches the
      // caller.
      __insertionAdapterOfHistoryAddress_1.insert(address);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertList(List<HistoryAddress> addresses) {
    __db.beginTransaction();
    try {
      // Same as insertAll but takes a List; replacing conflicts apply to each element in list
      // order, so a later element with the same key as an earlier one wins.
      __insertionAdapterOfHistoryAddress.insert(addresses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAddress(HistoryAddress address) {
    __db.beginTransaction();
    try {
      // handle binds the entity's id and runs the DELETE; a row that is already gone simply
      // removes nothing.
      __deletionAdapterOfHistoryAddress.handle(address);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAddress(final String title, final String subtitle, final String entranceNumber,
      final double lat, final double lon, final String obtainedFrom, final int count,
      final Date lastTripDate, final String hash, final String name, final int isPoi,
      final int id) {
    // The shared statement is acquired before the transaction and released in the finally block
    // after it ends, so the same compiled statement can be handed out again on the next call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfAddAddress.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Each nullable string is bound as NULL or as text; binding a null string directly is not
      // done, which is why each one is branched on.
      if (title == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, title);
      }
      _argIndex = 2;
      if (subtitle == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, subtitle);
      }
      _argIndex = 3;
      if (entranceNumber == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, entranceNumber);
      }
      _argIndex = 4;
      // Lat goes to placeholder 4 and Lon to 5, matching Lat = ? and Lon = ? in the UPDATE text.
      _stmt.bindDouble(_argIndex, lat);
      _argIndex = 5;
      _stmt.bindDouble(_argIndex, lon);
      _argIndex = 6;
      if (obtainedFrom == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, obtainedFrom);
      }
      _argIndex = 7;
      // Count fills placeholder 7; the int is widened to long for binding.
      _stmt.bindLong(_argIndex, count);
      _argIndex = 8;
      final Long _tmp;
      // Converts the date to a Long timestamp; a null result makes LastTripDate NULL in the
      // updated row.
      _tmp = DateConverter.toTimestamp(lastTripDate);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      _argIndex = 9;
      if (hash == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, hash);
      }
      _argIndex = 10;
      // isPoi fills placeholder 10 and name 11, the reverse of their order in the insert column
      // list; swapping these two indexes would write each value into the other column.
      _stmt.bindLong(_argIndex, isPoi);
      _argIndex = 11;
      if (name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, name);
      }
      // the last placeholder is the row id in the WHERE clause
      _argIndex = 12;
      _stmt.bindLong(_argIndex, id);
      // Runs the UPDATE; the count of changed rows is not used. If no row has this id, nothing
      // changes and no row is added.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfAddAddress.release(_stmt);
    }
  }

  @Override
  public void clearAllNames() {
    // Acquired before the transaction and released in finally, the same pattern as insertAddress.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllNames.acquire();
    __db.beginTransaction();
    try {
      // Clears Name on all rows in one statement; with an empty table it changes nothing and still
      // commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllNames.release(_stmt);
    }
  }

  @Override
  public void clearNameById(final long id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearNameById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The id is the only placeholder; an id with no matching row makes the update change
      // nothing.
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearNameById.release(_stmt);
    }
  }

  @Override
  public List<HistoryAddress> getUnnamedAddresses() {
    // Selects every row whose Name is NULL; reads run without an explicit transaction.
    final String _sql = "SELECT * FROM HistoryAddresses WHERE Name IS NULL";
    // Takes a pooled query with zero bind arguments; it goes back to the pool through release in
    // the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once before the loop; getColumnIndexOrThrow throws
      // if a column is missing, before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
      final int _cursorIndexOfEntranceNumber = _cursor.getColumnIndexOrThrow("Entrance");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("Lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("Lon");
      final int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
      final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
      final int _cursorIndexOfLastTripDate = _cursor.getColumnIndexOrThrow("LastTripDate");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
      final int _cursorIndexOfIsPoi = _cursor.getColumnIndexOrThrow("IsPoi");
      final int _cursorIndexOfIsCleanPoi = _cursor.getColumnIndexOrThrow("IsCleanPoi");
      final int _cursorIndexOfCleanCity = _cursor.getColumnIndexOrThrow("CleanCity");
      // The list is sized from the cursor's row count only as an initial capacity; no rows gives
      // an empty list, never null.
      final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HistoryAddress _item;
        _item = new HistoryAddress();
        final Integer _tmpId;
        // id is checked for NULL first so a missing id stays null in the entity instead of being
        // read as a number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        _item.setSubtitle(_tmpSubtitle);
        final String _tmpEntranceNumber;
        _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
        _item.setEntranceNumber(_tmpEntranceNumber);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        _item.setLat(_tmpLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        _item.setLon(_tmpLon);
        final String _tmpObtainedFrom;
        _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
        _item.setObtainedFrom(_tmpObtainedFrom);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _item.setCount(_tmpCount);
        final Date _tmpLastTripDate;
        final Long _tmp;
        // LastTripDate is checked for NULL before reading, so DateConverter gets null for a
        // missing date and a Long timestamp otherwise.
        if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
        }
        // Turns the stored timestamp back into a Date, the reverse of the conversion used when
        // writing.
        _tmpLastTripDate = DateConverter.toDate(_tmp);
        _item.setLastTripDate(_tmpLastTripDate);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpIsPoi;
        // IsPoi and IsCleanPoi come back as ints, matching how they were bound on write.
        _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
        _item.setIsPoi(_tmpIsPoi);
        final int _tmpIsCleanPoi;
        _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
        _item.setIsCleanPoi(_tmpIsCleanPoi);
        final String _tmpCleanCity;
        _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
        _item.setCleanCity(_tmpCleanCity);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<HistoryAddress> findBySubtitle(String subtitle) {
    // Returns at most one named row with this subtitle, followed by every unnamed row with it; for
    // example two named and three unnamed matches give four rows, one named first. There is no
    // ORDER BY, so which named row is picked is left to SQLite.
    final String _sql = "SELECT * FROM (SELECT * FROM historyaddresses WHERE Name IS NOT NULL AND Subtitle = ? LIMIT 1) UNION ALL SELECT * FROM historyaddresses WHERE Name IS NULL AND Subtitle = ?";
    // Two bind arguments, because the subtitle appears once in each half of the UNION ALL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null subtitle is bound as NULL in both places; Subtitle = NULL is never true in SQL, so
    // the result is then an empty list.
    if (subtitle == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, subtitle);
    }
    _argIndex = 2;
    if (subtitle == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, subtitle);
    }
    // Reads run outside a transaction; the cursor is closed in the finally block below.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
      final int _cursorIndexOfEntranceNumber = _cursor.getColumnIndexOrThrow("Entrance");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("Lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("Lon");
      final int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
      final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
      final int _cursorIndexOfLastTripDate = _cursor.getColumnIndexOrThrow("LastTripDate");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
      final int _cursorIndexOfIsPoi = _cursor.getColumnIndexOrThrow("IsPoi");
      final int _cursorIndexOfIsCleanPoi = _cursor.getColumnIndexOrThrow("IsCleanPoi");
      final int _cursorIndexOfCleanCity = _cursor.getColumnIndexOrThrow("CleanCity");
      // Rows are added in cursor order, so the named row, when one exists, stays at index 0.
      final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HistoryAddress _item;
        _item = new HistoryAddress();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        _item.setSubtitle(_tmpSubtitle);
        final String _tmpEntranceNumber;
        _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
        _item.setEntranceNumber(_tmpEntranceNumber);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        _item.setLat(_tmpLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        _item.setLon(_tmpLon);
        final String _tmpObtainedFrom;
        _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
        _item.setObtainedFrom(_tmpObtainedFrom);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _item.setCount(_tmpCount);
        final Date _tmpLastTripDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
        }
        _tmpLastTripDate = DateConverter.toDate(_tmp);
        _item.setLastTripDate(_tmpLastTripDate);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpIsPoi;
        _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
        _item.setIsPoi(_tmpIsPoi);
        final int _tmpIsCleanPoi;
        _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
        _item.setIsCleanPoi(_tmpIsCleanPoi);
        final String _tmpCleanCity;
        _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
        _item.setCleanCity(_tmpCleanCity);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<HistoryAddress> getNamedAddresses() {
    // Every row with a non-NULL Name, in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM HistoryAddresses WHERE Name IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
      final int _cursorIndexOfEntranceNumber = _cursor.getColumnIndexOrThrow("Entrance");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("Lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("Lon");
      final int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
      final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
      final int _cursorIndexOfLastTripDate = _cursor.getColumnIndexOrThrow("LastTripDate");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
      final int _cursorIndexOfIsPoi = _cursor.getColumnIndexOrThrow("IsPoi");
      final int _cursorIndexOfIsCleanPoi = _cursor.getColumnIndexOrThrow("IsCleanPoi");
      final int _cursorIndexOfCleanCity = _cursor.getColumnIndexOrThrow("CleanCity");
      // Returns a new ArrayList each call; getAll relies on this list accepting addAll.
      final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HistoryAddress _item;
        _item = new HistoryAddress();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        _item.setSubtitle(_tmpSubtitle);
        final String _tmpEntranceNumber;
        _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
        _item.setEntranceNumber(_tmpEntranceNumber);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        _item.setLat(_tmpLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        _item.setLon(_tmpLon);
        final String _tmpObtainedFrom;
        _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
        _item.setObtainedFrom(_tmpObtainedFrom);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _item.setCount(_tmpCount);
        final Date _tmpLastTripDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
        }
        _tmpLastTripDate = DateConverter.toDate(_tmp);
        _item.setLastTripDate(_tmpLastTripDate);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpIsPoi;
        _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
        _item.setIsPoi(_tmpIsPoi);
        final int _tmpIsCleanPoi;
        _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
        _item.setIsCleanPoi(_tmpIsCleanPoi);
        final String _tmpCleanCity;
        _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
        _item.setCleanCity(_tmpCleanCity);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HistoryAddress findByHash(String hash) {
    // LIMIT 1 makes at most one row come back even if several rows share this hash.
    final String _sql = "SELECT * FROM HistoryAddresses where Hash = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null hash binds NULL, and Hash = NULL never matches, so the method then returns null.
    if (hash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, hash);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
      final int _cursorIndexOfEntranceNumber = _cursor.getColumnIndexOrThrow("Entrance");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("Lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("Lon");
      final int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
      final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
      final int _cursorIndexOfLastTripDate = _cursor.getColumnIndexOrThrow("LastTripDate");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
      final int _cursorIndexOfIsPoi = _cursor.getColumnIndexOrThrow("IsPoi");
      final int _cursorIndexOfIsCleanPoi = _cursor.getColumnIndexOrThrow("IsCleanPoi");
      final int _cursorIndexOfCleanCity = _cursor.getColumnIndexOrThrow("CleanCity");
      final HistoryAddress _result;
      // moveToFirst is false on an empty cursor, which leads to the null return below instead of
      // an empty entity.
      if(_cursor.moveToFirst()) {
        _result = new HistoryAddress();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        _result.setSubtitle(_tmpSubtitle);
        final String _tmpEntranceNumber;
        _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
        _result.setEntranceNumber(_tmpEntranceNumber);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        _result.setLat(_tmpLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        _result.setLon(_tmpLon);
        final String _tmpObtainedFrom;
        _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
        _result.setObtainedFrom(_tmpObtainedFrom);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _result.setCount(_tmpCount);
        final Date _tmpLastTripDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
        }
        _tmpLastTripDate = DateConverter.toDate(_tmp);
        _result.setLastTripDate(_tmpLastTripDate);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _result.setHash(_tmpHash);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final int _tmpIsPoi;
        _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
        _result.setIsPoi(_tmpIsPoi);
        final int _tmpIsCleanPoi;
        _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
        _result.setIsCleanPoi(_tmpIsCleanPoi);
        final String _tmpCleanCity;
        _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
        _result.setCleanCity(_tmpCleanCity);
      } else {
        // No row with this hash: the caller gets null and must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<HistoryAddress> getRecentAndUnnamedAddresses() {
    // Up to one named row followed by every unnamed row, across all subtitles; for example one
    // named and two unnamed rows in the table give three rows. With no ORDER BY, which named row
    // comes first is left to SQLite.
    final String _sql = "SELECT * FROM (SELECT * FROM historyaddresses WHERE Name IS NOT NULL LIMIT 1) UNION ALL SELECT * FROM historyaddresses WHERE Name IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
      final int _cursorIndexOfEntranceNumber = _cursor.getColumnIndexOrThrow("Entrance");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("Lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("Lon");
      final int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
      final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
      final int _cursorIndexOfLastTripDate = _cursor.getColumnIndexOrThrow("LastTripDate");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
      final int _cursorIndexOfIsPoi = _cursor.getColumnIndexOrThrow("IsPoi");
      final int _cursorIndexOfIsCleanPoi = _cursor.getColumnIndexOrThrow("IsCleanPoi");
      final int _cursorIndexOfCleanCity = _cursor.getColumnIndexOrThrow("CleanCity");
      // An empty table yields an empty list; a table with only named rows yields a single-element
      // list.
      final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HistoryAddress _item;
        _item = new HistoryAddress();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        _item.setSubtitle(_tmpSubtitle);
        final String _tmpEntranceNumber;
        _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
        _item.setEntranceNumber(_tmpEntranceNumber);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        _item.setLat(_tmpLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        _item.setLon(_tmpLon);
        final String _tmpObtainedFrom;
        _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
        _item.setObtainedFrom(_tmpObtainedFrom);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _item.setCount(_tmpCount);
        final Date _tmpLastTripDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
        }
        _tmpLastTripDate = DateConverter.toDate(_tmp);
        _item.setLastTripDate(_tmpLastTripDate);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpIsPoi;
        _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
        _item.setIsPoi(_tmpIsPoi);
        final int _tmpIsCleanPoi;
        _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
        _item.setIsCleanPoi(_tmpIsCleanPoi);
        final String _tmpCleanCity;
        _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
        _item.setCleanCity(_tmpCleanCity);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HistoryAddress findById(long id) {
    // Selects by id without a LIMIT; only the first row the cursor yields is copied, and any
    // others are ignored.
    final String _sql = "SELECT * FROM HistoryAddresses WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The long id is bound directly; there is no null case because the parameter is a primitive.
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
      final int _cursorIndexOfEntranceNumber = _cursor.getColumnIndexOrThrow("Entrance");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("Lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("Lon");
      final int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
      final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
      final int _cursorIndexOfLastTripDate = _cursor.getColumnIndexOrThrow("LastTripDate");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
      final int _cursorIndexOfIsPoi = _cursor.getColumnIndexOrThrow("IsPoi");
      final int _cursorIndexOfIsCleanPoi = _cursor.getColumnIndexOrThrow("IsCleanPoi");
      final int _cursorIndexOfCleanCity = _cursor.getColumnIndexOrThrow("CleanCity");
      final HistoryAddress _result;
      // An empty cursor skips the copy and the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new HistoryAddress();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        _result.setSubtitle(_tmpSubtitle);
        final String _tmpEntranceNumber;
        _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
        _result.setEntranceNumber(_tmpEntranceNumber);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        _result.setLat(_tmpLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        _result.setLon(_tmpLon);
        final String _tmpObtainedFrom;
        _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
        _result.setObtainedFrom(_tmpObtainedFrom);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _result.setCount(_tmpCount);
        final Date _tmpLastTripDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
        }
        _tmpLastTripDate = DateConverter.toDate(_tmp);
        _result.setLastTripDate(_tmpLastTripDate);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _result.setHash(_tmpHash);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final int _tmpIsPoi;
        _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
        _result.setIsPoi(_tmpIsPoi);
        final int _tmpIsCleanPoi;
        _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
        _result.setIsCleanPoi(_tmpIsCleanPoi);
        final String _tmpCleanCity;
        _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
        _result.setCleanCity(_tmpCleanCity);
      } else {
        // No row has this id, so the caller receives null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every stored address: each row has a Name or none, so the named and the unnamed rows together
  // are all of them.
  @Override
  public List<HistoryAddress> getAll() {
    // Named rows come first, then unnamed ones; the two reads run as separate queries, not inside
    // one transaction.
    final List<HistoryAddress> _result = getNamedAddresses();
    _result.addAll(getUnnamedAddresses());
    return _result;
  }

  // Removes every stored address in one transaction.
  @Override
  public void deleteAll() {
    // Compiled anew on each call rather than taken from a shared statement; it takes no arguments.
    final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM HistoryAddresses");
    __db.beginTransaction();
    try {
      // Deletes every row in one statement; with an empty table it removes nothing and still
      // commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row with this id; a missing row is not an error.
  @Override
  public void deleteById(final long id) {
    // Compiled on each call, with the id bound before the transaction begins; the binding does not
    // depend on the transaction.
    final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM HistoryAddresses WHERE id = ?");
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      // Zero matching rows is a normal outcome here; the count of removed rows is not returned to
      // the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
