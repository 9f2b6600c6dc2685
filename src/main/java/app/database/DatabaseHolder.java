/*
 * Lazily builds a single Room database named "Taxophone2" from the application context, with the
 * five listed migrations registered. It hands that same instance to every caller through
 * getInstance() and getDatabase().
 */
package app.database;

import androidx.room.Room;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.database_provider.models.AppDatabase;

public class DatabaseHolder {

    private static DatabaseHolder instance;

    private final AppDatabase database;

    public static DatabaseHolder getInstance() {
        // The second null test inside the lock stops a thread that waited on the lock from
        // building another holder once the first thread has finished.
        if (instance == null) {
            synchronized (DatabaseHolder.class) {
                if (instance == null) {
                    instance = new DatabaseHolder();
                }
            }
        }
        return instance;
    }

    private DatabaseHolder() {
        database = Room.databaseBuilder(TaxophoneApplication.instance(), AppDatabase.class, "Taxophone2")
                .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6)
                .build();
    }

    public AppDatabase getDatabase() {
        return database;
    }


}
