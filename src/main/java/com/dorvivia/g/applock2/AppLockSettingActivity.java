/*
 * Shows a two-row settings list, with a switch for the false-error feature and an About entry, and
 * a banner ad below it. onCreate fills a static map keyed by row position, and the adapter draws
 * each row from that map and attaches a click listener. The listener either toggles the
 * "FalseError" flag in the "LockPattern" preferences or opens the About dialog. The switch image
 * is drawn from that saved flag each time a row view is built, and Back returns to MainActivity
 * with a shrink transition.
 */
package com.dorvivia.g.applock2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.cr.bean.SettingItem;
import com.dorvivia.cr.utils.CustomDialog;
import com.dorvivia.cr.utils.LockUtils;
import com.dorvivia.g.ad.ADModel;

import java.util.HashMap;
import java.util.Map;

public class AppLockSettingActivity extends Activity {

	private ListView mListView = null;

	/**
	 * Static, so it outlives the activity; onCreate reuses keys 0 and 1, so recreating the screen
	 * overwrites the rows rather than adding more.
	 */
	private static final Map<Integer, SettingItem> itemmap = new HashMap<Integer, SettingItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_applock_custom_page);
		itemmap.put(0, new SettingItem(getString(R.string.error_features), getString(R.string.error_note), true));
		itemmap.put(1, new SettingItem(getString(R.string.about), "", false));
		mListView = (ListView) findViewById(R.id.searchList);
		mListView.setAdapter(new SquareItemAdapter(this, itemmap));
		mListView.setDivider(null);
		// 广告展示
		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		ADModel admodel = new ADModel();
		admodel.ShowAD(this, adView, ADModel.ADMOB_AD);
	}

	/**
	 * Rows are told apart by comparing their displayed name with the localized strings, so two
	 * rows with equal names would share behaviour.
	 */
	private View.OnClickListener listviewItemOnClick(final View itemview, final String itemName, final boolean isCB) {
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				if (itemName.equals(getString(R.string.error_features))) {
					if (isCB) {
						SharedPreferences sp = AppLockSettingActivity.this.getApplicationContext().getSharedPreferences(
								"LockPattern", Context.MODE_PRIVATE);
						// Flips the saved flag and the switch image together; commit writes
						// synchronously, so a getView that runs right after sees the new value.
						// The tip dialog appears only when the feature is turned on.
						if (sp.getBoolean("FalseError", false)) {

							sp.edit().putBoolean("FalseError", false).commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);

						} else {
							sp.edit().putBoolean("FalseError", true).commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
							CustomDialog.Builder builder = new CustomDialog.Builder(AppLockSettingActivity.this);
							builder.setTitle(R.string.Tips)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setMessage(R.string.error_note)
									.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}

									});
							Dialog dialog = builder.create();
							dialog.show();
						}
					}
				} else if (itemName.equals(getString(R.string.about))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AppLockSettingActivity.this);
					builder.setTitle(R.string.about);
					builder.setMessage(R.string.help);
					builder.setPositiveButton(R.string.submit, null);
					builder.create().show();
				}
			}
		};
		return ocl;
	}

	/**
	 * Treats list positions as map keys, so the map must hold keys 0 to size minus 1 with no gaps,
	 * or getView gets null.
	 */
	class SquareItemAdapter extends BaseAdapter {

		public SquareItemAdapter(Context context, Map<Integer, SettingItem> item) {
			this.context = context;
			this.arritem = item;
		}

		Context context = null;
		Map<Integer, SettingItem> arritem = null;
		TextView tvName;

		@Override
		public int getCount() {
			return arritem.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView = null;
			// Inflates a new view on every call and ignores convertView, so no view is recycled
			// between rows.
			if (arritem.get(position).isCheckBox()) {
				itemView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.square_item_view_2, null);
			} else {
				itemView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.square_item_view, null);
			}

			ViewHolder mViewHolder = new ViewHolder();

			mViewHolder.tv = (TextView) itemView.findViewById(R.id.tvItemName);
			String itemName = arritem.get(position).getItemName();
			mViewHolder.tv.setText(itemName);
			mViewHolder.tvinfo = (TextView) itemView.findViewById(R.id.tvItemInfo);

			// An empty info string hides the second line instead of showing a blank one.
			if (!"".equals(arritem.get(position).getItemInfo())) {
				mViewHolder.tvinfo.setText(arritem.get(position).getItemInfo());
			} else {
				mViewHolder.tvinfo.setVisibility(View.GONE);
			}

			// Picks a rounded background by position: with the two rows here, position 0 gets the
			// top shape and position 1 the bottom shape, so the middle shape is unused unless more
			// rows are added.
			if (0 == position) {
				itemView.setBackgroundResource(R.drawable.circle_list_top);
			} else if (arritem.size() - 1 == position) {
				itemView.setBackgroundResource(R.drawable.circle_list_bottom);
			} else {
				itemView.setBackgroundResource(R.drawable.circle_list_middle);
			}
			if (arritem.get(position).isCheckBox()) {
				SharedPreferences sp = AppLockSettingActivity.this.getApplicationContext().getSharedPreferences(
						"LockPattern", Context.MODE_PRIVATE);
				if (arritem.get(position).getItemName().equals(getString(R.string.error_features))) {
					if (sp.getBoolean("FalseError", false)) {
						itemView.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
					} else {
						itemView.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
					}
				}
			}

			itemView.setOnClickListener(listviewItemOnClick(itemView, itemName, arritem.get(position).isCheckBox()));
			return itemView;
		}
	}

	class ViewHolder {
		TextView tv;
		TextView tvinfo;
	}

	/**
	 * Back is consumed: it starts MainActivity, applies the transition through reflection right
	 * after startActivity on Eclair or later, then finishes this activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			// Build.VERSION.SDK is a string, so it is parsed before being compared with the
			// version code.
			if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ECLAIR) {
				LockUtils.animAdapter(this, R.anim.shrink_in_from_bottomleft_to_topright,
						R.anim.shrink_out_from_bottomleft_to_topright);
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, ev);
	}

}
