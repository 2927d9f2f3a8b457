/*
 * Read-only content provider over three tables, phoneMan, phoneNum and messTable, each kept in its
 * own database file of the same name. query maps the URI path to a table and its projection map,
 * finds or creates a DatabaseHelper for that name in mOpenHelpers, and runs the query on a
 * readable database. The helpers create no schema, so each file must already hold its table.
 * insert, update, delete and getType change nothing and return null or 0.
 */
package com.dorvivia.cr.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class ContentProviderMe extends ContentProvider{
	private static final String TAG = "ContentProviderMe";
	private static final String DATABASE_NAME = "phoneMan";
	private static final int DATABASE_VERSION = 2;
	private static final String NOTES_TABLE_NAME = "phoneMan";
	private static final String NOTES_TABLE_NAME2 = "phoneNum";
	private static final String NOTES_TABLE_NAME3 = "messTable";
	/**
	 * Each map lists the column names a query may request for its table, each mapped to itself.
	 */
	private static HashMap<String, String> sNotesProjectionMap;
	private static HashMap<String, String> sNotesProjectionMap2;
	private static HashMap<String, String> sNotesProjectionMap3;
	/**
	 * Match codes returned by sUriMatcher; NOTE_ID selects a single phoneMan row.
	 */
	private static final int NOTES = 1;
	private static final int NOTE_ID = 2;
	private static final int NOTES2 = 3;
	private static final int NOTES3 = 4;
	
	private static final UriMatcher sUriMatcher;


	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context,String databaseName) {
			// The database file name is passed in, so this one helper class serves every table's
			// file, all at DATABASE_VERSION 2.
			super(context, databaseName,null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
		}
		
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	}

	private DatabaseHelper mOpenHelper;
	/**
	 * Caches one helper per database name, so repeated queries on a table reuse the same helper.
	 */
	private HashMap<String, DatabaseHelper> mOpenHelpers = new HashMap<String, DatabaseHelper>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Stays phoneMan for NOTE_ID, since that case does not set it.
		String databaseName=NOTES_TABLE_NAME;
		switch (sUriMatcher.match(uri)) {
		case NOTES:
			qb.setTables(NOTES_TABLE_NAME);
			qb.setProjectionMap(sNotesProjectionMap);
			databaseName=NOTES_TABLE_NAME;
			break;
		case NOTES2:
			qb.setTables(NOTES_TABLE_NAME2);
			qb.setProjectionMap(sNotesProjectionMap2);
			databaseName=NOTES_TABLE_NAME2;
			break;
		case NOTES3:
			qb.setTables(NOTES_TABLE_NAME3);
			qb.setProjectionMap(sNotesProjectionMap3);
			databaseName=NOTES_TABLE_NAME3;
			break;
		case NOTE_ID:
			qb.setTables(NOTES_TABLE_NAME);
			qb.setProjectionMap(sNotesProjectionMap);
			// "#" in the pattern matches only digits, so a path phoneMan/7 has the segments
			// [phoneMan, 7] and the filter becomes _id=7.
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		default:
			// Any URI without a matching pattern fails here, including the bare authority.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		mOpenHelper = mOpenHelpers.get(databaseName);
		if (mOpenHelper == null) {
			mOpenHelper = new DatabaseHelper(getContext(),databaseName);
			mOpenHelpers.put(databaseName, mOpenHelper);
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c=null;
		c = qb.query(db, projection, selection, selectionArgs, null,	null, sortOrder);
		// Registers the cursor to be notified of changes to this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	
	public String getType(Uri uri) {
		return null;
	}
	
	public Uri insert(Uri uri, ContentValues initialValues) {
		return null;
	}
	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}
	public int update(Uri uri, ContentValues values, String where,String[] whereArgs) {
		return 0;
	}

	

	static 
	{  
		// match() returns NO_MATCH for every path not added below.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		sUriMatcher.addURI(ContentURI.AUTHORITY, NOTES_TABLE_NAME, NOTES);
		sUriMatcher.addURI(ContentURI.AUTHORITY, NOTES_TABLE_NAME2, NOTES2);
		sUriMatcher.addURI(ContentURI.AUTHORITY, NOTES_TABLE_NAME3, NOTES3);
		sUriMatcher.addURI(ContentURI.AUTHORITY, NOTES_TABLE_NAME + "/#", NOTE_ID);

		sNotesProjectionMap = new HashMap<String, String>();
		sNotesProjectionMap.put("_id", "_id");
		sNotesProjectionMap.put("name", "name");
		sNotesProjectionMap.put("num", "num");

		sNotesProjectionMap2 = new HashMap<String, String>();
		sNotesProjectionMap2.put("_id", "_id");
		sNotesProjectionMap2.put("type", "type");
		sNotesProjectionMap2.put("number", "number");
		sNotesProjectionMap2.put("time", "time");
		sNotesProjectionMap2.put("name", "name");

		sNotesProjectionMap3 = new HashMap<String, String>();
		sNotesProjectionMap3.put("_id", "_id");
		sNotesProjectionMap3.put("sender", "sender");
		sNotesProjectionMap3.put("mess", "mess");
		sNotesProjectionMap3.put("sendTime", "sendTime");
		sNotesProjectionMap3.put("type", "type");
		sNotesProjectionMap3.put("name", "name");
	}
}
