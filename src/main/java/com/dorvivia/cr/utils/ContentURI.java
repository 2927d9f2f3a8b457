/*
 * Holds the authority that ContentProviderMe matches; CONTENT_URI has no path, so a table name
 * must be appended before it can be queried.
 */
package com.dorvivia.cr.utils;

import android.net.Uri;
import android.provider.BaseColumns;

public class ContentURI {
	public static final String AUTHORITY = "com.dorvivia.g.applock2";
	public static final class Notes implements BaseColumns {
		private Notes() {}
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY);

	}

	private ContentURI() {}
}
