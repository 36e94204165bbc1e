/*
 * Opens the app's SQLite database usergifts_db.db through a nested SQLiteOpenHelper. The helper
 * creates six tables on first open and, when DB_VERSION rises, drops and recreates them all.
 * Callers either construct localdb with a Context or use the shared instance from getInstance,
 * which needs setContext before open(). open() builds a new helper on every call and keeps the
 * returned handle so close() can release it. Table and column names come from tablenames and the
 * field-name interfaces.
 */
package bbl.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class localdb {
	private Context context;
	private DBOpenHelper dbOpenHelper;
	private static final String DB_NAME = "usergifts_db.db";
	/**
	 * Raising this makes the helper run onUpgrade on existing databases, which deletes all stored
	 * rows.
	 */
	private static final int DB_VERSION = 1;
	private SQLiteDatabase db;
	/**
	 * Built with the no-argument constructor, so its context is null until setContext is called.
	 */
	private static localdb instance = new localdb();

	public static localdb getInstance() {
		return instance;
	}

	public localdb(Context context) {
		this.context = context;
	}

	public localdb() {

	}

	public void setContext(Context context) {
		this.context = context;
	}

	public SQLiteDatabase open() throws SQLiteException {
		dbOpenHelper = new DBOpenHelper(context, DB_NAME, null, DB_VERSION);
		// If the writable open throws, a read-only handle is tried; if that also fails, the
		// exception reaches the caller.
		try {
			db = dbOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbOpenHelper.getReadableDatabase();
		}
		return db;
	}

	public void close() {
		if (db != null) {
			// Clearing db makes a repeated close a no-op.
			db.close();
			db = null;
		}
	}

	/**
	 * Only users.id and user_xq.pid are primary keys, both autoincrement; the state, friend,
	 * presend and send tables declare no key, so identical rows can coexist.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {
		/** 创建用户信息表 */
		private static final String USERS_CREATE = "create table "
				+ tablenames.USERS_TABLE + " ("
				+ users_fieldnames.USERS_ID + " integer primary key autoincrement, "
				+ users_fieldnames.USERS_QQ + " text , "
				+ users_fieldnames.USERS_WQ + " text,"
				+ users_fieldnames.USERS_MAIL + " text,"
				+ users_fieldnames.USERS_PWD + " text,"
				+ users_fieldnames.USERS_MOBILE + " text,"
				+ users_fieldnames.USERS_NAME + " text" + ");";
		/** 创建用户状态表 */
		private static final String USER_STATE_CREATE_SQL = "create table "
				+ tablenames.USERS_STATE_TABLE + " ("
				+ user_state_field.USER_STATE_ID + " integer , "
				+ user_state_field.USER_STATE_LOGIN + " timestamp , "
				+ user_state_field.USER_STATE_LOGOUT + " timestamp,"
				+ user_state_field.USER_STATE_X + " float,"
				+ user_state_field.USER_STATE_Y + " float,"
				+ user_state_field.USER_STATE_CELLID + " text"
				+ ");";
		/** 创建用户联系人表 */
		private static final String USER_FRIEND_CREATE_SQL = "create table "
				+ tablenames.USERS_FRIEND_TABLE + " ("
				+ user_friend_field.USER_FRIEND_ID + " integer , "
				+ user_friend_field.USER_FRIEND_FID + " integer , "
				+ user_friend_field.USER_FRIEND_STATE + " integer,"
				+ user_friend_field.USER_FRIEND_MEMO + "  text"
				+ ");";
		/** 创建愿望表 */
		private static final String USER_XQ_CREATE_SQL = "create table "
				+ tablenames.USERS_XQ_TABLE + " ("
				+ user_xq_field.USER_XQ_ID + " integer , "
				+ user_xq_field.USER_XQ_PID + " integer   primary key autoincrement," 
				+ " "+ user_xq_field.USER_XQ_PM + " text,"
				+ user_xq_field.USER_XQ_RS + " text , "
				+ user_xq_field.USER_XQ_TIME + " date,"
				+ user_xq_field.USER_XQ_POS + " text , "
				+ user_xq_field.USER_XQ_STATE + " integer "
				+ ");";
		/** 创建预发表 */
		private static final String USER_PRESEND_CREATE_SQL = "create table "
				+ tablenames.USERS_PRESEND_TABLE + " ("
				+ user_presend_field.USER_PRESEND_PID + " integer , "
				+ user_presend_field.USER_PRESEND_FID + " integer "				
				+ ");";
		/**创建发表表*/
		private static final String USER_SEND_CREATE_SQL = "create table "
				+ tablenames.USERS_SEND_TABLE + " ("
				+ user_send_field.USER_SEND_PID + " integer , "
				+ user_send_field.USER_SEND_FID + " integer "				
				+ ");";
		
		
		


		public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when the database file is first created; no statement refers to another
			// table, so their order does not matter.
			db.execSQL(USERS_CREATE);
			db.execSQL(USER_STATE_CREATE_SQL);
			db.execSQL(USER_FRIEND_CREATE_SQL);
			db.execSQL(USER_XQ_CREATE_SQL);
			db.execSQL(USER_PRESEND_CREATE_SQL);
			db.execSQL(USER_SEND_CREATE_SQL);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Old data is discarded rather than migrated; onCreate then rebuilds the empty schema.
			db.execSQL("DROP TABLE IF EXISTS " + tablenames.USERS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + tablenames.USERS_STATE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + tablenames.USERS_FRIEND_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + tablenames.USERS_XQ_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + tablenames.USERS_PRESEND_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + tablenames.USERS_SEND_TABLE);
			onCreate(db);
		}
	}
}
