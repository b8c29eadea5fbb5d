package ch.codelabs.gitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Main database class, encapsulates access to the SQLite database and
 * implements utility functions.
 */
public class CommitDbAdapter {

	private static final String TAG = CommitDbAdapter.class.getSimpleName();

	public static final String KEY_TITLE = "title";
	public static final String KEY_HASH = "hash";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_DATE = "date";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_DIFFLINK = "difflink";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_READ = "read";
	/**
	 * Cursor adapters require a column named _id, so the row id column uses that name.
	 */
	public static final String KEY_ROWID = "_id";

	public static final int READ_VALUE = 1;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Any change here runs onUpgrade on existing installs, which drops every stored commit.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_TABLE = "commits";
	private static final String DATABASE_NAME = "data";

	private static final String DATABASE_CREATE = 
			"create table " + DATABASE_TABLE + " (" +
					KEY_ROWID + " integer primary key autoincrement," +
					KEY_HASH + " varchar(40) not null," + 
					KEY_READ + " integer default 0," + 
					KEY_TITLE + " text not null," +
					KEY_AUTHOR + " text not null," + 
					KEY_DATE + " text not null," + 
					KEY_EMAIL + " text not null," +
					KEY_DIFFLINK + " text not null," +
					KEY_CONTENT + " text not null)";

	private final Context mCtx;

	/**
	 * Database helper that creates and upgrades the commits table.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/** {@inheritDoc} */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		/** {@inheritDoc} */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
			// Upgrades do not migrate anything: the table is dropped and rebuilt empty, whatever
			// the old version.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Constructor to create new database adapter.
	 * 
	 * @param ctx	the database context
	 */
	public CommitDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Close the database connection.
	 */
	public void close() {
		// Only valid after open(), because mDbHelper is assigned there.
		mDbHelper.close();
	}

	/**
	 * Open a connection to the database.
	 * 
	 * @return data reference which can be used to store/retrieve data from the database
	 * @throws SQLException	if the database could be neither opened or created
	 */
	public CommitDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/** Return a Cursor over all rows in the database.
	 * 
	 * @return Cursor over all commits
	 */
	public Cursor fetchAllCommits() {
		String[] columns = new String[]{ KEY_ROWID, KEY_HASH, KEY_READ, KEY_TITLE, 
				KEY_AUTHOR, KEY_DATE, KEY_EMAIL, KEY_DIFFLINK, KEY_CONTENT };
		// With autoincrement row ids, descending id order puts the most recently inserted commit
		// first.
		String orderBy = KEY_ROWID + " desc";
		return mDb.query(DATABASE_TABLE, columns, null, null, null, null, orderBy);
	}

	/**
	 * Insert a commit into the database.
	 * 
	 * @param newCommit	the commit to be inserted into the database
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public long insertCommit(Commit newCommit) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_HASH, newCommit.mCommitId);
		initialValues.put(KEY_TITLE, newCommit.mTitle);
		initialValues.put(KEY_AUTHOR, newCommit.mAuthor);
		initialValues.put(KEY_DATE, newCommit.mDate);
		initialValues.put(KEY_EMAIL, newCommit.mEmail);
		initialValues.put(KEY_DIFFLINK, newCommit.mDiffLink);
		initialValues.put(KEY_CONTENT, newCommit.mContent);

		// The read column is left out, so new rows start at 0 (unread). A null field violates a
		// not null column, and the insert then returns -1 instead of a row id.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the commit with the given row id.
	 * 
	 * @param rowId	id of commit to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteCommit(long rowId) {
		// rowId is a long, so the concatenated clause contains only digits.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor positioned at the commit that matches the given rowId
	 *
	 * @param rowId	id of commit to retrieve
	 * @return Cursor positioned to matching commit, if found
	 * @throws SQLException	if commit could not be found/retrieved
	 */
	public Cursor fetchCommit(long rowId) throws SQLException {
		String[] columns = new String[]{ KEY_ROWID, KEY_HASH, KEY_READ, KEY_AUTHOR, 
				KEY_DATE, KEY_EMAIL, KEY_TITLE, KEY_CONTENT, KEY_DIFFLINK };
		String selection = KEY_ROWID + "=" + rowId;
		Cursor c = mDb.query(true, DATABASE_TABLE, columns, selection, 
				null, null, null, null, null);

		if (c != null) {
			// If no row matches, the cursor is still returned, but it is empty and moveToFirst has
			// no row to land on. Callers must check the count.
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Return a Cursor positioned at the latest commit.
	 * 
	 * @return Cursor positioned to latest commit
	 * @throws SQLException	if commit could not be found/retrieved
	 */
	public Cursor getLatestCommit() throws SQLException {
		String[] columns = new String[] { KEY_ROWID, KEY_HASH, KEY_READ, KEY_AUTHOR, 
				KEY_EMAIL, KEY_TITLE, KEY_CONTENT, KEY_DIFFLINK };
		String orderBy = KEY_ROWID + " desc";
		String limit = "1";
		Cursor c = mDb.query(true, DATABASE_TABLE, columns, null, null, null, null, orderBy, limit);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Set read status for a commit specified by rowId.
	 * 
	 * @param rowId	ID of commit to change the read status for
	 * @param read	new read status
	 * @return true if successfully updated, false otherwise
	 */
	public boolean setReadStatus(long rowId, boolean read) {
		ContentValues args = new ContentValues();
		// The boolean is stored as 1 or 0, which matches READ_VALUE and the "= 0" unread filters.
		args.put(KEY_READ, read);
		Log.d(TAG, "Read status of row with id " + rowId + " set to " + read);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Deletes all commits from the database.
	 * 
	 * @return number of deleted commits
	 */
	public int clearDatabase() {
		// Passing "1" rather than null as the where clause makes delete return the real number of
		// removed rows.
		int deletedRows = mDb.delete(DATABASE_TABLE, "1", null);
		Log.d(TAG, "Deleted " + deletedRows + " commit(s) from database");
		return deletedRows;
	}

	/**
	 * Return a Cursor over all rows in the database that are not marked as read.
	 * The order of those rows is descending (latest first). 
	 * 
	 * @return a Cursor over all commits marked as unread
	 */
	public Cursor fetchUnreadCommits() {
		String[] columns = new String[]{ KEY_ROWID, KEY_HASH, KEY_READ, KEY_TITLE, 
				KEY_AUTHOR, KEY_DATE, KEY_EMAIL, KEY_DIFFLINK, KEY_CONTENT };
		String selection = KEY_READ + "= 0";
		String orderBy = KEY_ROWID + " desc";
		// Grouping by the unique row id makes each group a single row. The HAVING clause therefore
		// filters rows the way a WHERE clause would.
		return mDb.query(DATABASE_TABLE, columns, null, null, KEY_ROWID, selection, orderBy);
	}

	/**
	 * Mark all commits as read.
	 * 
	 * @return number of commits affected
	 */
	public int markAllAsRead() {
		ContentValues args = new ContentValues();
		args.put(KEY_READ, READ_VALUE);
		Log.d(TAG, "Set read status of all commits to " + READ_VALUE);
		// Only rows still unread are touched, so the count excludes commits that were already
		// read.
		return mDb.update(DATABASE_TABLE, args, KEY_READ + "= 0", null);
	}
}
