/*
 * Stand-in for another program's content provider (the browser's bookmarks, the contacts
 * provider), which the host phone would serve: an in-memory SQLite database that a run registers
 * under that program's authority and fills with rows. A URI's first path segment names the table,
 * and a table gets each column, of text, as its rows bring it.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashSet;
import java.util.Set;

public class MemoryContentProvider extends ContentProvider {
	private SQLiteDatabase mDb;
	private final Set<String> mColumns = new HashSet<String>();

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = uri.getPathSegments().get(0);
		ensureColumns(table, new HashSet<String>());
		return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		ensureColumns(table, values.keySet());
		return ContentUris.withAppendedId(uri, mDb.insertOrThrow(table, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = uri.getPathSegments().get(0);
		ensureColumns(table, values.keySet());
		return mDb.update(table, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(uri.getPathSegments().get(0), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// getType always answers null here, while the platform's contacts and browser providers
		// answer a MIME type for their URIs.
		return null;
	}

	private void ensureColumns(String table, Set<String> columns) {
		if (mColumns.add(table + "." + BaseColumns._ID)) {
			mDb.execSQL("CREATE TABLE \"" + table + "\" (" + BaseColumns._ID + " INTEGER PRIMARY KEY)");
		}
		for (String column : columns) {
			if (mColumns.add(table + "." + column)) {
				// Added columns take TEXT affinity, so numbers read back as text, unlike the typed
				// integer columns of the real tables.
				mDb.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + column + "\" TEXT");
			}
		}
	}
}
