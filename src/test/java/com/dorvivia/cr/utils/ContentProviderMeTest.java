/*
 * Tests the content provider at ContentURI.AUTHORITY against three small databases that setUp
 * writes, each named after its one table. The tests cover whole-table and single-row paths, column
 * counts, a sort order, one shared database across queries, and the rejection of an unknown path.
 */
package com.dorvivia.cr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderMeTest {
	private ContentResolver resolver;

	/** Writes one database named like its table, as the contacts plugin keeps them. */
	private static void database(Context context, String table, String columns, Object[]... rows) {
		SQLiteDatabase db = context.openOrCreateDatabase(table, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, " + columns + ")");
		// Builds one placeholder per column from the commas. Example: "name, num" keeps ",", which
		// becomes ",?", and adding the leading mark gives "?,?".
		String marks = "?" + columns.replaceAll("[^,]", "").replace(",", ",?");
		for (Object[] row : rows) {
			// _id is not listed, so rows get ids 1, 2 and so on in insertion order, which the
			// phoneMan/2 query relies on.
			db.execSQL("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", row);
		}
		db.close();
	}

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		database(context, "phoneMan", "name, num", new Object[] { "Ann", "5551" }, new Object[] { "Bob", "5552" });
		database(context, "phoneNum", "type, number, time, name", new Object[] { 1, "5551", "2012-01-02", "Ann" });
		database(context, "messTable", "sender, mess, sendTime, type, name", new Object[] { "5552", "hello", "2012-01-03", 2, "Bob" });
		resolver = context.getContentResolver();
	}

	private Cursor query(String path) {
		return resolver.query(Uri.parse("content://" + ContentURI.AUTHORITY + "/" + path), null, null, null, null);
	}

	@Test
	public void queriesTheContactsDatabases() {
		Cursor men = query("phoneMan");
		assertEquals(2, men.getCount());
		men.moveToFirst();
		assertEquals("Ann", men.getString(men.getColumnIndexOrThrow("name")));
		assertEquals("5551", men.getString(men.getColumnIndexOrThrow("num")));

		// Path segment 2 selects the row with _id 2, which is Bob, the second row inserted.
		Cursor one = query("phoneMan/2");
		assertEquals(1, one.getCount());
		one.moveToFirst();
		assertEquals("Bob", one.getString(one.getColumnIndexOrThrow("name")));

		Cursor calls = query("phoneNum");
		calls.moveToFirst();
		// Four inserted columns plus _id make five; messTable below has five plus _id, making six.
		assertEquals(5, calls.getColumnCount());
		assertEquals("2012-01-02", calls.getString(calls.getColumnIndexOrThrow("time")));

		Cursor messages = query("messTable");
		messages.moveToFirst();
		assertEquals(6, messages.getColumnCount());
		assertEquals("hello", messages.getString(messages.getColumnIndexOrThrow("mess")));
	}

	@Test
	public void queriesShareOneDatabaseAndKeepTheSortOrder() {
		Uri men = Uri.parse("content://" + ContentURI.AUTHORITY + "/phoneMan");
		Cursor first = resolver.query(men, null, null, null, "name DESC");
		Cursor second = resolver.query(men, null, null, null, null);
		// assertSame on the cursors' databases shows that both queries used one open
		// SQLiteDatabase.
		assertSame(databaseOf(first), databaseOf(second));
		first.moveToFirst();
		// Sorting by name descending puts Bob before Ann, which shows the sort argument reached
		// the query.
		assertEquals("Bob", first.getString(first.getColumnIndexOrThrow("name")));
	}

	private static SQLiteDatabase databaseOf(Cursor c) {
		return ((SQLiteCursor) c).getDatabase();
	}

	@Test
	public void otherPathIsRefused() {
		try {
			// The provider must throw IllegalArgumentException for a path it does not map;
			// returning a cursor or null reaches fail.
			query("contacts");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
