/*
 * Builds and runs the app's settings screen: five ListViews, each fed by a static map of
 * SettingItem rows through SquareItemAdapter, with switch rows reading and writing flags in the
 * default SharedPreferences and in the "LockPattern" preferences file. Each row gets a click
 * listener from listviewItemOnClick, which picks its action by comparing the row title with string
 * resources. Changing the digit password or the gesture first launches a validation screen for a
 * result; onActivityResult sets modifyPassword or modifyGesture, and the next onStart opens
 * editPasswordDialog or ChooseLockPattern. The onStopFinish flag closes the screen on onStop
 * unless a branch cleared it just before launching another activity.
 */
package com.dorvivia.g.applock2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.cr.bean.SettingItem;
import com.dorvivia.cr.download.UpdateVersion;
import com.dorvivia.cr.utils.Constant;
import com.dorvivia.cr.utils.LockUtils;
import com.dorvivia.g.ad.ADModel;
import com.dorvivia.g.encrypt.EncryptMD5;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局设置界面
 */
public class Setting extends Activity {

	/**
	 * Rows of the first list, keyed by row position; the adapter looks rows up with get(position),
	 * so keys must run 0..size-1 with no gaps. Being static, the five maps outlive the activity
	 * and are refilled by each onCreate, where put on the same keys replaces the old entries
	 * rather than adding more.
	 */
	private static final Map<Integer, SettingItem> itemmap= new HashMap<Integer, SettingItem>();
	/**
	 * Single-row list holding the password mode chooser.
	 */
	private static final Map<Integer, SettingItem> itemmap1= new HashMap<Integer, SettingItem>();
	/**
	 * Rows for changing the gesture, the digit password, the calculator disguise switch and the
	 * password hint.
	 */
	private static final Map<Integer, SettingItem> itemmap2= new HashMap<Integer, SettingItem>();
	/**
	 * Rows for update, plugin-update switch and donate, plus the rate and share entries added at
	 * keys 3 and 4 in onCreate.
	 */
	private static final Map<Integer, SettingItem> itemmap3= new HashMap<Integer, SettingItem>();
	/**
	 * Switch rows whose flags are stored under "SysAppManager", "InstalApp" and "UninstallApp".
	 */
	private static final Map<Integer, SettingItem> itemmap4= new HashMap<Integer, SettingItem>();
	
	/**
	 * One ListView per map; mListView is kept so the service switch can refresh its whole list
	 * after also changing the notification flag.
	 */
	private ListView mListView = null;
	private ListView mListView1 = null;
	private ListView mListView2 = null;
	private ListView mListView3 = null;
	private ListView mListView4 = null;

	/**
	 * Shared by the password hint dialog and editPasswordDialog; each listener dismisses through
	 * this field, so it holds whichever of the two was created last.
	 */
	private AlertDialog myDialog;

	private boolean onStopFinish = true; // onStop后是否关闭程序标识

	/**
	 * Supplies the validation intent launched before a password or gesture change, and stores the
	 * lock pattern type after a new digit password is saved.
	 */
	private LockPatternUtils mLockPatternUtils;

	/**
	 * Labels of the two password fields, fetched when OK is pressed in editPasswordDialog and
	 * recoloured red or white to show which field failed.
	 */
	private TextView text_new_password;
	private TextView text_re_password;

	/**
	 * Set by onActivityResult when validation passes and consumed once by onStart, which clears
	 * each flag before acting so the follow-up runs only once per pass.
	 */
	private boolean modifyPassword = false;
	private boolean modifyGesture = false;
	
	/**
	 * Assigned just before show(), so the dialog's button listeners, which only run after it is
	 * shown, always find it set.
	 */
	Dialog securityQuestionDialog = null;

	/**
	 * Shows the ad view, fills the five row maps from string resources and attaches a
	 * SquareItemAdapter to each list. The third SettingItem argument marks a switch row, which
	 * gets the on/off layout and whose click branch acts only when it is true.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_custom_page);
		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

		ADModel admodel = new ADModel();
		admodel.ShowAD(this, adView, ADModel.ADMOB_AD);
		
		mLockPatternUtils = new LockPatternUtils(this);
		itemmap.put(0, new SettingItem(getString(R.string.setting_open_service_title),
				getString(R.string.setting_open_service_summary),true));
		itemmap.put(1, new SettingItem(getString(R.string.setting_open_notify_title),
				getString(R.string.setting_open_notify_summary),true));
		itemmap.put(2, new SettingItem(getString(R.string.setting_open_screen_broadcast_title),
				getString(R.string.setting_open_screen_broadcast_summary),true));
		// Empty summary text makes the adapter hide the info line for this row.
		itemmap.put(3, new SettingItem(getString(R.string.set_seucrity_question), "",false));
		
		itemmap1.put(0, new SettingItem(getString(R.string.password_mode), "",false));
		
		itemmap2.put(0, new SettingItem(getString(R.string.unlock_set_unlock_pattern_title), "",false));
		itemmap2.put(1, new SettingItem(getString(R.string.setting_password_title), "",false));
		itemmap2.put(2, new SettingItem(getString(R.string.calculator_interface), getString(R.string.password_note),true));
		itemmap2.put(3, new SettingItem(getString(R.string.setting_hint_title),getString(R.string.setting_hint_summary),false));
		
		itemmap3.put(0, new SettingItem(getString(R.string.Update), getString(R.string.Detect_if_a_new_version_can_be_upgraded),false));
		itemmap3.put(1, new SettingItem(getString(R.string.plugins_update), "",true));
		itemmap3.put(2, new SettingItem(getString(R.string.i_would_like_to_donate), getString(R.string.contribution),false));
		
		itemmap4.put(0, new SettingItem(getString(R.string.sys_app_manager), getString(R.string.sys_app_manager_info),true));
		itemmap4.put(1, new SettingItem(getString(R.string.instal_app), getString(R.string.instal_app_info),true));
		itemmap4.put(2, new SettingItem(getString(R.string.uninstal_app), getString(R.string.uninstal_app_info),true));
		
		// With the literal shown, only the last branch matches, so the fourth list gets the rate
		// row at key 3 and the share row at key 4. Any branch taken must keep keys contiguous for
		// the adapter.
		if ("lock2_gm_ad".equals("lock2_china_ad") || "lock2_gm_ad".equals("lock2_china_charge")){
			itemmap3.put(3, new SettingItem(getString(R.string.setting_share_title),getString(R.string.setting_share_summary),false));	
		}else if ("lock2_gm_ad".equals("lock2_foreign_ad") || "lock2_gm_ad".equals("lock2_foreign_charge")) {
			itemmap3.put(3, new SettingItem(getString(R.string.setting_share_title),getString(R.string.setting_share_summary),false));
		}else if ("lock2_gm_ad".equals("lock2_gm_charge")) {
			itemmap3.put(3, new SettingItem(getString(R.string.setting_rate_title),getString(R.string.setting_rate_summary),false));
			itemmap3.put(4, new SettingItem(getString(R.string.setting_share_title),getString(R.string.setting_share_summary),false));
		}else if ("lock2_gm_ad".equals("lock2_gm_ad")) {
			itemmap3.put(3, new SettingItem(getString(R.string.setting_rate_title),getString(R.string.setting_rate_summary),false));
			itemmap3.put(4, new SettingItem(getString(R.string.setting_share_title),getString(R.string.setting_share_summary),false));
		}
		
		mListView = (ListView) findViewById(R.id.searchList);

		mListView.setAdapter(new SquareItemAdapter(this,itemmap));

		// Removing dividers lets the top, middle and bottom row backgrounds chosen in getView join
		// into one rounded block.
		mListView.setDivider(null);
		
		mListView1 = (ListView) findViewById(R.id.searchList1);

		mListView1.setAdapter(new SquareItemAdapter(this,itemmap1));

		mListView1.setDivider(null);
		
		mListView2 = (ListView) findViewById(R.id.searchList2);

		mListView2.setAdapter(new SquareItemAdapter(this,itemmap2));

		mListView2.setDivider(null);
		
		mListView3 = (ListView) findViewById(R.id.searchList3);

		mListView3.setAdapter(new SquareItemAdapter(this,itemmap3));

		mListView3.setDivider(null);
		
		mListView4 = (ListView) findViewById(R.id.searchList4);

		mListView4.setAdapter(new SquareItemAdapter(this,itemmap4));

		mListView4.setDivider(null);
	}

	/**
	 * Returns the click action for one row; the row's title picks the branch, so titles must be
	 * distinct, and isCB says whether the row is a switch row. Switch branches flip a stored
	 * boolean, whose missing value counts as true, and repaint the on_off child of the clicked row
	 * view v. Branches that open another activity clear onStopFinish so onStop does not close this
	 * screen.
	 */
	private View.OnClickListener listviewItemOnClick(View itemview,
			final String itemName,final boolean isCB) {
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					if (itemName.equals(getString(R.string.setting_open_service_title))) { // 是否打开程序
						if(isCB)
						{
						Intent serviceIntent = new Intent(Setting.this,LockService.class);
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());

						SharedPreferences.Editor editor = sp.edit();

						// Service on to off: the notification is removed and both "notifybar" and
						// "autolock" become false. Off to on restores both, so the notify switch
						// always follows this one after the click.
						if (sp.getBoolean("autolock",
								true)) {
							deleteNotification();
							editor.putBoolean("notifybar",
									false).commit();
							editor.putBoolean("autolock",
									false);
							Toast.makeText(Setting.this,
									getString(R.string.appclose),
									Toast.LENGTH_SHORT).show();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
						} else {
							showNotification();
							editor.putBoolean("notifybar",
									true).commit();
							editor.putBoolean("autolock",
									true);
							Toast.makeText(Setting.this,
									getString(R.string.appopen),
									Toast.LENGTH_SHORT).show();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
						}
						// Commits "autolock"; the "notifybar" change was already committed on its
						// own, and the list refresh repaints the notify switch from the new value.
						editor.commit();
						((SquareItemAdapter) mListView.getAdapter()).notifyDataSetChanged();
						// Starts the service whether the switch was turned on or off.
						startService(serviceIntent);
						}
					} else if (itemName.equals(getString(R.string.setting_open_notify_title))) { // 通知条
						if(isCB)
						{
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

						SharedPreferences.Editor editor = sp.edit();

						// Same flag as the service branch, so toggling here can leave
						// notifications off while the service switch is on.
						if (sp.getBoolean("notifybar",
								true)) {
							editor.putBoolean("notifybar",
									false).commit();
							deleteNotification();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
						} else {
							editor.putBoolean("notifybar",
									true).commit();
							showNotification();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
						}
						}
					} else if (itemName
							.equals(getString(R.string.setting_open_screen_broadcast_title))) { // 屏幕广播
						if(isCB)
						{
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

						SharedPreferences.Editor editor = sp.edit();

						// Only the stored "screenlock" flag changes here; no service is restarted.
						if (sp.getBoolean("screenlock", true)) {
							editor.putBoolean("screenlock", false)
									.commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
						} else {
							editor.putBoolean("screenlock", true)
									.commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
						}
						}
						
					 } else if (itemName.equals(getString(R.string.set_seucrity_question))) {  //设置安全问题
						  // Builds the security question dialog; submitting checks the question,
						  // then the answer, and saves both only when neither is empty after
						  // trimming.
						  Context context = Setting.this;
						  AlertDialog.Builder builder = new AlertDialog.Builder(context);
						  
						  builder.setTitle(R.string.set_seucrity_question);
						 
						  LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService("layout_inflater");
						  View contentView = layoutInflater.inflate(R.layout.set_security_question_layout, null);
						  contentView.findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								TextView securityQuestion = (TextView)securityQuestionDialog.findViewById(R.id.security_question);
								String question = securityQuestion.getText().toString();
								// A question of only spaces counts as empty: the field is cleared
								// and the tips line shows the error, while the dialog stays open.
								if(question == null || question.trim().equals("")) {
									TextView tips = (TextView)securityQuestionDialog.findViewById(R.id.tips);
									tips.setText(R.string.input_error_question_is_null);
									securityQuestion.setText("");
									tips.setVisibility(View.VISIBLE);									
								} else {
									TextView securityAnswer = (TextView)securityQuestionDialog.findViewById(R.id.security_answer);
									String answer = securityAnswer.getText().toString();
									if(answer == null || answer.trim().equals("")) {																				
										TextView tips = (TextView)securityQuestionDialog.findViewById(R.id.tips);
										tips.setText(R.string.input_error_answer_is_null);
										securityAnswer.setText("");
										tips.setVisibility(View.VISIBLE);
									} else {
										// The untrimmed question and answer are stored, so leading
										// or trailing spaces are kept.
										Context context = securityQuestionDialog.getContext();
										SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
										editor.putString("security_question", question);
										editor.putString("security_answer", answer);
										editor.commit();
										securityQuestionDialog.dismiss();
										Toast.makeText(context, R.string.set_security_question_success, Toast.LENGTH_LONG).show();
									}
								}
							}
						  });
						  contentView.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {								
								@Override
								public void onClick(View v) {
									securityQuestionDialog.dismiss();
								}
							});
						 // Prefills both fields with the saved pair, or empty strings when none
						 // has been set.
						 SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
						  
						 TextView securityQuestion = (TextView)contentView.findViewById(R.id.security_question);
						 TextView securityAnswer = (TextView)contentView.findViewById(R.id.security_answer);					 
						 securityQuestion.setText(sharedPreferences.getString("security_question", ""));
						 securityAnswer.setText(sharedPreferences.getString("security_answer", ""));
						 builder.setView(contentView);
						  securityQuestionDialog = builder.create();
						  securityQuestionDialog.show();
					 }else if (itemName.equals(getString(R.string.password_mode))) { // 模式转换
						

						// "password_mode" holds "0" for digit password and "1" for gesture; any
						// value but "1" preselects the first choice.
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

						int mode = 0;
						
						if(sp.getString("password_mode", "0").equals("1"))
							mode=1;

						new AlertDialog.Builder(Setting.this)
								.setIcon(R.drawable.alert_dialog_icon)
								.setTitle(R.string.password_mode)
								.setSingleChoiceItems(
										R.array.entries_list_preference,mode,
										new 
												DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Both choices first launch validation; only the
												// request code differs, and onActivityResult uses it
												// to pick between the digit password dialog and the
												// gesture screen.
												if (whichButton == 0) {
													Intent validateIntent = mLockPatternUtils.loadLockPatternIntent("");
													validateIntent
															.putExtra("what", Constant.WHAT_VALIDATE_MODIFY_PASSWORD);
													startActivityForResult(
															validateIntent, Constant.REQUEST_CODE_VALIDATE_4_MODIFY_PASSWORD);
													// Keeps this screen alive through the onStop caused
													// by the validation activity so its result can
													// arrive here.
													onStopFinish = false;
													dialog.dismiss();
												} else if (whichButton == 1) {
													Intent validateIntent = mLockPatternUtils
															.loadLockPatternIntent("");
													validateIntent
															.putExtra("what", Constant.WHAT_VALIDATE_MODIFY_PASSWORD);
													startActivityForResult(
															validateIntent, Constant.REQUEST_CODE_VALIDATE_4_MODIFY_GESTURE);
													onStopFinish = false;
													dialog.dismiss();
												}
											}
										})
								.setNegativeButton(R.string.text_cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create().show();
					} else if (itemName.equals(getString(R.string.unlock_set_unlock_pattern_title))) { // 修改手势解锁密码
						// Gesture change is refused while "password_mode" is "0"; an unset key
						// also reads as "0" here.
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						if (sp.getString("password_mode", "0").equals("0")) {
							Toast.makeText(Setting.this,
									R.string.the_current_is_digitally,
									Toast.LENGTH_SHORT).show();
						}else
						{
							Intent validateIntent = mLockPatternUtils
							.loadLockPatternIntent("");
							validateIntent.putExtra("what", Constant.WHAT_VALIDATE_MODIFY_PASSWORD);
							startActivityForResult(validateIntent, Constant.REQUEST_CODE_VALIDATE_4_MODIFY_GESTURE);
							onStopFinish = false;
						}
							
					} else if (itemName.equals(getString(R.string.setting_password_title))) { // 修改数字解锁密码
						// Digit password change is refused while "password_mode" is "1", and an
						// unset key reads as "1" here, so with no mode saved both this row and the
						// gesture row only show their toast.
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						if (sp.getString("password_mode", "1").equals("1")) {
							Toast.makeText(Setting.this,
									R.string.current_design_methods,
									Toast.LENGTH_SHORT).show();
						}else
						{
							Intent validateIntent = mLockPatternUtils
							.loadLockPatternIntent("");
							validateIntent.putExtra("what", Constant.WHAT_VALIDATE_MODIFY_PASSWORD);
							startActivityForResult(validateIntent, Constant.REQUEST_CODE_VALIDATE_4_MODIFY_PASSWORD);
							onStopFinish = false;
						}
						
							
					} else if (itemName.equals(getString(R.string.calculator_interface))) { // 计算器界面
						if(isCB)
						{
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						// The calculator switch works only in digit password mode, with an unset
						// mode read as gesture.
						if (sp.getString("password_mode", "1").equals("1")) {
							Toast.makeText(Setting.this,
									R.string.current_design_methods,
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							// This flag lives in the separate "LockPattern" preferences file under
							// "lock_pattern", not in the default preferences.
							SharedPreferences ls=getApplicationContext().getSharedPreferences("LockPattern", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor=ls.edit();
							
							// Missing value counts as the plain password pattern, so the first
							// click switches to the calculator pattern.
							if(ls.getInt("lock_pattern", LockUtils.PASSWORD_PATTERN) == LockUtils.PASSWORD_PATTERN)
							{
								editor.putInt("lock_pattern", LockUtils.CALCULATOR_PATTERN);
								editor.commit();
								v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
								Toast.makeText(Setting.this,
										R.string.enable,
										Toast.LENGTH_SHORT).show();
								AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				                builder.setTitle(R.string.tips);
				                builder.setMessage(R.string.password_note);
				                builder.setPositiveButton(R.string.know_it, null);
				                // Consuming the back key means only the button can dismiss this
				                // notice.
				                builder.setOnKeyListener(new DialogInterface.OnKeyListener()
				                {
				                    public boolean onKey(DialogInterface dialog, int keyCode,
				                            KeyEvent event)
				                    {
				                        if (KeyEvent.KEYCODE_BACK == keyCode)
				                        {
				                            return true;
				                        }
				                        return false;
				                    }
				                });

				                builder.create().show();
							}else if(ls.getInt("lock_pattern", LockUtils.CALCULATOR_PATTERN) == LockUtils.CALCULATOR_PATTERN)
							{
								// Reached when the stored value is the calculator pattern; a
								// stored value that is neither pattern matches no branch and
								// leaves the switch unchanged.
								editor.putInt("lock_pattern", LockUtils.PASSWORD_PATTERN);
								editor.commit();
								v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
								Toast.makeText(Setting.this,
										R.string.disable,
										Toast.LENGTH_SHORT).show();
							}
						}
						}
					} else if (itemName.equals(getString(R.string.setting_hint_title))) { // 修改密码提示
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						// Hint editing is allowed only in digit password mode, again reading an
						// unset mode as gesture.
						if (sp.getString("password_mode", "1").equals("1")) {
							Toast.makeText(Setting.this,
									R.string.current_design_methods,
									Toast.LENGTH_SHORT).show();
						}else
						{
							LayoutInflater factory = LayoutInflater
									.from(Setting.this);
							final View textEntryView = factory.inflate(
									R.layout.pwd_prompt, null);

							myDialog = new AlertDialog.Builder(Setting.this)
									.setIcon(R.drawable.alert_dialog_icon)
									.setTitle(R.string.setting_hint_title)
									.setView(textEntryView)
									.setPositiveButton(R.string.submit,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Any text, including an empty string, is saved as
													// the hint and echoed in a toast.
													String hint = ((EditText) textEntryView
															.findViewById(R.id.pwd_prompt))
															.getText()
															.toString();
													SharedPreferences sp = PreferenceManager
															.getDefaultSharedPreferences(getApplicationContext());
													sp.edit()
															.putString("hint",
																	hint)
															.commit();
													Toast
															.makeText(
																	Setting.this,
																	hint,
																	Toast.LENGTH_SHORT)
															.show();
													myDialog.dismiss();
												}
											})
									.setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													myDialog.dismiss();
												}
											}).create();
							myDialog.show();
						}
					} else if (itemName.equals(getString(R.string.Update))) { // 更新程序
						
						// The update check runs through UpdateVersion; the first argument asks for
						// toast-style alerts, and the result is reported by that class.
						UpdateVersion uv = new UpdateVersion(Setting.this, Setting.class);
						uv.StartUpdate(UpdateVersion.ALERT_TOAST,true);
					}  else if (itemName.equals(getString(R.string.plugins_update))) { // 插件更新通知
						if(isCB)
						{
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sp.edit();
						// Turning the plugin update switch off also cancels the repeating alarm;
						// turning it on re-registers it through LockUtils.initUpateNotification.
						if (sp.getBoolean("plugins_update_notification",true)) {
							editor.putBoolean("plugins_update_notification", false);
							editor.commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
							Context context=getApplicationContext();
							
							AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
							Intent intent = new Intent();
							intent.setClass(context, UpgradeNotificationExecutor.class);						 
							// AlarmManager.cancel matches on an equal intent and request code, so
							// this cancels only an alarm registered for
							// UpgradeNotificationExecutor with request code 100.
							PendingIntent pendingIntent = PendingIntent.getService(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT); 	 
							am.cancel(pendingIntent);
						} else {
							editor.putBoolean("plugins_update_notification", true);
							editor.commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
							LockUtils.initUpateNotification(getApplicationContext());
						}
						}
					}  else if (itemName
							.equals(getString(R.string.i_would_like_to_donate))) { // 捐赠
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								DonateActivity.class);
						startActivity(intent);
						// Each branch that opens another activity clears onStopFinish so that the
						// onStop caused by leaving does not finish this screen.
						onStopFinish = false;
					} else if (itemName
							.equals(getString(R.string.setting_rate_title))) {
						// 评星
						Intent installIntent = new Intent(Intent.ACTION_VIEW);
						// Opens the store details page for this app through a market: URI.
						installIntent
								.setData(Uri
										.parse("market://details?id=com.dorvivia.g.applock2"));
						startActivity(installIntent);
						onStopFinish = false;
					} else if (itemName
							.equals(getString(R.string.setting_charge_title))) { // 付费版
						// 购买
						Intent installIntent = new Intent(Intent.ACTION_VIEW);
						installIntent
								.setData(Uri
										.parse("market://details?id=com.charge.g.applock"));
						startActivity(installIntent);
						onStopFinish = false;
					}else if (itemName
							.equals(getString(R.string.setting_share_title))) {
						// Shares a plain-text message through the system chooser, with the share
						// title as both subject and chooser title.
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i
								.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										getString(R.string.setting_share_title));
						i
								.putExtra(android.content.Intent.EXTRA_TEXT,
										getString(R.string.setting_share_content));
						startActivity(Intent.createChooser(i,
								getString(R.string.setting_share_title)));
						onStopFinish = false;
					} else if (itemName
							.equals(getString(R.string.sys_app_manager))) { 
						// These three switch branches run without checking isCB; their rows are
						// created as switch rows in onCreate.
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sp.edit();
						if (sp.getBoolean("SysAppManager",true)) {
							editor.putBoolean("SysAppManager", false);
							editor.commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
						} else {
							editor.putBoolean("SysAppManager", true);
							editor.commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
						}
					}  else if (itemName
							.equals(getString(R.string.instal_app))) { 
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sp.edit();
						if (sp.getBoolean("InstalApp",true)) {
							editor.putBoolean("InstalApp", false);
							editor.commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
						} else {
							editor.putBoolean("InstalApp", true);
							editor.commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
						}
					}  else if (itemName
							.equals(getString(R.string.uninstal_app))) { 
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sp.edit();
						if (sp.getBoolean("UninstallApp",true)) {
							editor.putBoolean("UninstallApp", false);
							editor.commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
						} else {
							editor.putBoolean("UninstallApp", true);
							editor.commit();
							v.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
						}
					}  
			}
		};
		return ocl;
	}

	/**
	 * 删除通知条
	 */
	public void deleteNotification() {
		// Id 0 is the same id showNotification posts with, so this removes that notification.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}

	/**
	 * 显示通知条
	 */
	private void showNotification() {
		// Posts the persistent notification with id 0; tapping it opens MainInterface.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.icon,
				getText(R.string.app_name), System.currentTimeMillis());

		// Ongoing and no-clear flags keep the notification from being swiped or cleared by the
		// user.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// The PendingIntent to launch our activity if the user selects this
		// notification
		CharSequence contentTitle = getText(R.string.app_name);
		CharSequence contentText = "";
		Intent notificationIntent = new Intent(this, MainInterface.class);
		PendingIntent contentItent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentItent);

		// Posting again with id 0 replaces any existing copy, so repeated calls still leave one
		// notification.
		notificationManager.notify(0, notification);
	}

	/**
	 * 修改数字密码对话框
	 */
	public void editPasswordDialog() {
		// Shows the digit password dialog opened after validation passes. OK checks in order: new
		// password empty, confirmation empty, then mismatch, each marking the failing labels red;
		// when all pass it saves the password and switches the lock to digit mode.
		final View passwordView = LayoutInflater.from(Setting.this).inflate(
				R.layout.setpassword, null);
		myDialog = new AlertDialog.Builder(Setting.this).setTitle(
				R.string.setting_password_title).setView(passwordView).create();

		myDialog.show();

		// Listeners are attached after show(); the buttons belong to the inflated view, which
		// already exists, so lookups succeed.
		Button ok = (Button) passwordView.findViewById(R.id.ok);
		Button exit = (Button) passwordView.findViewById(R.id.exit);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EditText new_password = (EditText) passwordView
						.findViewById(R.id.edt_new_password);
				EditText re_password = (EditText) passwordView
						.findViewById(R.id.edt_re_password);

				text_new_password = (TextView) passwordView
						.findViewById(R.id.text_new_password);
				text_re_password = (TextView) passwordView
						.findViewById(R.id.text_re_password);
				if (new_password.getText().toString().equals("")) {
					text_new_password.setTextColor(Color.RED);
					text_re_password.setTextColor(Color.WHITE);
					Toast.makeText(Setting.this,
							getString(R.string.setting_newpassword_empty),
							Toast.LENGTH_LONG).show();
				} else if (re_password.getText().toString().equals("")) {
					text_new_password.setTextColor(Color.WHITE);
					text_re_password.setTextColor(Color.RED);
					Toast.makeText(Setting.this,
							getString(R.string.setting_secondpassword_empty),
							Toast.LENGTH_LONG).show();
				} else if (!re_password.getText().toString().equals(
						new_password.getText().toString())) {
					text_new_password.setTextColor(Color.RED);
					text_re_password.setTextColor(Color.RED);
					Toast.makeText(Setting.this,
							getString(R.string.setting_not_match),
							Toast.LENGTH_LONG).show();
				} else {
					// The stored value is the result of EncryptMD5.setMD5 applied to the entered
					// text, written under "password".
					PreferenceManager
							.getDefaultSharedPreferences(Setting.this).edit()
							.putString(
									"password",
									EncryptMD5.setMD5(new_password.getText()
											.toString())).commit();
					Toast.makeText(Setting.this,
							getString(R.string.setting_password_success),
							Toast.LENGTH_LONG).show();

					// The pattern type and "password_mode" "0" are set after saving, so the
					// gesture row is refused and the digit password, calculator and hint rows are
					// enabled afterward.
					mLockPatternUtils
							.setLockPattern(LockPatternUtils.PASSWORD_PATTERN);

					myDialog.dismiss();

					
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					sp.edit().putString("password_mode", "0").commit();
					
				}
			}
		});

		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
	}

	/**
	 * Records only passed validations; any other result code, such as a cancel, leaves both flags
	 * false and nothing follows in onStart.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Constant.REQUEST_CODE_VALIDATE_4_MODIFY_PASSWORD:
			if (resultCode == Constant.RESULT_CODE_PASSED)
				modifyPassword = true;
			break;
		case Constant.REQUEST_CODE_VALIDATE_4_MODIFY_GESTURE:
			if (resultCode == Constant.RESULT_CODE_PASSED)
				modifyGesture = true;
			break;
		}
	}

	/**
	 * Acts on flags set by onActivityResult. The gesture path starts ChooseLockPattern and
	 * finishes this screen, so both follow-ups are meant to run one at a time.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (modifyPassword) {
			modifyPassword = false;
			editPasswordDialog();
		}

		if (modifyGesture) {
			modifyGesture = false;
			Intent intent = new Intent(Setting.this, ChooseLockPattern.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Finishes the screen whenever it stops, unless a branch cleared onStopFinish just before
	 * launching another activity; that skip lasts for one stop, after which the flag is true
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (onStopFinish)
			finish();
		else
			onStopFinish = true;
	}

	/**
	 * Back returns to MainInterface with "start_from_inner" set instead of just closing, then
	 * finishes this screen; other keys keep the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent localIntent = new Intent();
			localIntent.setClass(this, MainInterface.class);
			localIntent.putExtra("start_from_inner", true);
			startActivity(localIntent);
			// Build.VERSION.SDK is a string parsed here; the custom animation is applied only on
			// Eclair and newer.
			if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ECLAIR)
				LockUtils.animAdapter(this, R.anim.shrink_in_from_bottomleft_to_topright, R.anim.shrink_out_from_bottomleft_to_topright);
			finish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * @description: 自定义适配器
	 */
	class SquareItemAdapter extends BaseAdapter {

		/**
		 * The context is used to get the layout inflater; the row map is kept by reference, so
		 * changes to it show after notifyDataSetChanged.
		 */
		Context context;
		
		Map<Integer, SettingItem> arritem;
		
		TextView tvName;

		/**
		 * The adapter reads rows by position directly from the map it was given.
		 */
		public SquareItemAdapter(Context ctx, Map<Integer, SettingItem> item) {
			context = ctx;
			arritem = item;
		}

		@Override
		public int getCount() {
			return arritem.size();
		}

		/**
		 * Returns the position itself rather than the SettingItem.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row each time, ignoring any recycled view, picking the switch layout when
		 * the item is a switch row. Example with the four rows of itemmap2: position 0 gets the
		 * top background, 1 and 2 the middle one, 3 the bottom one; a one-row list such as
		 * itemmap1 gets only the top background.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
						
			if(arritem.get(position).isCheckBox())
			{
				LayoutInflater inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				view = inflater.inflate(R.layout.square_item_view_2, null);
				
			}else
			{
				LayoutInflater inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				view = inflater.inflate(R.layout.square_item_view, null);
			}

			// The holder is filled per call and not stored on the view, so it only groups the two
			// text fields.
			ViewHolder mViewHolder = new ViewHolder();

			mViewHolder.tv = (TextView) view.findViewById(R.id.tvItemName);

			String itemName = arritem.get(position).getItemName();

			mViewHolder.tv.setText(itemName);
			
			mViewHolder.tvinfo = (TextView) view.findViewById(R.id.tvItemInfo);
			
			// Empty info text hides the second line; any other text is shown.
			if(!"".equals(arritem.get(position).getItemInfo()))
			{
				mViewHolder.tvinfo.setText(arritem.get(position).getItemInfo());
			}else
			{
				mViewHolder.tvinfo.setVisibility(View.GONE);
			}

			if (position == 0)
				view.setBackgroundResource(R.drawable.circle_list_top);
			else if (position == arritem.size() - 1)
				view.setBackgroundResource(R.drawable.circle_list_bottom);
			else
				view.setBackgroundResource(R.drawable.circle_list_middle);
			
			// Switch rows paint their on/off state from the same keys and missing-value defaults
			// the click branches use, so the shown state matches what the next click flips.
			if(arritem.get(position).isCheckBox())
			{
				SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
				if (arritem.get(position).getItemName().equals(
						getString(R.string.setting_open_service_title))) 
				{
					if (sp.getBoolean("autolock", true)) {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
					} else {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
					}
				}
				if (arritem.get(position).getItemName().equals(
						getString(R.string.setting_open_notify_title))) 
				{
					if (sp.getBoolean("notifybar", true)) {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
					} else {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
					}
				}
				if (arritem.get(position).getItemName().equals(
						getString(R.string.setting_open_screen_broadcast_title))) 
				{
					if (sp.getBoolean("screenlock", true)) {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
					} else {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
					}
				}
				if (arritem.get(position).getItemName().equals(
						getString(R.string.calculator_interface))) 
				{
					SharedPreferences ls=getApplicationContext().getSharedPreferences("LockPattern", Context.MODE_PRIVATE);
					// The calculator switch reads "LockPattern" and shows on only for the
					// calculator pattern; a missing value counts as the password pattern, so it
					// shows off.
					if (ls.getInt("lock_pattern", LockUtils.PASSWORD_PATTERN) == LockUtils.CALCULATOR_PATTERN) {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
					} else {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
					}
				}
				if (arritem.get(position).getItemName().equals(
						getString(R.string.plugins_update))) 
				{
					if (sp.getBoolean("plugins_update_notification", true)) {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
					} else {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
					}
				}
				if (arritem.get(position).getItemName().equals(
						getString(R.string.sys_app_manager))) 
				{
					if (sp.getBoolean("SysAppManager", true)) {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
					} else {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
					}
				}
				if (arritem.get(position).getItemName().equals(
						getString(R.string.instal_app))) 
				{
					if (sp.getBoolean("InstalApp", true)) {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
					} else {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
					}
				}
				if (arritem.get(position).getItemName().equals(
						getString(R.string.uninstal_app))) 
				{
					if (sp.getBoolean("UninstallApp", true)) {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_on);
					} else {
						view.findViewById(R.id.on_off).setBackgroundResource(R.drawable.button_switch_off);
					}
				}
			}
			// The listener gets the row's title and switch flag; the title decides which branch
			// runs on click.
			view.setOnClickListener(listviewItemOnClick(view,itemName,arritem.get(position).isCheckBox()));
			return view;
		}
	}

	/**
	 * Holds the title and info TextViews of one row while getView fills them.
	 */
	class ViewHolder {
		TextView tv;
		TextView tvinfo;
	}
}
