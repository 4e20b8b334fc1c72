// Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils over android.database.sqlite.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Counts rows through Android's plain SQLite database.
 */
public class DatabaseUtils {

    public static long queryNumEntries(SQLiteDatabase db, String table) {
        return android.database.DatabaseUtils.queryNumEntries(db.delegate(), table);
    }
}
