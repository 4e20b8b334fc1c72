// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement over android.database.sqlite.
package net.sqlcipher.database;

/**
 * Passes each call to Android's SQLiteStatement.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void execute() {
        mStatement.execute();
    }

    public void close() {
        mStatement.close();
    }
}
