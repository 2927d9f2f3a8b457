/*
 * Registers two activity tabs, HeiderAppListActivity and ManageApplications, under a title bar
 * whose back button returns to MainInterface and whose menu button opens a popup for settings and
 * feedback. The popup is built on the first tap and reused after that. It is closed on any user
 * interaction and discarded on configuration change, so it gets rebuilt with the new display
 * sizes. Whenever the activity stops, it starts LockService if the "autolock" preference is on and
 * then finishes itself. A grid item click offers to open, unlock, time or re-lock a protected app
 * through ProtectedAppProvider and LockPatternUtils.
 */
package com.dorvivia.g.applock2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.cr.utils.LockUtils;
import com.dorvivia.g.ad.ADModel;
import com.velviria.common.component.ScrollTabHostActivity;
import com.velviria.common.ui.PopupMenu;

import java.util.List;

public class MainActivity extends ScrollTabHostActivity implements AdapterView.OnItemClickListener{
	public static final String TAG = "MainActivity";
	private PackageManager pm;
	private List<ResolveInfo> protectedApps;
	private GridView gridView=null;
	private GridItemAdapter adapter = null;
	private PopupMenu popupMenu;
	private int txtColor = 0;
	ProtectedAppProvider pap;
	
	/** Called when the activity is first created. **/
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initTitleBackButton();
        initMenuBtn(); 
        // The ad view is filled only when CommonData.AD_TURN_ON is set; otherwise the layout's
        // adView container stays as inflated.
        if(CommonData.AD_TURN_ON)
        {
        	LinearLayout adView=(LinearLayout)findViewById(R.id.adView);
        	ADModel admodel = new ADModel();
            admodel.ShowAD(this, adView, ADModel.ADMOB_AD);
        }
    }
    
	@Override
	protected TabDomain[] initTabDomain() {
		// Tab indices 0 and 1 match the array slots. The second tab gets a new Intent so that
		// calling setClass on it cannot change the Intent already passed to tab 0.
		TabDomain[] tabDomains = new TabDomain[2];
        Intent intent = new Intent();
        intent.setClass(this, HeiderAppListActivity.class);
        TabDomain tabDomain = new ActivityTabDomain(0, getString(R.string.lockApplications), intent);
        tabDomains[0] = tabDomain;
        
        intent = new Intent();
        intent.setClass(this, ManageApplications.class);
        tabDomain = new ActivityTabDomain(1, getString(R.string.applications), intent);
        tabDomains[1] = tabDomain;
        return tabDomains;
	}

	@Override
	protected View getTabView(int index) {
		// No custom tab view is supplied for any index.
		return null;
	}
 	
	private void initTitleBackButton() {
        ImageView titleBackBtn = (ImageView)findViewById(R.id.titleBackBtn);
        titleBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes an open popup before this activity finishes, so it is not left showing
				// over a window that is going away.
				if(popupMenu != null) popupMenu.close();
				Intent localIntent = new Intent();
                localIntent.setClass(v.getContext(), MainInterface.class);
                localIntent.putExtra("start_from_inner", true);
                startActivity(localIntent);
                // Build.VERSION.SDK is a numeric string parsed here. The zoom transition is only
                // requested on ECLAIR (API 5) or later.
                if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ECLAIR) {
                	LockUtils.animAdapter(v.getContext(), R.anim.zoom_enter, R.anim.zoom_exit);
                }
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
	
	public void menuOnClick(View v) {
        // The first tap builds and shows the popup. Later taps toggle the same instance until
        // onConfigurationChanged clears it.
        if(popupMenu == null) {
        	int[] location = new int[2];
        	v.getLocationInWindow(location);
        	
        	PopupMenu.Builder builder = new PopupMenu.Builder(MainActivity.this);
    		Display display = getWindowManager().getDefaultDisplay(); 
    		// The popup width is 45% of the display width and each row is 10% of its height. On a
    		// 480x800 display that gives width 216 and rows 80 tall, so the two entries make the
    		// popup 160 tall.
    		int width = (int) (display.getWidth() * 0.45);  
    		int itemHeight = (int) (display.getHeight() * 0.1); 
    		
    		PopupMenu.PopupMenuDomain[] pmD = new PopupMenu.PopupMenuDomain[]{
    				new PopupMenu.PopupMenuDomain(0, R.drawable.setting, getString(R.string.setting), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// popupMenu is non-null here, because this listener only runs after
							// builder.create() has assigned it.
							popupMenu.close();
							Context context = v.getContext();
	                		Intent localIntent = new Intent();
	                        localIntent.setClass(context, AppLockSettingActivity.class);
	                        context.startActivity(localIntent);
	                        if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ECLAIR) {
	                        	LockUtils.animAdapter(v.getContext(), R.anim.shrink_in_from_topright_to_bottomleft, R.anim.shrink_out_from_topright_to_bottomleft);
	                        }
						}
					}),
					new PopupMenu.PopupMenuDomain(1, R.drawable.feedback, getString(R.string.feedback), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupMenu.close();
							Context context = v.getContext();
	    	        		Intent localIntent = LockUtils.getFeedbackIntent(context);
	    	        		// Wrapping the feedback intent in a chooser lets the user pick a mail
	    	        		// client. If nothing can handle it, startActivity throws
	    	        		// ActivityNotFoundException and a toast is shown instead.
	    	        		localIntent = Intent.createChooser(localIntent, context.getString(R.string.choose_email_client));
	    	        		try {
	    	        			context.startActivity(localIntent);
	    	        	    } catch (ActivityNotFoundException e) {
	    	        	        e.printStackTrace();
	    	        	        Toast.makeText(context, R.string.email_application_not_found, Toast.LENGTH_LONG).show();
	    	        	    }
						}
					})
    		};
    		builder.setWidth(width);
    		builder.setHeight(pmD.length * itemHeight);
    		builder.setLocationInWindow(location);
    		builder.setPopupMenuDomains(pmD);
    		popupMenu = builder.create();
    		// The popup is anchored at the button's position in the window and shifted down by the
    		// button's height, so it opens just below the button.
    		popupMenu.showAtLocation(((View)v.getParent()), Gravity.LEFT | Gravity.TOP, location[0], location[1] + v.getHeight());
        } else {
        	if(popupMenu.isShowing()) {
        		popupMenu.close();
        	} else {
        		// The button's location is read again on each reopen rather than reusing the
        		// location from the first build.
        		int[] location = new int[2];
            	v.getLocationInWindow(location);
        		popupMenu.showAtLocation(((View)v.getParent()), Gravity.LEFT | Gravity.TOP, location[0], location[1] + v.getHeight());
        	}
        }

	}

	@Override
	public void onUserInteraction() {
		// Any touch or key event closes a showing popup before the event is dispatched further.
		if(popupMenu != null && popupMenu.isShowing()){
    		popupMenu.close();
    	}
		super.onUserInteraction();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Setting popupMenu to null makes the next menu tap rebuild it with sizes taken from the
		// new display dimensions.
		if(popupMenu != null) {
			if(popupMenu.isShowing()){
				popupMenu.dismiss();
			}
			popupMenu = null;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// "autolock" counts as on when it has never been saved. In that case LockService gets a
		// start request every time this screen stops.
		boolean state = settings.getBoolean("autolock", true);
		if(state) {
			Intent localIntent = new Intent(this, LockService.class);
			startService(localIntent);
		}
		// The activity finishes on every stop, so coming back to the app starts a new screen
		// instead of resuming this one.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// The first Back press only closes an open popup and consumes the key. Otherwise Back
			// does the same as the title back button.
			if(popupMenu != null && popupMenu.isShowing()) {
				popupMenu.close();
				return true;
			}
			Intent localIntent = new Intent();
            localIntent.setClass(this, MainInterface.class);
            localIntent.putExtra("start_from_inner", true);
            startActivity(localIntent);
            if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ECLAIR) {
            	LockUtils.animAdapter(this, R.anim.zoom_enter, R.anim.zoom_exit);
            }
            finish();
			// Returning true keeps the default Back handling in super from also running.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * applications adapter
	 */
	public class GridItemAdapter extends ArrayAdapter {
		public GridItemAdapter(Context context, int resource, List<ResolveInfo> list) {
			super(context, resource, list);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused. The row is filled
			// from the activity's protectedApps list at the same position.
			View view = getLayoutInflater().inflate(R.layout.app, null);
			try {
				if(null != view){
					TextView tv = (TextView) view.findViewById(R.id.TextView01);
					ResolveInfo ri = protectedApps.get(position);
					Drawable icon = ri.loadIcon(pm);
					// setCompoundDrawables draws using the drawable's existing bounds, so the icon
					// is sized to 48x48 first.
					icon.setBounds(0, 0, 48, 48);
					CharSequence label = ri.loadLabel(pm);
					tv.setText(label);
					// A txtColor of 0 means no custom colour was set. The text then takes the
					// colour parsed from the background_color string resource.
					if(txtColor != 0){
						tv.setTextColor(txtColor);
					} else {
						tv.setTextColor(Color.parseColor(getString(R.drawable.background_color)));
					}
					tv.setCompoundDrawables(null,icon,null,null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// The four entries map in order to cases 0 to 3 of the switch below.
		String[] items = new String[]{getString(R.string.display_app), 
				getString(R.string.unlocked), getString(R.string.set_locked_time),
				getString(R.string.recover_lock)};
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The package name is looked up when a dialog entry is chosen, using the grid
				// position captured when the item was clicked.
				final String packageName = protectedApps.get(position).activityInfo.packageName;
				switch (which) {
				case 0:
					// open select apps now
					Log.i(TAG,"Open Apps ----------------------------------->>");
					if (protectedApps != null) {
						Log.i(TAG,"LockPatternUtils.isLockOpenApp=" + LockPatternUtils.isLockOpenApp);
						// The shared static isLockOpenApp is set to true before the launch. The
						// ComponentName then targets the exact activity that was listed, started
						// in a new task.
						LockPatternUtils.isLockOpenApp = true;
			            Intent intent = new Intent(Intent.ACTION_VIEW);
			            ComponentName c = new ComponentName(packageName, protectedApps.get(position).activityInfo.name);
			            intent.setComponent(c);
			            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(intent);
					}
					break;
				case 1:
					// unlock select apps
					pap.delete(packageName);
					protectedApps.remove(protectedApps.get(position));
					adapter = new GridItemAdapter(MainActivity.this, R.layout.app, protectedApps);
					gridView.setAdapter(adapter);
					Intent localIntent = new Intent(MainActivity.this, LockService.class);
		            startService(localIntent);
					break;
				case 2:
					// set interval time
					final String[] items = new String[]{getString(R.string.five_minutes),
							getString(R.string.ten_minutes), getString(R.string.fifteen_minutes),};
					// Intervals are stored in milliseconds: 300000 is 5, 600000 is 10 and 900000
					// is 15 minutes. Any other stored value leaves choose at -1, so no entry is
					// pre-checked.
					int intervalTime = pap.getInterval(packageName);
					int choose = -1;
					if(intervalTime == 300000){
						choose=0;
					}else if(intervalTime == 600000){
						choose=1;
					}else if(intervalTime == 900000){
						choose=2;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("").setSingleChoiceItems(items, choose, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Choosing an entry saves it right away and closes the dialog;
									// there is no confirm button.
									switch (which) {
									case 0:
										pap.updateInterval(packageName, 300000);
										dialog.dismiss();
										break;
									case 1:
										pap.updateInterval(packageName, 600000);
										dialog.dismiss();
										break;
									case 2:
										pap.updateInterval(packageName, 900000);
										dialog.dismiss();
										break;
									default:
										dialog.dismiss();	
										break;
									}
								}
							});
					AlertDialog ad = builder.create();
					ad.show();
					break;
				case 3:
					// stop the app's timer and restore its lock flag
					if (LockPatternUtils.timerMap.get(packageName) != null) 
						LockPatternUtils.timerMap.get(packageName).cancel();
					pap.updateFlag(packageName, 0);
					break;
				default:
					dialog.dismiss();	
					break;
				}
			}
		});	
		AlertDialog ad = builder.create();
		ad.show();
	}
}
