/*
 * Keeps one process-wide helper for the tuning database. createDatabase must run before
 * openDatabase: it builds the file in one transaction from assets, first the schema statements and
 * then one INSERT per non-empty TSV line. openDatabase then opens it read-only, and getDatabase
 * hands out that handle until close.
 */
package de.bridalix.mobiletuner.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the tuning database on the first run from the schema (assets/tables.sql) and the rows
 * (one tab-separated file per table in assets/), and serves it read-only.
 */
public class DatabaseHelper {
    private static final String DATABASE_NAME = "tuning.db";
    private static final String[] TABLES = {"temperaments", "instruments"};
    private static DatabaseHelper instance;
    private final Context context;
    private SQLiteDatabase database;

    private DatabaseHelper(Context context) {
        this.context = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no reference to the activity
            // that first asked for it.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Does nothing when the database exists. A failed build leaves no database behind.
     */
    public void createDatabase() throws IOException {
        if (context.getDatabasePath(DATABASE_NAME).exists()) {
            return;
        }
        SQLiteDatabase db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        boolean built = false;
        db.beginTransaction();
        try {
            // Statements are split at every semicolon, so the schema must not contain a semicolon
            // inside a statement or a literal.
            for (String statement : readAsset("tables.sql").split(";")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
            for (String table : TABLES) {
                for (String line : readAsset(table + ".tsv").split("\n")) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    // The limit of -1 keeps trailing empty fields, so "a\tb\t" gives three values
                    // and the column count stays intact.
                    String[] values = line.split("\t", -1);
                    // Builds one placeholder per field; three values give "?,?,?". Every value is
                    // bound as a string.
                    StringBuilder placeholders = new StringBuilder("?");
                    for (int i = 1; i < values.length; i++) {
                        placeholders.append(",?");
                    }
                    db.execSQL("INSERT INTO " + table + " VALUES (" + placeholders + ")", values);
                }
            }
            db.setTransactionSuccessful();
            built = true;
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back. The handle is closed
            // before the file is deleted on failure, so the next run starts the build again.
            db.endTransaction();
            db.close();
            if (!built) {
                context.deleteDatabase(DATABASE_NAME);
            }
        }
    }

    public void openDatabase() throws SQLException {
        database = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
        }
    }

    private String readAsset(String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
