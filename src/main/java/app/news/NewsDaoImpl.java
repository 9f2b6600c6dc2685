/*
 * Stores NewsItem rows in the News table of a Room database, implementing NewsDao by mapping each
 * field to and from eleven columns by hand. The constructor prepares one insertion adapter and
 * four reusable write statements, all bound to the same database. Each write method acquires its
 * statement, runs it inside a transaction and then releases it. The three read methods bind their
 * arguments into a pooled query and map every cursor row into a new NewsItem with identical column
 * conversions. They then close the cursor and release the query. Dates pass through DateConverter
 * in both directions, and booleans are stored as 0 or 1.
 */
package app.news;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.ArrayList;
import java.util.List;

import app.util.dates.DateConverter;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NewsDaoImpl extends NewsDao {
  // Shared by every method: the writes use its transactions and the reads use its query method.
  private final RoomDatabase __db;

  // Writes whole NewsItem objects with the INSERT OR REPLACE statement below, filling the
  // placeholders through bind.
  private final EntityInsertionAdapter<NewsItem> __insertionAdapterOfsNews;

  // Each of the four SharedSQLiteStatement fields wraps one fixed write statement. acquire hands
  // out a compiled statement and release returns it so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByVtmKey;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByItemId;

  private final SharedSQLiteStatement __preparedStmtOfMarkAsRead;

  public NewsDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfsNews = new EntityInsertionAdapter<NewsItem>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that collides with a stored one on a primary-key or unique
        // constraint overwrite it instead of aborting the insert. The eleven placeholders follow
        // the column list, so bind must fill indexes 1 to 11 in this same order.
        return "INSERT OR REPLACE INTO `News`(`id`,`ItemId`,`Header`,`Body`,`CreateTime`,`ValidDate`,`WasRead`,`VtmKey`,`IsAction`,`PictureUrl`,`Version`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NewsItem news) {
        // A null wrapper field is bound as SQL NULL instead of being unboxed, which would throw;
        // every reference-typed field below follows the same pattern.
        if (news.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, news.getId());
        }
        if (news.getItemId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, news.getItemId());
        }
        if (news.getHeader() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, news.getHeader());
        }
        if (news.getBody() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, news.getBody());
        }
        final Long _tmp;
        // The date fields are read directly rather than through getters and turned into a Long by
        // DateConverter; a null result is stored as NULL.
        _tmp = DateConverter.toTimestamp(news.createTime);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.toTimestamp(news.validDate);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        final int _tmp_2;
        // Booleans are stored as 1 for true and 0 for false; the read methods turn any nonzero
        // value back into true.
        _tmp_2 = news.isWasRead() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        if (news.getVtmKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, news.getVtmKey());
        }
        final int _tmp_3;
        _tmp_3 = news.isAction() ? 1 : 0;
        stmt.bindLong(9, _tmp_3);
        if (news.getPictureUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, news.getPictureUrl());
        }
        if (news.getVersion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, news.getVersion());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM News";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByVtmKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM News WHERE VtmKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByItemId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM News WHERE ItemId = ?";
        return _query;
      }
    };
    // Only the read flag changes, and the match needs both ItemId and VtmKey, so the same item id
    // under another key stays unread.
    this.__preparedStmtOfMarkAsRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE News SET WasRead = 1 WHERE ItemId = ? AND VtmKey = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final NewsItem... tList) {
    // One transaction covers the whole array. If any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row, so a batch is stored in full or not at all.
    // An empty array commits an empty transaction.
    this.__db.beginTransaction();
    try {
      __insertionAdapterOfsNews.insert(tList);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void clear() {
    // The statement is acquired before the transaction starts and released in finally after it
    // ends, so it is returned for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    this.__db.beginTransaction();
    try {
      // Removes the news for every VtmKey at once; deleteByVtmKey narrows this to one key.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public void deleteByVtmKey(final String vtmKey) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByVtmKey.acquire();
    this.__db.beginTransaction();
    try {
      // A null key binds NULL. VtmKey = NULL is never true in SQL, so in that case nothing is
      // deleted.
      if (vtmKey == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, vtmKey);
      }
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      __preparedStmtOfDeleteByVtmKey.release(_stmt);
    }
  }

  @Override
  public void deleteByItemId(final int id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByItemId.acquire();
    this.__db.beginTransaction();
    try {
      final long _tmp;
      // The int argument widens to long for bindLong. For example, deleteByItemId(7) binds 7 and
      // removes every row whose ItemId is 7, under any VtmKey.
      _tmp = id;
      _stmt.bindLong(1, _tmp);
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      __preparedStmtOfDeleteByItemId.release(_stmt);
    }
  }

  @Override
  public void markAsRead(final Long id, final String vtmKey) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsRead.acquire();
    this.__db.beginTransaction();
    try {
      // A null id or a null key matches no rows, so the update then changes nothing. For example,
      // markAsRead(42L, "k") marks only the rows with ItemId 42 and VtmKey "k" as read, and
      // running it twice has the same effect as once.
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindLong(1, id);
      }
      if (vtmKey == null) {
        _stmt.bindNull(2);
      } else {
        _stmt.bindString(2, vtmKey);
      }
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      __preparedStmtOfMarkAsRead.release(_stmt);
    }
  }

  @Override
  public List<NewsItem> getByVtmKeyAndReadState(final String vtmKey, final boolean wasRead) {
    final String _sql = "SELECT * FROM News where VtmKey = ? AND WasRead = ?";
    // The query object comes from Room's pool, sized for two arguments. It must be released, which
    // the finally block does after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (vtmKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vtmKey);
    }
    // wasRead is bound as 1 or 0 to match how insertAll stores it, so wasRead=false returns the
    // unread rows. A null vtmKey yields an empty list, because VtmKey = NULL matches nothing.
    _argIndex = 2;
    final int _tmp;
    _tmp = wasRead ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // There is no ORDER BY, so the list follows whatever order SQLite returns;
    // getSortedByVtmKeyAndReadState is the variant with a defined order.
    final Cursor _cursor = this.__db.query(_statement);
    try {
      // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if the table lacks a column, so a schema mismatch fails loudly instead of reading the
      // wrong field.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("ItemId");
      final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("Header");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("CreateTime");
      final int _cursorIndexOfValidDate = _cursor.getColumnIndexOrThrow("ValidDate");
      final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("WasRead");
      final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
      final int _cursorIndexOfIsAction = _cursor.getColumnIndexOrThrow("IsAction");
      final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("PictureUrl");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("Version");
      // Presized to the row count. When no rows match, the result is an empty list, never null.
      final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NewsItem _item;
        _item = new NewsItem();
        final Integer _tmpId;
        // isNull is checked first because a primitive getter such as getInt cannot represent NULL.
        // The id comes back as an Integer, although insertAll binds it with bindLong.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Long _tmpItemId;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _tmpItemId = null;
        } else {
          _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        }
        _item.setItemId(_tmpItemId);
        _item.setHeader(_cursor.getString(_cursorIndexOfHeader));
        _item.setBody(_cursor.getString(_cursorIndexOfBody));
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreateTime);
        }
        // The stored Long, or null when the column is NULL, is converted back through
        // DateConverter.toDate and written straight to the field.
        _item.createTime = DateConverter.toDate(_tmp_1);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfValidDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfValidDate);
        }
        _item.validDate = DateConverter.toDate(_tmp_2);
        final boolean _tmpWasRead;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfWasRead);
        // Any nonzero value reads as true, so a stored 2 would also count as read.
        _tmpWasRead = _tmp_3 != 0;
        _item.setWasRead(_tmpWasRead);
        _item.setVtmKey(_cursor.getString(_cursorIndexOfVtmKey));
        final boolean _tmpIsAction;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsAction);
        _tmpIsAction = _tmp_4 != 0;
        _item.setAction(_tmpIsAction);
        _item.setPictureUrl(_cursor.getString(_cursorIndexOfPictureUrl));
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on exception alike: the cursor is closed first, and then the pooled
      // query is released.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<NewsItem> getSortedByVtmKeyAndReadState(final String vtmKey, final boolean wasRead) {
    // Same filter as getByVtmKeyAndReadState, but the newest CreateTime comes first. Rows with a
    // NULL CreateTime sort last, because SQLite orders NULL below every value and DESC reverses
    // that.
    final String _sql = "SELECT * FROM News where VtmKey = ? AND WasRead = ? ORDER BY CreateTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (vtmKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vtmKey);
    }
    _argIndex = 2;
    final int _tmp;
    _tmp = wasRead ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("ItemId");
      final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("Header");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("CreateTime");
      final int _cursorIndexOfValidDate = _cursor.getColumnIndexOrThrow("ValidDate");
      final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("WasRead");
      final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
      final int _cursorIndexOfIsAction = _cursor.getColumnIndexOrThrow("IsAction");
      final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("PictureUrl");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("Version");
      // The row mapping below repeats the unsorted query's mapping exactly. A new column must be
      // added to all three read methods and to the insertion adapter's bind.
      final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NewsItem _item;
        _item = new NewsItem();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Long _tmpItemId;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _tmpItemId = null;
        } else {
          _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        }
        _item.setItemId(_tmpItemId);
        _item.setHeader(_cursor.getString(_cursorIndexOfHeader));
        _item.setBody(_cursor.getString(_cursorIndexOfBody));
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreateTime);
        }
        // createTime stays null for rows stored without a date; they still appear in the list,
        // after the dated ones.
        _item.createTime = DateConverter.toDate(_tmp_1);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfValidDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfValidDate);
        }
        _item.validDate = DateConverter.toDate(_tmp_2);
        final boolean _tmpWasRead;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfWasRead);
        _tmpWasRead = _tmp_3 != 0;
        _item.setWasRead(_tmpWasRead);
        _item.setVtmKey(_cursor.getString(_cursorIndexOfVtmKey));
        final boolean _tmpIsAction;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsAction);
        _tmpIsAction = _tmp_4 != 0;
        _item.setAction(_tmpIsAction);
        _item.setPictureUrl(_cursor.getString(_cursorIndexOfPictureUrl));
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query here keeps the pool usable even if mapping a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public NewsItem getByItemIdAndVtmKey(final Long itemId, final String vtmKey) {
    // LIMIT 1 returns at most one row. With no ORDER BY, which of several matching rows comes back
    // is not defined.
    final String _sql = "SELECT * FROM News where ItemId = ? AND VtmKey = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      // itemId is a boxed Long. A null binds NULL, which, as in markAsRead, matches nothing, so
      // the method then returns null.
      _statement.bindLong(_argIndex, itemId);
    }
    _argIndex = 2;
    if (vtmKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vtmKey);
    }
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("ItemId");
      final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("Header");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("CreateTime");
      final int _cursorIndexOfValidDate = _cursor.getColumnIndexOrThrow("ValidDate");
      final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("WasRead");
      final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
      final int _cursorIndexOfIsAction = _cursor.getColumnIndexOrThrow("IsAction");
      final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("PictureUrl");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("Version");
      final NewsItem _result;
      // moveToFirst returns false when no row matched, and that case produces the null result.
      if (_cursor.moveToFirst()) {
        _result = new NewsItem();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final Long _tmpItemId;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _tmpItemId = null;
        } else {
          _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        }
        _result.setItemId(_tmpItemId);
        _result.setHeader(_cursor.getString(_cursorIndexOfHeader));
        _result.setBody(_cursor.getString(_cursorIndexOfBody));
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
        }
        _result.createTime = DateConverter.toDate(_tmp);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfValidDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfValidDate);
        }
        // validDate is converted the same way as createTime and stays null when the column is
        // NULL.
        _result.validDate = DateConverter.toDate(_tmp_1);
        final boolean _tmpWasRead;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfWasRead);
        _tmpWasRead = _tmp_2 != 0;
        _result.setWasRead(_tmpWasRead);
        _result.setVtmKey(_cursor.getString(_cursorIndexOfVtmKey));
        final boolean _tmpIsAction;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsAction);
        _tmpIsAction = _tmp_3 != 0;
        _result.setAction(_tmpIsAction);
        _result.setPictureUrl(_cursor.getString(_cursorIndexOfPictureUrl));
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        _result.setVersion(_tmpVersion);
      } else {
        // Null is the only not-found signal; the method does not throw when the item is missing.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is always closed and the query returned to the pool, whether or not a row was
      // found.
      _cursor.close();
      _statement.release();
    }
  }
}
