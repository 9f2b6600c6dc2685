/*
 * Concrete Room database for the News and HistoryAddresses tables at schema version 6. DAOs are
 * created lazily, once per database instance. createOpenHelper wires up a RoomOpenHelper whose
 * delegate creates the tables on a fresh install and drops them when Room recreates the database.
 * After migrations the delegate checks that the resulting tables match the expected columns and
 * index. The create SQL, the validation schema and the migrations in AppDatabase must describe the
 * same tables, or opening an upgraded database throws IllegalStateException.
 */
package com.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.history.HistoryAddressDao;
import app.history.HistoryAddressDaoImpl;
import app.news.NewsDao;
import app.news.NewsDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;


public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so that the double-checked locking in the getters publishes a fully built DAO to
   * other threads.
   */
  private volatile HistoryAddressDao historyAddressDao;

  private volatile NewsDao newsDao;

  @Override
  public NewsDao newsDao() {
    // Fast path without locking. The second null check inside synchronized stops two threads from
    // each creating a NewsDaoImpl.
    if (newsDao != null) {
      return newsDao;
    } else {
      synchronized(this) {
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
        // Same double-checked creation as newsDao, guarded by the same lock on this.
        if(historyAddressDao == null) {
          historyAddressDao = new HistoryAddressDaoImpl(this);
        }
        return historyAddressDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Rejects main-thread calls unless main-thread queries were allowed in the configuration.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so either both tables are emptied or, on failure,
      // neither is. endTransaction in finally rolls back when setTransactionSuccessful was not
      // reached.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `News`");
      _db.execSQL("DELETE FROM `HistoryAddresses`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists the tables whose changes notify observers; a new table must be added here too.
    return new InvalidationTracker(this, "News","HistoryAddresses");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 6 is the schema version. An older on-disk version is upgraded through the configured
    // migrations before validation.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These column lists are the full version 6 shape. Fresh installs skip the migrations
        // entirely, so they must equal what the migration chain produces.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `ValidDate` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT, `IsAction` INTEGER NOT NULL, `PictureUrl` TEXT, `Version` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT, `IsPoi` INTEGER NOT NULL, `IsCleanPoi` INTEGER NOT NULL, `CleanCity` TEXT)");
        // The unique index on Hash rejects a second row with the same Hash unless the insert
        // resolves the conflict.
        _db.execSQL("CREATE UNIQUE INDEX `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash that RoomOpenHelper compares with the first hash passed below
        // on every open.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c732f432955a526d7653b7b2811892e2\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `News`");
        _db.execSQL("DROP TABLE IF EXISTS `HistoryAddresses`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // notify any registered callbacks
        if (AppDatabase_Impl.this.mCallbacks != null && AppDatabase_Impl.this.mCallbacks.size() > 0) {
          // The size is read once before the loop, so callbacks added during iteration are not
          // called this time.
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Records the open database and starts invalidation tracking before any registered
        // callback sees it.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        // notify any registered callbacks
        if (AppDatabase_Impl.this.mCallbacks != null && AppDatabase_Impl.this.mCallbacks.size() > 0) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // TableInfo.Column takes the name, type affinity, not-null flag and primary-key position.
        // So only id has position 1, and WasRead and IsAction are the NOT NULL columns.
        final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<String, TableInfo.Column>(11);
        _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsNews.put("ItemId", new TableInfo.Column("ItemId", "INTEGER", false, 0));
        _columnsNews.put("Header", new TableInfo.Column("Header", "TEXT", false, 0));
        _columnsNews.put("Body", new TableInfo.Column("Body", "TEXT", false, 0));
        _columnsNews.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0));
        _columnsNews.put("ValidDate", new TableInfo.Column("ValidDate", "INTEGER", false, 0));
        _columnsNews.put("WasRead", new TableInfo.Column("WasRead", "INTEGER", true, 0));
        _columnsNews.put("VtmKey", new TableInfo.Column("VtmKey", "TEXT", false, 0));
        _columnsNews.put("IsAction", new TableInfo.Column("IsAction", "INTEGER", true, 0));
        _columnsNews.put("PictureUrl", new TableInfo.Column("PictureUrl", "TEXT", false, 0));
        _columnsNews.put("Version", new TableInfo.Column("Version", "INTEGER", false, 0));
        final HashSet _foreignKeysNews = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesNews = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNews = new TableInfo("News", _columnsNews, _foreignKeysNews, _indicesNews);
        // Reads the actual table from disk. Any difference in columns, types, nullability or
        // indices fails the open with a message showing both shapes.
        final TableInfo _existingNews = TableInfo.read(_db, "News");
        if (! _infoNews.equals(_existingNews)) {
          throw new IllegalStateException("Migration didn't properly handle News(com.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        final HashMap<String, TableInfo.Column> _columnsHistoryAddresses = new HashMap<String, TableInfo.Column>(14);
        // Same column rules as for News; here Lat, Lon, Count, IsPoi and IsCleanPoi are the NOT
        // NULL columns.
        _columnsHistoryAddresses.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsHistoryAddresses.put("Title", new TableInfo.Column("Title", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Subtitle", new TableInfo.Column("Subtitle", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Entrance", new TableInfo.Column("Entrance", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Lat", new TableInfo.Column("Lat", "REAL", true, 0));
        _columnsHistoryAddresses.put("Lon", new TableInfo.Column("Lon", "REAL", true, 0));
        _columnsHistoryAddresses.put("ObtainedFrom", new TableInfo.Column("ObtainedFrom", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("LastTripDate", new TableInfo.Column("LastTripDate", "INTEGER", false, 0));
        _columnsHistoryAddresses.put("Hash", new TableInfo.Column("Hash", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Name", new TableInfo.Column("Name", "TEXT", false, 0));
        _columnsHistoryAddresses.put("IsPoi", new TableInfo.Column("IsPoi", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("IsCleanPoi", new TableInfo.Column("IsCleanPoi", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("CleanCity", new TableInfo.Column("CleanCity", "TEXT", false, 0));
        final HashSet _foreignKeysHistoryAddresses = new HashSet(0);
        // The one expected index must be unique and cover Hash alone, matching the CREATE UNIQUE
        // INDEX statement above.
        final HashSet<TableInfo.Index> _indicesHistoryAddresses = new HashSet<TableInfo.Index>(1);
        _indicesHistoryAddresses.add(new TableInfo.Index("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
        final TableInfo _infoHistoryAddresses = new TableInfo("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
        final TableInfo _existingHistoryAddresses = TableInfo.read(_db, "HistoryAddresses");
        if (! _infoHistoryAddresses.equals(_existingHistoryAddresses)) {
          throw new IllegalStateException("Migration didn't properly handle HistoryAddresses(com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress).\n"
                  + " Expected:\n" + _infoHistoryAddresses + "\n"
                  + " Found:\n" + _existingHistoryAddresses);
        }
      }
    }, "c732f432955a526d7653b7b2811892e2", "c43fa11eddda9944c35fc68b6195ec9a");
    // The helper comes from the factory in the configuration and is given the database name and
    // the callback above, which drives creation, migration and validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
