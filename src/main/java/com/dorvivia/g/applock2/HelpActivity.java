/*
 * Shows the help layout. Back opens MainInterface with "start_from_inner" set, plays a shrink
 * animation and closes this screen.
 */
package com.dorvivia.g.applock2;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dorvivia.cr.utils.LockUtils;

/**
 * 帮助页面
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);
	}

	/**
	 * 返回时回到首页
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent localIntent = new Intent();
			localIntent.setClass(this, MainInterface.class);
			localIntent.putExtra("start_from_inner", true);
			startActivity(localIntent);
			// The animation is applied only from API level ECLAIR on; Build.VERSION.SDK is parsed
			// from its string form.
			if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ECLAIR) {
				LockUtils.animAdapter(this, R.anim.shrink_in_from_bottomleft_to_topright,
						R.anim.shrink_out_from_bottomleft_to_topright);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
