/*
 * Implements ContentProvider's query, insert, update, delete and getType for one SQLite table, so
 * a subclass only passes its helper class, MIME types, table and content URI. The helper is built
 * by reflection in onCreate. Every operation first classes the URI as directory or item through
 * match(), which throws for anything else, and selection() and selectionArgs() then narrow item
 * URIs to their row id.
 */
package com.dalnetra.writer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * A provider over one table of an SQLiteOpenHelper's database. It answers the directory URI and
 * its item URIs (directory/#), and notifies each change so that cursors on them reload.
 */
public abstract class BetterContentProvider extends ContentProvider {
	private static final int MATCH_DIR = 1;
	private static final int MATCH_ITEM = 2;

	private final Class<? extends SQLiteOpenHelper> mHelperClass;
	private final String mDirType;
	private final String mItemType;
	private final String mTable;
	private final Uri mContentUri;
	private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Created in onCreate rather than the constructor, because the provider has no Context before
	 * then.
	 */
	private SQLiteOpenHelper mHelper;

	/**
	 * The helper class needs a public constructor taking a Context.
	 */
	public BetterContentProvider(Class<? extends SQLiteOpenHelper> helperClass, String dirType,
			String itemType, String table, Uri contentUri) {
		mHelperClass = helperClass;
		mDirType = dirType;
		mItemType = itemType;
		mTable = table;
		mContentUri = contentUri;
		String path = contentUri.getPath().substring(1);
		mUriMatcher.addURI(contentUri.getAuthority(), path, MATCH_DIR);
		mUriMatcher.addURI(contentUri.getAuthority(), path + "/#", MATCH_ITEM);
	}

	@Override
	public boolean onCreate() {
		try {
			// Any failure, such as a helper without that constructor, stops the provider with a
			// RuntimeException.
			mHelper = mHelperClass.getConstructor(Context.class).newInstance(getContext());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return match(uri) == MATCH_DIR ? mDirType : mItemType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query(mTable, projection, selection(uri, selection),
				selectionArgs(uri, selectionArgs), null, null, sortOrder);
		// Ties the cursor to the queried URI, so a notifyChange on it or on a URI beneath it makes
		// the cursor's observers reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (match(uri) != MATCH_DIR) {
			// An item URI already names a row, so only the directory accepts new rows.
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = mHelper.getWritableDatabase().insertOrThrow(mTable, null, values);
		Uri itemUri = ContentUris.withAppendedId(mContentUri, id);
		// The new item's URI is notified, and a cursor on the directory hears it too, since that
		// URI lies beneath it.
		notifyChange(itemUri);
		return itemUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(mTable, values, selection(uri, selection),
				selectionArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(mTable, selection(uri, selection),
				selectionArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	private int match(Uri uri) {
		int match = mUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * The caller's selection, narrowed to the item for an item URI. The item's id goes in as the
	 * first parameter, ahead of the caller's own.
	 */
	private String selection(Uri uri, String selection) {
		if (match(uri) == MATCH_DIR) {
			return selection;
		}
		// E.g. .../tags/5 with selection "type = ?" becomes "_id = ? AND (type = ?)"; the
		// parentheses keep an OR in the caller's selection from escaping the id filter.
		return BaseColumns._ID + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private String[] selectionArgs(Uri uri, String[] selectionArgs) {
		if (match(uri) == MATCH_DIR) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		// The id is the URI's last segment, e.g. "5", placed first to match the "_id = ?" that
		// selection() put first; the caller's args follow in order.
		args[0] = uri.getLastPathSegment();
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}
}
