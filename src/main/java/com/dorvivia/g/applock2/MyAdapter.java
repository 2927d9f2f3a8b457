/*
 * Builds a grid of image buttons from a list of maps. Each getView call reuses or inflates one
 * cell and sets up its single button from the map at that position, so the list's order is the
 * order of the cells.
 */
package com.dorvivia.g.applock2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import java.util.List;
import java.util.Map;

/**
 * Keypad of CalculatorActivity: one image button per map, showing its "icon", calling its
 * "listen" on click and enabled by its "bl".
 */
public class MyAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, Object>> list;

	public MyAdapter(Context context, List<Map<String, Object>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing the parent with attachToRoot false applies the grid's layout params but
			// leaves it to the grid to add the cell.
			convertView = inflater.inflate(R.layout.gridview_calculator_item, parent, false);
		}
		Map<String, Object> map = list.get(position);
		ImageButton ib = (ImageButton) convertView.findViewById(R.id.ib);
		// All three properties are set again on every call because a recycled cell still carries
		// the previous position's state. A map without "icon" or "bl" fails with a
		// NullPointerException when unboxing.
		ib.setImageResource((Integer) map.get("icon"));
		ib.setOnClickListener((OnClickListener) map.get("listen"));
		ib.setEnabled((Boolean) map.get("bl"));
		return convertView;
	}
}
