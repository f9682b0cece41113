/*
 * Stores chat messages and name/value properties in a local SQLite database with two tables, msgs
 * and props, and maps rows to ChatMessage and Property objects and back. Instance methods work on
 * the database opened by open() and forward to static overloads that take an SQLiteDatabase, so
 * the nested helper can reuse the same queries and savers during a schema upgrade. open() must be
 * called before any instance method, because until then the database field is null.
 * Cursor-returning methods hand ownership of the cursor to the caller, while the count, lookup and
 * load methods close their own cursors.
 */
package com.cysato.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DbAdapter {

	/**
	 * Column names shared by the schema strings, the queries and the cursor readers; each must
	 * match the text in the create statements.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TYPE = "_type";
	public static final String KEY_SUBTYPE = "_subtype";
	public static final String KEY_CONTEXT = "_context";
	public static final String KEY_REMOTE_ID = "_rid";
	public static final String KEY_SENDER = "_sender";
	public static final String KEY_FROM = "_from";
	public static final String KEY_BODY = "_body";
	public static final String KEY_ATTRIBUTES = "_attributes";
	public static final String KEY_CREATED = "_created";
	public static final String KEY_QUEUED = "_queued";
	public static final String KEY_TO = "_to";
	public static final String KEY_DISPLAYED = "_displayed";
	
	// work with properties
	public static final String KEY_NAME = "_name";
	public static final String KEY_VALUE = "_value";
	/**
	 * Both tables have this column.
	 */
	public static final String KEY_UPDATED = "_modified";

	/**
	 * Tag string kept as a constant; nothing in this class reads it.
	 */
	private static final String TAG = "com.wanderplayer.android.controller.DbAdapter";

	/**
	 * Database creation sql statement
	 */
	private static final String CREATE_DATABASE_TABLE_MESSAGES =
			"create table msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT,_type TEXT,_subtype TEXT,_context TEXT,_rid TEXT,_sender TEXT,_from TEXT,_body TEXT,_attributes TEXT,_created NUMERIC NOT NULL,_queued NUMERIC,_to TEXT,_displayed NUMERIC,_modified NUMERIC)";
	private static final String CREATE_DATABASE_TABLE_PROPS =
			"create table props (_id INTEGER PRIMARY KEY AUTOINCREMENT,_name TEXT,_value TEXT,_created NUMERIC NOT NULL,_modified NUMERIC)";
	private static final String DROP_DATABASE_TABLE_MESSAGES = "DROP TABLE IF EXISTS msgs";
	private static final String DROP_DATABASE_TABLE_PROPS = "DROP TABLE IF EXISTS props";

	private static final String DATABASE_NAME = "cysato";
	public static final String DATABASE_TABLE_MESSAGES = "msgs";
	public static final String DATABASE_TABLE_PROPS = "props";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on an existing database, which
	 * copies every row into freshly created tables.
	 */
	private static final int DATABASE_VERSION = 5;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	/**
	 * Kept so that open() can build the helper later; the constructor only stores it.
	 */
	private Context context = null;
	private String appid = null;

	/**
	 * Creates the schema on first use and rebuilds it on a version change, using the static savers
	 * and loaders of the outer class.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private Context context;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		/**
		 * Runs only when no database file exists yet; the indexes match the columns used in the
		 * WHERE and ORDER BY clauses of the fetch methods.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(CREATE_DATABASE_TABLE_MESSAGES);
			db.execSQL(CREATE_DATABASE_TABLE_PROPS);
			db.execSQL("CREATE INDEX msgs__created ON msgs(_created)");
			db.execSQL("CREATE INDEX msgs__sender ON msgs(_sender)");
			db.execSQL("CREATE INDEX msgs__type__sender ON msgs(_type,_sender)");
			db.execSQL("CREATE INDEX msgs__type__to ON msgs(_type,_to)");
			db.execSQL("CREATE INDEX props__name ON props(_name)");
			db.execSQL("CREATE INDEX msgs__queued__created ON msgs(_queued,_created)");
			db.execSQL("CREATE INDEX msgs__context__created ON msgs(_context,_created)");
			db.execSQL("CREATE INDEX msgs__sender__displayed ON msgs(_sender,_displayed)");
			db.execSQL("CREATE INDEX msgs__type__to__sender ON msgs(_type,_to,_sender)");
			db.execSQL("CREATE INDEX msgs__type__to__sender__rid ON msgs(_type,_to,_sender,_rid)");
		}

		// keeps existing rows: reads everything, recreates the tables, then writes the rows back
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Cursor c = null;
			LinkedList<ChatMessage> cms = null;
			LinkedList<Property> props = null;
			// Rows are read into memory before the drop, so a failure after the drop loses the
			// copied data.
			int cnt = getNumberOfMessages(db);
			if (cnt > 0) {
				cms = new LinkedList<ChatMessage>();
				c = fetchAllMessages(db,null);
				// The do/while reads the first row without checking it, which is only sound
				// because cnt > 0 was checked just above.
				c.moveToFirst();
				do {
					// When upgrading from a version below 4, loadMessage is asked to fill in a
					// missing displayed time with the current time, so older rows come back marked
					// as displayed.
					cms.add(loadMessage(c,oldVersion < 4));
				} while(c.moveToNext());
				c.close();
			}
			cnt = getPropertyCount(db);
			if (cnt > 0) {
				props = new LinkedList<Property>();
				c = fetchAllProperties(db,null);
				c.moveToFirst();
				do {
					props.add(loadProperty(c));
				} while(c.moveToNext());
				c.close();
			}
			db.execSQL(DROP_DATABASE_TABLE_MESSAGES);
			db.execSQL(DROP_DATABASE_TABLE_PROPS);
			onCreate(db);
			if (cms != null) {
				// Clearing the id makes saveMessage insert rather than update, so each row gets a
				// new autoincrement id; rows arrive in ascending _created order, so the new ids
				// follow creation order.
				for(ChatMessage m : cms) { m.id = null; saveMessage(db,m); }
			}
			if (props != null) {
				for(Property p : props) { p.id = null; saveProperty(db,p); }
			}
		}
	}

	/**
	 * Does not touch the database; open() must follow before any query.
	 */
	public DbAdapter(Context context, String appid) {
		this.context = context;
		this.appid = appid;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 *
	 * @throws SQLException if the database could be neither opened or created
	 */
	public void open() throws SQLException {
		// getWritableDatabase is where onCreate or onUpgrade actually runs, and where SQLException
		// surfaces if the file cannot be opened.
		mDbHelper = new DatabaseHelper(context);
		mDb = mDbHelper.getWritableDatabase();
	}
	/**
	 * Close the database.
	 */
	public void close() {
		// Closing the helper closes the database obtained in open(); later calls on this adapter
		// fail until open() runs again.
		mDbHelper.close();
	}
	/**
	 * Return a Cursor over the list of all messages in the database
	 *
	 * @return Cursor over all messages
	 */
	public static Cursor fetchAllMessages(SQLiteDatabase mDb, String orderBy) {
		// A null orderBy falls back to _created ascending, as in the other fetch methods; the
		// caller must close the returned cursor.
		return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a ORDER BY "+(orderBy == null ? KEY_CREATED+" ASC" : orderBy), null);
	}
	public Cursor fetchSupportMessages(String orderBy) {
		// The device id is read from the props table under the name
		// com.cysato.android.KEY_DEVICEID before the static query runs.
		return fetchSupportMessages(mDb, getProperty("com.cysato.android.KEY_DEVICEID"), appid, orderBy);
	}
	public Cursor fetchPeerMessages(String from,String orderBy) {
		return fetchPeerMessages(mDb, from, orderBy);
	}
	public static Cursor fetchSupportMessages(SQLiteDatabase mDb, String deviceid, String appid, String orderBy) {
		// Matches rows of type 'msg' whose sender equals appid, plus rows with no recipient whose
		// remote id is the literal '_'.
		return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_TYPE+" = 'msg' AND (a."+KEY_SENDER+" = ? OR (a."+KEY_TO+" IS NULL AND a."+KEY_REMOTE_ID+" = '_')) ORDER BY "+(orderBy == null ? KEY_CREATED+" ASC" : orderBy), new String[] { appid });
	}
	public static Cursor fetchPeerMessages(SQLiteDatabase mDb, String from, String orderBy) {
		// Returns the whole conversation with one peer: 'msg' rows sent to it or sent by it, so
		// from is bound to both placeholders.
		return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_TYPE+" = 'msg' AND (a."+KEY_TO+" = ? OR a."+KEY_SENDER+" = ?) ORDER BY "+(orderBy == null ? KEY_CREATED+" ASC" : orderBy), new String[] { from, from });
	}
	public static Cursor fetchAllProperties(SQLiteDatabase mDb, String orderBy) {
		return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_PROPS+" a ORDER BY "+(orderBy == null ? KEY_CREATED+" ASC" : orderBy), null);
	}
	public int getNumberOfMessages() throws SQLException {
		return getNumberOfMessages(mDb);
	}
	/**
	 * Counts rows by _id, which the schema makes the primary key, so every row is counted; returns
	 * 0 if the cursor is null or empty.
	 */
	public static int getNumberOfMessages(SQLiteDatabase mDb) throws SQLException {
		int res = 0;
		Cursor mCursor = mDb.rawQuery("SELECT COUNT(a."+KEY_ROWID+") FROM "+DATABASE_TABLE_MESSAGES+" a", null);
		if (mCursor != null) {
			if (mCursor.moveToFirst())
				res = mCursor.getInt(0);
			mCursor.close();
		}
		return res;
	}
	public static int getPropertyCount(SQLiteDatabase mDb) throws SQLException {
		int res = 0;
		Cursor mCursor = mDb.rawQuery("SELECT COUNT(a."+KEY_ROWID+") FROM "+DATABASE_TABLE_PROPS+" a", null);
		if (mCursor != null) {
			if (mCursor.moveToFirst())
				res = mCursor.getInt(0);
			mCursor.close();
		}
		return res;
	}
	/**
	 * Delete the message with the given id
	 *
	 * @param id id of message to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteMessage(long id) {
		// Matches on the primary key, so at most one row is removed; true means that row existed.
		return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_ROWID + "= ?", new String[] { String.valueOf(id) }) > 0;
	}
	
	/**
	 * Save/update the specified message
	 */
	public long saveMessage(ChatMessage message) {
		return saveMessage(mDb,message);		
	}
	/**
	 * Null Java fields are written as SQL NULL rather than skipped, so an update clears columns
	 * whose fields are null.
	 */
	public static long saveMessage(SQLiteDatabase mDb,ChatMessage message) {
		ContentValues iv = new ContentValues();
		setStringOrNull(message.type, KEY_TYPE, iv);
		setStringOrNull(message.subtype, KEY_SUBTYPE, iv);
		setStringOrNull(message.context, KEY_CONTEXT, iv);
		setStringOrNull(message.remoteId, KEY_REMOTE_ID, iv);
		setStringOrNull(message.sender, KEY_SENDER, iv);
		setStringOrNull(message.from, KEY_FROM, iv);
		setStringOrNull(message.body, KEY_BODY, iv);
		setStringOrNull(message.to, KEY_TO, iv);
		// A missing creation time defaults to now in milliseconds, because _created is NOT NULL in
		// the schema.
		if (message.created == null) iv.put(KEY_CREATED, System.currentTimeMillis());
		else setLongOrNull(message.created,KEY_CREATED,iv);
		if (message.updated != null) setLongOrNull(message.updated,KEY_UPDATED,iv);
		// A null attributes object is stored as the text {}, which loadMessage parses back into an
		// empty JSONObject.
		if (message.attributes != null) setStringOrNull(message.attributes.toString(), KEY_ATTRIBUTES, iv);
		else setStringOrNull("{}", KEY_ATTRIBUTES,iv);
		setIntegerOrNull(message.queued,KEY_QUEUED,iv);
		setLongOrNull(message.displayed, KEY_DISPLAYED, iv);
		// A null id means a new row: the id returned by insert is written back into the message;
		// otherwise the row with that id is overwritten.
		if (message.id == null) message.id = mDb.insert(DATABASE_TABLE_MESSAGES, null, iv);
		else mDb.update(DATABASE_TABLE_MESSAGES, iv, KEY_ROWID + "= ?", new String[] { message.id.toString() });
		return message.id;
	}
	public static long saveProperty(SQLiteDatabase mDb,Property property) {
		ContentValues iv = new ContentValues();
		setStringOrNull(property.name, KEY_NAME, iv);
		setStringOrNull(property.value, KEY_VALUE, iv);
		if (property.created == null) iv.put(KEY_CREATED, System.currentTimeMillis());
		else setLongOrNull(property.created.toMillis(true),KEY_CREATED,iv);
		if (property.updated != null) setLongOrNull(property.updated.toMillis(true),KEY_UPDATED,iv);
		if (property.id == null) property.id = mDb.insert(DATABASE_TABLE_PROPS, null, iv);
		else mDb.update(DATABASE_TABLE_PROPS, iv, KEY_ROWID + "= ?", new String[] { property.id.toString() });
		return property.id;
	}
	/**
	 * getColumnIndex returns -1 for a column the cursor lacks, so a missing column and a NULL
	 * value both give null.
	 */
	public static Long getLong(Cursor c,String key) {
		int offset = c.getColumnIndex(key);
		if (offset == -1 || c.isNull(offset)) return null;
		return c.getLong(offset);
	}
	public static Integer getInteger(Cursor c,String key) {
		int offset = c.getColumnIndex(key);
		if (offset == -1 || c.isNull(offset)) return null;
		return c.getInt(offset);
	}
	public static Double getDouble(Cursor c,String key) {
		int offset = c.getColumnIndex(key);
		if (offset == -1 || c.isNull(offset)) return null;
		return c.getDouble(offset);
	}
	public static String getString(Cursor c, String key) { return getString(c,key,null); }
	/**
	 * Same missing-or-NULL rule as getLong, but returns defaultValue instead of null.
	 */
	public static String getString(Cursor c, String key, String defaultValue) {
		int offset = c.getColumnIndex(key);
		if (offset == -1 || c.isNull(offset)) return defaultValue;
		return c.getString(offset);		
	}
	public static void setLongOrNull(Long value, String key, ContentValues cv) {
		if (value != null) cv.put(key,value); else cv.putNull(key);
	}
	public static void setIntegerOrNull(Integer value, String key, ContentValues cv) {
		if (value != null) cv.put(key,value); else cv.putNull(key);
	}
	public static void setStringOrNull(String value, String key, ContentValues cv) {
		if (value != null) cv.put(key,value); else cv.putNull(key);
	}
	public static void setDoubleOrNull(Double value, String key, ContentValues cv) {
		if (value != null) cv.put(key,value); else cv.putNull(key);
	}
	public long saveProperty(String name,String value) {
		return saveProperty(mDb,name,value);
	}
	/**
	 * Always inserts, even if a row with this name exists, so repeated calls create duplicate
	 * names; the update time is left NULL.
	 */
	public static long saveProperty(SQLiteDatabase mDb,String name,String value) {
		ContentValues iv = new ContentValues();
		setStringOrNull(name, KEY_NAME, iv);
		setStringOrNull(value, KEY_VALUE, iv);
		iv.put(KEY_CREATED, System.currentTimeMillis());
		return mDb.insert(DATABASE_TABLE_PROPS, null, iv);
	}
	public void updateProperty(Long id,String name,String value) {
		updateProperty(mDb,id,name,value);
	}
	/**
	 * Refreshes _modified to now and leaves _created untouched; it matches by id, not by name.
	 */
	public static void updateProperty(SQLiteDatabase mDb,Long id,String name,String value) {
		ContentValues iv = new ContentValues();
		setStringOrNull(name, KEY_NAME, iv);
		setStringOrNull(value, KEY_VALUE, iv);
		iv.put(KEY_UPDATED, System.currentTimeMillis());
		mDb.update(DATABASE_TABLE_PROPS, iv, KEY_ROWID + "= ?", new String[] { id.toString() });
	}
	/**
	 * Returns the value of the first row with this name, or null if there is none; with duplicate
	 * names the row chosen is whichever the cursor yields first.
	 */
	public String getProperty(String name) {
		String ret = null;
		Cursor cs = mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_PROPS+" a WHERE a."+KEY_NAME+"= ?", new String[] { name });
		if (cs != null) {
			if (cs.moveToFirst())
				ret = getString(cs, KEY_VALUE);
			cs.close();
		}
		return ret;
	}
	public boolean deleteProperty(String name) {
		// Removes every row with this name, so duplicates left by saveProperty are all deleted.
		return mDb.delete(DATABASE_TABLE_PROPS, KEY_NAME + "= ?", new String[] { name }) > 0;
	}
	
	public Cursor fetchQueuedMessages() {
		return fetchQueuedMessages(mDb);
	}
	public static Cursor fetchQueuedMessages(SQLiteDatabase mDb) {
		// The queued column holds an integer, so ChatMessage.QUEUED is bound as its string form
		// and compared with the stored value.
		return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_QUEUED+" = ? ORDER BY a."+KEY_CREATED+" ASC", new String[] { ChatMessage.QUEUED.toString() });
	}
	public Cursor fetchPendingMessages() {
		return fetchPendingMessages(mDb);
	}
	/**
	 * Return a Cursor over pending messages from the database
	 * @return Cursor over pending messages
	 */
	public static Cursor fetchPendingMessages(SQLiteDatabase mDb) {
		// Pending means the context column holds the text 'pending', not a queue flag; results are
		// oldest first.
		return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_CONTEXT+" = ? ORDER BY a."+KEY_CREATED+" ASC", new String[] { "pending" });
	}	
	public ChatMessage loadMessage(Long id) {
		ChatMessage ret = null;
		// Looks up by primary key and never marks the message as displayed; returns null when no
		// row has this id.
		Cursor cs = mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_ROWID+"= ?", new String[] { id.toString() });
		if (cs != null) {
			if (cs.moveToFirst())
				ret = loadMessage(cs, false);
			cs.close();
		}
		return ret;
	}
	public static ChatMessage loadMessage(Cursor cs) { return loadMessage(cs, false); }
	/**
	 * Reads by column name, so the cursor may come from any of the SELECT a.* queries;
	 * markAsDisplayed only changes the returned object, nothing is written back.
	 */
	public static ChatMessage loadMessage(Cursor cs, boolean markAsDisplayed) {
		ChatMessage ret = new ChatMessage(null);
		ret.id = getLong(cs,KEY_ROWID);
		ret.type = getString(cs,KEY_TYPE);
		// A NULL subtype defaults from the type: type url gives subtype url, any other type,
		// including null, gives text.
		ret.subtype = getString(cs,KEY_SUBTYPE, ("url".equals(ret.type) ? "url" : "text"));
		ret.context = getString(cs,KEY_CONTEXT);
		ret.remoteId = getString(cs,KEY_REMOTE_ID);
		ret.sender = getString(cs,KEY_SENDER);
		ret.from = getString(cs,KEY_FROM);
		ret.body = getString(cs,KEY_BODY);
		ret.created = getLong(cs,KEY_CREATED);
		Long updated = getLong(cs,KEY_UPDATED);
		if (updated != null) ret.updated = updated;
		String attributes = getString(cs,KEY_ATTRIBUTES);
		// A NULL or malformed attributes string makes nextValue throw or return a non-object; the
		// exception is ignored so the rest of the row still loads and attributes keeps what the
		// ChatMessage constructor set.
		try {
			ret.attributes	= (JSONObject)new JSONTokener(attributes).nextValue();
		} catch(Exception e) {
		}
		ret.queued = getInteger(cs,KEY_QUEUED);
		ret.to = getString(cs,KEY_TO);
		ret.displayed = getLong(cs,KEY_DISPLAYED);
		// Only a row with no displayed time gets one; an existing timestamp is kept.
		if (markAsDisplayed && ret.displayed == null) {
			ret.displayed = System.currentTimeMillis();
		}
		return ret;
	}
	public boolean isOpen() {
		// Uses the database from open(), so calling this before open() throws a
		// NullPointerException.
		return mDb.isOpen();
	}
	public static Property loadProperty(Cursor cs) {
		Property ret = new Property();
		ret.id = getLong(cs,KEY_ROWID);
		ret.name = getString(cs,KEY_NAME);
		ret.value = getString(cs,KEY_VALUE);
		ret.created = new Time();
		// The created value is read without a null check; the NOT NULL column in the schema keeps
		// it present for rows of the props table.
		ret.created.set(getLong(cs,KEY_CREATED).longValue());
		Long updated = getLong(cs,KEY_UPDATED);
		if (updated != null) {
			ret.updated = new Time();
			ret.updated.set(updated.longValue());
		}
		return ret;
	}
	public ChatMessage loadMessageUsingRemoteID(String remoteId) {
		ChatMessage ret = null;
		// Returns the first message with this remote id, or null; the remote id is not unique in
		// the schema, so one of several matching rows may be returned.
		Cursor cs = mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_REMOTE_ID+"= ?", new String[] { remoteId });
		if (cs != null) {
			if (cs.moveToFirst())
				ret = loadMessage(cs, false);
			cs.close();
		}
		return ret;
	}
}
