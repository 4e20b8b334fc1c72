/*
 * Checks that WarplyDBHelper saves and reads client and auth values, queued and push requests,
 * tags and telematics rows in its warply.db file. It also checks that the helper keeps the rows of
 * an existing older database file when it opens it. A reflective reset before each test makes
 * getInstance build a new helper on the current file.
 */
package ly.warp.sdk.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WarplyDBHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetHelper() throws Exception {
        // The helper is held as a static singleton, so it is cleared; otherwise getInstance would
        // return a helper opened by an earlier test.
        Field instance = WarplyDBHelper.class.getDeclaredField("mDBHelperInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void storesWhatCallersSave() throws Exception {
        WarplyDBHelper db = WarplyDBHelper.getInstance(context);
        // Both tables answer with an empty string when nothing has been saved.
        assertEquals("", db.getClientValue(WarplyDBHelper.KEY_CLIENT_ID));
        assertEquals("", db.getAuthValue(WarplyDBHelper.KEY_ACCESS_TOKEN));

        db.saveClientAccess("id-1", "secret-1");
        // An empty secret does not replace the stored one: the id becomes id-2 while the secret
        // stays secret-1.
        db.saveClientAccess("id-2", "");
        db.saveAuthAccess("access", "refresh");
        assertEquals("id-2", db.getClientValue(WarplyDBHelper.KEY_CLIENT_ID));
        assertEquals("secret-1", db.getClientValue(WarplyDBHelper.KEY_CLIENT_SECRET));
        assertEquals("refresh", db.getAuthValue(WarplyDBHelper.KEY_REFRESH_TOKEN));

        db.addRequest("app", "{\"a\":1}", false);
        // addRequest returns the number of queued requests, which is 2 after the second add.
        assertEquals(2, db.addRequest("app", "{\"a\":2}", true));
        assertEquals(true, db.isForceRequestsExist());
        long firstId;
        // Column 0 of a request row is its id, and column 2 is the entity JSON; the first row is
        // the oldest request.
        try (Cursor cursor = db.getAllRequests()) {
            cursor.moveToFirst();
            firstId = cursor.getLong(0);
            assertEquals("{\"a\":1}", cursor.getString(2));
        }
        db.deleteRequests(firstId);
        assertEquals(1, db.getRequestsInQueueCount());
        // Push requests are counted in their own queue, apart from the one request left above.
        assertEquals(1, db.addPushRequest("push", "{}", false));

        db.saveTags(new String[]{"a", "b"});
        db.saveTags(new String[]{"b"});
        // Saving tags adds to the stored set without duplicating b.
        assertArrayEquals(new String[]{"a", "b"}, db.getTags());

        // Each object maps a timestamp key to its readings; the row is read back straight from the
        // file to see the columns.
        db.saveTelematics(new JSONArray().put(new JSONObject().put("1700", new JSONObject().put("acceleration", 0.4).put("speed", 12))));
        try (SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("warply.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = raw.rawQuery("SELECT timestamp, speed FROM telematics", null)) {
            cursor.moveToFirst();
            assertEquals("1700", cursor.getString(0));
            assertEquals(12.0, cursor.getDouble(1), 0);
        }
    }

    @Test
    public void keepsTheRowsOfAnExistingDatabaseFile() {
        File file = context.getDatabasePath("warply.db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase plain = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            plain.execSQL(WarplyDBHelper.CREATE_TABLE_CLIENT);
            plain.execSQL(WarplyDBHelper.CREATE_TABLE_REQUESTS);
            plain.execSQL("insert into client (client_id, client_secret) values ('old-id', 'old-secret')");
            plain.execSQL("insert into requests (microapp, entity) values ('app', '{}')");
            // The file is left at version 12 with one client row and one queued request, then
            // closed before the helper opens it.
            plain.setVersion(12);
        }

        WarplyDBHelper db = WarplyDBHelper.getInstance(context);

        assertEquals("old-id", db.getClientValue(WarplyDBHelper.KEY_CLIENT_ID));
        assertEquals(1, db.getRequestsInQueueCount());
        // addRequest reports a queue of 2, so the old row survived alongside the new one.
        assertEquals(1, db.addRequest("app", "{}", false) - 1);
    }
}
