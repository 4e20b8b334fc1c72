// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook (the native library does not load on the JVM).
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
