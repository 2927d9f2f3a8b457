/*
 * Lists every launcher activity on the device with a checkbox showing whether its package is
 * protected. Tapping a row adds the package to ProtectedAppProvider or removes it, and toggles the
 * box. Protected package names are read synchronously in onCreate. The launcher query runs on a
 * background thread, and its result is posted back through handler, where the list adapter is
 * built.
 */
package com.dorvivia.g.applock2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velviria.common.component.ScrollTabListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManageApplications extends
		ScrollTabListActivity {
	PackageManager pm;
	private List<ResolveInfo> allapps;
	private List<String> protectapps;
	/**
	 * The Handler is created during construction on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	private Handler handler = new Handler();
	ProtectedAppProvider pap;
	private int txtColor = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compute_sizes);
		allapps = new ArrayList<ResolveInfo>();
		protectapps = new ArrayList<String>();
		pm = getPackageManager();

		pap = new ProtectedAppProvider(this);
		// A null cursor leaves protectapps empty. Otherwise column 0 of each row is a package
		// name. The cursor and pap.rDb are closed whether reading succeeds or throws.
		Cursor c = pap.getAll();
		if (c == null) {
			protectapps.clear();
		} else {
			try {
				startManagingCursor(c);
				while (c.moveToNext()) {
					String pName = c.getString(0);
					protectapps.add(pName);
				}
				c.close();
				pap.rDb.close();
			} catch (Exception ex) {
				c.close();
				pap.rDb.close();
			}
		}
		// loadapps replaces allapps off the UI thread. loadfinish is then posted so that
		// setListAdapter runs on the UI thread after the query completes.
		new Thread(new Runnable() {
			public void run() {
				loadapps();
				handler.post(new Runnable() {
					public void run() {
						loadfinish();
					}
				});
			}
		}).start();

	}

	@Override
	public void onDisplayed() {
	}

	@Override
	public View getGestureExecutor() {
		return this.getListView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is reported as unhandled here and super is skipped, so this tab does not run
			// the default Back handling itself.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void loadfinish() {
		AppAdapter mAdapter = new AppAdapter(this, allapps, pm, protectapps);
		setListAdapter(mAdapter);
	}

	protected void loadapps() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The query returns one ResolveInfo per launcher activity, so a package with several
		// launcher activities appears on several rows.
		allapps = pm.queryIntentActivities(mainIntent, 0);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		CheckBox cb = (CheckBox) v.findViewById(R.id.pick_row_check);
		String pName = allapps.get(position).activityInfo.packageName;
		// The row's current checkbox state decides the action. An unchecked box inserts the
		// package under column PNAMES and adds it to protectapps. A checked box deletes it.
		if (!cb.isChecked()) {
			ContentValues cv = new ContentValues(1);
			cv.put("PNAMES", pName);
			pap.insert(cv);
			protectapps.add(pName);
			cb.toggle();
			return;
		}
		pap.delete(pName);
		// A package with several launcher activities may be listed more than once: drop every entry.
		protectapps.removeAll(Collections.singleton(pName));
		cb.toggle();
		return;
	}

	class AppAdapter extends BaseAdapter {
		private Context mContext;
		private List<ResolveInfo> mAppList;
		private PackageManager mPm;
		private List<String> mProList;

		public AppAdapter(Context context, List<ResolveInfo> appList,
				PackageManager pm, List<String> proList) {
			mContext = context;
			mAppList = appList;
			mPm = pm;
			mProList = proList;
			// checks starts with one false per app. It only sets the default box state before the
			// protected-package test in getView.
			checks = new ArrayList<Boolean>(mAppList.size());
			for (int i = 0; i < mAppList.size(); i++) {
				checks.add(false);
			}
		}
		protected List<Boolean> checks;

		@Override
		public int getCount() {
			return mAppList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated on every call and convertView is not reused.
			View myView = inflater.inflate(R.layout.pick_row, parent, false);
			ImageView mIcon;
			TextView mTitle;
			CheckBox mCb;

			mIcon = (ImageView) myView.findViewById(R.id.pick_row_image);
			mTitle = (TextView) myView.findViewById(R.id.pick_row_text);
			mCb = (CheckBox) myView.findViewById(R.id.pick_row_check);
			
			if(txtColor != 0){
				mTitle.setTextColor(txtColor);
			} else {
				mTitle.setTextColor(Color.parseColor(getString(R.drawable.background_color)));
			}
			
			mCb.setChecked(checks.get(position));

			ResolveInfo ai = mAppList.get(position);					
			Drawable appIcon = ai.loadIcon(mPm);
			CharSequence mName = ai.loadLabel(mPm);
			String pName = mAppList.get(position).activityInfo.packageName;
			mIcon.setImageDrawable(appIcon);
			mTitle.setText(mName);

			// mProList is the same list object as protectapps, so clicks that change it show up
			// the next time a row is drawn.
			if (mProList.contains(pName)) {
				mCb.setChecked(true);
			}

			return myView;
		}
	}
}
