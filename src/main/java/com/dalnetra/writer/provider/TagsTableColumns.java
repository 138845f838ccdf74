/*
 * Names the tags table and its columns for the schema, the provider and cursor reads; _ID comes
 * from BaseColumns.
 */
package com.dalnetra.writer.provider;

import android.provider.BaseColumns;

public class TagsTableColumns implements BaseColumns {
	public static final String TABLE_NAME = "tags";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String DATA = "data";
	public static final String CREATED_AT = "created_at";
	public static final String WRITTEN_AT = "written_at";
}
