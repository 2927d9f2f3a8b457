/*
 * A hub screen with four buttons, three of which open other screens: two start
 * FileManagerTypeActivity with a different "fileType" extra, and one starts FileSystemBrowser,
 * each with a custom transition. The back key and the title back button both go through
 * backMainActivity, which starts MainInterface and finishes this screen. A menu button lazily
 * builds a popup holding an about dialog and a feedback-email entry. Any user interaction closes
 * that popup while it is showing.
 */
package com.dorvivia.g.lockfile2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvivia.cr.utils.CustomDialog;
import com.dorvivia.cr.utils.LockUtils;
import com.dorvivia.g.applock2.MainInterface;
import com.dorvivia.g.applock2.R;
import com.velviria.common.ui.PopupMenu;

import java.lang.reflect.Method;

public class FileManagerActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Null until the menu button is first tapped, then kept and reused, so every other use checks
	 * for null first.
	 */
	private PopupMenu popupMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager);
				
		findViewById(R.id.btn_yijiami).setOnClickListener(this);
		findViewById(R.id.btn_yiyasuo).setOnClickListener(this);
		findViewById(R.id.btn_filebrower).setOnClickListener(this);
		findViewById(R.id.btn_filesearch).setOnClickListener(this);
		
		initTitleBackButton();
		initMenuBtn();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed by returning true, so the default back handling never runs;
		// backMainActivity finishes this activity itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 退回主界面
			backMainActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onUserInteraction() {
		// Activity calls this for key, touch and trackball events dispatched to it, so such input
		// closes an open popup.
		if(popupMenu != null && popupMenu.isShowing()) {
			popupMenu.close();
		}
		
		super.onUserInteraction();
	}
	
	/**
	 * 退回主界面
	 */
	public void backMainActivity(){
		Intent localIntent = new Intent();
		localIntent.setClass(this, MainInterface.class);
		//表明是从内部一个模块退回到外部模块主界面
		localIntent.putExtra("start_from_inner", true);
		startActivity(localIntent);
		// Finishing here means this screen is not left on the back stack beneath the main screen
		// it just started.
		finish();
	}
	
	private void initTitleBackButton() {
		ImageView backBtn = (ImageView) findViewById(R.id.titleBackBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup may never have been created if the menu was not opened, hence the null
				// check.
				if(popupMenu != null) {
					popupMenu.close();
				}
				backMainActivity();
				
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
	
	/**
	 * Works in three states: no popup yet builds and shows one, a showing popup is closed, and a
	 * built but hidden popup is shown again. Size comes from the display: on 480x800 the width is
	 * 216, each item is 80 high, and two items give a height of 160.
	 */
	public void menuOnClick(View v) {
		if(popupMenu == null) {
			int[] anchor = new int[2];
			// The anchor is the button's top-left corner in window coordinates; the popup is
			// placed at that x and just below the button, at anchor y plus its height.
			v.getLocationInWindow(anchor);
			PopupMenu.Builder builder = new PopupMenu.Builder(FileManagerActivity.this);
			Display display = getWindowManager().getDefaultDisplay();
			int width = (int) (display.getWidth() * 0.45);
			int itemHeight = (int) (display.getHeight() * 0.1);
			PopupMenu.PopupMenuDomain[] popupMenuDomains = new PopupMenu.PopupMenuDomain[] {
					new PopupMenu.PopupMenuDomain(0, R.drawable.about, getString(R.string.about),
							new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									popupMenu.close();
									CustomDialog.Builder customBuilder = new CustomDialog.Builder(FileManagerActivity.this);
									customBuilder.setTitle(R.string.about)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setMessage(R.string.lockfile_help)
									.setPositiveButton(R.string.submit, 
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
									});
									Dialog dialog = customBuilder.create();
									dialog.show();
								}
							}),
					new PopupMenu.PopupMenuDomain(1, R.drawable.feedback, getString(R.string.feedback),
							new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									popupMenu.close();
									Context context = v.getContext();
									//send email for feedback
									Intent emailIntent = LockUtils.getFeedbackIntent(context);
									// The feedback intent is wrapped in a chooser; if no activity
									// can handle it, the exception is caught and a toast is shown
									// instead.
									emailIntent = Intent.createChooser(emailIntent, context.getString(R.string.choose_email_client));
									try {
										context.startActivity(emailIntent);
									} catch(ActivityNotFoundException e) {
										e.printStackTrace();
										Toast.makeText(context, R.string.email_application_not_found, Toast.LENGTH_LONG).show();
									}
								}
							})					
			};
			builder.setWidth(width);
			builder.setHeight(itemHeight * popupMenuDomains.length);
			builder.setLocationInWindow(anchor);
			builder.setPopupMenuDomains(popupMenuDomains);
			
			popupMenu = builder.create();
			popupMenu.showAtLocation((View) v.getParent(), Gravity.TOP | Gravity.LEFT,
					anchor[0], anchor[1] + v.getHeight());
		} else if(popupMenu.isShowing()) {
			popupMenu.close();
		} else {
			// The anchor is measured again on every re-show rather than reusing the position taken
			// when the popup was built.
			int[] anchor = new int[2];
			v.getLocationInWindow(anchor);
			popupMenu.showAtLocation((View) v.getParent(), Gravity.TOP | Gravity.LEFT,
					anchor[0], anchor[1] + v.getHeight());
		}
		
	}
	
	public void onClick(View paramView){
		Intent localIntent = new Intent(); //用Intent来做为Acitvity的跳转
		switch(paramView.getId()){
		// Both cases open the same list screen; only the "fileType" extra differs, and it picks
		// which file extension the list scans for.
		case R.id.btn_yijiami:
			localIntent.setClass(this, FileManagerTypeActivity.class);
			localIntent.putExtra("fileType", ".flock");
			startActivity(localIntent);
			toActivityAnimation();
			break;
		case R.id.btn_yiyasuo:
			localIntent.setClass(this, FileManagerTypeActivity.class);
			localIntent.putExtra("fileType", ".clock");
			startActivity(localIntent);
			toActivityAnimation();
			break;
		case R.id.btn_filebrower:
			localIntent.setClass(this, FileSystemBrowser.class);
			startActivity(localIntent);
			toActivityAnimation();
			break;
		case R.id.btn_filesearch:
			
			break;
		}
	}
	
	/**
	 * 1.6以上系统就做渐变特效
	 */
	public void toActivityAnimation(){
		if(Integer.valueOf(Build.VERSION.SDK).intValue()>=Build.VERSION_CODES.ECLAIR){
			try{
				Method localMethod = Activity.class.getMethod("overridePendingTransition",new Class[]{Integer.TYPE,Integer.TYPE});
				localMethod.invoke(this,new Object[]{Integer.valueOf(R.anim.a2),Integer.valueOf(R.anim.a1)});
			}catch(Exception localException){
			}
		}
	}
}
