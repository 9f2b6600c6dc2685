/*
 * Keeps a copy of the bundled address database in the app's files directory and runs raw SQL
 * against it. Building the helper through getInstance copies the raw resource to addresses.db when
 * the file is missing or its length differs from the resource. query then opens that file on first
 * use and reuses one connection for every later call. The SQLiteOpenHelper base gets no name, and
 * onCreate and onUpgrade do nothing, so all access goes through the connection opened in query.
 */
package app.address;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.AppLogger;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AddressDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Instance of {@link AddressDatabaseHelper}
     */
    private static AddressDatabaseHelper instance;

    /**
     * Создаёт помощник и при необходимости копирует базу данных
     *
     * @param context Контекст приложения
     */
    private AddressDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // Runs after super so databaseFile is set before any query; copy failures are logged, not
        // thrown, so construction always completes.
        copyDatabaseIfNeeded();
    }

    /**
     * Файл базы данных
     */
    private File databaseFile;

    /**
     * Открытое соединение с базой данных
     */
    private SQLiteDatabase addressDatabase;

    /**
     * Копирует файл с бд
     */
    private void copyDatabaseFromAssets() throws IOException {
        InputStream is = TaxophoneApplication.instance().getResources().openRawResource(R.raw.addresses);
        String databasePath = databaseFile.getAbsolutePath();
        // FileOutputStream truncates an existing file, so an outdated copy is overwritten rather
        // than appended to.
        OutputStream os = new FileOutputStream(databasePath);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; read or write failures propagate
        // to copyDatabaseIfNeeded. A partial file left by such a failure differs in length from
        // the resource, so the next start copies again.
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        // Failures while flushing or closing are only logged, so the method still returns normally
        // after a complete copy.
        try {
            os.flush();
        } catch (IOException e) {
            AppLogger.getInstance().logException(e);
        }
        try {
            os.close();
        } catch (IOException e) {
            AppLogger.getInstance().logException(e);
        }
        try {
            is.close();
        } catch (IOException e) {
            AppLogger.getInstance().logException(e);
        }
    }

    /**
     * Проверяет, нужно ли скопировать файл с базой данных
     *
     * @throws IOException
     *             Исключение
     */
    private boolean needsCopy(File file) throws IOException {
        if (!file.exists()) {
            return true;
        }
        // Example: a 2048-byte resource and a 1024-byte file on disk make this return true and
        // trigger a fresh copy.
        if (!matchesAssetSize(file)) {
            return true;
        }
        return false;
    }

    /**
     * Сравнивает размер файла с БД, поставляемого с приложением и файла с БД, находящегося на устройстве
     *
     * @return true, если размеры совпадают
     */
    private boolean matchesAssetSize(File file) throws IOException {
        InputStream inputStream = TaxophoneApplication.instance().getResources().openRawResource(R.raw.addresses);
        // Only lengths are compared; a file of the same size but different content is kept as it
        // is.
        return file.length() == inputStream.available();
    }

    /**
     * Копирует базу данных, если это нужно
     */
    private void copyDatabaseIfNeeded() {
        try {
            databaseFile = new File(TaxophoneApplication.instance().getFilesDir(), "addresses.db");
            if (needsCopy(databaseFile)) {
                copyDatabaseFromAssets();
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            AppLogger.getInstance().debug(getClass(), "\u043d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0431\u0430\u0437\u0443 \u0434\u0430\u043d\u043d\u044b\u0445");
        }
    }

    /**
     * Возвращает уникальный инстанс {@link AddressDatabaseHelper}
     *
     * @param context Контекст приложения
     * @return Инстанс {@link AddressDatabaseHelper}
     */
    public static AddressDatabaseHelper getInstance(Context context) {
        // Created on the first call; later calls return the same helper and ignore their context.
        if (instance == null)
            instance = new AddressDatabaseHelper(context, null, null, 1);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /*
     * SQL-запрос. Возвращает строки таблицы, удовлетворяющие условиям запроса.
     *
     * @param sql SQL запрос.
     * @param selectionArgs Параметры запроса.
     * @return Результат запроса.
     */
    public Cursor query(String sql, String[] selectionArgs) {
        AppLogger.getInstance().debug(getClass(), String.format("\u0417\u0430\u043f\u0440\u043e\u0441 \u043a \u0431\u0430\u0437\u0435 \u0434\u0430\u043d\u043d\u044b\u0445: %s", sql));
        if (selectionArgs != null)
            AppLogger.getInstance().debug(getClass(), String.format("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b: %s", Arrays.toString(selectionArgs)));
        final SQLiteDatabase database;
        // The lock makes concurrent callers open the file at most once and share one connection;
        // the query itself runs outside the lock.
        synchronized (this) {
            if (addressDatabase == null || !addressDatabase.isOpen()) {
                // Only OPEN_READWRITE is passed, so opening fails if the copy never produced the
                // file.
                addressDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            }
            database = addressDatabase;
        }
        // The caller owns the returned cursor and must close it.
        return database.rawQuery(sql, selectionArgs);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
