/*
 * Activity that browses external storage as a list. From a long-press menu the user can open or
 * delete an entry, and with exactly one checked entry can zip, unzip, encrypt or decrypt it. A
 * background thread builds the listing as title/path maps and posts it to the UI thread, where it
 * is sorted and wrapped in a fresh adapter. Checkbox taps in the adapter update a static counter
 * and a position-to-path map that the four action buttons read; cleanup resets both after
 * navigation, deletion and each action. Each action runs on its own Looper thread so it can raise
 * toasts and dialogs, then posts back to hide its progress bar and reload the list.
 */
package com.dorvivia.g.lockfile2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.cr.utils.CustomDialog;
import com.dorvivia.cr.utils.LockUtils;
import com.dorvivia.g.ad.ADModel;
import com.dorvivia.g.applock2.CommonData;
import com.dorvivia.g.applock2.MainInterface;
import com.dorvivia.g.applock2.R;
import com.dorvivia.g.encrypt.CompressZip;
import com.dorvivia.g.encrypt.EncryptDES;
import com.velviria.common.ui.PopupMenu;
import com.velviria.common.ui.PopupMenu.Builder;
import com.velviria.common.ui.PopupMenu.PopupMenuDomain;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Acts as the click listener for the four action buttons and as both item listeners for the list;
 * the item listeners are registered again every time a listing is loaded.
 */
public class FileSystemBrowser extends Activity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener {
	private ListView lv;
	private TextView pathText;
	private LinearLayout focusedLine;
	/**
	 * Created during activity construction on the main thread, so runnables posted to it from
	 * worker threads run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Current listing: each map holds "title" (the display name, with "/" appended for
	 * directories) and "values" (the full path); the adapter reads it by position.
	 */
	private ArrayList<Map<String, Object>> coll;
	/**
	 * Scratch map reassigned for each entry while the listing thread builds the list.
	 */
	private Map<String, Object> item;
	private ProgressBar progressBarLock;
	private ProgressBar progressBarUnlock;
	/**
	 * Target of the long-press menu and of launchFile; set by both item listeners.
	 */
	private File selectedFile;
	/**
	 * Both paths are replaced in onCreate by the external storage directory; rootPath marks where
	 * the back key stops climbing.
	 */
	private String rootPath = "/";
	private String currentPath = "/";
	/**
	 * Loop guards for the worker threads: each body runs while the value is below 10, sets it to
	 * 11, and the UI-thread callback sets it back to 0 so the next action runs again.
	 */
	private int progressStatusLock = 0;
	private int progressStatusUnlock = 0;
	/**
	 * Row passed to setSelection after a reload; it is reset to 0 when entering a directory.
	 */
	private int selectPostion = 0;
	CommonData cm = new CommonData();
	/**
	 * Zero keeps the layout's text colour; any other value is applied to every row.
	 */
	private int txtColor = 0;
	/**
	 * onStop finishes the activity unless this was cleared just before, as launchFile does before
	 * opening a viewer.
	 */
	private boolean finishOnStop = true;
	

	/**
	 * Built on the first menu-button tap and reused afterwards; null until then, so every use
	 * checks for null.
	 */
	private PopupMenu popupMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewcard);

		// Browsing starts at, and is bounded by, the external storage directory path.
		currentPath = rootPath = Environment.getExternalStorageDirectory()
				.getPath();
		lv = (ListView) findViewById(R.id.ListLv);
		pathText = (TextView) findViewById(R.id.catename);
		findViewById(R.id.btnCompression).setOnClickListener(this);
		findViewById(R.id.btnExtract).setOnClickListener(this);
		findViewById(R.id.btnEncryption).setOnClickListener(this);
		findViewById(R.id.btnDecryption).setOnClickListener(this);

		coll = new ArrayList<Map<String, Object>>();
		// The selection counter and path map are static, so they can still hold entries from an
		// earlier instance; clearing them here starts with no selection.
		cleanup();

		initTitleBackButton();
		initMenuBtn();
		addData();
		
		LinearLayout adView = (LinearLayout) this.findViewById(R.id.adView);
		ADModel admodel = new ADModel();
		admodel.ShowAD(this, adView, ADModel.ADMOB_AD);
	}

	private void initTitleBackButton() {
		ImageView titleBackBtn = (ImageView) findViewById(R.id.titleBackBtn);
		titleBackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the menu first so it is not left attached to the window being finished.
				if (null != popupMenu) {
					popupMenu.close();
				}

				Intent intent = new Intent();
				intent.setClass(v.getContext(), MainInterface.class);
				intent.putExtra("start_from_inner", true);
				startActivity(intent);
				finish();
			}
		});
	}

	private void initMenuBtn() {
		findViewById(R.id.menuBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuOnClick(v);
			}
		});
	}

	public static final int ABOUT_ID = 1;
	public static final int SETTING_ID = 2;

	public void menuOnClick(View v) {
		// The first tap builds the menu and shows it; later taps toggle the same instance.
		if (null == popupMenu) {
			int[] location = new int[2];
			v.getLocationInWindow(location);
			Builder builder = new Builder(this);
			Display display = getWindowManager().getDefaultDisplay();
			// Sizes come from the display: on a 1080x1920 screen the menu is 486 wide and each
			// item 192 high, so the two items give a height of 384.
			int menuWidth = (int) (display.getWidth() * 0.45);
			int itemHeight = (int) (display.getHeight() * 0.1);
			final PopupMenuDomain[] popupMenuDomains = new PopupMenuDomain[] {
					new PopupMenuDomain(0, R.drawable.about, getString(R.string.about),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									popupMenu.close();
									CustomDialog.Builder builder = new CustomDialog.Builder(FileSystemBrowser.this);
									builder.setTitle(R.string.about)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setMessage(R.string.lockfile_help)
											.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
									Dialog dialog = builder.create();
									dialog.show();
								}
							}),
					new PopupMenuDomain(1, R.drawable.feedback, getString(R.string.feedback),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									popupMenu.close();
									Context context = v.getContext();
									Intent mailIntent = LockUtils
											.getFeedbackIntent(context);
									mailIntent = Intent.createChooser(mailIntent,
											context.getString(R.string.choose_email_client));
									try {
										context.startActivity(mailIntent);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
										Toast.makeText(
												context,
												R.string.email_application_not_found,
												Toast.LENGTH_LONG).show();
									}
								}
							}) };

			builder.setWidth(menuWidth);
			builder.setHeight(popupMenuDomains.length * itemHeight);
			builder.setLocationInWindow(location);
			builder.setPopupMenuDomains(popupMenuDomains);
			popupMenu = builder.create();
			// Anchored under the button: same x, and y offset by the button's height.
			popupMenu.showAtLocation((View) v.getParent(), Gravity.TOP | Gravity.LEFT,
					location[0], location[1] + v.getHeight());
		} else {
			if (popupMenu.isShowing()) {
				popupMenu.close();
			} else {
				int[] location = new int[2];
				v.getLocationInWindow(location);
				popupMenu.showAtLocation((View) v.getParent(),
						Gravity.TOP | Gravity.LEFT, location[0], location[1]
								+ v.getHeight());
			}
		}
	}

	@Override
	public void onUserInteraction() {
		// Any touch or key while the menu is showing closes it before the event is handled
		// further.
		if (null != popupMenu && popupMenu.isShowing()) {
			popupMenu.close();
		}
		
		super.onUserInteraction();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Dismisses the menu so it is not left at a position computed for the old layout.
		if (null != popupMenu && popupMenu.isShowing()) {
			popupMenu.dismiss();
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Back key closes the menu or goes up one directory
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back never reaches the default handler: it closes an open menu, otherwise it climbs one
		// directory, or asks to exit at the root.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (null != popupMenu && popupMenu.isShowing()) {
				popupMenu.close();
				result = true;
			} else {
				upPath();
				// Checked positions belong to the old listing, so the selection is cleared after
				// moving.
				cleanup();
				result = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	@Override
	protected void onStop() {
		// Leaving the screen normally ends the activity; the flag is reset each time, so a cleared
		// flag skips only one stop.
		if (finishOnStop) {
			finish();
		}
		finishOnStop = true;
		super.onStop();
	}

	/**
	 * Go up one directory; at the root, ask whether to leave
	 */

	private void upPath() {
		// String comparison with the root: from "/storage/emulated/0/DCIM" the parent is
		// "/storage/emulated/0", which equals rootPath, so the next back press shows the exit
		// dialog.
		if (currentPath.equals(rootPath)) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.Tips)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.FileSB_confirm_exit)
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(FileSystemBrowser.this,
											MainInterface.class);
									intent.putExtra("start_from_inner", true);
									startActivity(intent);
									finish();
								}
							});
			Dialog d = builder.create();
			d.show();
		} else {
			File cfile = new File(currentPath);
			currentPath = cfile.getParent();
			// addData reads currentPath on its thread, so the path must be updated before the
			// call.
			addData();
		}

	}

	/**
	 * Click file call
	 */

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		// "values" holds the full path stored by the listing thread; titles of directories carry
		// an extra "/" and cannot be used as paths.
		String selectpath = coll.get(position).get("values").toString();
		File f = new File(selectpath);
		selectedFile = f;
		selectPostion = position;
		// A tapped directory becomes the current path and reloads from the top; a tapped file is
		// only highlighted.
		if (f.isDirectory()) {
			currentPath = selectpath;
			selectPostion = 0;
			addData();
			cleanup();
		}

		// Only one row is highlighted: the previous one is reset before the tapped view is greyed.
		if (focusedLine != null)
			focusedLine.setBackgroundColor(Color.TRANSPARENT);

		view.setBackgroundColor(Color.LTGRAY);

		focusedLine = (LinearLayout) view;
	}

	/**
	 * Long click file call
	 */

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {

		String selectpath = coll.get(position).get("values").toString();
		File f = new File(selectpath);
		selectedFile = f;
		 selectPostion = position;
		if (focusedLine != null)
			focusedLine.setBackgroundColor(Color.TRANSPARENT);

		view.setBackgroundColor(Color.LTGRAY);

		focusedLine = (LinearLayout) view;

		Dialog dg = new AlertDialog.Builder(this)
				.setItems(R.array.fileSystemBrowser_alert,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int position) {
								// Index 0 of the menu array opens the file, index 1 deletes it
								// after confirmation, and any other index only closes the menu.
								switch (position) {
								case 0:
									launchFile();
									break;
								case 1:
									CustomDialog.Builder customBuilder = new CustomDialog.Builder(
											FileSystemBrowser.this);
									customBuilder
											.setTitle(R.string.Tips)
											.setIcon(
													android.R.drawable.ic_dialog_info)
											.setMessage(
													getString(R.string.FileSB_confirm_delete)
															+ selectedFile
																	.getName())
											.setNegativeButton(
													R.string.no,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													})
											.setPositiveButton(
													R.string.yes,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// deleteFile removes a directory's contents first
															// and reports whether the target is gone.
															if (deleteFile(selectedFile)) {
																File dfile = new File(
																		selectedFile
																				.getParent());
																selectedFile
																		.delete();
																// After deletion the selection moves to the parent
																// directory, since the old file no longer exists.
																selectedFile = dfile;
																cm.makeToast(
																		getApplicationContext(),
																		"SUCCESS",
																		Toast.LENGTH_SHORT);
																dialog.dismiss();
															} else {
																cm.makeToast(
																		getApplicationContext(),
																		"FAIL",
																		Toast.LENGTH_SHORT);
																dialog.dismiss();
															}
															// The selection is cleared before the reload,
															// because positions shift once an entry is removed.
															cleanup();
															addData();
														}
													});
									Dialog d = customBuilder.create();
									d.show();
									break;
								default:
									dialog.dismiss();
									break;

								}
							}
						}).create();

		dg.show();

		return true;
	}

	/**
	 * Initialize Data
	 */

	protected void addData() {
		// Listing runs off the UI thread; only the finished list is handed back through the
		// handler.
		new Thread(new Runnable() {
			// read into a new list, handed to the adapter on the UI thread
			private ArrayList<Map<String, Object>> found = coll;

			@Override
			public void run() {
				// getFileList always returns true, so the loop body runs once.
				Boolean getPath = false;
				while (getPath == false) {
					getPath = getFileList(currentPath);
				}
				Log.i("LBK", "coll+++++++" + coll.size());
				// Sorting, adapter creation and view updates happen on the UI thread, after coll
				// has been replaced by the new list.
				handler.post(new Runnable() {
					@Override
					public void run() {
						coll = found;
						// A new adapter starts with every checkbox unchecked, sized to the new
						// list.
						mySimpleAdapter myadpter = new mySimpleAdapter(
								coll.size());
						// Sorting before the adapter is bound keeps positions, checks and coll
						// indices aligned.
						Collections.sort(coll, new SortByFileName());
						myadpter.MyAdapter(FileSystemBrowser.this, coll);
						lv.setAdapter(myadpter);
						lv.setOnItemClickListener(FileSystemBrowser.this);
						lv.setOnItemLongClickListener(FileSystemBrowser.this);
						lv.setSelection(selectPostion);
						pathText.setText(getString(R.string.CURRENT_PATH)
								+ currentPath);
					}
				});
			}

			// When listFiles returns null (the path is not a readable directory), found is not
			// replaced and keeps the list it already held.
			private Boolean getFileList(String pathstorestr) {
				File f = new File(pathstorestr);
				File[] files = f.listFiles();

				if (files != null) {
					found = new ArrayList<Map<String, Object>>();

					for (int i = 0; i < files.length; i++) {
						@SuppressWarnings("unused")
						File file = files[i];
						String file_path_name = files[i].getPath();
						// Text after the last "/": "/storage/emulated/0/Music" yields "Music", and
						// as a directory its title becomes "Music/".
						String path_name = file_path_name.substring(
								file_path_name.lastIndexOf("/") + 1,
								file_path_name.length());

						if (files[i].isDirectory()) {
							item = new HashMap<String, Object>();
							item.put("title", path_name + "/");
							item.put("values", file_path_name);
							found.add(item);
						} else {
							item = new HashMap<String, Object>();
							item.put("title", path_name);
							item.put("values", file_path_name);
							found.add(item);
						}
					}
				}

				return true;
			}
		}).start();

	}

	private void launchFile() {
		// The viewer will stop this activity, and onStop must not finish it.
		finishOnStop = false;
		try {
			// Directories are ignored; only files are sent to a viewer.
			if (!selectedFile.isDirectory()) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);

				Uri uri = Uri.fromFile(selectedFile);

				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				String name = selectedFile.getName().toLowerCase();
				// The index comes from the original name but is applied to the lowercase copy,
				// which has the same length: "Photo.JPG" gives index 5 and extension "jpg". A name
				// without a dot gives index 0, so the whole lowercase name is looked up.
				String ext = name.substring(selectedFile.getName().lastIndexOf(
						'.') + 1);
				String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);

				intent.setDataAndType(uri, mimeType);

				startActivity(intent);
			}
		} catch (Exception exception) {
			cm.makeToast(getApplicationContext(), "FAIL", Toast.LENGTH_SHORT);
			exception.printStackTrace();
		}
	}

	/**
	 * delete file or directory
	 */

	public boolean deleteFile(File srcFile) {
		boolean processSuccess = false;
		try {
			// Depth-first: each child is deleted before its parent directory, since a non-empty
			// directory cannot be removed.
			if (srcFile.isDirectory()) {
				File[] fileList = srcFile.listFiles();

				// If listFiles returns null here, the resulting exception is caught below and
				// false is returned.
				for (int ilist = 0; ilist < fileList.length; ilist++) {
					deleteFile(fileList[ilist]);
				}
			} else {
				if (srcFile.isFile()) {
					// delete the file
					srcFile.delete();
				}
			}

			// Removes the directory once emptied; for a file this is a second attempt.
			srcFile.delete();
			// Success means the path no longer exists, not the return values of the individual
			// delete calls.
			processSuccess = !srcFile.exists();
		} catch (Exception except) {
			processSuccess = false;
		}

		return processSuccess;
	}

	/**
	 * ListView Adapter
	 */

	class mySimpleAdapter extends BaseAdapter {

		/**
		 * Set in MyAdapter, which must be called before the list asks for any view.
		 */
		private LayoutInflater mInflater;
		ArrayList<Map<String, Object>> items;
		/**
		 * Checked state per row position, kept so recycled row views show the right checkbox.
		 */
		protected List<Boolean> checks;

		/**
		 * n is the listing size; every row starts unchecked.
		 */
		public mySimpleAdapter(Integer n) {
			checks = new ArrayList<Boolean>(n);
			for (int i = 0; i < n; i++) {
				checks.add(false);
			}
		}

		public void MyAdapter(Context context,
				ArrayList<Map<String, Object>> list) {
			mInflater = LayoutInflater.from(context);
			items = list;
		}

		@Override
		public int getCount() {
			// Counts coll rather than items; both refer to the same list once addData binds the
			// adapter.
			return coll.size();
		}

		@Override
		public Object getItem(int position) {

			return position;

		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {


			ViewHolder holder;
			// Row views are inflated once and recycled; the holder keeps their child views to
			// avoid repeated lookups.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.my_listview_item_style,
						null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.main_spinnerTarget);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.fileimage);
				holder.checBox = (CheckBox) convertView.findViewById(R.id.cb);

				convertView.setBackgroundColor(Color.TRANSPARENT);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String end = coll.get(position).get("title").toString();
			holder.text.setText(end);

			if (txtColor != 0)
				holder.text.setTextColor(txtColor);

			String mp = coll.get(position).get("values").toString();

			// Reset to the default icon first so a recycled row does not keep the previous file's
			// icon when no suffix below matches.
			holder.icon.setBackgroundResource(R.drawable.unknown);

			// Restores the saved state, since a recycled view may still show another row's
			// checkbox.
			holder.checBox.setChecked(checks.get(position));
			// Replaced on every bind so the listener uses this row's position; each tap keeps
			// checks, the static counter and the position-to-path map in step.
			holder.checBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					CheckBox cb = (CheckBox) view;
					if (cb.isChecked()) {
						checks.set(position, true);
						cou++;
						String path = coll.get(position).get("values")
								.toString();
						selectPaths.put(position, path);
					} else {
						checks.set(position, false);
						cou--;
						selectPaths.remove(position);
					}
				}

			});

			// Case-insensitive suffix tests pick the icon; the first match wins, and a trailing
			// "/" marks directories.
			if (end.toLowerCase().endsWith(".3gp")) {
				holder.icon.setBackgroundResource(R.drawable.videos);
			} else if (end.toLowerCase().endsWith(".3gpp")) {
				holder.icon.setBackgroundResource(R.drawable.videos);
			} else if (end.toLowerCase().endsWith(".mp4")) {
				holder.icon.setBackgroundResource(R.drawable.videos);
			} else if (end.toLowerCase().endsWith(".wmv")) {
				holder.icon.setBackgroundResource(R.drawable.videos);
			} else if (end.toLowerCase().endsWith(".avi")) {
				holder.icon.setBackgroundResource(R.drawable.videos);
			} else if (end.toLowerCase().endsWith(".mpg")) {
				holder.icon.setBackgroundResource(R.drawable.videos);
			} else if (end.toLowerCase().endsWith(".mp3")) {
				holder.icon.setBackgroundResource(R.drawable.audio);
			} else if (end.toLowerCase().endsWith(".midi")) {
				holder.icon.setBackgroundResource(R.drawable.audio);
			} else if (end.toLowerCase().endsWith(".mid")) {
				holder.icon.setBackgroundResource(R.drawable.audio);
			} else if (end.toLowerCase().endsWith(".amr")) {
				holder.icon.setBackgroundResource(R.drawable.audio);
			} else if (end.toLowerCase().endsWith(".aac")) {
				holder.icon.setBackgroundResource(R.drawable.audio);
			} else if (end.toLowerCase().endsWith(".m4a")) {
				holder.icon.setBackgroundResource(R.drawable.audio);
			} else if (end.toLowerCase().endsWith(".txt")) {
				holder.icon.setBackgroundResource(R.drawable.text);
			} else if (end.toLowerCase().endsWith(".jpg")) {
				holder.icon.setBackgroundResource(R.drawable.images);
			} else if (end.toLowerCase().endsWith(".jpeg")) {
				holder.icon.setBackgroundResource(R.drawable.images);
			} else if (end.toLowerCase().endsWith(".png")) {
				holder.icon.setBackgroundResource(R.drawable.images);
			} else if (end.toLowerCase().endsWith(".gif")) {
				holder.icon.setBackgroundResource(R.drawable.images);
			} else if (end.toLowerCase().endsWith(".bmp")) {
				holder.icon.setBackgroundResource(R.drawable.images);
			} else if (end.toLowerCase().endsWith("/")) {
				holder.icon.setBackgroundResource(R.drawable.folder);
			} else if (end.toLowerCase().endsWith(".zip")) {
				holder.icon.setBackgroundResource(R.drawable.archive);
			} else if (end.toLowerCase().endsWith(".gzip")) {
				holder.icon.setBackgroundResource(R.drawable.archive);
			} else if (end.toLowerCase().endsWith(".gz")) {
				holder.icon.setBackgroundResource(R.drawable.archive);
			} else if (end.toLowerCase().endsWith(".apk")) {
				holder.icon.setBackgroundResource(R.drawable.archive);
			} else if (end.toLowerCase().endsWith(".flock")) {
				holder.icon.setBackgroundResource(R.drawable.lockfile);
			} else if (end.toLowerCase().endsWith(".dlock")) {
				holder.icon.setBackgroundResource(R.drawable.lockfile);
			} else if (end.toLowerCase().endsWith(".clock")) {
				holder.icon.setBackgroundResource(R.drawable.clock);
			}

			return convertView;

		}

		/**
		 * Child views of one row, stored as the row view's tag.
		 */
		private class ViewHolder {
			TextView text;
			ImageView icon;
			CheckBox checBox;

		}

		private class MyCheckedChangeListener implements
				CompoundButton.OnCheckedChangeListener {
			private int sid;

			public MyCheckedChangeListener(int id) {
				
				this.sid = id;

			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				CheckBox cb = (CheckBox) ((Map<?, ?>) getItem(this.sid))
						.get("cb");

				if (isChecked == true) {
					cb.setChecked(false);
				} else {
					cb.setChecked(true);
				}
			}

		}

	}

	/**
	 * Sort by file name
	 */

	class SortByFileName implements Comparator {
		/**
		 * Case-sensitive String.compareTo on titles: "Zeta" sorts before "alpha" because 'Z' (90)
		 * is below 'a' (97).
		 */
		@Override
		public int compare(Object o1, Object o2) {
			HashMap<String, String> f1 = (HashMap<String, String>) o1;
			HashMap<String, String> f2 = (HashMap<String, String>) o2;
			return f1.get("title").compareTo(f2.get("title"));
		}
	}

	/**
	 * Static selection state written by the adapter's checkbox listener and read by the action
	 * buttons; cleanup resets it.
	 */
	private static int cou = 0;
	private static String sPath;
	/**
	 * Keyed by row position, so entries are meaningful only for the listing they were checked in.
	 */
	private static Map<Integer, String> selectPaths = new HashMap<Integer, String>();

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnCompression:
			// Each action needs exactly one checked entry: more than one or none shows a toast
			// instead.
			if (cou > 1) {
				Toast.makeText(this, R.string.can_only_operate_single,
						Toast.LENGTH_SHORT).show();
			} else if (cou == 0) {
				Toast.makeText(this, R.string.not_selected, Toast.LENGTH_SHORT)
						.show();
			} else {
				Iterator<Entry<Integer, String>> i = selectPaths.entrySet()
						.iterator();
				// With one checked entry the map holds a single path, which this loop copies into
				// sPath for the worker thread.
				while (i.hasNext()) {
					Entry<Integer, String> entry = i.next();
					sPath = entry.getValue();
				}
				compression();
			}
			break;
		case R.id.btnExtract:
			if (cou > 1) {
				Toast.makeText(this, R.string.can_only_operate_single,
						Toast.LENGTH_SHORT).show();
			} else if (cou == 0) {
				Toast.makeText(this, R.string.not_selected, Toast.LENGTH_SHORT)
						.show();
			} else {
				Iterator<Entry<Integer, String>> i = selectPaths.entrySet()
						.iterator();
				while (i.hasNext()) {
					Entry<Integer, String> entry = i.next();
					sPath = entry.getValue();
				}
				extract();
			}
			break;
		case R.id.btnEncryption:
			if (cou > 1) {
				Toast.makeText(this, R.string.can_only_operate_single,
						Toast.LENGTH_SHORT).show();
			} else if (cou == 0) {
				Toast.makeText(this, R.string.not_selected, Toast.LENGTH_SHORT)
						.show();
			} else {
				Iterator<Entry<Integer, String>> i = selectPaths.entrySet()
						.iterator();
				while (i.hasNext()) {
					@SuppressWarnings("rawtypes")
					Map.Entry entry = i.next();
					sPath = entry.getValue().toString();
				}
				encryption();
			}
			break;
		case R.id.btnDecryption:
			if (cou > 1) {
				Toast.makeText(this, R.string.can_only_operate_single,
						Toast.LENGTH_SHORT).show();
			} else if (cou == 0) {
				Toast.makeText(this, R.string.not_selected, Toast.LENGTH_SHORT)
						.show();
			} else {
				Iterator<Entry<Integer, String>> i = selectPaths.entrySet()
						.iterator();
				while (i.hasNext()) {
					@SuppressWarnings("rawtypes")
					Map.Entry entry = i.next();
					sPath = entry.getValue().toString();
				}
				decryption();
			}
			break;
		}
	}

	/**
	 * Clear data
	 */
	public void cleanup() {
		// Called after navigation, deletion, each action and in onCreate, so a stale selection
		// cannot point into a different listing.
		cou = 0;
		selectPaths.clear();
		sPath = "";
	}

	/**
	 * Compression file or directory
	 */

	public void compression() {
		progressBarLock = (ProgressBar) findViewById(R.id.progressbarLock);
		// Start lengthy operation in a background thread
		progressBarLock.setVisibility(View.VISIBLE);
		// Zipping runs on a worker thread while the progress bar is shown.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Toasts need a Looper on the thread that creates them, so the worker prepares one
				// before making any.
				Looper.prepare();
				while (progressStatusLock < 10) {

					CompressZip com = new CompressZip();
					try {
						// The archive is written into the selected entry's parent directory; the
						// returned message is shown as is.
						File zipFile = new File(sPath);
						String backMsg = com.DoZip(zipFile.getPath(),
								zipFile.getParent());
						cm.makeToast(getApplicationContext(), backMsg, Toast.LENGTH_LONG);
						cleanup();
					} catch (Exception e) {
						cm.makeToast(getApplicationContext(), "FAIL", Toast.LENGTH_LONG);
						cleanup();
					}
					progressStatusLock = 11;
				}
				// Back on the UI thread: reset the guard, hide the bar and reload so new files
				// appear.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressStatusLock = 0;
						progressBarLock.setVisibility(View.GONE);
						addData();
					}
				});
				// Runs this thread's message queue, which the toasts created on it rely on; it
				// blocks here.
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Extract file
	 */

	public void extract() {
		progressBarLock = (ProgressBar) findViewById(R.id.progressbarLock);
		// Start lengthy operation in a background thread
		progressBarLock.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				while (progressStatusLock < 10) {

					CompressZip com = new CompressZip();
					try {
						// Same flow as compression, but unzipping into the archive's parent
						// directory.
						File zipFile = new File(sPath);
						String backMsg = com.DoUnzip(zipFile.getPath(),
								zipFile.getParent());
						cm.makeToast(getApplicationContext(), backMsg, Toast.LENGTH_LONG);
						cleanup();
					} catch (Exception e) {
						cm.makeToast(getApplicationContext(), "FAIL", Toast.LENGTH_LONG);
						cleanup();
					}
					progressStatusLock = 11;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressStatusLock = 0;
						progressBarLock.setVisibility(View.GONE);
						addData();
					}
				});

				Looper.loop();
			}
		}).start();
	}

	/**
	 * Start encryption, which will call EncryptDES
	 */

	public void encryption() {
		progressBarLock = (ProgressBar) findViewById(R.id.progressbarLock);
		// Start lengthy operation in a background thread
		progressBarLock.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				// One pass, as in compression; the result string decides whether a follow-up
				// dialog appears.
				while (progressStatusLock < 10) {
					final EncryptDES eDES = new EncryptDES();
					String backMessage = "";
					final File file;
					try {
						File zipFile = new File(sPath);

						backMessage = eDES.encrypt(zipFile.getPath(),
								zipFile.getParent());
						// On SUCCESS the user is asked whether to delete the original; any other
						// message is only shown.
						if (backMessage.equals("SUCCESS")) {
							file = new File(zipFile.getPath());
							// The dialog is built on this worker thread, using the Looper prepared
							// above.
							CustomDialog.Builder customBuilder = new CustomDialog.Builder(
									FileSystemBrowser.this);
							customBuilder
									.setTitle(R.string.Tips)
									.setIcon(
											android.R.drawable.ic_dialog_info)
									.setMessage(R.string.En_Success)
									.setNegativeButton(
											R.string.no,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											})
									.setPositiveButton(
											R.string.yes,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Yes deletes the original entry, recursively if it
													// is a directory, then reloads the listing either
													// way.
													if (deleteFile(file)) {
														cm.makeToast(
																getApplicationContext(),
																"SUCCESS", Toast.LENGTH_LONG);
														addData();
														dialog.dismiss();
													} else {
														cm.makeToast(
																getApplicationContext(),
																"FAIL", Toast.LENGTH_LONG);
														addData();
														dialog.dismiss();
													}
												}
											});
							Dialog dialog = customBuilder.create();
							dialog.show();

						} else {
							cm.makeToast(getApplicationContext(), backMessage, Toast.LENGTH_LONG);
						}
						// Clears the selection right after the dialog is shown, not after it is
						// answered; the dialog holds its own file reference.
						cleanup();
					} catch (Exception e) {
						e.printStackTrace();
						cm.makeToast(getApplicationContext(),
								"ENCRYPT_PROCESS_ERROR", Toast.LENGTH_LONG);
						cleanup();
					}
					progressStatusLock = 11;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressStatusLock = 0;
						progressBarLock.setVisibility(View.GONE);
						addData();
					}
				});

				Looper.loop();
			}
		}).start();
	}

	/**
	 * Call EncryptDES to decrypt
	 */

	public void decryption() {
		// Decryption uses its own progress bar and guard, separate from the other three actions.
		progressBarUnlock = (ProgressBar) findViewById(R.id.progressbarUnlock);

		// Start lengthy operation in a background thread
		progressBarUnlock.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				while (progressStatusUnlock < 10) {
					final EncryptDES eDES2 = new EncryptDES();
					try {
						File zipFile = new File(sPath);
						// Decrypts into the selected file's parent directory and shows the
						// returned message.
						String backMessage = eDES2.decrypt(zipFile.getPath(),
								zipFile.getParent());
						cm.makeToast(getApplicationContext(), backMessage, Toast.LENGTH_LONG);
						cleanup();
					} catch (Exception e) {
						e.printStackTrace();
						cm.makeToast(getApplicationContext(),
								"ENCRYPT_PROCESS_ERROR", Toast.LENGTH_LONG);
						cleanup();
					}
					progressStatusUnlock = 11;
				}
				// Resets the unlock guard and bar on the UI thread, then reloads to show the
				// output.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressStatusUnlock = 0;
						progressBarUnlock.setVisibility(View.GONE);
						addData();
					}
				});

				Looper.loop();
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
