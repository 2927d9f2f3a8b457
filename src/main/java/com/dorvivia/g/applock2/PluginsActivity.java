/*
 * Hosts two tabs, new plugins and installed plugins, each an activity that receives the start_from
 * extra forwarded from this screen's intent. Unless the launching intent sets start_from_inner,
 * onStart asks for the password with what=1 through startActivityForResult. onActivityResult
 * records a pass or a refusal, and the next onStart reads and clears that flag: a pass stays on
 * this screen and a refusal opens the home screen. The title back button and the Back key both
 * return to MainInterface with start_from_inner set. A menu button toggles a popup that holds a
 * single feedback entry.
 */
package com.dorvivia.g.applock2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorvivia.cr.utils.Constant;
import com.dorvivia.cr.utils.LockUtils;
import com.dorvivia.cr.utils.LogUtils;
import com.dorvivia.g.ad.ADModel;
import com.velviria.common.component.ScrollTabHostActivity;
import com.velviria.common.ui.PopupMenu;

public class PluginsActivity extends ScrollTabHostActivity {

	private PopupMenu popupMenu;
	
	/**
	 * Set from the validation result and cleared the next time onStart reads it, so each result is
	 * acted on only once.
	 */
	private boolean passedFromValidate;
	private boolean denyFromValidate;
	/**
	 * Read again in each onStart; it is only used for logging here.
	 */
	int startFrom = EXTRA_START_FROM_MAININTERFACE;
	
	public static final String EXTRA_START_FROM = "start_from";
	
	public static final int EXTRA_START_FROM_MAININTERFACE = 0;
	
	public static final int EXTRA_START_FROM_NOTIFICATION = 1;
	
	/**
	 * Used as the tab ids in initTabDomain.
	 */
	public static final int EXTRA_CHOOSE_ACTIVITY_NEW_PLUGINS = 0;
	
	public static final int EXTRA_CHOOSE_ACTIVITY_INSTALLED_PLUGINS = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugins_layout);
		
		initTitleBackButton();
		initMenuBtn();
		
		// Ads are requested only when the shared flag is on.
		if (CommonData.AD_TURN_ON) {
			final LinearLayout adView = ((LinearLayout) findViewById(R.id.adView));
			ADModel admodel = new ADModel();
			admodel.ShowAD(this, adView, ADModel.ADMOB_AD);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		final Intent intent = getIntent();
		startFrom = intent.getIntExtra(EXTRA_START_FROM, EXTRA_START_FROM_MAININTERFACE);
		
		LogUtils.out(this, "startFrom main?:" + (startFrom == EXTRA_START_FROM_MAININTERFACE));
		LogUtils.out(this, "startFrom nitifi?:" + (startFrom == EXTRA_START_FROM_NOTIFICATION));
		
		if(passedFromValidate){
			passedFromValidate = false;
		}
		else if(denyFromValidate){
			Intent localIntent = new Intent();

			localIntent.setAction(Intent.ACTION_MAIN);

			localIntent.addCategory(Intent.CATEGORY_HOME);

			localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			startActivity(localIntent);
			denyFromValidate = false;
		}
		else{
			// Plain starts with no pass or refusal pending request validation, unless the launcher
			// marked the start as coming from inside the app.
			boolean startFromInner = getIntent().getBooleanExtra("start_from_inner", false);
			if(!startFromInner){
				LockPatternUtils mLockPatternUtils = new LockPatternUtils(PluginsActivity.this);
				Intent passwordIntent = mLockPatternUtils.loadLockPatternIntent(null);
				// what=1 selects the validation mode that reports pass or deny back through
				// setResult.
				passwordIntent.putExtra("what", 1);
				PluginsActivity.this.startActivityForResult(passwordIntent, Constant.REQUEST_CODE_VALIDATE);
				onStopFinish = false;
			}
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for any other request code leave both flags unchanged.
		if (requestCode == 101){
			if(resultCode == Constant.RESULT_CODE_PASSED){
				passedFromValidate = true;
			}
			else if(resultCode == Constant.RESULT_CODE_DENY){
				denyFromValidate = true;
			}
		}
	}
	
	private void initTitleBackButton(){
		ImageView titleBackBtn = (ImageView)findViewById(R.id.titleBackBtn);
		titleBackBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {	
				// Closes the popup before leaving.
				if(null != popupMenu){
					popupMenu.close();
				}
				Context context = v.getContext();
				Intent intent = new Intent();
				intent.setClass(context, MainInterface.class);
				// Marks the navigation as internal, so the target screen can tell it came from
				// inside the app.
				intent.putExtra("start_from_inner", true);
				context.startActivity(intent);
				
				if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
					//over API 5, android 2.0 support this method.
					LockUtils.animAdapter(v.getContext(), R.anim.zoom_enter, R.anim.zoom_exit);
				}
				
				PluginsActivity.this.finish();
			}
	
		});
	}
	
	@Override
	protected View getTabView(int index) {
		return null;
	}
	
	@Override
	protected TabDomain[] initTabDomain() {
		final Intent activityIntent = getIntent();
		// Forwards the caller's start_from value unchanged to both tab activities.
		int startFrom = activityIntent.getIntExtra(EXTRA_START_FROM, EXTRA_START_FROM_MAININTERFACE);
		// Two tabs whose ids match the EXTRA_CHOOSE constants, 0 for new plugins and 1 for
		// installed plugins.
		TabDomain[] tabDomain = new TabDomain[2];
		Intent intent = new Intent();
		intent.putExtra(EXTRA_START_FROM, startFrom);
		intent.setClass(this, NewPluginsActivity.class);
		ActivityTabDomain atd = new ActivityTabDomain(EXTRA_CHOOSE_ACTIVITY_NEW_PLUGINS, 
				getString(R.string.new_plugins), intent);
		tabDomain[0] = atd;
		
		intent = new Intent();
		intent.putExtra(EXTRA_START_FROM, startFrom);
		intent.setClass(this, InstalledPlugsActivity.class);
		atd = new ActivityTabDomain(EXTRA_CHOOSE_ACTIVITY_INSTALLED_PLUGINS, 
				getString(R.string.my_plugins), intent);
		tabDomain[1] = atd;
		return tabDomain;
	}
	
	private void initMenuBtn() {
		findViewById(R.id.menuBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menuOnClick(v);
			}

		});
	}
	
	public void menuOnClick(View v){
		// The popup is built on the first press and reused afterwards; later presses toggle it
		// between shown and closed.
		if(null == popupMenu){
			int[] showLocation = new int[2];
			v.getLocationInWindow(showLocation);
			
			PopupMenu.Builder builder = new PopupMenu.Builder(this);
			
			final Display display = this.getWindowManager().getDefaultDisplay();
			// Sizes come from the display. For example, on 480x800 the width is 216 and each item
			// is 80, so the one-item popup is 80 high.
			final int width = (int)(display.getWidth() * 0.45);
			final int itemHeight = (int)(display.getHeight() * 0.1);
			
			PopupMenu.PopupMenuDomain popupMenuDomains[] = {
					new PopupMenu.PopupMenuDomain(0, R.drawable.feedback, 
							getString(R.string.feedback), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									popupMenu.close();
									
									Context context = v.getContext();
									Intent emailIntent = LockUtils.getFeedbackIntent(context);
									emailIntent = Intent.createChooser(emailIntent, context.getString(R.string.choose_email_client));
									try {
										context.startActivity(emailIntent);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
										Toast.makeText(context, R.string.email_application_not_found, Toast.LENGTH_LONG).show();
									}
								}
							}
					)
			};
			builder.setWidth(width);
			builder.setHeight(popupMenuDomains.length * itemHeight);
			builder.setLocationInWindow(showLocation);
			builder.setPopupMenuDomains(popupMenuDomains);
			popupMenu = builder.create();
			
			// Anchored at the button's window position and shifted down by the button's height, so
			// it opens just below the button.
			popupMenu.showAtLocation((View)v.getParent(), Gravity.TOP|Gravity.LEFT, showLocation[0], showLocation[1] + v.getHeight());
		}
		else{
			if(popupMenu.isShowing()){
				popupMenu.close();
			}
			else{
				int[] showLocation = new int[2];
				v.getLocationInWindow(showLocation);
				popupMenu.showAtLocation((View)v.getParent(), Gravity.TOP|Gravity.LEFT, showLocation[0], showLocation[1] + v.getHeight());
			}
		}
	}
	
	@Override
	public void onUserInteraction() {
		// Any touch or key press closes an open popup before the event is handled.
		if(null != popupMenu && popupMenu.isShowing()){
			popupMenu.close();
		}
		super.onUserInteraction();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(null != popupMenu){
			if(popupMenu.isShowing()){
				popupMenu.dismiss();
			}
			// Dropped on a configuration change so that the next press rebuilds it with the new
			// display size.
			popupMenu = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {

				// The first Back closes an open popup, and a later Back leaves for MainInterface.
				if(null != popupMenu && popupMenu.isShowing()){
					popupMenu.close();
					handled = true;
				}
				else{
					LogUtils.out(this, "startFrom main?:" + (startFrom == EXTRA_START_FROM_MAININTERFACE));
					LogUtils.out(this, "startFrom nitifi?:" + (startFrom == EXTRA_START_FROM_NOTIFICATION));
					
					Intent intent = new Intent();
					intent.setClass(this, MainInterface.class);
					intent.putExtra("start_from_inner", true);
					startActivity(intent);
					finish();
					
					handled = true;
				}
				
				break;
			}
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}
}
