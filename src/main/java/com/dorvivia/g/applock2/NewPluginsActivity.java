/*
 * Shows a list of downloadable plugins and lets the user fetch or install each one. A background
 * thread loads the plugin list and posts the result to the activity's Handler, which either builds
 * the list adapter or shows the failure text. The same Handler is registered with the Application
 * object, so download-finished messages from DownloadService also arrive there; it re-reads local
 * statuses and updates the visible buttons. The adapter renders rows, loads icons through
 * AsynImageLoader with its own Handler, and attaches a button listener that starts downloads,
 * re-downloads or installs an APK. Tapping a whole row instead opens the plugin's address in a
 * store app or browser.
 */
package com.dorvivia.g.applock2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.dorvivia.cr.bean.AppPlugin;
import com.dorvivia.cr.bean.PluginBean;
import com.dorvivia.cr.plugs.PluginsContentProvider;
import com.dorvivia.cr.plugs.PluginsContentProvider.PlugsDataBaseHelper;
import com.dorvivia.cr.plugs.PluginsManager;
import com.dorvivia.cr.utils.AsynImageLoader;
import com.dorvivia.cr.utils.LogUtils;
import com.velviria.common.component.ScrollTabActivity;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 新插件列表界面
 *
 */
public class NewPluginsActivity extends ScrollTabActivity {

    /**
     * Bundle key under which the loader thread stores the plugin list; the Handler reads the list
     * back with the same key.
     */
    public static final String DATA_KEY_PLUGINS = "plugins";

    /**
     * Message codes for the loader thread's outcome; they share the activity Handler with
     * DownloadService message codes, so their values must not collide with them.
     */
    public static final int WHAT_LOAD_ALL_PLUGINS_SUCCESS = 1;

    public static final int WHAT_LOAD_ALL_PLUGINS_FAILURE = -1;

    private ProgressBar progressBar;

    private TextView failureText;

    private ListView newPlugsListView;

    /**
     * Filled from the "start_from" extra in onCreate, defaulting to the main-interface value from
     * PluginsActivity.
     */
    private int startFrom = 0;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.new_plugins_layout);
        // Views must be looked up before loadAllPlugins starts, because the Handler touches
        // progressBar, failureText and the list once the result arrives.
        startFrom = getIntent().getIntExtra("start_from", PluginsActivity.EXTRA_START_FROM_MAININTERFACE);
        findViewById();
        loadAllPlugins();
        // Registers the activity Handler with the application object so DownloadService messages
        // reach it; this relies on the Application class being ContextValues, or the cast throws.
        ContextValues contextValues = (ContextValues) this.getApplication();
        contextValues.setDownloadServiceCallback(callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the Handler so later download events do not reach this finished activity or
        // its views.
        ContextValues contextValues = (ContextValues) this.getApplication();
        contextValues.setDownloadServiceCallback(null);
    }

    @Override
    public View getGestureExecutor() {
        // Hands the list view to the ScrollTabActivity base as the view returned for gestures.
        return newPlugsListView;
    }

    @Override
    public void onDisplayed() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super means this activity does not consume Back and
        // skips the default handling that would finish it here.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs PluginsManager.loadAllPlugins(true) off the UI thread and reports back only through a
     * Message, so every view change happens later on the Handler's thread.
     */
    private void loadAllPlugins() {
        Thread loadAllPluginsThread = new Thread() {

            @Override
            public void run() {
                PluginsManager plugsManager = new PluginsManager(
                        NewPluginsActivity.this);
                // The Message is obtained before the try block so that a failure still has a
                // message to mark and send.
                Message message = callback.obtainMessage();
                try {
                    List<PluginBean> allPlugins = plugsManager
                            .loadAllPlugins(true);
                    message.what = WHAT_LOAD_ALL_PLUGINS_SUCCESS;
                    Bundle data = new Bundle();
                    // The cast requires the returned list to be an ArrayList; if it is not, the
                    // ClassCastException is caught below and reported as a load failure.
                    data.putSerializable(DATA_KEY_PLUGINS,
                            (ArrayList<PluginBean>) allPlugins);
                    message.setData(data);
                } catch (Exception exp) {
                    exp.printStackTrace();
                    message.what = WHAT_LOAD_ALL_PLUGINS_FAILURE;
                }
                // Sent on both paths, so the Handler always hears back exactly once per load.
                message.sendToTarget();
            }
        };
        loadAllPluginsThread.start();
    }

    /**
     * 加载插件及插件下载完成后的回调
     */
    private Handler callback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgWhat = msg.what;
            View listItem = null;
            ImageView operationBtn = null;
            switch (msgWhat) {
                case WHAT_LOAD_ALL_PLUGINS_FAILURE: {
                    onLoadAllPluginsFailure();
                    break;
                }
                case WHAT_LOAD_ALL_PLUGINS_SUCCESS: {
                    List<PluginBean> pluginBeans = (List<PluginBean>) msg
                            .getData().get(DATA_KEY_PLUGINS);
                    // A null or empty list is treated the same as an exception, so the user sees
                    // the failure text instead of an empty list.
                    if (pluginBeans != null && pluginBeans.size() >= 1) {
                        onLoadAllPluginsSuccess(pluginBeans);
                    } else {
                        onLoadAllPluginsFailure();
                    }
                    break;
                }
                case DownloadService.WHAT_DOWNLOAD_SUCCESS: {
                    // 插件下载完成
                    LogUtils.out(this, "plugin download finished.");
                    // A download can finish before the plugin list has loaded; with no adapter set
                    // yet there is nothing to refresh.
                    NewPluginsListViewAdapter pluginsListViewAdapter = (NewPluginsListViewAdapter) newPlugsListView
                            .getAdapter();
                    if (pluginsListViewAdapter == null) {
                        break;
                    }
                    List<PluginBean> pluginBeans = pluginsListViewAdapter.getPluginBeans();
                    PluginsContentProvider contentProvider = new PluginsContentProvider(
                            NewPluginsActivity.this);
                    List<AppPlugin> appPlugins = contentProvider.loadAllPlugins();
                    // Copies each locally stored status onto the matching remote bean by package
                    // name. Beans with no local row keep their status, and if several local rows
                    // share a package, the last one wins.
                    for (PluginBean pluginBean : pluginBeans) {
                        String remotePackage = pluginBean.getPackageName();
                        for (AppPlugin appPlugin : appPlugins) {
                            String localPackage = appPlugin.getPackageName();
                            if (remotePackage.equals(localPackage)) {
                                pluginBean.setStatus(appPlugin.getStatus());
                            }
                        }
                    }
                    // Only the rows currently on screen are redrawn here. Off-screen rows pick up
                    // the new status from their bean the next time getView binds them.
                    int visibleItemCount = newPlugsListView.getChildCount();
                    for (int i = 0; i < visibleItemCount; i++) {
                        listItem = newPlugsListView.getChildAt(i);
                        operationBtn = (ImageView) listItem
                                .findViewById(R.id.operationBtn);
                        // The button's tag is the bean that getView bound to this row, so it
                        // reflects the status just merged above.
                        PluginBean pluginBean = (PluginBean) operationBtn
                                .getTag();
                        int status = pluginBean.getStatus();
                        switch (status) {
                            case PluginBean.PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL: {
                                // 未下载
                                operationBtn
                                        .setImageResource(R.drawable.plugins_download_stateful);
                                operationBtn.setEnabled(true);
                                break;
                            }
                            // Status 1 keeps the download icon but disables the button, so a
                            // second download cannot be started for the same row.
                            case 1: {
                                // 下载中
                                operationBtn
                                        .setImageResource(R.drawable.plugins_download_stateful);
                                operationBtn.setEnabled(false);
                                break;
                            }
                            case PluginBean.PLUGS_STATUS_DOWNLOADED_UNINSTALL: {
                                // 已下载，未安装
                                operationBtn
                                        .setImageResource(R.drawable.plugins_install_stateful);
                                operationBtn.setEnabled(true);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    private void findViewById() {
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        // Parses the legacy string SDK field; on devices newer than ECLAIR the custom animated
        // drawable replaces the default spinner.
        int version = Integer.parseInt(Build.VERSION.SDK);
        if (version > Build.VERSION_CODES.ECLAIR) {
            progressBar.setIndeterminateDrawable(getResources().getDrawable(
                    R.drawable.progress_animated_drawable));
        }
        failureText = (TextView) this.findViewById(R.id.failureText);
        newPlugsListView = (ListView) this.findViewById(R.id.newPlugsListView);
    }

    /**
     * 加载插件成功后更新用户界面
     *
     * @param pluginBeans
     */
    private void onLoadAllPluginsSuccess(List<PluginBean> pluginBeans) {
        progressBar.setVisibility(View.GONE);
        failureText.setVisibility(View.GONE);
        // Collections.sort uses PluginBean's natural ordering, so the beans must be Comparable.
        // The list is sorted in place before it reaches the adapter and the sync.
        Collections.sort(pluginBeans);
        displayNewPlugins(pluginBeans);
        PluginsManager plugsManager = new PluginsManager(this);
        // Passes the same sorted beans on to PluginsManager after the list is already on screen.
        plugsManager.syncCurrentPlugins(pluginBeans);
    }

    /**
     * 加载插件失败后更新用户界面
     */
    private void onLoadAllPluginsFailure() {
        progressBar.setVisibility(View.GONE);
        failureText.setVisibility(View.VISIBLE);
        boolean shouldRemoved = !"lock2_gm_ad,lock2_gm_charge,lock2_china_ad,lock2_china_charge,lock2_foreign_ad,lock2_foreign_charge"
                .contains("lock2_gm_ad");
        if (shouldRemoved) {
            failureText.setText(R.string.no_plug);// 没有新插件跟更新提示
        }
    }

    /**
     * 显示插件列表
     *
     * @param allNewPlugins
     */
    private void displayNewPlugins(List<PluginBean> allNewPlugins) {
        // The adapter keeps this list by reference; later status changes made on the beans by the
        // Handler show up when rows are rebound.
        NewPluginsListViewAdapter adapter = new NewPluginsListViewAdapter(
                allNewPlugins);
        newPlugsListView.setAdapter(adapter);
        // A tap on a row goes to the activity-level downloadPlugin, which opens a store page. Only
        // the row's operation button uses the DownloadService path.
        newPlugsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                NewPluginsListViewAdapter adapter = (NewPluginsListViewAdapter) parent
                        .getAdapter();
                PluginBean pluginBean = (PluginBean) adapter.getItem(position);
                downloadPlugin(pluginBean);
            }
        });
        newPlugsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                NewPluginsListViewAdapter adapter = (NewPluginsListViewAdapter) view
                        .getAdapter();
                // Any scroll-state change flips this flag once for good, so rows animated after
                // that use a fixed duration instead of the staggered one.
                adapter.scrolled = true;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * <p>
     * 新插件列表界面的适配器
     * </p>
     */
    private class NewPluginsListViewAdapter extends BaseAdapter {

        /**
         * Set by the list's scroll listener; read in getView to choose the row animation duration.
         */
        boolean scrolled = false;

        private List<PluginBean> pluginBeans;

        /**
         * One flag per position marking rows that have already played their entry animation. It is
         * sized once from the list, so the list must not grow after the adapter is built.
         */
        private boolean[] pluginsloaded = null;

        /**
         * App cache directory where icons are stored as <packageName>.png, both by AsynImageLoader
         * and when reading them back.
         */
        private String cachePath;

        private LayoutInflater inflater;

        public NewPluginsListViewAdapter(List<PluginBean> pluginBeans) {
            this.pluginBeans = pluginBeans;
            this.pluginsloaded = new boolean[this.pluginBeans.size()];
            this.cachePath = NewPluginsActivity.this.getCacheDir()
                    .getAbsolutePath();
        }

        public int getCount() {
            return pluginBeans.size();
        }

        public Object getItem(int position) {
            return pluginBeans.get(position);
        }

        public long getItemId(int position) {
            // Every row reports the same id, so click handlers must rely on the position rather
            // than the id.
            return -1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            PluginBean pluginBean = pluginBeans.get(position);
            ImageView plugsIcon = null;
            ImageView promotionIcon = null;
            TwoLineListItem plugsName = null;
            ImageView operationBtn = null;
            // A fresh row gets a single OperationBtnOnclickListener. Recycled rows keep theirs,
            // which works because the listener reads the current bean from the button tag on each
            // click.
            if (null == convertView) {
                if (null == inflater) {
                    inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                convertView = inflater.inflate(R.layout.new_plugs_listview_item,
                        null);
                plugsIcon = (ImageView) convertView.findViewById(R.id.plugsIcon);
                promotionIcon = (ImageView) convertView
                        .findViewById(R.id.promotionIcon);
                plugsName = (TwoLineListItem) convertView
                        .findViewById(R.id.plugsName);
                operationBtn = (ImageView) convertView
                        .findViewById(R.id.operationBtn);
                operationBtn.setOnClickListener(new OperationBtnOnclickListener());
            } else {
                plugsIcon = (ImageView) convertView.findViewById(R.id.plugsIcon);
                promotionIcon = (ImageView) convertView
                        .findViewById(R.id.promotionIcon);
                plugsName = (TwoLineListItem) convertView
                        .findViewById(R.id.plugsName);
                operationBtn = (ImageView) convertView
                        .findViewById(R.id.operationBtn);
            }

            String appName = pluginBean.getAppName();
            String versionName = pluginBean.getVersionName();
            String plugsIconAddr = pluginBean.getIconAddress();
            String packageName = pluginBean.getPackageName();

            String imagePath = cachePath + "/" + packageName + ".png";
            File imageFile = new File(imagePath);
            // A cached icon is shown at once and the icon tag is cleared. Otherwise a background
            // load starts, and the package name is left as the tag so the icon Handler knows which
            // file to show.
            if (imageFile.exists()) {
                BitmapDrawable imageDrawable = new BitmapDrawable(imagePath);
                if (null != imageDrawable) {
                    plugsIcon.setImageDrawable(imageDrawable);
                    plugsIcon.setTag(null);
                } else {
                    String imageName = packageName + ".png";
                    // The position is passed along so the completion message can be matched back
                    // to its row in the callback Handler.
                    new AsynImageLoader(position, plugsIconAddr, imageName,
                            cachePath, callback).load();
                    plugsIcon.setTag(packageName);
                }
            } else {
                String imageName = packageName + ".png";
                new AsynImageLoader(position, plugsIconAddr, imageName,
                        cachePath, callback).load();
                plugsIcon.setTag(packageName);
            }

            int weight = pluginBean.getWeight();
            // A weight of exactly 10 shows the hot badge and takes precedence over the new badge;
            // rows with neither keep their space with INVISIBLE rather than GONE.
            if (weight == 10) {
                promotionIcon.setImageResource(R.drawable.promotion_hot);
                promotionIcon.setVisibility(View.VISIBLE);
            } else if (pluginBean.isNewPlugin()) {
                promotionIcon.setImageResource(R.drawable.promotion_new);
                promotionIcon.setVisibility(View.VISIBLE);
            } else {
                promotionIcon.setVisibility(View.INVISIBLE);
            }

            plugsName.getText1().setText(appName);
            // For a versionName of "1.2" the second line reads "Version:1.2" followed by two
            // spaces and the localized free label.
            StringBuilder versionText = new StringBuilder("Version:");
            versionText.append(versionName).append("  ")
                    .append(context.getText(R.string.free));
            plugsName.getText2().setText(versionText.toString());

            // The row's position is stored on the row view so that the icon Handler can find which
            // visible child shows a given position.
            convertView.setTag(position);
            int status = pluginBean.getStatus();
            switch (status) {
                case PluginBean.PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL: {
                    // 未下载
                    operationBtn
                            .setImageResource(R.drawable.plugins_download_stateful);
                    operationBtn.setEnabled(true);
                    break;
                }
                case 1: {
                    // 下载中
                    operationBtn
                            .setImageResource(R.drawable.plugins_download_stateful);
                    operationBtn.setEnabled(false);
                    break;
                }
                case PluginBean.PLUGS_STATUS_DOWNLOADED_UNINSTALL: {
                    // 已下载，未安装
                    StringBuilder fileName_ = new StringBuilder(packageName);
                    fileName_.append(".apk");
                    String fileName = fileName_.toString();
                    StringBuilder filePath_ = new StringBuilder(Environment
                            .getExternalStorageDirectory().getAbsolutePath());
                    filePath_.append("/.lock_update/");
                    String filePath = filePath_.toString();
                    PackageManager pm = NewPluginsActivity.this
                            .getPackageManager();
                    // getPackageArchiveInfo returns null if the file is missing or cannot be
                    // parsed as a package. In that case the row is offered for download again.
                    PackageInfo info = pm
                            .getPackageArchiveInfo(filePath + fileName, 0);
                    if (info != null) {
                        operationBtn
                                .setImageResource(R.drawable.plugins_install_stateful);
                        operationBtn.setEnabled(true);
                    } else {
                        LogUtils.out(this, "package info is null. package="
                                + packageName);
                        PluginsContentProvider contentProvider = new PluginsContentProvider(
                                context);
                        // Resets both the stored status and the in-memory bean, so the button
                        // listener and later rebinds treat the plugin as not yet downloaded.
                        contentProvider.modifyPlugsStatusByPackage(packageName,
                                PlugsDataBaseHelper.PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL);
                        pluginBean.setStatus(PluginBean.PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL);
                        operationBtn
                                .setImageResource(R.drawable.plugins_download_stateful);
                        operationBtn.setEnabled(true);
                    }
                    break;
                }
            }
            // Set after the status switch, so the listener sees any reset made above.
            operationBtn.setTag(pluginBean);

            // Each position animates only once per adapter. Before any scroll the duration grows
            // with position, for example 500 ms for row 0 and 1700 ms for row 4; after scrolling
            // it is a flat 1000 ms.
            if (pluginsloaded[position] == false) {
                // Slides the row in from one full width to the right while fading it in;
                // setFillAfter(false) leaves no transform once the animation ends.
                TranslateAnimation transAnim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                // 动画结束是否停留在结束的位置
                transAnim.setFillAfter(false);

                AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
                alphaAnim.setFillAfter(false);
                int duration = 1000;
                if (!scrolled) {
                    duration = position * 300 + 500;
                }
                transAnim.setDuration(duration);
                alphaAnim.setDuration(duration);
                AnimationSet animSet = new AnimationSet(false);
                animSet.addAnimation(alphaAnim);
                animSet.addAnimation(transAnim);
                animSet.setDuration(duration);
                animSet.setFillAfter(false);
                convertView.setAnimation(animSet);
                pluginsloaded[position] = true;
            }
            return convertView;
        }

        /**
         * Returns the adapter's own list rather than a copy, so the activity Handler updates
         * statuses on the beans the adapter renders.
         */
        public List<PluginBean> getPluginBeans() {
            return pluginBeans;
        }

        /**
         * <p>
         * 每个列表项的(安装/下载)按钮监听器
         * </p>
         */
        private class OperationBtnOnclickListener implements
                View.OnClickListener {

            /**
             * Kept as fields so the confirm dialog's listener can use the bean and id after
             * onClick has returned. Each click overwrites them.
             */
            private PluginBean pluginBean;
            private int plugId;

            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Object tag = v.getTag();
                // A button whose tag is null is ignored; getView always sets the tag before the
                // row is shown.
                if (null != tag) {
                    pluginBean = (PluginBean) tag;
                    String packageName = pluginBean.getPackageName();
                    int status = pluginBean.getStatus();
                    if (status == PluginBean.PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL) {
                        // 下载
                        int versionCode = pluginBean.getVersionCode();
                        PluginsContentProvider plugsContentProvider = new PluginsContentProvider(
                                context);
                        // The stored row id for this package; a value of zero or less is treated
                        // here as no row yet.
                        plugId = plugsContentProvider
                                .loadPlugIdByPackage(packageName);
                        StringBuilder fileName_ = new StringBuilder(packageName);
                        fileName_.append(".apk");
                        String fileName = fileName_.toString();
                        StringBuilder filePath_ = new StringBuilder(Environment
                                .getExternalStorageDirectory().getAbsolutePath());
                        filePath_.append("/.lock_update/");
                        String filePath = filePath_.toString();
                        if (plugId <= 0) {
                            int category = pluginBean.getCategory();
                            String apkAddr = pluginBean.getApkAddress();
                            apkAddr = URLDecoder.decode(apkAddr);
                            // Creates the local record with the same value for both version-code
                            // columns, updates disabled and status not-downloaded, and stores the
                            // URL-decoded address. The returned id is then passed to
                            // DownloadService.
                            plugId = (int) plugsContentProvider.insertPlugins(
                                    packageName, category, versionCode,
                                    versionCode, apkAddr, PlugsDataBaseHelper.PLUGS_UPDATABLE_DISABLE, PlugsDataBaseHelper.PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL,
                                    PlugsDataBaseHelper.PLUGS_TYPE_PLUGS);
                            downloadPlugin(pluginBean, plugId, fileName,
                                    filePath);
                        } else {
                            // 在插件管理的表中存在该插件的相关信息
                            // 看是否已存在这个apk文件
                            PackageInfo packageInfo = null;
                            File file = new File(filePath + fileName);
                            // The file must both exist and parse as a package before the user is
                            // asked about it; otherwise the download simply starts.
                            if (null != file && file.exists()) {
                                PackageManager packageManager = context
                                        .getPackageManager();
                                packageInfo = packageManager
                                        .getPackageArchiveInfo(
                                                file.getAbsolutePath(), 0);
                            }
                            if (null != packageInfo) {
                                // 存在该apk文件，则提示是否重复下载并安装
                                AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(
                                        context);
                                DialogInterface.OnClickListener clickConfirmListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Positive re-downloads over the existing file, neutral
                                        // installs it, and any other button just closes the
                                        // dialog.
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // 重复下载
                                            downloadPlugin(pluginBean, plugId);
                                        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                                            intallPlugin(pluginBean);
                                        } else {
                                            dialog.dismiss();
                                        }
                                    }
                                };
                                confirmDialogBuilder.setTitle(R.string.Tips);
                                confirmDialogBuilder
                                        .setMessage(R.string.file_exist_info);
                                confirmDialogBuilder.setPositiveButton(
                                        R.string.download_again,
                                        clickConfirmListener);
                                confirmDialogBuilder.setNeutralButton(
                                        R.string.install, clickConfirmListener);
                                confirmDialogBuilder.setNegativeButton(
                                        R.string.cancel, clickConfirmListener);
                                AlertDialog confirmDialog = confirmDialogBuilder
                                        .create();
                                confirmDialog.show();
                            } else {
                                downloadPlugin(pluginBean, plugId);
                            }
                        }
                    } else if (status == PluginBean.PLUGS_STATUS_DOWNLOADED_UNINSTALL) {
                        // 安装
                        intallPlugin(pluginBean);
                    }
                }
            }

            /**
             * 安装插件
             *
             * @param pluginBean
             */
            private void intallPlugin(PluginBean pluginBean) {
                Context context = NewPluginsActivity.this;
                StringBuilder filePath_ = new StringBuilder("file://");
                filePath_.append(Environment.getExternalStorageDirectory()
                        .getAbsolutePath());
                filePath_.append("/.lock_update/");
                filePath_.append(pluginBean.getPackageName()).append(".apk");
                String filePath = filePath_.toString();
                Uri data = Uri.parse(filePath);
                MimeTypeMap localMimeTypeMap = MimeTypeMap.getSingleton();
                String mineType = localMimeTypeMap
                        .getMimeTypeFromExtension("apk");
                Intent localIntent = new Intent();
                localIntent.setAction("android.intent.action.VIEW");
                localIntent.setDataAndType(data, mineType);
                // NEW_TASK lets the intent start from a context that may not be the top activity's
                // task.
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(localIntent);
            }

            /**
             * Builds the same extras as the four-argument overload but works out the file name and
             * .lock_update directory itself. DownloadService reads these keys, so their names must
             * match.
             */
            private void downloadPlugin(PluginBean pluginBean, int plugId) {
                Context context = NewPluginsActivity.this;
                String packageName = pluginBean.getPackageName();
                String appName = pluginBean.getAppName();
                String apkAddr = pluginBean.getApkAddress();
                // The stored address may be URL-encoded; it is decoded before being passed as the
                // download URL.
                apkAddr = URLDecoder.decode(apkAddr);
                StringBuilder fileName_ = new StringBuilder(packageName);
                fileName_.append(".apk");
                String fileName = fileName_.toString();
                StringBuilder filePath_ = new StringBuilder(Environment
                        .getExternalStorageDirectory().getAbsolutePath());
                filePath_.append("/.lock_update/");
                String filePath = filePath_.toString();
                Intent localIntent = new Intent();
                localIntent.setClass(context, DownloadService.class);
                localIntent.putExtra("fileName", fileName);
                localIntent.putExtra("filePath", filePath);
                localIntent.putExtra("app_name", appName);
                localIntent.putExtra("url", apkAddr);
                localIntent.putExtra("plug_id", plugId);
                localIntent.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                context.startService(localIntent);
            }

            /**
             * Used right after a new plugin row is inserted, when the caller has already computed
             * the file name and directory.
             */
            private void downloadPlugin(PluginBean pluginBean, int plugId,
                                        String fileName, String filePath) {
                Context context = NewPluginsActivity.this;
                String appName = pluginBean.getAppName();
                String apkAddr = pluginBean.getApkAddress();
                apkAddr = URLDecoder.decode(apkAddr);
                Intent localIntent = new Intent();
                localIntent.setClass(context, DownloadService.class);
                localIntent.putExtra("fileName", fileName);
                localIntent.putExtra("filePath", filePath);
                localIntent.putExtra("app_name", appName);
                localIntent.putExtra("url", apkAddr);
                localIntent.putExtra("plug_id", plugId);
                localIntent.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                context.startService(localIntent);
            }
        }

        /**
         * 图标下载完成后刷新对应列表项的图标
         */
        private Handler callback = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int msgWhat = msg.what;
                if (AsynImageLoader.WHAT_LOAD_SUCCESS == msgWhat) {
                    int position = msg.arg1;
                    ListView listView = newPlugsListView;
                    int visibleItemCount = listView.getChildCount();
                    // Reads the first child's position from the tag getView set; with no children
                    // on screen, getChildAt(0) returns null.
                    int firstVisiblePosition = (Integer) listView.getChildAt(0)
                            .getTag();
                    // Skips positions outside the visible window. For example, with the first row
                    // at 3 and 5 children, positions 3 through 8 pass this check and position 9
                    // does not.
                    if (position >= firstVisiblePosition
                            && position <= firstVisiblePosition
                            + visibleItemCount) {
                        for (int i = 0; i < visibleItemCount; i++) {
                            View listItem = listView.getChildAt(i);
                            Object tag = listItem.getTag();
                            if (null != tag) {
                                int itemPosition = (Integer) tag;
                                if (itemPosition == position) {
                                    ImageView plugsIcon = (ImageView) listItem
                                            .findViewById(R.id.plugsIcon);
                                    // The icon's tag is non-null only while the row is waiting for
                                    // a download, so an icon already shown from the cache is not
                                    // reloaded.
                                    tag = plugsIcon.getTag();
                                    if (null != tag) {
                                        String packageName = (String) tag;
                                        StringBuilder cachedImage = new StringBuilder(
                                                cachePath).append("/").append(
                                                packageName).append(".png");
                                        plugsIcon.setImageURI(Uri
                                                .parse("file://"
                                                        + cachedImage
                                                        .toString()));
                                        plugsIcon.invalidate();
                                    }
                                }
                            }
                        }
                    }

                }
            }
        };

    }


    /**
     * Handles a row tap: opens the plugin's address externally, then makes sure a local database
     * row exists for it. The address field may hold several comma-separated entries; only the
     * first is used unless every earlier attempt fails.
     */
    public void downloadPlugin(PluginBean pluginBean) {
        String[] addresses = pluginBean.getApkAddress().split(",");

        // Tries up to four launches in a row, each run only if the previous startActivity threw:
        // two explicit activity classes in a fixed store package, then any handler of the first
        // address, then the second address if present.
        try {

            Intent localIntent = new Intent(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.vending",
                    "com.google.android.finsky.activities.AppsUrlHandlerActivity");

            // With an input of "a,b", addresses is ["a","b"]; the first three attempts use "a" and
            // only the last one uses "b".
            if (addresses.length > 0) {
                localIntent.setData(Uri.parse(addresses[0]));
                Log.i("LBK", "str[0]" + addresses[0]);
            }
            startActivity(localIntent);
        } catch (Exception e) {

            try {
                Intent localIntent = new Intent(Intent.ACTION_VIEW);
                localIntent.setClassName("com.android.vending",
                        "com.android.vending.AssetInfoActivity");

                if (addresses.length > 0) {
                    localIntent.setData(Uri.parse(addresses[0]));
                }
                startActivity(localIntent);
            } catch (Exception ee) {

                try {
                    Intent localIntent = new Intent(Intent.ACTION_VIEW);
                    if (addresses.length > 0) {
                        localIntent.setData(Uri.parse(addresses[0]));
                    }
                    startActivity(localIntent);
                } catch (Exception er) {
                    // If no attempt succeeds and there is no second address, the method falls
                    // through without opening anything and goes on to the database step.
                    if (addresses.length > 1) {
                        Intent it = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(addresses[1]));
                        startActivity(it);
                    }
                }
            }
        }

        PluginsContentProvider plugsContentProvider = new PluginsContentProvider(
                this);
        String packageName = pluginBean.getPackageName();
        // This runs whether or not a launch succeeded. Only a negative id leads to an insert here,
        // and the raw address, not URL-decoded, is stored.
        int plugId = plugsContentProvider.loadPlugIdByPackage(packageName);
        if (plugId < 0) {
            plugId = (int) plugsContentProvider.insertPlugins(
                    pluginBean.getPackageName(), pluginBean.getCategory(),
                    pluginBean.getVersionCode(), pluginBean.getVersionCode(),
                    pluginBean.getApkAddress(), PlugsDataBaseHelper.PLUGS_UPDATABLE_DISABLE, PlugsDataBaseHelper.PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL,
                    PlugsDataBaseHelper.PLUGS_TYPE_PLUGS);
        }
    }
}
