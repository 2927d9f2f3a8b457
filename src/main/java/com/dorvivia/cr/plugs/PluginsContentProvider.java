/*
 * Stores plugin records in one SQLite table, app_plugs, and turns its rows into AppPlugin objects.
 * The outer class builds a single PlugsDataBaseHelper, the inner SQLiteOpenHelper, when the
 * database is first needed. Each query or update method then gets a readable or writable database
 * from that helper, runs one insert, query, update or delete, and closes the database before
 * returning. The helper creates the table on first open and adds two system plugin rows when the
 * table is empty. When the version changes, the helper either renames one package in place (old
 * version 2) or drops and rebuilds the table. The status, updatable, category and type columns
 * hold the integer codes defined as constants in the helper.
 */
package com.dorvivia.cr.plugs;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvivia.cr.bean.AppPlugin;

import java.util.ArrayList;
import java.util.List;

public class PluginsContentProvider {
	/**
	 * Passed to modifyPlugs for a field that should stay unchanged.
	 */
	public static final int INT_INVALID_VALUE = -10101;
	/**
	 * Used only to build the helper on first database access, so the constructor opens nothing.
	 */
	private Context context;
	/**
	 * Null until the first getReadDatabase or getWriteDatabase call, then reused for the life of
	 * this object.
	 */
	private SQLiteOpenHelper dbHelper;

	public PluginsContentProvider(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Adds a row for an installed package. Both version and last_version come from its
	 * versionCode, apk_url is empty, updatable is disabled, status is installed and type is plugs.
	 * Nothing checks for an existing row with the same package_name, and the table has no unique
	 * constraint on it, so a second call adds a second row.
	 */
	public long recyclePlugins(PackageInfo packageInfo, int category) {
		SQLiteDatabase wDatabase = getWriteDatabase();
		ContentValues values = new ContentValues();
		values.put("package_name",packageInfo.packageName);
		values.put("category",category);
		values.put("version",packageInfo.versionCode);
		values.put("last_version",packageInfo.versionCode);
		values.put("apk_url","");
		values.put("updatable",PlugsDataBaseHelper.PLUGS_UPDATABLE_DISABLE);
		values.put("status",PlugsDataBaseHelper.PLUGS_STATUS_INSTALLED);
		values.put("type",PlugsDataBaseHelper.PLUGS_TYPE_PLUGS);
		
		// Returns the new autoincremented _id, or -1 if SQLite rejects the insert. The database is
		// closed at once, so the next call reopens it through the cached helper.
		long id = wDatabase.insert(PlugsDataBaseHelper.TABLE_APP_PLUGS,"",values);
		wDatabase.close();
		return id;
	}

	/**
	 * Writes all eight data columns exactly as given, with no check against the helper's
	 * constants. Callers must pass the matching status, updatable, category and type codes.
	 * Returns the new _id, or -1 on failure.
	 */
	public long insertPlugins(String packageName, int category, int versionCode,
			int lastVersionCode, String url, int updatable, int status, int type) {
		SQLiteDatabase wDatabase = getWriteDatabase();
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("category", category);
		values.put("version", versionCode);
		values.put("last_version", lastVersionCode);
		values.put("apk_url", url);
		values.put("updatable", updatable);
		values.put("status", status);
		values.put("type", type);
		long id = wDatabase.insert(PlugsDataBaseHelper.TABLE_APP_PLUGS, "",
				values);
		wDatabase.close();
		return id;
	}

	/**
	 * Returns installed rows of one category in whatever order SQLite yields, since no orderBy is
	 * passed. An unmatched category gives an empty list, never null. Example: with category 1 on a
	 * freshly seeded database, one system row comes back.
	 */
	public List<AppPlugin> loadAllInstalledPluginsByCateogry(int cateogry) {
		SQLiteDatabase rDatabase = getReadDatabase();
		Cursor cursor = rDatabase.query(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				null, "status=? and category=?",
				new String[] { String.valueOf(PlugsDataBaseHelper.PLUGS_STATUS_INSTALLED) ,String.valueOf(cateogry) },
				null, null, null);
		List<AppPlugin> appPlugs = new ArrayList<AppPlugin>();
		// Column indexes are looked up by name on every row. This mapping is repeated in
		// loadAllInstalledPlugins, loadAllPlugins and both loadAppPlug overloads, so a new column
		// must be read in all five places.
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String packageName = cursor.getString(cursor
					.getColumnIndex("package_name"));
			int category = cursor.getInt(cursor.getColumnIndex("category"));
			int version = cursor.getInt(cursor.getColumnIndex("version"));
			int lastVersion = cursor.getInt(cursor
					.getColumnIndex("last_version"));
			String apkUrl = cursor.getString(cursor.getColumnIndex("apk_url"));
			int updatable = cursor.getInt(cursor.getColumnIndex("updatable"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));

			AppPlugin appPlug = new AppPlugin(id, packageName, category,
					version, lastVersion, apkUrl, updatable, status, type);
			appPlugs.add(appPlug);
		}
		cursor.close();
		rDatabase.close();
		return appPlugs;
	}

	/**
	 * Same row mapping as loadAllInstalledPluginsByCateogry, but filtered on status alone, so
	 * every category is included.
	 */
	public List<AppPlugin> loadAllInstalledPlugins() {
		SQLiteDatabase rDatabase = getReadDatabase();
		Cursor cursor = rDatabase.query(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				null, "status=?",
				new String[] { String.valueOf(PlugsDataBaseHelper.PLUGS_STATUS_INSTALLED) },
				null, null, null);
		List<AppPlugin> appPlugs = new ArrayList<AppPlugin>();
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String packageName = cursor.getString(cursor
					.getColumnIndex("package_name"));
			int category = cursor.getInt(cursor.getColumnIndex("category"));
			int version = cursor.getInt(cursor.getColumnIndex("version"));
			int lastVersion = cursor.getInt(cursor
					.getColumnIndex("last_version"));
			String apkUrl = cursor.getString(cursor.getColumnIndex("apk_url"));
			int updatable = cursor.getInt(cursor.getColumnIndex("updatable"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));

			AppPlugin appPlug = new AppPlugin(id, packageName, category,
					version, lastVersion, apkUrl, updatable, status, type);
			appPlugs.add(appPlug);
		}
		cursor.close();
		rDatabase.close();
		return appPlugs;
	}

	/**
	 * Returns every row whatever its status, including rows marked downloaded-but-uninstalled or
	 * never-downloaded.
	 */
	public List<AppPlugin> loadAllPlugins() {
		SQLiteDatabase rDatabase = getReadDatabase();
		Cursor cursor = rDatabase.query(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				null, null, null, null, null, null);
		List<AppPlugin> appPlugs = new ArrayList<AppPlugin>();
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String packageName = cursor.getString(cursor
					.getColumnIndex("package_name"));
			int category = cursor.getInt(cursor.getColumnIndex("category"));
			int version = cursor.getInt(cursor.getColumnIndex("version"));
			int lastVersion = cursor.getInt(cursor
					.getColumnIndex("last_version"));
			String apkUrl = cursor.getString(cursor.getColumnIndex("apk_url"));
			int updatable = cursor.getInt(cursor.getColumnIndex("updatable"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));

			AppPlugin appPlug = new AppPlugin(id, packageName, category,
					version, lastVersion, apkUrl, updatable, status, type);
			appPlugs.add(appPlug);
		}
		cursor.close();
		rDatabase.close();
		return appPlugs;
	}

	/**
	 * Counts rows that are both installed and flagged PLUGS_UPDATABLE_ENABLE. The count(*) query
	 * yields one row, and the moveToFirst guard leaves 0 as the fallback.
	 */
	public int loadAllUpdatablePlugsCount() {
		SQLiteDatabase rDatabase = getReadDatabase();
		Cursor cursor = rDatabase.query(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				new String[] { "count(*)" }, "status=? and updatable=?",
				new String[] { String.valueOf(PlugsDataBaseHelper.PLUGS_STATUS_INSTALLED),
						String.valueOf(PlugsDataBaseHelper.PLUGS_UPDATABLE_ENABLE) 
				}, null, null, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		rDatabase.close();
		return count;
	}

	/**
	 * Sets updatable and status on the row with this _id. Returns the number of rows changed,
	 * which is 0 when the id does not exist.
	 */
	public int modifyPlugsUpdatableAndStatus(int plugId, int updatable,
			int status) {
		SQLiteDatabase wDatabase = getWriteDatabase();
		ContentValues values = new ContentValues();
		values.put("updatable", updatable);
		values.put("status", status);

		int count = wDatabase.update(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				values, "_id=?", new String[] { String.valueOf(plugId) });
		wDatabase.close();
		return count;
	}

	/**
	 * Changes only status. The id is bound as a string, and SQLite's INTEGER affinity on _id makes
	 * it compare as a number.
	 */
	public int modifyPlugsStatus(int plugId, int status) {
		SQLiteDatabase wDatabase = getWriteDatabase();

		ContentValues values = new ContentValues();
		values.put("status", status);

		int count = wDatabase.update(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				values, "_id=?", new String[] { String.valueOf(plugId) });
		wDatabase.close();
		return count;
	}
	
	/**
	 * Matches on package_name instead of _id, so every row sharing that name is updated and the
	 * returned count can exceed 1.
	 */
	public int modifyPlugsStatusByPackage(String packageName, int status) {
		SQLiteDatabase wDatabase = getWriteDatabase();

		ContentValues values = new ContentValues();
		values.put("status", status);

		int count = wDatabase.update(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				values, "package_name=?", new String[] { packageName });
		wDatabase.close();
		return count;
	}

	/**
	 * Changes only the updatable flag and returns the number of rows changed.
	 */
	public int modifyPlugsUpatable(int plugId, int updatable) {
		SQLiteDatabase wDatabase = getWriteDatabase();

		ContentValues values = new ContentValues();
		values.put("updatable", updatable);

		int count = wDatabase.update(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				values, "_id=?", new String[] { String.valueOf(plugId) });
		wDatabase.close();
		return count;
	}

	/**
	 * Writes version and status in one update, without touching last_version. Returns the number
	 * of rows changed.
	 */
	public int modifyPlugVersionAndStauts(int plugId, int version, int status) {
		SQLiteDatabase wDatabase = getWriteDatabase();

		ContentValues values = new ContentValues();
		values.put("version", version);
		values.put("status", status);

		int count = wDatabase.update(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				values, "_id=?", new String[] { String.valueOf(plugId) });
		wDatabase.close();
		return count;
	}

	/**
	 * Partial update: any int argument equal to INT_INVALID_VALUE, and a null url, is skipped, so
	 * only the given columns are written. Example: modifyPlugs(5, INT_INVALID_VALUE, 7,
	 * INT_INVALID_VALUE, null, INT_INVALID_VALUE, 1, INT_INVALID_VALUE) sets version 7 and status
	 * 1 on row 5. If every field is skipped the ContentValues stays empty, and
	 * SQLiteDatabase.update rejects that with an IllegalArgumentException. package_name cannot be
	 * changed here.
	 */
	public int modifyPlugs(int plugId, int category, int version,
			int lastVersion, String url, int updatable, int status, int type) {
		SQLiteDatabase wDatabase = getWriteDatabase();

		ContentValues values = new ContentValues();
		if (category != INT_INVALID_VALUE)
			values.put("category", category);
		if (version != INT_INVALID_VALUE)
			values.put("version", version);
		if (lastVersion != INT_INVALID_VALUE)
			values.put("last_version", lastVersion);
		// The url uses null rather than the int sentinel as its skip marker, so an empty string is
		// still written.
		if (url != null)
			values.put("apk_url", url);
		if (updatable != INT_INVALID_VALUE)
			values.put("updatable", updatable);
		if (status != INT_INVALID_VALUE)
			values.put("status", status);
		if (type != INT_INVALID_VALUE)
			values.put("type", type);

		int count = wDatabase.update(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				values, "_id=?", new String[] { String.valueOf(plugId) });
		wDatabase.close();
		return count;
	}

	/**
	 * Deletes by _id and returns the number of rows removed, which is 0 when none matched.
	 */
	public int deletePlugin(int id) {
		SQLiteDatabase wDatabase = getWriteDatabase();
		int count = wDatabase.delete(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				"_id=?", new String[] { String.valueOf(id) });
		wDatabase.close();
		return count;
	}

	/**
	 * Returns the first row with this package_name, or null when there is none. If duplicates
	 * exist, which one comes first is left to SQLite. The package name in the result comes from
	 * the argument, not the cursor.
	 */
	public AppPlugin loadAppPlug(String packageName) {
		AppPlugin appPlug = null;
		SQLiteDatabase rDatabase = getReadDatabase();
		Cursor cursor = rDatabase.query(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				null, "package_name=?", new String[] { packageName }, null,
				null, null);
		if (cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			int category = cursor.getInt(cursor.getColumnIndex("category"));
			int version = cursor.getInt(cursor.getColumnIndex("version"));
			int lastVersion = cursor.getInt(cursor
					.getColumnIndex("last_version"));
			String apkUrl = cursor.getString(cursor.getColumnIndex("apk_url"));
			int updatable = cursor.getInt(cursor.getColumnIndex("updatable"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));

			appPlug = new AppPlugin(id, packageName, category, version,
					lastVersion, apkUrl, updatable, status, type);
		}

		cursor.close();
		rDatabase.close();
		return appPlug;
	}

	/**
	 * Looks up a single row by its _id and returns null when it is absent.
	 */
	public AppPlugin loadAppPlug(int plugId) {
		AppPlugin appPlug = null;
		SQLiteDatabase rDatabase = getReadDatabase();
		Cursor cursor = rDatabase.query(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				null, "_id=?", new String[] { String.valueOf(plugId) }, null,
				null, null);
		if (cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String packageName = cursor.getString(cursor
					.getColumnIndex("package_name"));
			int category = cursor.getInt(cursor.getColumnIndex("category"));
			int version = cursor.getInt(cursor.getColumnIndex("version"));
			int lastVersion = cursor.getInt(cursor
					.getColumnIndex("last_version"));
			String apkUrl = cursor.getString(cursor.getColumnIndex("apk_url"));
			int updatable = cursor.getInt(cursor.getColumnIndex("updatable"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));

			appPlug = new AppPlugin(id, packageName, category, version,
					lastVersion, apkUrl, updatable, status, type);
		}
		cursor.close();
		rDatabase.close();
		return appPlug;
	}

	/**
	 * Returns true only when the row exists and its status equals PLUGS_STATUS_INSTALLED. A
	 * missing id and any other status both give false.
	 */
	public boolean isInstalledPlug(int plugId) {
		boolean isIn = false;
		SQLiteDatabase rDatabase = getReadDatabase();
		Cursor cursor = rDatabase.query(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				new String[]{ "status" }, "_id=?", new String[] { String.valueOf(plugId) }, null,
				null, null);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			int status = cursor.getInt(0);
			if (status == PlugsDataBaseHelper.PLUGS_STATUS_INSTALLED) {
				isIn = true;
			}
		}
		cursor.close();
		rDatabase.close();
		return isIn;
	}

	/**
	 * Returns the _id of the first row for the package, or -1 when none matches. Ids assigned by
	 * AUTOINCREMENT through this class start at 1, so -1 cannot clash with them.
	 */
	public int loadPlugIdByPackage(String packageName) {
		SQLiteDatabase rDatabase = getReadDatabase();
		int id = -1;
		Cursor cursor = rDatabase.query(PlugsDataBaseHelper.TABLE_APP_PLUGS,
				null, "package_name=?", new String[] { packageName }, null,
				null, null);
		final int count = cursor.getCount();
		if (count > 0) {
			cursor.moveToFirst();
			id = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		rDatabase.close();
		return id;
	}

	/**
	 * Creates the helper on first use. getReadableDatabase creates or opens the file and runs
	 * onCreate or onUpgrade when needed, so the first call may build or migrate the schema.
	 */
	private SQLiteDatabase getReadDatabase() {
		if (dbHelper == null) {
			dbHelper = new PlugsDataBaseHelper(context);
		}

		return dbHelper.getReadableDatabase();
	}

	/**
	 * Asks the same cached helper for a writable database. Reads and writes therefore share one
	 * helper instance and one schema check.
	 */
	private SQLiteDatabase getWriteDatabase() {
		if (dbHelper == null) {
			dbHelper = new PlugsDataBaseHelper(context);
		}

		return dbHelper.getWritableDatabase();
	}

	/**
	 * Owns the schema and version of plugs.db. As a non-static inner class, it can only be created
	 * through an instance of the outer class, which getReadDatabase and getWriteDatabase provide.
	 */
	public class PlugsDataBaseHelper extends SQLiteOpenHelper {

		public static final String DB_NAME = "plugs.db";
		/**
		 * Raising this number runs onUpgrade on devices holding an older file. The upgrade path
		 * below keeps existing rows only when the old version is 2.
		 */
		public static final int DB_VERSION = 3;

		/**
		 * app_plugs updatalbe flag plugs can update .
		 */
		public static final int PLUGS_UPDATABLE_ENABLE = 1;
		/**
		 * app_plugs updatalbe flag plugs can't update.
		 */
		public static final int PLUGS_UPDATABLE_DISABLE = -1;

		/**
		 * app_plugs status installed .
		 */
		public static final int PLUGS_STATUS_INSTALLED = 1;
		/**
		 * app_plugs status downloaded and uninstall .
		 */
		public static final int PLUGS_STATUS_DOWNLOADED_UNINSTALL = 0;
		/**
		 * app_plugs status never download and uninstall .
		 */
		public static final int PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL = -1;

		/**
		 * app_plugs category file protect
		 */
		public static final int PLUGS_CATEOGRY_FILE_PROTECT = 1;
		/**
		 * app_plugs category app protect
		 */
		public static final int PLUGS_CATEOGRY_APP_PROTECT = 2;
		/**
		 * app_plugs category contacts protect
		 */
		public static final int PLUGS_CATEOGRY_CONTACTS_PROTECT = 3;

		/**
		 * app_plugs type system
		 */
		public static final int PLUGS_TYPE_SYSTEM = 1;
		/**
		 * app_plugs type plugs
		 */
		public static final int PLUGS_TYPE_PLUGS = 2;

		/**
		 * Column order matters here: initPlugsData inserts positional VALUES, so its nine
		 * placeholders must follow _id, package_name, category, version, last_version, apk_url,
		 * updatable, status and type.
		 */
		public static final String TABLE_APP_PLUGS = "app_plugs";
		/**
		 * create table app_plugs
		 */
		private static final String APP_PLUGS_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_APP_PLUGS
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "package_name TEXT,"
				+ "category INTEGER,"
				+ "version INTEGER,"
				+ "last_version INTEGER," + "apk_url TEXT,"
				+ "updatable INTEGER," 
				+ "status INTEGER," 
				+ "type INTEGER);";

		public PlugsDataBaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Creates the table and seeds it only when empty. Because of IF NOT EXISTS and the row
		 * count check, running this on a database that already has rows adds no seed rows and
		 * raises no error.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(APP_PLUGS_SQL);
			// count(*) always yields one row, so whether seeding happens depends only on the count
			// being 0.
			Cursor cursor = db.query(TABLE_APP_PLUGS, new String[]{"count(*)"}, null, null, null, null, null);
			if(cursor.moveToFirst()) {
				final int count = cursor.getInt(0);
				if(count < 1) {
					initPlugsData(db);
				}
			}
			cursor.close();
		}
		
		// Seeds the built-in system plugins.
		private void initPlugsData(SQLiteDatabase db) {
			// Passing null for _id lets AUTOINCREMENT assign it. Both seeded rows are installed,
			// non-updatable system entries with version and last_version 0.
			db.execSQL("INSERT INTO "+PlugsDataBaseHelper.TABLE_APP_PLUGS+" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);",
					new Object[] {null,"com.dorvivia.g.applock2",PLUGS_CATEOGRY_APP_PROTECT,0,0,"---",PLUGS_UPDATABLE_DISABLE,PLUGS_STATUS_INSTALLED,PLUGS_TYPE_SYSTEM});
			db.execSQL("INSERT INTO "+PlugsDataBaseHelper.TABLE_APP_PLUGS+" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);",
					new Object[] {null,"com.dorvivia.g.lockfile2",PLUGS_CATEOGRY_FILE_PROTECT,0,0,"---",PLUGS_UPDATABLE_DISABLE,PLUGS_STATUS_INSTALLED,PLUGS_TYPE_SYSTEM});
		}
		/**
		 * From old version 2, existing rows are kept and only the package name of one seeded entry
		 * is renamed in place. From any other old version, the table and all its rows are dropped
		 * and rebuilt with fresh seed data. Example: going from 2 to 3 keeps user rows, while
		 * going from 1 to 3 loses them.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion == 2) {
				ContentValues values = new ContentValues();
				values.put("package_name", "com.dorvivia.g.lockfile2");
				db.update(TABLE_APP_PLUGS, values, "package_name=?", new String[]{"com.dorvivia.g.lockfile"});
			} else {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_PLUGS + ";");
				onCreate(db);
			}
		}

	}

}
