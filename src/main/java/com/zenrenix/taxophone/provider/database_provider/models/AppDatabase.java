/*
 * Declares the Room database with its two DAOs and the chain of migrations that takes an on-disk
 * schema from version 1 to version 6, one version per step. Each step only adds columns with ALTER
 * TABLE.
 */
package com.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

import app.history.HistoryAddressDao;
import app.news.NewsDao;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract NewsDao newsDao();

    public abstract HistoryAddressDao historyAddressDao();

    /**
     * Adds a nullable Name column; existing rows get NULL.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN Name TEXT;");
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite requires a default when adding a NOT NULL column, so existing rows get 0 for
            // IsAction.
            database.execSQL("ALTER TABLE News ADD COLUMN IsAction INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE News ADD COLUMN PictureUrl TEXT DEFAULT NULL;");
            database.execSQL("ALTER TABLE News ADD COLUMN ValidDate INTEGER DEFAULT NULL;");
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE News ADD COLUMN Version INTEGER DEFAULT NULL;");
        }
    };

    /**
     * Existing addresses get IsPoi 0.
     */
    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN IsPoi INTEGER NOT NULL DEFAULT 0;");
        }
    };

    public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Both columns must end up matching the HistoryAddresses schema checked on open, where
            // IsCleanPoi is NOT NULL and CleanCity is nullable.
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN IsCleanPoi INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN CleanCity TEXT DEFAULT NULL;");
        }
    };
}
