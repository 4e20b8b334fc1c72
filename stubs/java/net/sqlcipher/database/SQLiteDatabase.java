// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase over android.database.sqlite: SQLCipher's
// native library does not load on the JVM. Passwords are accepted and not used (the data is stored
// unencrypted); ATTACH ... KEY and sqlcipher_export('main', 'plaintext') copy the tables between plain files.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.DatabaseErrorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every call forwards to the wrapped Android database held in mDb; unlike SQLCipher, no hook,
 * error handler or cursor factory passed in is ever called.
 */
public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    private static final Pattern KEY_CLAUSE = Pattern.compile("\\s+KEY\\s+'[^']*'\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile("sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*,\\s*'(\\w+)'\\s*\\)", Pattern.CASE_INSENSITIVE);

    public interface CursorFactory {
    }

    public interface LibraryLoader {
        void loadLibraries(String... libNames);
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public android.database.sqlite.SQLiteDatabase delegate() {
        return mDb;
    }

    /**
     * Loads nothing, where SQLCipher loads its native libraries.
     */
    public static void loadLibs(Context context) {
    }

    // There is no native library to load: the loader is called with no names.
    public static void loadLibs(Context context, LibraryLoader loader) {
        loader.loadLibraries();
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public static SQLiteDatabase openDatabase(String path, byte[] password, CursorFactory factory, int flags,
                                              SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    /**
     * SQLCipher runs every statement natively; here only a sqlcipher_export call is caught and
     * emulated by export, and any other text in that statement is not run.
     */
    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.find()) {
            export(export.group(1), export.group(2));
        } else {
            mDb.execSQL(sql);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    // SQLite has no KEY clause for ATTACH without a codec: it is dropped.
    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(mDb.compileStatement(KEY_CLAUSE.matcher(sql).replaceFirst("")));
    }

    // Copies each table of the source schema that the target lacks, with its rows.
    private void export(String target, String source) {
        List<String[]> tables = new ArrayList<>();
        try (Cursor cursor = mDb.rawQuery("SELECT name, sql FROM " + source + ".sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                tables.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        }
        for (String[] table : tables) {
            // sqlcipher_export also copies indexes, views and triggers; this copies only tables
            // the target lacks, plus sqlite_sequence rows when the target already has that table.
            boolean copy = table[0].equals("sqlite_sequence") && exists(target, table[0]);
            if (!table[0].startsWith("sqlite_") && !exists(target, table[0])) {
                mDb.execSQL(table[1].replaceFirst("(?i)^CREATE TABLE\\s+", "CREATE TABLE " + target + "."));
                copy = true;
            }
            if (copy) {
                mDb.execSQL("INSERT INTO " + target + ".\"" + table[0] + "\" SELECT * FROM " + source + ".\"" + table[0] + "\"");
            }
        }
    }

    private boolean exists(String schema, String table) {
        try (Cursor cursor = mDb.rawQuery("SELECT 1 FROM " + schema + ".sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
            return cursor.moveToFirst();
        }
    }
}
