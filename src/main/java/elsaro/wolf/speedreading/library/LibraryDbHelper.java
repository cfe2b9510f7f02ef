/*
 * Creates and upgrades the SQLite schema for the library table at version 2. A fresh install gets
 * every column at once. An upgrade from version 1 adds the bookmark and position columns with
 * defaults that Library reads as sentinels: empty bookmark text marks a last-position entry, and
 * -1 means use the position saved in preferences.
 */
package elsaro.wolf.speedreading.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LibraryDbHelper extends SQLiteOpenHelper{
	
	private static final String DATABASE_NAME = "Library.db" ;
	private static final int DATABASE_VERSION = 2 ;

	public LibraryDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table Library(" +
				"_id INTEGER PRIMARY KEY, name TEXT NOT NULL, path TEXT NOT NULL, type INTEGER, totalchapter INTEGER, "
				+ "title TEXT, totalpara INTEGER, paragraph TEXT, progress REAL, date TEXT, bookmark TEXT, page INTEGER, para INTEGER, pos INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		System.out.println("I upgrade!");
		// Only the 1-to-2 step is handled; any other version pair leaves the table unchanged.
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL("ALTER TABLE Library ADD COLUMN bookmark TEXT DEFAULT ''");
			db.execSQL("ALTER TABLE Library ADD COLUMN page INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE Library ADD COLUMN para INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE Library ADD COLUMN pos INTEGER DEFAULT -1");
		}
	}

}
