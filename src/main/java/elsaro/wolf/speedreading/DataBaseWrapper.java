/*
 * Defines the single SQLite table that stores library reading records, and lets Android's
 * SQLiteOpenHelper create or migrate it. The column-name constants are public so that code reading
 * and writing the table can share them. On a fresh install onCreate builds the full version-2
 * table. When a version-1 database is opened, onUpgrade adds the four bookmark and position
 * columns to it.
 */
package elsaro.wolf.speedreading;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseWrapper extends SQLiteOpenHelper {
	public static final String LIBRARY = "Library";
	public static final String BOOK_ID = "_id";
	public static final String NAME = "name";
	public static final String PATH = "path";
	public static final String TYPE = "type";
	public static final String TOTAL_CHAPTER = "totalchapter";
	public static final String TITLE = "title";
	public static final String TOTAL_PARAGRAPH = "totalpara";
	public static final String PARAGRAPH = "paragraph";
	public static final String PROGRESS = "progress";
	public static final String DATE = "date";
	public static final String BOOKMARK = "bookmark";
	public static final String PAGE = "page";
	public static final String PARA = "para";
	public static final String POS = "pos";


	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + LIBRARY +
			"(" + 
			BOOK_ID + " INTEGER PRIMARY KEY, " + 
			NAME + " TEXT NOT NULL, " + 
			PATH + " TEXT NOT NULL, " + 
			TYPE + " INTEGER, " + 
			TOTAL_CHAPTER + " INTEGER, " +
			TITLE + " TEXT, " + 
			TOTAL_PARAGRAPH + " INTEGER, " + 
			PARAGRAPH + " TEXT, " + 
			PROGRESS + " REAL, " + 
			DATE + " TEXT, " + 
			BOOKMARK + " TEXT, " + 
			PAGE + " INTEGER, " +
			PARA + " INTEGER, " + 
			POS + " INTEGER" + ");"; 

	private static final String DATABASE_NAME = "Library.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
	 * as oldVersion, so DATABASE_CREATE must already contain every column an upgrade adds.
	 */
	private static final int DATABASE_VERSION = 2;

	public DataBaseWrapper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("I upgrade!");
		
		// Rows that already exist get defaults: an empty bookmark, and -1 for page, para and pos,
		// which Library treats as "no stored value".
		String upgradeQuery1 = "ALTER TABLE " + LIBRARY + 
				" ADD COLUMN " + BOOKMARK + " TEXT DEFAULT ''";
		String upgradeQuery2 = "ALTER TABLE " + LIBRARY + 
				" ADD COLUMN " + PAGE + " INTEGER DEFAULT -1";
		String upgradeQuery3 = "ALTER TABLE " + LIBRARY + 
				" ADD COLUMN " + PARA + " INTEGER DEFAULT -1";
		String upgradeQuery4 = "ALTER TABLE " + LIBRARY + 
				" ADD COLUMN " + POS + " INTEGER DEFAULT -1";
		
		// Only the exact 1 to 2 step runs; any other pair of versions leaves the table unchanged.
		if(oldVersion == 1 && newVersion == 2) {
			db.execSQL(upgradeQuery1);
			db.execSQL(upgradeQuery2);
			db.execSQL(upgradeQuery3);
			db.execSQL(upgradeQuery4);
		}
	}
}
