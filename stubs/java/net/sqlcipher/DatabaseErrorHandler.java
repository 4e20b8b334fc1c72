// Stand-in for SQLCipher's net.sqlcipher.DatabaseErrorHandler (the native library does not load on the JVM).
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public interface DatabaseErrorHandler {

    void onCorruption(SQLiteDatabase db);
}
