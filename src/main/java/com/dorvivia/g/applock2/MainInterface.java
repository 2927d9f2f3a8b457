/*
 * Main screen of the lock app: a tabbed activity where each of three tabs shows a grid of
 * installed plugins in one category, followed by a final tile that opens the plugin market.
 * onCreate runs setup in this order: it offers to remove older lock apps, shows a notice after a
 * version change, seeds a default password, registers plugins once, counts updatable plugins and
 * posts upgrade notices. Unless started with "start_from_inner", onResume launches the
 * lock-pattern check for a result, and onActivityResult sets a flag that the next onResume acts
 * on. One lazily built popup menu is shared by the menu button, back key, touch and configuration
 * handlers.
 */
package com.dorvivia.g.applock2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.cr.bean.AppPlugin;
import com.dorvivia.cr.bean.PluginBean;
import com.dorvivia.cr.download.UpdateVersion;
import com.dorvivia.cr.plugs.PluginsContentProvider;
import com.dorvivia.cr.plugs.PluginsContentProvider.PlugsDataBaseHelper;
import com.dorvivia.cr.plugs.PluginsManager;
import com.dorvivia.cr.utils.Constant;
import com.dorvivia.cr.utils.CustomDialog;
import com.dorvivia.cr.utils.LockUtils;
import com.dorvivia.cr.utils.LogUtils;
import com.dorvivia.g.ad.ADModel;
import com.dorvivia.g.encrypt.EncryptMD5;
import com.velviria.common.component.ScrollTabHostActivity;
import com.velviria.common.component.ScrollTabHostActivity.TabDomain;
import com.velviria.common.ui.PopupMenu;
import com.velviria.common.ui.PopupMenu.PopupMenuDomain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 首页
 */
public class MainInterface extends ScrollTabHostActivity {
	public static final int PLUGS_UPDATE_NOTIFICATION_ID = 1001;

	private static final String TAG = "MainInterface";
	/**
	 * Static, so it lives for the whole process: only the first passed validation after the
	 * process starts launches UpdateService, and later ones skip it.
	 */
	private static Boolean isOne = true;// 服务只开启一次
	private UpdateVersion uv;
	private PopupMenu popupMenu;
	/**
	 * These two flags are set in onActivityResult and cleared by the next onResume.
	 * onActivityResult runs just before that resume, so the flags pick which branch the resume
	 * takes.
	 */
	private boolean passedFromValidate;
	private boolean denyFromValidate;

	/**
	 * Count of installed plugins marked updatable, reset and recomputed by initPlugs.
	 */
	private int updatableCount = 0;
	/**
	 * Zero means the grid keeps the layout's own text color; the adapter applies this only when it
	 * is nonzero.
	 */
	private int txtColor = 0;

	/**
	 * 连续点back按钮退出此界面的次数
	 */
	private static int cont = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the button, menu and ad setup below, because those look up
		// views in it by id.
		setContentView(R.layout.main_interface_2);
		delOldKKL();
		updateInfo();
		initData();
		initPlugs();
		initTitleBackButton();
		initMenuBtn();
		showUpatableInfo();

		// The ad is shown only when the shared flag is on, and it goes into the adView container
		// from the layout.
		if (CommonData.AD_TURN_ON) {
			LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
			ADModel adModel = new ADModel();
			adModel.ShowAD(this, adView, ADModel.ADMOB_AD);
		}

		LockUtils.initUpateNotification(this);
	}

	@Override
	protected View getTabView(int tabID) {
		// Tab ids come from initTabDomain (0, 1, 2); any other id leaves -1, which is passed to
		// the loader as is.
		int category_id = -1;
		switch (tabID) {
		case 0:
			category_id = PlugsDataBaseHelper.PLUGS_CATEOGRY_APP_PROTECT;
			break;
		case 1:
			category_id = PlugsDataBaseHelper.PLUGS_CATEOGRY_CONTACTS_PROTECT;
			break;
		case 2:
			category_id = PlugsDataBaseHelper.PLUGS_CATEOGRY_FILE_PROTECT;
			break;
		}

		// The grid is built in code: three stretched columns, 10px spacing and 5px margins on
		// every side.
		GridView plugsGridView = new GridView(this);

		plugsGridView.setVerticalSpacing(10);
		plugsGridView.setHorizontalSpacing(10);
		plugsGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		plugsGridView.setNumColumns(3);
		plugsGridView.setGravity(Gravity.LEFT);

		plugsGridView.setBackgroundResource(R.drawable.mid_bg);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		int marginPx = 5;
		params.setMargins(marginPx, marginPx, marginPx, marginPx);
		plugsGridView.setLayoutParams(params);

		PluginsContentProvider plugsContentProvider = new PluginsContentProvider(
				this);
		// The plugin list is loaded once, when the tab view is built, so the grid shows that
		// snapshot until the view is rebuilt.
		List<AppPlugin> intalledPlugins = plugsContentProvider
				.loadAllInstalledPluginsByCateogry(category_id);

		plugsGridView.setAdapter(new PlugsGridViewAdapter(intalledPlugins));

		OnItemClickListener onItemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PlugsGridViewAdapter adapter = (PlugsGridViewAdapter) parent
						.getAdapter();
				// The adapter reports one cell more than there are plugins, and that last cell is
				// the market tile. With two plugins, positions 0 and 1 are plugins and position 2
				// opens PluginsActivity.
				if (position == adapter.getCount() - 1) {
					Intent localIntent = new Intent();
					localIntent.setClass(MainInterface.this,
							PluginsActivity.class);
					// This is the same extra name that this class reads in onResume to skip the
					// lock check.
					localIntent.putExtra("start_from_inner", true);
					MainInterface.this.startActivity(localIntent);
					// overridePendingTransition is called by reflection so the code still runs on
					// API levels below ECLAIR, where it is missing. It must follow startActivity
					// to affect that transition, and any failure is only printed.
					int version = Integer.valueOf(Build.VERSION.SDK);
					if (version >= Build.VERSION_CODES.ECLAIR) {
						try {
							Method overridePendingTransition = Activity.class
									.getMethod("overridePendingTransition",
											int.class, int.class);
							overridePendingTransition.invoke(view.getContext(),
									com.dorvivia.g.applock2.R.anim.zoom_enter,
									com.dorvivia.g.applock2.R.anim.zoom_exit);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The main screen finishes, so coming back relaunches it and, without the
					// extra, runs the lock check again.
					finish();
				} else {

					AppPlugin appPlug = adapter.getItem(position);
					PluginsContentProvider plugsContentProvider = new PluginsContentProvider(
							MainInterface.this);
					// The plugin is reloaded by id so the switch sees its current status rather
					// than the one captured when the tab was built.
					appPlug = plugsContentProvider.loadAppPlug(appPlug.getId());

					switch (appPlug.getStatus()) {
					// A plugin that was never downloaded sends the user to InstalledPlugsActivity.
					case PlugsDataBaseHelper.PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL:
						Intent intent = new Intent();
						intent.setClass(MainInterface.this,
								InstalledPlugsActivity.class);
						MainInterface.this.startActivity(intent);
						break;
					case PlugsDataBaseHelper.PLUGS_STATUS_DOWNLOADED_UNINSTALL:
						String packageName = appPlug.getPackageName();
						// The APK is expected at <external storage>/.lock_update/<package>.apk. If
						// that file is missing, nothing is started and the screen stays open.
						String downloadFilePath = Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/.lock_update/";
						File apkFile = new File(downloadFilePath + packageName
								+ ".apk");
						if (apkFile.exists()) {
							Uri data = Uri.fromFile(apkFile);
							String mineType = MimeTypeMap.getSingleton()
									.getMimeTypeFromExtension("apk");

							Intent localIntent = new Intent();
							localIntent.setAction(Intent.ACTION_VIEW);
							localIntent.setDataAndType(data, mineType);

							// The file is handed to the system installer through ACTION_VIEW, with
							// the APK MIME type taken from MimeTypeMap.
							MainInterface.this.startActivity(localIntent);

							finish();
						}
						break;
					case PlugsDataBaseHelper.PLUGS_STATUS_INSTALLED:
						intent = new Intent();
						// An installed plugin is opened by the implicit action
						// "<package>.PLUGS.MAIN" in the default category. If nothing resolves it,
						// startActivity throws, and the catch below takes over.
						intent.setAction(appPlug.getPackageName() + ".PLUGS.MAIN");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						try {
							MainInterface.this.startActivity(intent);
						} catch (Exception ex) {
							// 找不到插件入口时，改为启动插件的启动器界面
							Intent appIntent = new Intent(Intent.ACTION_MAIN,
									null);
							appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							appIntent.setPackage(appPlug.getPackageName());
							// The fallback starts the plugin's first launcher activity, passing
							// MainOpen=true and this app's package name. If the package has no
							// launcher activity, nothing is started.
							List<ResolveInfo> appList = MainInterface.this
									.getPackageManager()
									.queryIntentActivities(appIntent, 0);
							String aPackagrName = "";
							String aClassName = "";
							if (appList.size() > 0) {
								aPackagrName = appList
										.get(0).activityInfo.packageName;
								aClassName = appList.get(0).activityInfo.name;
								Intent launchIntent = new Intent();
								launchIntent.setClassName(aPackagrName, aClassName);
								Bundle localBundle = new Bundle();
								localBundle.putBoolean("MainOpen", true);
								localBundle
										.putString("packageName",
												MainInterface.this
														.getApplicationContext()
														.getPackageName());
								launchIntent.putExtras(localBundle);
								MainInterface.this.startActivity(launchIntent);
							}

						}

						// The transition and finish run after both paths, including when the
						// fallback found nothing to start.
						int version = Integer.valueOf(Build.VERSION.SDK);
						if (version >= Build.VERSION_CODES.ECLAIR) {
							try {
								Method overridePendingTransition = Activity.class
										.getMethod(
												"overridePendingTransition",
												int.class, int.class);
								overridePendingTransition.invoke(
										view.getContext(),
										com.dorvivia.g.applock2.R.anim.zoom_enter,
										com.dorvivia.g.applock2.R.anim.zoom_exit);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						finish();
						break;
					}
				}

			}
		};

		plugsGridView.setOnItemClickListener(onItemClickListener);
		return plugsGridView;
	}

	@Override
	protected TabDomain[] initTabDomain() {
		// The ids 0, 1 and 2 must match the cases in getTabView, which maps each one to a plugin
		// category.
		TabDomain[] tabDomains = new TabDomain[] {
				new TabDomain(0, getString(R.string.applications)),
				new TabDomain(1, getString(R.string.contacts)),
				new TabDomain(2, getString(R.string.utility_tools)) };
		return tabDomains;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LogUtils.out(MainInterface.this, "finish()");
	}

	public void initData() {
		// When no password is stored (the empty default), this stores the MD5 digest of a fixed
		// default PIN, sets password_mode "0" and switches LockPatternUtils to password mode.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String pwd = sharedPreferences.getString("password", "");
		if (pwd.equals("")) {
			sharedPreferences.edit()
					.putString("password", EncryptMD5.setMD5("1234"))
					.putString("password_mode", "0").commit();

			LockPatternUtils lockPatternUtils = new LockPatternUtils(
					MainInterface.this);
			lockPatternUtils.setLockPattern(LockPatternUtils.PASSWORD_PATTERN);
		}

		// recyclePlugs runs only until it completes once. The flag is committed after it, so if
		// the scan throws, it runs again on the next launch.
		boolean initedData = sharedPreferences.getBoolean("initedData", false);

		if (!initedData) {
			recyclePlugs();
			sharedPreferences.edit().putBoolean("initedData", true).commit();
		}
	}

	/**
	 * Scans every installed package and registers known plugin packages with
	 * PluginsContentProvider under a category. Exact package names are checked first, then a name
	 * prefix whose members are sorted by a substring in the name; prefixed packages with none of
	 * the three substrings are skipped. The provider is created only when the first match is
	 * found.
	 */
	private void recyclePlugs() {
		List<PackageInfo> packageInfos = getPackageManager()
				.getInstalledPackages(0);
		PluginsContentProvider plugsContentProvider = null;
		for (PackageInfo packageInfo : packageInfos) {
			String packageName = packageInfo.packageName;
			if (packageName.equals("com.mm.security.androidhider1")) {
				if (plugsContentProvider == null) {
					plugsContentProvider = new PluginsContentProvider(this);
				}
				plugsContentProvider.recyclePlugins(packageInfo, PlugsDataBaseHelper.PLUGS_CATEOGRY_APP_PROTECT);
			} else if (packageName.equals("com.mm.ph1")) {
				if (plugsContentProvider == null) {
					plugsContentProvider = new PluginsContentProvider(this);
				}
				plugsContentProvider.recyclePlugins(packageInfo, PlugsDataBaseHelper.PLUGS_CATEOGRY_FILE_PROTECT);
			} else if (packageName
					.equals("com.dorvivia.g.lockcontact")) {
				if (plugsContentProvider == null) {
					plugsContentProvider = new PluginsContentProvider(this);
				}
				plugsContentProvider.recyclePlugins(packageInfo, PlugsDataBaseHelper.PLUGS_CATEOGRY_CONTACTS_PROTECT);
			} else if (packageName.startsWith("com.mm.plugins")) {
				if (plugsContentProvider == null) {
					plugsContentProvider = new PluginsContentProvider(this);
				}

				if (packageName.contains("fileprotect")) {
					plugsContentProvider.recyclePlugins(packageInfo, PlugsDataBaseHelper.PLUGS_CATEOGRY_FILE_PROTECT);
				} else if (packageName.contains("appprotect")) {
					plugsContentProvider.recyclePlugins(packageInfo, PlugsDataBaseHelper.PLUGS_CATEOGRY_APP_PROTECT);
				} else if (packageName.contains("contactsprotect")) {
					plugsContentProvider.recyclePlugins(packageInfo, PlugsDataBaseHelper.PLUGS_CATEOGRY_CONTACTS_PROTECT);
				}
			}
		}

	}

	private void initPlugs() {
		PluginsContentProvider plugsContentProvider = new PluginsContentProvider(
				this);

		// 加载全部的插件
		List<AppPlugin> appPlugs = plugsContentProvider
				.loadAllInstalledPlugins();
		// App-protect plugins are gathered into a local list while the loop counts updatable
		// plugins across every category.
		List<AppPlugin> appProtectPlugs = new ArrayList<AppPlugin>();

		// The count is reset first, so calling initPlugs again does not add to an old total.
		updatableCount = 0;
		for (AppPlugin appPlug : appPlugs) {
			int categoryId = appPlug.getCategoryId();
			switch (categoryId) {
			case PlugsDataBaseHelper.PLUGS_CATEOGRY_APP_PROTECT:
				appProtectPlugs.add(appPlug);
				break;
			}

			if (appPlug.getUpdatable() == PlugsDataBaseHelper.PLUGS_UPDATABLE_ENABLE) {
				updatableCount++;
			}
		}

	}

	private void initTitleBackButton() {
		ImageView titleBackBtn = (ImageView) findViewById(R.id.titleBackBtn);
		titleBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any open popup is closed before finishing, so its window is not left attached to
				// a finished activity.
				if (popupMenu != null) {
					popupMenu.close();
				}

				finish();
			}
		});
	}

	private void initMenuBtn() {
		findViewById(R.id.menuBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menuOnClick(v);
			}
		});
	}

	/**
	 * The menu has three states. If the popup is null, it is built and shown; if it is showing, it
	 * is closed; otherwise it is shown again at the button's current position.
	 */
	public void menuOnClick(View v) {
		if (popupMenu == null) {
			int[] location = new int[2];
			v.getLocationInWindow(location);

			PopupMenu.Builder builder = new PopupMenu.Builder(this);

			Display display = this.getWindowManager().getDefaultDisplay();
			// Sizes come from the display. On 480x800, the width is 480*0.45 = 216 and each item
			// is 80 high, so four entries give a 320px menu.
			int menuWidth = (int) (display.getWidth() * 0.45);
			int itemHeight = (int) (display.getHeight() * 0.1);

			PopupMenuDomain[] popupMenuDomains = new PopupMenuDomain[] {
					new PopupMenuDomain(0, R.drawable.setting,
							getString(R.string.setting),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Every entry closes the popup before acting, so it does not
									// stay over the next screen.
									popupMenu.close();
									Intent intent = new Intent(
											MainInterface.this, Setting.class);
									MainInterface.this.startActivity(intent);
									int version = Integer
											.valueOf(Build.VERSION.SDK);
									if (version >= Build.VERSION_CODES.ECLAIR) {
										try {
											Method overridePendingTransition = Activity.class
													.getMethod(
															"overridePendingTransition",
															int.class,
															int.class);
											overridePendingTransition
													.invoke(v.getContext(),
															R.anim.shrink_in_from_topright_to_bottomleft,
															R.anim.shrink_out_from_topright_to_bottomleft);
										} catch (Exception e) {
										}
									}
									// Settings finishes the main screen, so the lock check runs
									// again on return. Feedback and Help leave it open.
									finish();
								}
							}),

					new PopupMenuDomain(1, R.drawable.plugins_market,
							getString(R.string.plugins_market),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									popupMenu.close();

									Intent localIntent = new Intent();
									localIntent.setClass(MainInterface.this,
											PluginsActivity.class);
									localIntent.putExtra("start_from_inner",
											true);
									MainInterface.this
											.startActivity(localIntent);
									int version = Integer
											.valueOf(Build.VERSION.SDK);
									if (version >= Build.VERSION_CODES.ECLAIR) {
										try {
											Method overridePendingTransition = Activity.class
													.getMethod(
															"overridePendingTransition",
															int.class,
															int.class);
											overridePendingTransition
													.invoke(v.getContext(),
															com.dorvivia.g.applock2.R.anim.zoom_enter,
															com.dorvivia.g.applock2.R.anim.zoom_exit);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									finish();
								}
							}),

					new PopupMenuDomain(1, R.drawable.feedback,
							getString(R.string.feedback),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									popupMenu.close();

									Context context = v.getContext();
									Intent mailIntent = LockUtils
											.getFeedbackIntent(context);
									// The mail intent is wrapped in a chooser. If no activity can
									// handle it, a toast reports that no email app was found
									// instead of the app crashing.
									mailIntent = Intent
											.createChooser(
													mailIntent,
													context.getString(com.dorvivia.g.applock2.R.string.choose_email_client));
									try {
										context.startActivity(mailIntent);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
										Toast
												.makeText(
														context,
														com.dorvivia.g.applock2.R.string.email_application_not_found,
														Toast.LENGTH_LONG)
												.show();
									}
								}
							}),

					new PopupMenuDomain(2, R.drawable.help,
							getString(R.string.help_page),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									popupMenu.close();

									Context context = v.getContext();
									Intent localIntent = new Intent();
									localIntent.setClass(context,
											HelpActivity.class);
									context.startActivity(localIntent);
									int version = Integer
											.valueOf(Build.VERSION.SDK);
									if (version >= Build.VERSION_CODES.ECLAIR) {
										try {
											Method overridePendingTransition = Activity.class
													.getMethod(
															"overridePendingTransition",
															int.class,
															int.class);
											overridePendingTransition
													.invoke(v.getContext(),
															R.anim.shrink_in_from_topright_to_bottomleft,
															R.anim.shrink_out_from_topright_to_bottomleft);
										} catch (Exception e) {
										}
									}
								}
							}) };

			builder.setWidth(menuWidth);
			builder.setHeight(popupMenuDomains.length * itemHeight);
			builder.setLocationInWindow(location);
			builder.setPopupMenuDomains(popupMenuDomains);
			popupMenu = builder.create();
			// The menu is anchored just below the button: at the button's window x, and its y plus
			// its height.
			popupMenu.showAtLocation((View) v.getParent(), Gravity.LEFT
					| Gravity.TOP, location[0], location[1] + v.getHeight());
		} else if (popupMenu.isShowing()) {
			popupMenu.close();
		} else {
			int[] location = new int[2];
			v.getLocationInWindow(location);
			popupMenu.showAtLocation((View) v.getParent(), Gravity.LEFT
					| Gravity.TOP, location[0], location[1] + v.getHeight());
		}
	}

	@Override
	public void onUserInteraction() {
		// Any touch or key on the activity closes an open popup before the event is handled
		// further.
		if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.close();
		}
		super.onUserInteraction();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup is dropped on rotation or resize, so the next menu press rebuilds it with the
		// new display sizes and position.
		if (popupMenu != null) {
			if (popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			popupMenu = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainInterface.this);

		// autolock defaults to true, so LockService is started on every onStart unless the user
		// turned it off.
		if (sharedPreferences.getBoolean("autolock", true)) {
			Intent localIntent = new Intent(MainInterface.this,
					LockService.class);
			startService(localIntent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A passed validation starts UpdateService once per process; SetAct hands over this
		// activity first.
		if (passedFromValidate) {
			passedFromValidate = false;
			if (isOne) {
				UpdateService.SetAct(this);
				startService(new Intent(this, UpdateService.class));
				isOne = false;
			}
		} else if (denyFromValidate) {
			// On deny, the user is sent to the home screen. The flags start a new task and reset
			// this one if needed; the activity itself is not finished.
			Intent homeIntent = new Intent();
			homeIntent.setAction(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(homeIntent);
			denyFromValidate = false;
		} else {
			// With no pending result, the lock screen is shown for a result unless the launching
			// intent carries start_from_inner. Because getIntent is the launch intent, a screen
			// started with that extra never asks again on resume.
			boolean startFormInner = getIntent().getBooleanExtra(
					"start_from_inner", false);

			LogUtils.out(this, "startFormInner?" + startFormInner);
			if (!startFormInner) {
				LockPatternUtils lockPatternUtils = new LockPatternUtils(this);
				Intent validateIntent = lockPatternUtils.loadLockPatternIntent(null);
				validateIntent.putExtra("what", Constant.WHAT_VALIDATE_ENTER_MAIN);
				startActivityForResult(validateIntent, Constant.REQUEST_CODE_VALIDATE);
				onStopFinish = false;
			}
		}
	}

	/**
	 * If a cached plugin-list XML exists, it is parsed, and an upgrade notification is posted when
	 * the provider reports at least one updatable plugin. Parse or read errors are only printed.
	 * Without the cache, a background thread handles the notification instead.
	 */
	private void showUpatableInfo() {
		PluginsManager pluginsManager = new PluginsManager(this);
		File cacheXml = pluginsManager.getCacheXml();
		if (cacheXml != null) {
			LogUtils.out(this, "showUpatableInfo: cacheXml is exists.");
			try {
				List<PluginBean> allPlugins = pluginsManager
						.parseXml2Bean(new FileInputStream(cacheXml));
				PluginsContentProvider pluginsContentProvider = new PluginsContentProvider(
						this);
				int allUpdatablePlugsCount = pluginsContentProvider
						.loadAllUpdatablePlugsCount();
				if (allUpdatablePlugsCount > 0) {
					Notification notification = pluginsManager
							.createUpgradeNotification(this, allPlugins);
					NotificationManager notificationManager = (NotificationManager) this
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(UpgradeNotificationExecutor.UPGRADE_NOTIFICATION_ID, notification);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			LogUtils.out(this,
					"showUpatableInfo: cacheXml is not exists.");

			UpgradeNotificationExecutor.ShowUpgradeNotificationThread upgradeNotificationThread = new UpgradeNotificationExecutor.ShowUpgradeNotificationThread(
					this, null);
			upgradeNotificationThread.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes other than pass and deny leave both flags false, so the next onResume falls
		// through and asks for validation again.
		if (requestCode == Constant.REQUEST_CODE_VALIDATE) {
			if (resultCode == Constant.RESULT_CODE_PASSED) {
				passedFromValidate = true;
			} else if (resultCode == Constant.RESULT_CODE_DENY) {
				denyFromValidate = true;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled;

		// Back is handled in two presses. The first shows a toast and raises cont from 0 to 1; the
		// second, with cont >= 1, goes to the home screen and finishes. When the popup is open,
		// back only closes it and resets the count.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(popupMenu != null && popupMenu.isShowing()) {
				popupMenu.close();
				MainInterface.cont = 0;
				handled = true;
			} else if (MainInterface.cont >= 1) {
				Log.i("LBK", "cont:" + MainInterface.cont);
				Intent homeIntent = new Intent();
				homeIntent.setAction(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(homeIntent);
				finish();
				handled = true;
			} else {
				Toast.makeText(this, R.string.exit_tips, Toast.LENGTH_SHORT).show();
				MainInterface.cont++;
				Log.i("LBK", "cont++:" + MainInterface.cont);
				handled = true;
			}
		} else {
			// Keys other than back get the default handling.
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// cont is reset when the screen stops, so after leaving and returning, two back presses
		// are needed again.
		MainInterface.cont = 0;
	}

	private void updateInfo() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The stored version code defaults to -1, so a first install always differs from the
		// installed version and shows the notice.
		int version = sp.getInt("current_version_code", -1);
		try {
			// The package is looked up by this class's Java package name. If that differs from the
			// installed package, NameNotFoundException is printed and no version is stored.
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					this.getClass().getPackage().getName(), 0);
			int curVersion = packageInfo.versionCode;
			if (curVersion != version) {

				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder
						.setTitle(R.string.explain_title)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(R.string.explain_content)
						.setPositiveButton(R.string.submit,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
				Dialog dialog = builder.create();
				dialog.show();
			}
			// The current version is stored whether or not the dialog appeared, so the notice
			// shows once per version change.
			sp.edit().putInt("current_version_code", curVersion).commit();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the installed non-system packages. For each of two specific package names that is
	 * present, it shows its own removal dialog, so two dialogs can appear.
	 */
	public void delOldKKL() {
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				continue;
			}
			String pname = p.packageName;
			String className = p.applicationInfo.className;

			if (pname != null) {
				if (pname.equals("com.dorvivia.g.applock")
						|| pname.equals("com.charge.g.applock")) {
					dialog(pname);
				}
			}
		}
	}

	protected void dialog(final String pname) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainInterface.this);
		builder.setMessage(R.string.del_shuoming);

		builder.setTitle(R.string.tips);

		builder.setPositiveButton(R.string.del,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 卸载
						Uri packageURI = Uri.parse("package:" + pname);
						Intent unintent = new Intent(
								Intent.ACTION_DELETE, packageURI);
						startActivity(unintent);

					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Grid adapter over one category's plugins plus a trailing market tile. The tile wobbles when
	 * the provider reported updatable plugins at construction time.
	 */
	private class PlugsGridViewAdapter extends BaseAdapter {
		private List<AppPlugin> appPlugs;
		private PackageManager packageManager;
		private LayoutInflater inflater;

		private int updatable = 0;

		public PlugsGridViewAdapter(List<AppPlugin> appPlugs) {
			this.appPlugs = appPlugs;
			this.packageManager = MainInterface.this.getPackageManager();

			PluginsContentProvider pluginsContentProvider = new PluginsContentProvider(
					MainInterface.this);
			// The updatable count is read once here, so the tile's animation reflects the state
			// when the tab was built.
			updatable = pluginsContentProvider.loadAllUpdatablePlugsCount();
		}

		@Override
		public int getCount() {
			// One extra cell is added for the market tile.
			return this.appPlugs.size() + 1;
		}

		@Override
		public AppPlugin getItem(int position) {
			// Only valid below appPlugs.size(); the last position would be out of range, so
			// callers check for the tile first, as the click handler does.
			return this.appPlugs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			Context context = parent.getContext();
			if (inflater == null) {
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// The market tile is always inflated fresh rather than reusing convertView.
			if (position == getCount() - 1) {
				RelativeLayout addPluginsItem = (RelativeLayout) inflater
						.inflate(R.layout.more_plugs_item, null);

				ImageView plugsIcon = (ImageView) addPluginsItem
						.findViewById(R.id.plugsIcon);
				if (updatable > 0) {
					// The wobble is two 200ms rotations, -5 to 5 degrees and back, about the
					// icon's center. They sit in a 400ms set that repeats forever in reverse.
					RotateAnimation rotateAnimation1 = new RotateAnimation(-5,
							5, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					rotateAnimation1.setDuration(200);
					rotateAnimation1.setRepeatCount(Animation.INFINITE);
					rotateAnimation1.setFillAfter(true);

					RotateAnimation rotateAnimation2 = new RotateAnimation(5,
							-5, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					rotateAnimation2.setDuration(200);
					rotateAnimation2.setStartTime(200);
					rotateAnimation2.setRepeatCount(Animation.INFINITE);
					rotateAnimation2.setFillAfter(true);

					AnimationSet animationSet = new AnimationSet(true);
					animationSet.setInterpolator(new LinearInterpolator());
					animationSet.addAnimation(rotateAnimation1);
					animationSet.addAnimation(rotateAnimation2);
					animationSet.setDuration(400);
					animationSet.setRepeatCount(Animation.INFINITE);
					animationSet.setRepeatMode(Animation.REVERSE);
					animationSet.setFillAfter(true);

					plugsIcon.setAnimation(animationSet);
				}
				itemView = addPluginsItem;
			} else {
				// Plugin cells reuse convertView when one is given.
				if (itemView == null) {
					itemView = inflater.inflate(R.layout.plugs_gridview_item, null);
				}
				AppPlugin appPlug = appPlugs.get(position);

				ImageView plugsIcon = (ImageView) itemView.findViewById(R.id.plugsIcon);
				TextView plugsName = (TextView) itemView.findViewById(R.id.plugsName);

				String packageName = appPlug.getPackageName();
				try {
					PackageInfo packageInfo = null;
					// Two package names get built-in labels and icons. Others take their label and
					// icon from PackageManager; if the package is not installed, the error is
					// printed and the view keeps whatever it already showed.
					if (packageName.equals("com.dorvivia.g.lockfile2")) {
						plugsName.setText(R.string.file_lock);
						plugsIcon.setImageResource(R.drawable.ic_lockfile);
					} else if (packageName.equals("com.dorvivia.g.applock2")) {
						plugsName.setText(R.string.app_lock);
						plugsIcon.setImageResource(R.drawable.app_lock);
					} else {
						packageInfo = packageManager.getPackageInfo(packageName, 0);
						if (packageInfo != null) {
							plugsName.setText(packageInfo.applicationInfo.loadLabel(packageManager));
							plugsIcon.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
						}
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				if (txtColor != 0) {
					plugsName.setTextColor(txtColor);
				}

				// Any animation left on the icon is cleared, so a reused view does not keep
				// wobbling.
				plugsIcon.clearAnimation();
			}

			return itemView;
		}
	}

}
