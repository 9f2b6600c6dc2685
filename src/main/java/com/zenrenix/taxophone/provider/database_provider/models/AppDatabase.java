package com.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.q;

import app.history.HistoryAddressDao;
import app.news.NewsDao;

import m1.g_2;

public abstract class AppDatabase extends q {
    public abstract NewsDao newsDao();

    public abstract HistoryAddressDao historyAddressDao();

    /**
     * Each step lifts the schema by one version. The columns added must end up matching the table
     * definitions the generated implementation validates after opening.
     */
    public static final j1.a_2 MIGRATION_1_2 = new j1.a_2(1, 2) {
        @Override
        public void a(g_2 database) {
            database.x("ALTER TABLE HistoryAddresses ADD COLUMN Name TEXT;");
        }
    };

    public static final j1.a_2 MIGRATION_2_3 = new j1.a_2(2, 3) {
        @Override
        public void a(g_2 database) {
            // A NOT NULL column added to a table that has rows needs a DEFAULT so existing rows
            // get a value.
            database.x("ALTER TABLE News ADD COLUMN IsAction INTEGER NOT NULL DEFAULT 0;");
            database.x("ALTER TABLE News ADD COLUMN PictureUrl TEXT DEFAULT NULL;");
            database.x("ALTER TABLE News ADD COLUMN ValidDate INTEGER DEFAULT NULL;");
        }
    };

    public static final j1.a_2 MIGRATION_3_4 = new j1.a_2(3, 4) {
        @Override
        public void a(g_2 database) {
            database.x("ALTER TABLE News ADD COLUMN Version INTEGER DEFAULT NULL;");
        }
    };

    public static final j1.a_2 MIGRATION_4_5 = new j1.a_2(4, 5) {
        @Override
        public void a(g_2 database) {
            database.x("ALTER TABLE HistoryAddresses ADD COLUMN IsPoi INTEGER NOT NULL DEFAULT 0;");
        }
    };

    public static final j1.a_2 MIGRATION_5_6 = new j1.a_2(5, 6) {
        @Override
        public void a(g_2 database) {
            database.x("ALTER TABLE HistoryAddresses ADD COLUMN IsCleanPoi INTEGER NOT NULL DEFAULT 0;");
            database.x("ALTER TABLE HistoryAddresses ADD COLUMN CleanCity TEXT DEFAULT NULL;");
        }
    };
}
