package com.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.n_2;
import androidx.room.s_2;

import app.history.HistoryAddressDao;
import app.history.HistoryAddressDaoImpl;
import app.news.NewsDao;
import app.news.NewsDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import k1.e_2;

import m1.g_2;
import m1.h_2;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile plus the locked re-check lets each DAO be created once and published to other threads
   * fully built.
   */
  private volatile HistoryAddressDao historyAddressDao;

  private volatile NewsDao newsDao;

  @Override
  public NewsDao newsDao() {
    if (newsDao != null) {
      return newsDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because another thread may have created it between the
        // first check and the lock.
        if(newsDao == null) {
          newsDao = new NewsDaoImpl(this);
        }
        return newsDao;
      }
    }
  }

  @Override
  public HistoryAddressDao historyAddressDao() {
    if (historyAddressDao != null) {
      return historyAddressDao;
    } else {
      synchronized(this) {
        if(historyAddressDao == null) {
          historyAddressDao = new HistoryAddressDaoImpl(this);
        }
        return historyAddressDao;
      }
    }
  }

  @Override
  protected n_2 g() {
    return new n_2(this, "News","HistoryAddresses");
  }

  @Override
  protected h_2 h(androidx.room.h_2 configuration) {
    // 6 is the schema version. The create statements below must produce exactly the layout reached
    // by migrating up to 6.
    final s_2 _openCallback = new s_2(configuration, new s_2.a_2(6) {
      @Override
      public void a(g_2 _db) {
        // These definitions must match the column lists used for validation below, or a fresh
        // install fails that check.
        _db.x("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `ValidDate` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT, `IsAction` INTEGER NOT NULL, `PictureUrl` TEXT, `Version` INTEGER)");
        _db.x("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT, `IsPoi` INTEGER NOT NULL, `IsCleanPoi` INTEGER NOT NULL, `CleanCity` TEXT)");
        // Hash is unique, so two history rows can never share the same Hash value.
        _db.x("CREATE UNIQUE INDEX `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
        _db.x("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash must equal the first hash string passed with this callback, which is
        // what the stored value is compared against.
        _db.x("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c732f432955a526d7653b7b2811892e2\")");
      }

      @Override
      public void b(g_2 _db) {
        // Both tables are dropped so they can be recreated from scratch.
        _db.x("DROP TABLE IF EXISTS `News`");
        _db.x("DROP TABLE IF EXISTS `HistoryAddresses`");
      }

      @Override
      protected void c(g_2 _db) {
        // any registered callback makes this fail
        if (AppDatabase_Impl.this.h != null && AppDatabase_Impl.this.h.size() > 0) {
          throw new NullPointerException();
        }
      }

      @Override
      public void d(g_2 _db) {
        AppDatabase_Impl.this.a = _db;
        AppDatabase_Impl.this.t(_db);
        // any registered callback makes this fail
        if (AppDatabase_Impl.this.h != null && AppDatabase_Impl.this.h.size() > 0) {
          throw new NullPointerException();
        }
      }

      @Override
      protected void h(g_2 _db) {
        // The expected News layout, as name, type, not-null flag and primary-key position, is
        // compared with the real table. Any difference throws.
        final HashMap<String, e_2.a_2> _columnsNews = new HashMap<String, e_2.a_2>(11);
        _columnsNews.put("id", new e_2.a_2("id", "INTEGER", false, 1));
        _columnsNews.put("ItemId", new e_2.a_2("ItemId", "INTEGER", false, 0));
        _columnsNews.put("Header", new e_2.a_2("Header", "TEXT", false, 0));
        _columnsNews.put("Body", new e_2.a_2("Body", "TEXT", false, 0));
        _columnsNews.put("CreateTime", new e_2.a_2("CreateTime", "INTEGER", false, 0));
        _columnsNews.put("ValidDate", new e_2.a_2("ValidDate", "INTEGER", false, 0));
        _columnsNews.put("WasRead", new e_2.a_2("WasRead", "INTEGER", true, 0));
        _columnsNews.put("VtmKey", new e_2.a_2("VtmKey", "TEXT", false, 0));
        _columnsNews.put("IsAction", new e_2.a_2("IsAction", "INTEGER", true, 0));
        _columnsNews.put("PictureUrl", new e_2.a_2("PictureUrl", "TEXT", false, 0));
        _columnsNews.put("Version", new e_2.a_2("Version", "INTEGER", false, 0));
        final HashSet _foreignKeysNews = new HashSet(0);
        final HashSet<e_2.d_2> _indicesNews = new HashSet<e_2.d_2>(0);
        final e_2 _infoNews = new e_2("News", _columnsNews, _foreignKeysNews, _indicesNews);
        final e_2 _existingNews = e_2.a(_db, "News");
        if (! _infoNews.equals(_existingNews)) {
          throw new IllegalStateException("Migration didn't properly handle News(com.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        // The HistoryAddresses check also compares the unique Hash index, so changing that index
        // needs a matching migration.
        final HashMap<String, e_2.a_2> _columnsHistoryAddresses = new HashMap<String, e_2.a_2>(14);
        _columnsHistoryAddresses.put("id", new e_2.a_2("id", "INTEGER", false, 1));
        _columnsHistoryAddresses.put("Title", new e_2.a_2("Title", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Subtitle", new e_2.a_2("Subtitle", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Entrance", new e_2.a_2("Entrance", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Lat", new e_2.a_2("Lat", "REAL", true, 0));
        _columnsHistoryAddresses.put("Lon", new e_2.a_2("Lon", "REAL", true, 0));
        _columnsHistoryAddresses.put("ObtainedFrom", new e_2.a_2("ObtainedFrom", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Count", new e_2.a_2("Count", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("LastTripDate", new e_2.a_2("LastTripDate", "INTEGER", false, 0));
        _columnsHistoryAddresses.put("Hash", new e_2.a_2("Hash", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Name", new e_2.a_2("Name", "TEXT", false, 0));
        _columnsHistoryAddresses.put("IsPoi", new e_2.a_2("IsPoi", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("IsCleanPoi", new e_2.a_2("IsCleanPoi", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("CleanCity", new e_2.a_2("CleanCity", "TEXT", false, 0));
        final HashSet _foreignKeysHistoryAddresses = new HashSet(0);
        final HashSet<e_2.d_2> _indicesHistoryAddresses = new HashSet<e_2.d_2>(1);
        _indicesHistoryAddresses.add(new e_2.d_2("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
        final e_2 _infoHistoryAddresses = new e_2("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
        final e_2 _existingHistoryAddresses = e_2.a(_db, "HistoryAddresses");
        if (! _infoHistoryAddresses.equals(_existingHistoryAddresses)) {
          throw new IllegalStateException("Migration didn't properly handle HistoryAddresses(com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress).\n"
                  + " Expected:\n" + _infoHistoryAddresses + "\n"
                  + " Found:\n" + _existingHistoryAddresses);
        }
      }
    }, "c732f432955a526d7653b7b2811892e2", "c43fa11eddda9944c35fc68b6195ec9a");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.b)
        .c(configuration.c)
        .b(_openCallback)
        .a();
    final h_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }
}
