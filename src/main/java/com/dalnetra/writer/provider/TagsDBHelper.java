/*
 * Creates and migrates the SQLite tags table. It also holds the database file name, the schema
 * version, and the MIME types for tag lists and single tags.
 */
package com.dalnetra.writer.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class TagsDBHelper extends SQLiteOpenHelper {
	/**
	 * Version 2 added the WRITTEN_AT column, and onUpgrade checks against this number.
	 */
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "tags.db";

	public static final String TAG_DIR_TYPE = "vnd.android.cursor.dir/com.dalnetra.writer.tag";
	public static final String TAG_ITEM_TYPE = "vnd.android.cursor.item/com.dalnetra.writer.tag";

	// The columns we'll include in the tags table
	public static final String[] PROJECTION = new String[] {
			BaseColumns._ID,
			TagsTableColumns.TYPE,
			TagsTableColumns.NAME,
			TagsTableColumns.DATA,
			TagsTableColumns.CREATED_AT
	};

	public TagsDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// DATA holds the tag's JSON text. WRITTEN_AT is the only column that may be null.
		db.execSQL("CREATE TABLE " + TagsTableColumns.TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
				+ TagsTableColumns.TYPE + " TEXT NOT NULL,"
				+ TagsTableColumns.NAME + " TEXT NOT NULL,"
				+ TagsTableColumns.DATA + " BLOB NOT NULL,"
				+ TagsTableColumns.CREATED_AT + " LONG NOT NULL,"
                + TagsTableColumns.WRITTEN_AT + " LONG);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from 1 to 2 keeps existing rows, by adding the nullable column. Any other
		// pair of versions drops the table and rebuilds it empty.
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL("ALTER TABLE " + TagsTableColumns.TABLE_NAME + " ADD COLUMN " + TagsTableColumns.WRITTEN_AT + " LONG");
		} else {
			db.execSQL("DROP TABLE " + TagsTableColumns.TABLE_NAME);
			onCreate(db);
		}
	}

	public static Cursor createCursor(Context context) {
		throw new UnsupportedOperationException();
	}
}
