/*
 * Test helpers that read a ListView's rows by building each one through its adapter, tick a row's
 * check box by the title it shows, and write, read and recursively delete files as UTF-8 text.
 */
package com.dorvivia.g.lockfile2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.g.applock2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reads the file-lock screens' lists and writes their files. */
final class FileLockTestSupport {

	/** The file names each row of the list shows. */
	static List<String> titles(ListView lv) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = lv.getAdapter();
		// A list with no adapter gives an empty list instead of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((TextView) row(lv, i).findViewById(R.id.main_spinnerTarget)).getText().toString());
		}
		return titles;
	}

	static View row(ListView lv, int position) {
		// Passing null as the recycled view asks the adapter to build the row anew, so the
		// returned view may not be the one on screen.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Ticks the row's check box as a user would. */
	static void check(ListView lv, String title) {
		// If the title is absent, indexOf gives -1 and that position goes to the adapter
		// unchanged.
		int position = titles(lv).indexOf(title);
		((CheckBox) row(lv, position).findViewById(R.id.cb)).performClick();
	}

	static void write(File file, String text) throws Exception {
		// Missing parent folders are made first so that the stream can open.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion there.
		// Children go before their folder because a folder must be empty to be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private FileLockTestSupport() {}
}
