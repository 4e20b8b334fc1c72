package ly.warp.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.getkeepsafe.relinker.ReLinker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.utils.constants.WarpConstants;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused", "RedundantSuppression"})
public class WarplyDBHelper extends SQLiteOpenHelper {

	// Database parameters
	private static final String DB_NAME = "warply.db";

	// onUpgrade compares oldVersion against 12. Raising this version without changing that check
	// leaves the tables as they are on upgrade.
	private static final int DB_VERSION = 12;

	// Table parameters
	private static String TABLE_REQUESTS = "requests",
	                             TABLE_PUSH_REQUESTS = "push_requests",
	                             TABLE_PUSH_ACK_REQUESTS = "push_ack_requests";

	public static final String KEY_REQUESTS_ID = BaseColumns._ID,
	                           KEY_REQUESTS_MICROAPP = "microapp",
	                           KEY_REQUESTS_ENTITY = "entity",
	                           KEY_REQUESTS_DATE_ADDED = "date_added",
	                           KEY_REQUESTS_FORCE = "force_post";

	private static String TABLE_CLIENT = "client", TABLE_AUTH = "auth";

	private static String TABLE_TAGS = "tags";

	private static String TABLE_TELEMATICS = "telematics";

	public static final String KEY_TAG = "tag", KEY_TAG_LAST_ADD_DATE = "last_add_date";

	public static final String KEY_CLIENT_ID = "client_id", KEY_CLIENT_SECRET = "client_secret";

	public static final String KEY_ACCESS_TOKEN = "access_token", KEY_REFRESH_TOKEN = "refresh_token";

	public static final String KEY_TIMESTAMP = "timestamp", KEY_ACCELERATION = "acceleration", KEY_SPEED = "speed";

	// Database creation statement
	public static final String
	        CREATE_TABLE_REQUESTS =
	        "create table if not exists " + TABLE_REQUESTS + " (" + KEY_REQUESTS_ID + " integer primary key autoincrement, "
	                + KEY_REQUESTS_MICROAPP + " text not null, " + KEY_REQUESTS_ENTITY + " text not null, " + KEY_REQUESTS_FORCE
	                + " integer default 0, "
	                + KEY_REQUESTS_DATE_ADDED + " real)",
	        CREATE_TABLE_PUSH_REQUESTS =
	        "create table if not exists " + TABLE_PUSH_REQUESTS + " (" + KEY_REQUESTS_ID + " integer primary key autoincrement, "
	                + KEY_REQUESTS_MICROAPP + " text not null, " + KEY_REQUESTS_ENTITY + " text not null, " + KEY_REQUESTS_FORCE
	                + " integer default 0, "
	                + KEY_REQUESTS_DATE_ADDED + " real)",
	        CREATE_TABLE_PUSH_ACK_REQUESTS =
	        "create table if not exists " + TABLE_PUSH_ACK_REQUESTS + " (" + KEY_REQUESTS_ID + " integer primary key autoincrement, "
	                + KEY_REQUESTS_MICROAPP + " text not null, " + KEY_REQUESTS_ENTITY + " text not null, " + KEY_REQUESTS_FORCE
	                + " integer default 0, "
	                + KEY_REQUESTS_DATE_ADDED + " real)",
	        CREATE_TABLE_TAGS =
	        "create table if not exists " + TABLE_TAGS + " (" + KEY_TAG + " text not null, " + KEY_TAG_LAST_ADD_DATE + " real, unique(" + KEY_TAG + ") on conflict replace)",
	        CREATE_TABLE_CLIENT = "create table if not exists " + TABLE_CLIENT + " (" + KEY_CLIENT_ID + " text, "
	                + KEY_CLIENT_SECRET + " text)",
	        CREATE_TABLE_AUTH =
	        "create table if not exists " + TABLE_AUTH + " (" + KEY_ACCESS_TOKEN + " text, " + KEY_REFRESH_TOKEN + " text)",
	        CREATE_TABLE_TELEMATICS = "create table if not exists " + TABLE_TELEMATICS + " ("
			        + KEY_TIMESTAMP + " text, "
			        + KEY_ACCELERATION+ " real, "
			        + KEY_SPEED + " real)";


	// Passphrase of the encrypted database
	private static final String KEY_CIPHER = "YOUR_DB_PASSPHRASE";

	// Instance of database
	private SQLiteDatabase mDb;

	// Singleton instance of the helper
	private static WarplyDBHelper mDBHelperInstance;



	/**
	 * Returns the single helper instance, loading the native libraries on
	 * first use.
	 *
	 * @param context Calling context.
	 *
	 * @return Instance of DatabaseHelper.
	 */
	public static synchronized WarplyDBHelper getInstance (Context context) {
		// Synchronized creation means the libraries are loaded and the helper built only once,
		// even with concurrent first calls.
		if (mDBHelperInstance == null) {

			// Native libraries are loaded through ReLinker, one name at a time. This happens once,
			// before the first helper is built.
			SQLiteDatabase.loadLibs (context, libraries -> {
				for (String library : libraries) {
					ReLinker.loadLibrary (context, library);
				}
			});

			mDBHelperInstance = new WarplyDBHelper (context);
		}

		return mDBHelperInstance;
	}


	/**
	 * Private constructor; encrypts an existing unencrypted database.
	 *
	 * @param context Calling context.
	 */
	private WarplyDBHelper (Context context) {
		super (context, DB_NAME, null, DB_VERSION);
		// This check runs in the constructor, before any open with the passphrase, so a plaintext
		// file left from earlier is converted before the helper first opens it.
		if (getDatabaseState (context, DB_NAME).equals (State.UNENCRYPTED)) {
			encrypt (context, context.getDatabasePath (DB_NAME), KEY_CIPHER.getBytes ());
		}
	}


	/**
	 * Calling this will always guarantee there is one instance of database is
	 * currently open for writing.
	 *
	 * @return Database instance
	 */
	private SQLiteDatabase getDb () {
		// Writes and reads share the one cached handle in mDb. Whichever opener runs first decides
		// the handle that later calls reuse until closeDb clears it.
		if (mDb == null) {
			mDb = this.getWritableDatabase (KEY_CIPHER);

		}

		return mDb;
	}


	private SQLiteDatabase getReadableDb () {
		if (mDb == null) {
			mDb = this.getReadableDatabase (KEY_CIPHER);
		}

		return mDb;
	}


	/**
	 * Close the instance of database if open.
	 */
	private void closeDb () {
		if (mDb != null && mDb.isOpen ()) {
			mDb.close ();
			// Clearing the field makes the next getDb or getReadableDb open a fresh handle instead
			// of reusing a closed one.
			mDb = null;// we want, to make sure, we are releasing it
		}
	}


	@Override
	public void onCreate (SQLiteDatabase db) {
		db.execSQL (CREATE_TABLE_REQUESTS);
		db.execSQL (CREATE_TABLE_TAGS);
		db.execSQL (CREATE_TABLE_PUSH_REQUESTS);
		db.execSQL (CREATE_TABLE_PUSH_ACK_REQUESTS);
		db.execSQL (CREATE_TABLE_CLIENT);
		db.execSQL (CREATE_TABLE_AUTH);
		db.execSQL (CREATE_TABLE_TELEMATICS);
	}


	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop all tables and old data, then recreate them
		if (oldVersion < 12) {
			db.execSQL ("drop table if exists " + TABLE_REQUESTS);
			db.execSQL ("drop table if exists " + TABLE_PUSH_REQUESTS);
			db.execSQL ("drop table if exists " + TABLE_PUSH_ACK_REQUESTS);
			db.execSQL ("drop table if exists " + TABLE_TAGS);
			db.execSQL ("drop table if exists " + TABLE_CLIENT);
			db.execSQL ("drop table if exists " + TABLE_AUTH);
			db.execSQL ("drop table if exists " + TABLE_TELEMATICS);
			onCreate (db);
		}
	}


	@Override
	public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade also drops every table and recreates them empty.
		db.execSQL ("drop table if exists " + TABLE_REQUESTS);
		db.execSQL ("drop table if exists " + TABLE_PUSH_REQUESTS);
		db.execSQL ("drop table if exists " + TABLE_PUSH_ACK_REQUESTS);
		db.execSQL ("drop table if exists " + TABLE_TAGS);
		db.execSQL ("drop table if exists " + TABLE_CLIENT);
		db.execSQL ("drop table if exists " + TABLE_AUTH);
		db.execSQL ("drop table if exists " + TABLE_TELEMATICS);
		onCreate (db);
	}


	/**
	 * Closes the database if it is still open when the helper is finalized.
	 */
	@Override
	protected void finalize () throws Throwable {
		// Any handle still open when the helper is finalized is closed and released here.
		super.finalize ();

		if (mDb != null && mDb.isOpen ()) {

			mDb.close ();
			mDb = null;
		}
	}


	/**
	 * Deletes all rows from the table specified.
	 *
	 * @param tableName The table which the rows will be deleted.
	 */
	public synchronized void clearTable (String tableName) {
		SQLiteDatabase db = this.getDb ();
		// A null WHERE clause removes every row but keeps the table and its schema.
		db.delete (tableName, null, null);
		this.closeDb ();
	}


	/**
	 * Inserts content name/value pairs to a table specified.
	 *
	 * @param tableName    The table which the pairs will be inserted to.
	 * @param contentPairs Name/value pairs that will be inserted.
	 */
	public synchronized void insert (final String tableName, final ContentValues contentPairs) {
		SQLiteDatabase db = this.getDb ();
		db.insert (tableName, null, contentPairs);
		this.closeDb ();
	}


	/**
	 * Updates content name/value pairs to a table specified.
	 *
	 * @param tableName    The table which the pairs will be inserted to.
	 * @param contentPairs Name/value pairs that will be inserted.
	 */
	public synchronized void update (final String tableName, final ContentValues contentPairs) {
		SQLiteDatabase db = this.getDb ();
		// With no WHERE clause, every row in the table receives these values.
		db.update (tableName, contentPairs, null, null);
		this.closeDb ();
	}


	/**
	 * Checks whether the table has any rows.
	 *
	 * @param tableName The table to be checked for being empty.
	 *
	 * @return Whether table is not empty.
	 */
	public synchronized boolean isTableNotEmpty (final String tableName) {
		boolean empty = false;
		SQLiteDatabase db = this.getReadableDb ();
		// COUNT(*) always returns exactly one row, so moveToFirst succeeds even on an empty table.
		// The result is true when the count is above 0.
		final Cursor cursor = db.rawQuery ("SELECT COUNT(*) FROM " + tableName, null);

		if (cursor != null && cursor.moveToFirst ()) {
			empty = cursor.getInt (0) > 0;
			cursor.close ();
		}

		this.closeDb ();

		return empty;
	}


	/**
	 * Stores client id and client secret to DB.
	 *
	 * @param clientId     Client id to be stored.
	 * @param clientSecret Client secret to be stored.
	 */
	public synchronized void saveClientAccess (final String clientId, final String clientSecret) {
		final ContentValues contentValues = new ContentValues ();

		if (!TextUtils.isEmpty (clientId)) {
			contentValues.put (KEY_CLIENT_ID, clientId);
		}

		if (!TextUtils.isEmpty (clientSecret)) {
			contentValues.put (KEY_CLIENT_SECRET, clientSecret);
		}

		// The client table is kept to one row. The update has no WHERE clause and so changes every
		// row. Empty or null arguments are left out, so on update the stored value is kept, and on
		// insert that column stays null.
		if (isTableNotEmpty (TABLE_CLIENT)) {
			update (TABLE_CLIENT, contentValues);
		}
		else {
			insert (TABLE_CLIENT, contentValues);
		}
	}


	/**
	 * Stores access token and refresh token to DB.
	 *
	 * @param accessToken  Access token.
	 * @param refreshToken Refresh token.
	 */
	public synchronized void saveAuthAccess (final String accessToken, final String refreshToken) {
		final ContentValues contentValues = new ContentValues ();

		if (!TextUtils.isEmpty (accessToken)) {
			contentValues.put (KEY_ACCESS_TOKEN, accessToken);
		}

		if (!TextUtils.isEmpty (refreshToken)) {
			contentValues.put (KEY_REFRESH_TOKEN, refreshToken);
		}

		// Same single-row rule as the client table: a token passed as empty keeps its old value.
		if (isTableNotEmpty (TABLE_AUTH)) {
			update (TABLE_AUTH, contentValues);
		}
		else {
			insert (TABLE_AUTH, contentValues);
		}
	}


	/**
	 * Returns authenticated token value based on key specified.
	 *
	 * @param tokenKey The key for token which will be returned.
	 *
	 * @return A string of token value if it exist in db, otherwise empty
	 * string.
	 */
	@Nullable
	public synchronized String getAuthValue (final String tokenKey) {
		// Returns "" when the table has no row. When the row exists but the column was never set,
		// getString gives back null.
		String value = "";

		final Cursor cursor = getReadableDb ().query (TABLE_AUTH, new String[]{tokenKey}, null, null, null, null, null);

		if (cursor != null && cursor.moveToFirst ()) {
			cursor.moveToFirst ();
			value = cursor.getString (cursor.getColumnIndex (tokenKey));
		}
		if (cursor != null) {
			cursor.close ();
		}

		this.closeDb ();

		return value;
	}


	/**
	 * Returns client values based on key specified.
	 *
	 * @param tokenKey The key for client id/secret which will be checked.
	 *
	 * @return A string of token value if it exists in db, otherwise empty
	 * string.
	 */
	@Nullable
	public synchronized String getClientValue (final String tokenKey) {
		String value = "";

		final Cursor cursor = getReadableDb ().query (TABLE_CLIENT, new String[]{tokenKey}, null, null, null, null, null);

		if (cursor != null && cursor.moveToFirst ()) {
			cursor.moveToFirst ();
			value = cursor.getString (cursor.getColumnIndex (tokenKey));
		}
		if (cursor != null) {
			cursor.close ();
		}

		this.closeDb ();

		return value;
	}


	/**
	 * Clear and delete client stored in DB.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public synchronized void deleteClient () {
		clearTable (TABLE_CLIENT);
	}


	/**
	 * Clear and delete auth access tokens stored in DB.
	 */
	public synchronized void deleteAuth () {
		clearTable (TABLE_AUTH);
	}


	/**
	 * Returns cursor for all requests found in the database requests.
	 * Cursor must be closed by the caller.
	 *
	 * @return A cursor instance to requests.
	 */
	public synchronized Cursor getAllRequests () {
		// Returns at most 20 rows, oldest date_added first. The cursor is returned open.
		return getReadableDb ().query (TABLE_REQUESTS, new String[]{KEY_REQUESTS_ID, KEY_REQUESTS_MICROAPP, KEY_REQUESTS_ENTITY}, null, null, null, null, KEY_REQUESTS_DATE_ADDED + " asc", "20");
	}


	public synchronized Cursor getAllPushRequests () {
		return getReadableDb ().query (TABLE_PUSH_REQUESTS, new String[]{KEY_REQUESTS_ID, KEY_REQUESTS_MICROAPP, KEY_REQUESTS_ENTITY}, null, null, null, null, KEY_REQUESTS_DATE_ADDED + " asc", "20");
	}


	public synchronized Cursor getAllPushAckRequests () {
		return getReadableDb ().query (TABLE_PUSH_ACK_REQUESTS, new String[]{KEY_REQUESTS_ID, KEY_REQUESTS_MICROAPP, KEY_REQUESTS_ENTITY}, null, null, null, null, KEY_REQUESTS_DATE_ADDED + " asc", "20");
	}


	public synchronized void deleteAllRequests () {
		clearTable (TABLE_REQUESTS);
	}


	public synchronized void deleteAllPushRequests () {
		clearTable (TABLE_PUSH_REQUESTS);
	}


	public synchronized void deleteAllPushAckRequests () {
		clearTable (TABLE_PUSH_ACK_REQUESTS);
	}


	/**
	 * Adds a request with microapp and entity provided to the queue.
	 *
	 * @param microapp Target microapp.
	 * @param entity   Entity to be requested.
	 *
	 * @return Number of requests in queue including newly inserted one.
	 */
	public synchronized long addRequest (final String microapp, final String entity, final boolean forceReport) {
		final ContentValues contentValues = new ContentValues ();

		contentValues.put (KEY_REQUESTS_MICROAPP, microapp);
		contentValues.put (KEY_REQUESTS_ENTITY, entity);
		contentValues.put (KEY_REQUESTS_FORCE, forceReport ? 1 : 0);
		contentValues.put (KEY_REQUESTS_DATE_ADDED, System.currentTimeMillis ());

		insert (TABLE_REQUESTS, contentValues);
		// The count is taken after the insert, so it includes the new row. For example, 4 queued
		// rows plus this one gives 5.
		return getRequestsInQueueCount ();
	}


	/**
	 * Adds a push request with microapp and entity provided to the queue.
	 *
	 * @param microapp Target microapp.
	 * @param entity   Entity to be requested.
	 *
	 * @return Number of push requests in queue including newly inserted one.
	 */
	public synchronized long addPushRequest (final String microapp, final String entity, final boolean forceReport) {
		final ContentValues contentValues = new ContentValues ();

		contentValues.put (KEY_REQUESTS_MICROAPP, microapp);
		contentValues.put (KEY_REQUESTS_ENTITY, entity);
		contentValues.put (KEY_REQUESTS_FORCE, forceReport ? 1 : 0);
		contentValues.put (KEY_REQUESTS_DATE_ADDED, System.currentTimeMillis ());

		insert (TABLE_PUSH_REQUESTS, contentValues);
		return getPushRequestsInQueueCount ();
	}


	/**
	 * Adds a push acknowledgeinfo request with microapp and entity provided to the queue.
	 *
	 * @param microapp Target microapp.
	 * @param entity   Entity to be requested.
	 *
	 * @return Number of push acknowledgeinfo requests in queue including newly inserted one.
	 */
	public synchronized long addPushAckRequest (final String microapp, final String entity, final boolean forceReport) {
		final ContentValues contentValues = new ContentValues ();

		contentValues.put (KEY_REQUESTS_MICROAPP, microapp);
		contentValues.put (KEY_REQUESTS_ENTITY, entity);
		contentValues.put (KEY_REQUESTS_FORCE, forceReport ? 1 : 0);
		contentValues.put (KEY_REQUESTS_DATE_ADDED, System.currentTimeMillis ());

		insert (TABLE_PUSH_ACK_REQUESTS, contentValues);
		return getPushAckRequestsInQueueCount ();
	}


	/**
	 * Gets number of currently enqueued requests.
	 */
	public synchronized long getRequestsInQueueCount () {
		// Counts use getReadableDatabase with the passphrase directly rather than the cached mDb
		// handle.
		return DatabaseUtils.queryNumEntries (getReadableDatabase (KEY_CIPHER), TABLE_REQUESTS);
	}


	/**
	 * Gets number of currently enqueued push requests.
	 */
	public synchronized long getPushRequestsInQueueCount () {
		return DatabaseUtils.queryNumEntries (getReadableDatabase (KEY_CIPHER), TABLE_PUSH_REQUESTS);
	}


	/**
	 * Gets number of currently enqueued push acknowledgeinfo requests.
	 */
	public synchronized long getPushAckRequestsInQueueCount () {
		return DatabaseUtils.queryNumEntries (getReadableDatabase (KEY_CIPHER), TABLE_PUSH_ACK_REQUESTS);
	}


	/**
	 * Deletes corresponding requests with identifiers provided.
	 *
	 * @param ids Array of ids to be deleted.
	 */
	public synchronized void deleteRequests (final Long... ids) {
		// Builds a filter such as "_id=3 OR _id=7" for ids 3 and 7. With no ids the filter is
		// empty, and delete then runs with no condition and removes every row.
		final StringBuilder strFilter = new StringBuilder ();

		for (int i = 0; i < ids.length; i++) {

			if (i > 0) {
				strFilter.append (" OR ");
			}
			strFilter.append (KEY_REQUESTS_ID);
			strFilter.append ("=");
			strFilter.append (ids[i]);
		}

		getDb ().delete (TABLE_REQUESTS, strFilter.toString (), null);
		closeDb ();
	}


	/**
	 * Deletes corresponding push requests with identifiers provided.
	 *
	 * @param ids Array of ids to be deleted.
	 */
	public synchronized void deletePushRequests (final Long... ids) {
		final StringBuilder strFilter = new StringBuilder ();

		for (int i = 0; i < ids.length; i++) {

			if (i > 0) {
				strFilter.append (" OR ");
			}
			strFilter.append (KEY_REQUESTS_ID);
			strFilter.append ("=");
			strFilter.append (ids[i]);
		}

		getDb ().delete (TABLE_PUSH_REQUESTS, strFilter.toString (), null);
		closeDb ();
	}


	/**
	 * Deletes corresponding push acknowledgeinfo requests with identifiers provided.
	 *
	 * @param ids Array of ids to be deleted.
	 */
	public synchronized void deletePushAckRequests (final Long... ids) {
		final StringBuilder strFilter = new StringBuilder ();

		for (int i = 0; i < ids.length; i++) {

			if (i > 0) {
				strFilter.append (" OR ");
			}
			strFilter.append (KEY_REQUESTS_ID);
			strFilter.append ("=");
			strFilter.append (ids[i]);
		}

		getDb ().delete (TABLE_PUSH_ACK_REQUESTS, strFilter.toString (), null);
		closeDb ();
	}


	/**
	 * Checks whether force requests exists or not.
	 */
	public synchronized boolean isForceRequestsExist () {
		boolean okToCapture = false;

		// Only rows whose force_post was stored as 1 (forceReport true) are counted.
		final Cursor cursor = getReadableDb ().query (TABLE_REQUESTS, null, KEY_REQUESTS_FORCE + "=" + 1, null, null, null, null);

		if (cursor != null) {
			okToCapture = cursor.getCount () > 0;
			cursor.close ();
		}

		closeDb ();

		return okToCapture;
	}


	/**
	 * Checks whether force push requests exists or not.
	 */
	public synchronized boolean isForcePushRequestsExist () {
		boolean okToCapture = false;

		final Cursor cursor = getReadableDb ().query (TABLE_PUSH_REQUESTS, null, KEY_REQUESTS_FORCE + "=" + 1, null, null, null, null);

		if (cursor != null) {
			okToCapture = cursor.getCount () > 0;
			cursor.close ();
		}

		closeDb ();

		return okToCapture;
	}


	/**
	 * Checks whether force push acknowledgeinfo requests exists or not.
	 */
	public synchronized boolean isForcePushAckRequestsExist () {
		boolean okToCapture = false;

		final Cursor cursor = getReadableDb ().query (TABLE_PUSH_ACK_REQUESTS, null, KEY_REQUESTS_FORCE + "=" + 1, null, null, null, null);

		if (cursor != null) {
			okToCapture = cursor.getCount () > 0;
			cursor.close ();
		}

		closeDb ();

		return okToCapture;
	}


	/**
	 * Saves an array of tags to the database.
	 *
	 * @param tags An array of tags to be saved.
	 */
	public synchronized void saveTags (final String[] tags) {
		if (tags != null && tags.length > 0) {
			try {
				// All tags are inserted inside one transaction. The unique(tag) on conflict
				// replace rule means re-adding an existing tag replaces its row and refreshes
				// last_add_date instead of adding a duplicate.
				getDb ().beginTransaction ();

				final ContentValues contentValues = new ContentValues ();

				for (final String tag : tags) {

					// The same ContentValues is reused for every tag; both keys are overwritten on
					// each pass.
					contentValues.put (KEY_TAG, tag);
					contentValues.put (KEY_TAG_LAST_ADD_DATE, System.currentTimeMillis ());
					// insert on the open transaction without closing the database
					getDb ().insert (TABLE_TAGS, null, contentValues);
				}

				getDb ().setTransactionSuccessful ();
			}
			catch (final SQLException e) {
				if (WarpConstants.DEBUG) {
					e.printStackTrace ();
				}
			}
			finally {
				getDb ().endTransaction ();
				closeDb ();
			}
		}
	}
	public synchronized void saveTelematics (final JSONArray telematics) {
		if (telematics != null && telematics.length () > 0) {


				// One ContentValues is shared across items and emptied for each, so an item with no
				// data object has no acceleration or speed of the previous one.
				final ContentValues contentValues = new ContentValues ();

				for (int i = 0; i < telematics.length (); i++) {
					JSONObject item = telematics.optJSONObject (i);
					if (item != null){
						// The first key of each item is taken as the timestamp, e.g. {"1700":
						// {"acceleration": 0.4, "speed": 12}}. An item with no keys makes next()
						// throw NoSuchElementException.
						String timestamp = item.keys ().next();
						contentValues.clear ();
						contentValues.put (KEY_TIMESTAMP, timestamp);
						JSONObject data = item.optJSONObject (timestamp);
						if (data != null){
							// optDouble returns NaN when the field is missing or is not a number.
							contentValues.put (KEY_ACCELERATION, data.optDouble ("acceleration"));
							contentValues.put (KEY_SPEED, data.optDouble ("speed"));
						}
						// Each row goes through insert, which opens and closes the database once
						// per item, so there is no single transaction across the array.
						insert (TABLE_TELEMATICS, contentValues);
					}
				}


		}
	}


	/**
	 * Removes an array of tags from the database.
	 *
	 * @param tags An array of tags to be removed.
	 */
	public synchronized void removeTags (final String[] tags) {
		final StringBuilder strFilter = new StringBuilder ();

		// Each tag is wrapped as a quoted literal, with any single quote doubled, e.g. it's
		// becomes 'it''s'. A null tag becomes the text 'null' through String.valueOf.
		for (int i = 0; i < tags.length; i++) {

			if (i > 0) {
				strFilter.append (" OR ");
			}
			strFilter.append (KEY_TAG);
			strFilter.append ("=");
			strFilter.append ("'");
			// escape single quotes so the tag stays a string literal
			strFilter.append (String.valueOf (tags[i]).replace ("'", "''"));
			strFilter.append ("'");
		}

		getDb ().delete (TABLE_TAGS, strFilter.toString (), null);
		closeDb ();
	}


	/**
	 * Removes all the tags exist in database.
	 */
	public synchronized void removeAllTags () {
		clearTable (TABLE_TAGS);
	}


	/**
	 * Returns an array of tags exist in database.
	 *
	 * @return An array of tags exist in database.
	 */
	@Nullable
	public synchronized String[] getTags () {
		final Cursor cursor = getReadableDb ().query (TABLE_TAGS, null, null, null, null, null, null);

		List<String> tags = null;

		if (cursor != null) {
			tags = new ArrayList<> (cursor.getCount ());
			final int indexTagColumn = cursor.getColumnIndex (KEY_TAG);

			while (cursor.moveToNext ()) {
				tags.add (cursor.getString (indexTagColumn));
			}

			cursor.close ();
		}

		closeDb ();

		// Returns null only when the query gives no cursor. An empty table gives an empty array.
		return tags != null ? tags.toArray (new String[tags.size ()]) : null;
	}

	private State getDatabaseState(final Context context, final String databaseName) {
		SQLiteDatabase.loadLibs(context);
		final File databasePath = context.getDatabasePath(databaseName);
		return getDatabaseState(databasePath);
	}

	/**
	 * @param databasePath Path of the database file.
	 * @return Returns the state of the database--is the database encrypted or
	 *         not, or no file exists at the given databasePath.
	 */
	private static State getDatabaseState(final File databasePath) {
		// DOES_NOT_EXIST is returned for a fresh install, and the constructor then skips
		// encryption.
		if (databasePath.exists()) {
			// database file exist
			SQLiteDatabase db = null;
			try {
				// Opening with an empty key only succeeds on a plaintext file, and getVersion
				// forces the header to be read, so success means UNENCRYPTED; any failure, for
				// whatever reason, is reported as ENCRYPTED.
				db = SQLiteDatabase.openDatabase(databasePath.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READONLY);
				db.getVersion();
				return State.UNENCRYPTED;
			} catch (Exception e) {
				return State.ENCRYPTED;
			} finally {
				if (db != null)
					db.close();
			}

		} else {
			return State.DOES_NOT_EXIST;
		}
	}

	/*
	 * ENCRYPTED - database is encrypted UNENCRYPTED - database is unencrypted
	 * DOES_NOT_EXIST - no database file exist on the system
	 */
	private enum State {
		DOES_NOT_EXIST, UNENCRYPTED, ENCRYPTED
	}

	/**
	 * Encrypt the given unencrypted database, with the given password.
	 * Replaces the given file with an encrypted copy.
	 *
	 * @param context
	 *            Context.
	 * @param originalFile
	 *            Unencrypted database, will be replaced with encrypted version.
	 * @param passphrase
	 *            Password to encrypt with.
	 */
	private void encrypt(final Context context, final File originalFile, final byte[] passphrase) {
		SQLiteDatabase.loadLibs(context);
		File newFile = null;
		SQLiteDatabase db = null;
		try {
			// encrypt is only reached for an existing plaintext file. This check guards direct
			// calls, and its exception ends in the IOException handler.
			if (!originalFile.exists())
				throw new FileNotFoundException(originalFile.getAbsolutePath() + " not found");

			// The encrypted copy is built in the cache directory and only moved over the original
			// once the export has finished.
			newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
			db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
			// The version is read from the plaintext file before it is attached, because the
			// export below carries the tables across but the version is set again separately.
			int version = db.getVersion();
			db.close();

			db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), passphrase, null, SQLiteDatabase.OPEN_READWRITE, null, null);
			// The new temp file is opened with the passphrase; the plaintext file is attached with
			// an empty key so its contents can be read unencrypted.
			SQLiteStatement st = db.compileStatement("ATTACH DATABASE ? AS plaintext KEY ''");
			st.bindString(1, originalFile.getAbsolutePath());
			st.execute();
			// sqlcipher_export copies every table from the attached plaintext database into the
			// encrypted main database.
			db.rawExecSQL("SELECT sqlcipher_export('main', 'plaintext')");
			db.rawExecSQL("DETACH DATABASE plaintext");
			// The schema version read earlier is written back onto the encrypted copy, so the
			// helper sees the same version instead of treating the file as new and running
			// onCreate or onUpgrade.
			db.setVersion(version);
			st.close();
			db.close();
			// Deleting first and then renaming puts the encrypted copy at the original path the
			// helper opens.
			originalFile.delete();
			newFile.renameTo(originalFile);
		} catch (IOException ex) {
			// Only IOException is caught here; in that case the original file is left in place.
			Log.v("WarplyDB Exception: ", ex.getMessage());
		}
	}
}
