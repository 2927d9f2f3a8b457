/*
 * Stores lock settings in a local SQLite database, apps.db: the apps table keeps one row per
 * package name with a lock flag and a time interval, and the pattern table keeps one row holding a
 * stored string. The nested helper creates and seeds both tables, and every data method opens the
 * database through it. Writers and the single-value getters close the database before returning,
 * while getAll and query hand back a live cursor and leave it open. Getters fall back to defaults
 * when no row matches or a query throws.
 */
package com.dorvivia.g.applock2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ProtectedAppProvider {

	private DatabaseHelper mOpenHelper;
	/**
	 * Holds the database opened by getAll, left open because the returned cursor still reads from
	 * it.
	 */
	public SQLiteDatabase rDb;
	private SQLiteDatabase rwDb;
	
	public ProtectedAppProvider(Context context){
		mOpenHelper = new DatabaseHelper(context);
	}

	public String getType (Uri uri)
    {
            return "vnd.android.cursor.item/applockpname";

    }

	public void insert(ContentValues values){
				rwDb = mOpenHelper.getWritableDatabase();
				// PNAMES has no unique constraint, so inserting the same package twice gives two
				// rows.
				rwDb.insert( DatabaseHelper.TABLE_NAME, null, values);
				rwDb.close();
			
	}

	public void delete(String packagename)
    {
			rwDb = mOpenHelper.getWritableDatabase();
	        // Removes every row whose PNAMES equals packagename, duplicates included; an unknown
	        // name deletes nothing.
	        rwDb.delete(DatabaseHelper.TABLE_NAME, "PNAMES" + " = ?", new String[]{packagename});
	        rwDb.close();
	 }

    public Cursor getAll () {
    	rDb = mOpenHelper.getReadableDatabase();
	    final String[] COLUMNS = new String[] {
	           "PNAMES",
	   };
	    
        return rDb.query(DatabaseHelper.TABLE_NAME, COLUMNS, null, null, null, null, null);
}
    
    
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DatabaseHelper.TABLE_NAME);
        // Applies the caller's projection, selection and sort to apps only, and like getAll leaves
        // db open.
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
    }
    /**
     * Returns lock_flag for a matching row, or 0, the column default, when no row matches or any
     * exception is thrown.
     */
    public int getFlag(String packageName) {

    	SQLiteDatabase db = null;
    	Cursor c = null;
    	try{
    		db = mOpenHelper.getReadableDatabase();
    		String[] projection = new String[] { "lock_flag" };
    		String[] selectionArgs = new String[]{packageName};
    		final String limit = new String("1");
    		
    		c = db.query(DatabaseHelper.TABLE_NAME, projection, "PNAMES=?", selectionArgs, null, null, null, limit);
    		if (c.getCount() > 0) {
    			// Limit 1 leaves at most one row, so the last row is the match.
    			c.moveToLast();
    			return c.getInt(0);
    		}
    	} catch (Exception e) {
    	} finally {
    		if (c != null) {
    			c.close();
    		}

    		if (db != null) {
    			db.close();
    		}
    	}
    	return 0;
    }

    
    /**
     * Same lookup as getFlag for time_interval, with 300000, the column default, as the fallback.
     */
    public int getInterval(String packageName) {

    	SQLiteDatabase db = null;
    	Cursor c = null;
    	try{
    		db = mOpenHelper.getReadableDatabase();
    		String[] projection = new String[] { "time_interval" };
    		String[] selectionArgs = new String[]{packageName};
    		final String limit = new String("1");
    		
    		c = db.query(DatabaseHelper.TABLE_NAME, projection, "PNAMES=?", selectionArgs, null, null, null, limit);
    		if (c.getCount() > 0) {
    			c.moveToLast();
    			return c.getInt(0);
    		}
    	} catch (Exception e) {
    	} finally {
    		if (c != null) {
    			c.close();
    		}

    		if (db != null) {
    			db.close();
    		}
    	}
    	return 300000;
    }

    /**
     * Returns the number of rows changed; 0 means the package has no row, and none is created.
     */
    public int updateInterval(String packageName, int interval) {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("time_interval", interval);

    	final String where = "PNAMES=?";
    	String[] selectionArgs = new String[]{packageName};
    	int updatedRows = db.update(DatabaseHelper.TABLE_NAME, values, where, selectionArgs);
    	db.close();
    	return updatedRows;
    }
    
    public int updateFlag(String packageName, int flag) {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("lock_flag", flag);
    	
    	final String where = "PNAMES=?";
    	String[] selectionArgs = new String[]{packageName};
    	int updatedRows = db.update(DatabaseHelper.TABLE_NAME, values, where, selectionArgs);
    	db.close();
    	return updatedRows;
    }
    
    
    /**
     * A null where clause matches every row, so all packages get lock_flag 0, the same value as
     * the column default.
     */
    public int updateAllFlagToLock() {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("lock_flag", 0);
    	
    	final String where = null;
    	String[] selectionArgs = null;
    	int updatedRows = db.update(DatabaseHelper.TABLE_NAME, values, where, selectionArgs);
    	db.close();
    	return updatedRows;
    }

    /**
     * Overwrites Pass in row _id 1, the row onCreate seeds; returns 0 if that row is gone.
     */
    public int updatePattern(String Pattern) {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("Pass", Pattern);
    	
    	final String where = "_id=?";
    	String[] selectionArgs = new String[]{"1"};
    	int updatedRows = db.update(DatabaseHelper.TABLE_PATTERN, values, where, selectionArgs);
    	db.close();
    	return updatedRows;
    }
    
    
    /**
     * Returns Pass from row 1, or an empty string, the seeded value, when the row is missing or
     * the query throws.
     */
    public String getPattern() {
    	SQLiteDatabase db = null;
    	Cursor c = null;
    	try{
    		db = mOpenHelper.getReadableDatabase();
    		String[] projection = new String[] { "Pass" };
    		String[] selectionArgs = new String[]{"1"};
    		final String limit = new String("1");
    		
    		c = db.query(DatabaseHelper.TABLE_PATTERN, projection, "_id=?", selectionArgs, null, null, null, limit);
    		if (c.getCount() > 0) {
    			c.moveToLast();
    			return c.getString(0);
    		}
    	} catch (Exception e) {
    	} finally {
    		if (c != null) {
    			c.close();
    		}

    		if (db != null) {
    			db.close();
    		}
    	}
    	return "";
    }



	
	class DatabaseHelper extends SQLiteOpenHelper{
		
		private static final int DATABASE_VERSION = 2;
		
		public static final String TABLE_NAME = "apps";
		public static final String TABLE_PATTERN = "pattern";
	    public DatabaseHelper(Context context) {
	        super(context, "apps.db", null, DATABASE_VERSION);
	    }
		
	    @Override
	    public void onCreate(SQLiteDatabase db) {
			final String createAppsTable ="CREATE TABLE "+TABLE_NAME+" (" +
		        "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		        "PNAMES" + " TEXT,"+
		        "time_interval" + " INTEGER DEFAULT 300000,"+
		        "lock_flag" + " INTEGER DEFAULT 0);";
			
	        db.execSQL(createAppsTable);
	        
	        // Seeds apps with this app's own package at the default interval and flag.
	        db.execSQL("INSERT INTO "+TABLE_NAME+" values (1, 'com.dorvivia.g.applock2',300000,0);");

	        final String createPatternTable ="CREATE TABLE "+TABLE_PATTERN+" (" +
	        "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
	        "Pass" + " TEXT);";
					
	        db.execSQL(createPatternTable);
	        db.execSQL("INSERT INTO "+TABLE_PATTERN+" values (1, '');");
		}

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	// Version 2 data is kept; any other older version drops both tables and rebuilds them
	    	// with only the seed rows, losing stored packages and the pattern.
	    	if (oldVersion == 2) {
				return;
			}
	    	
	        db.execSQL("DROP TABLE IF EXISTS apps");
	        db.execSQL("DROP TABLE IF EXISTS pattern");
	        onCreate(db);
	    }
	}
}
