/*
 * Lists the plugins recorded by PluginsContentProvider, each row showing a name and icon plus
 * update and delete buttons. Every onDisplayed call reloads the plugins and sets a fresh adapter
 * on the list. Rows are recycled: their click listeners are attached once at inflation and read
 * the AppPlugin from the button's tag, which getView refreshes on each bind. Update opens the
 * store page for the package, delete opens the system uninstall screen, and onDestroy clears the
 * download service callback held by the application object.
 */
package com.dorvivia.g.applock2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.cr.bean.AppPlugin;
import com.dorvivia.cr.plugs.PluginsContentProvider;
import com.dorvivia.cr.plugs.PluginsContentProvider.PlugsDataBaseHelper;
import com.velviria.common.component.ScrollTabActivity;

import java.util.List;

/**
 * 已安装插件显示类
 */
public class InstalledPlugsActivity extends ScrollTabActivity {

    private Handler handler;
    /**
     * The Application object cast to ContextValues; fetched lazily in onDestroy.
     */
    private ContextValues contextValues;
    /**
     * Created on the first reload and reused for later ones.
     */
    private PluginsContentProvider plugsContentProvider;

    private ListView installedPlugsListView;
    /**
     * Only 0 in this class, so the row text keeps the color the layout gives it.
     */
    private int txtColor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installed_plugs_layout);

        initIntalledPlugsListView();
    }

    @Override
    public View getGestureExecutor() {
        return installedPlugsListView;
    }

    /**
     * Reloads the list each time the tab is displayed, so plugins installed or removed in the
     * meantime show up.
     */
    @Override
    public void onDisplayed() {
        resetPlugsListView();

    }


    /**
     * Back returns false without calling super, so the key is reported as unhandled and the
     * default back handling in onKeyDown is skipped.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Nothing else in this class sets contextValues, so it is fetched from getApplication here
     * before the callback is cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (contextValues == null) {
            contextValues = (ContextValues) getApplication();
        }
        contextValues.setDownloadServiceCallback(null);
    }

    /**
     * Builds a new adapter from the provider's full list on each call instead of updating the old
     * one.
     */
    private void resetPlugsListView() {
        installedPlugsListView.invalidate();
        List<AppPlugin> appPlugs = null;
        if (plugsContentProvider == null) {
            plugsContentProvider = new PluginsContentProvider(this);
        }
        appPlugs = plugsContentProvider.loadAllInstalledPlugins();
        installedPlugsListView.setAdapter(new IntalledPlugsListViewAdapter(appPlugs));
        installedPlugsListView.invalidate();
    }

    /**
     * Adapter over a fixed snapshot of the plugin list, which it never changes after construction.
     */
    private class IntalledPlugsListViewAdapter extends BaseAdapter {
        private List<AppPlugin> appPlugs;
        private PackageManager packageManager;
        private LayoutInflater inflater;

        public IntalledPlugsListViewAdapter(List<AppPlugin> appPlugs) {
            this.appPlugs = appPlugs;
            packageManager = getPackageManager();
        }

        @Override
        public int getCount() {
            return appPlugs.size();
        }

        @Override
        public Object getItem(int position) {
            return appPlugs.get(position);
        }

        /**
         * Every row reports id 0, so ids cannot tell rows apart.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView plugsIcon;
            TextView plugsName;
            ImageView updateButton;
            ImageView deleteButton;
            Context context = parent.getContext();
            // Listeners are attached only when a row view is first inflated, and reused views keep
            // them. That is why the listeners look up the plugin from the tag at click time
            // instead of capturing position.
            if (convertView == null) {
                if (inflater == null) {
                    //使用inflater的方式来导入一个布局对象
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                //将layout/installed_plugs_listview_item.xml 转化为一个view对象
                convertView = inflater.inflate(R.layout.installed_plugs_listview_item, null);
                plugsIcon = (ImageView) convertView.findViewById(R.id.plugsIcon);
                plugsName = (TextView) convertView.findViewById(R.id.plugsName);
                updateButton = (ImageView) convertView.findViewById(R.id.updateButton);
                deleteButton = (ImageView) convertView.findViewById(R.id.deleteButton);

                //立即更新按钮单击事件
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        // The tag is set during binding, and only for updatable plugins; for the
                        // rest the button is disabled.
                        AppPlugin appPlug = (AppPlugin) v.getTag();
                        String packageName = appPlug.getPackageName();

                        //下载
                        downloadPlugin(packageName);
                    }
                });


                //删除按钮单击事件
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppPlugin appPlug = (AppPlugin) v.getTag();
                        int status = appPlug.getStatus();
                        String packageName = appPlug.getPackageName();
                        // Only installed plugins start an uninstall. A package: URI with
                        // ACTION_DELETE opens the system uninstall prompt for that package, and
                        // NEW_TASK lets it start from the view's context.
                        if (status == PlugsDataBaseHelper.PLUGS_STATUS_INSTALLED) {
                            Uri data = Uri.parse("package:" + packageName);
                            Intent localIntent = new Intent(Intent.ACTION_DELETE, data);
                            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            v.getContext().startActivity(localIntent);
                        }
                    }
                });
            } else {
                plugsIcon = (ImageView) convertView.findViewById(R.id.plugsIcon);
                plugsName = (TextView) convertView.findViewById(R.id.plugsName);
                updateButton = (ImageView) convertView.findViewById(R.id.updateButton);
                deleteButton = (ImageView) convertView.findViewById(R.id.deleteButton);
            }

            // Binding below runs for both fresh and reused views.
            AppPlugin appPlug = appPlugs.get(position);
            if (txtColor != 0) {
                plugsName.setTextColor(txtColor);
            }
            PackageInfo packageInfo = null;
            String packageName = appPlug.getPackageName();
            // This package gets a fixed label and icon without any PackageManager lookup.
            if (packageName.equals("com.dorvivia.g.lockfile2")) {
                plugsName.setText(R.string.file_lock);
                plugsIcon.setImageResource(R.drawable.ic_lockfile);
            } else {
                try {
                    // A missing package is logged and leaves packageInfo null, which selects the
                    // fallback branch below.
                    packageInfo = packageManager.getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // This app's own package always uses its fixed label and icon, whether or not the
                // lookup succeeded.
                if ("com.dorvivia.g.applock2".equals(packageName)) {
                    plugsName.setText(R.string.app_lock);
                    plugsIcon.setImageResource(R.drawable.app_lock);
                } else if (packageInfo == null) {
                    plugsName.setText(packageName);
                    plugsIcon.setImageDrawable(packageManager.getDefaultActivityIcon());
                } else {
                    plugsName.setText(packageInfo.applicationInfo.loadLabel(packageManager));
                    plugsIcon.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
                }


            }

            int updatable = appPlug.getUpdatable();
            int status = appPlug.getStatus();
            // The tag is refreshed only for updatable plugins. For the rest the button is
            // disabled, so its click listener does not run and never reads the tag.
            if (updatable == PlugsDataBaseHelper.PLUGS_UPDATABLE_ENABLE) {
                updateButton.setEnabled(true);
                updateButton.setTag(appPlug);
            } else {
                updateButton.setEnabled(false);
            }
            deleteButton.setTag(appPlug);
            // The delete image and enabled state are set only for installed plugins, and
            // system-type plugins show the icon but cannot be tapped. For other statuses the row
            // keeps what its view already had.
            if (status == PlugsDataBaseHelper.PLUGS_STATUS_INSTALLED) {
                deleteButton.setImageResource(R.drawable.plugins_delete_stateful);
                if (appPlug.getType() == PlugsDataBaseHelper.PLUGS_TYPE_SYSTEM) {
                    deleteButton.setEnabled(false);
                } else {
                    deleteButton.setEnabled(true);
                }
            }

            return convertView;
        }
    }

    private void initIntalledPlugsListView() {
        installedPlugsListView = (ListView) findViewById(R.id.installedPlugsListView);
    }

    /**
     * 插件更新操作，直接跳往google market，插件的名字返回更新的app
     *
     * @param packageName
     */
    public void downloadPlugin(String packageName) {
        // Starts the store app's URL handler by explicit class, with a market details URI for the
        // package. If starting it throws, for instance when no such activity exists, a fixed web
        // page is opened instead.
        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setClassName("com.android.vending", "com.google.android.finsky.activities.AppsUrlHandlerActivity");
            installIntent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(installIntent);

        } catch (Exception e) {
            // This startActivity is outside any try, so a failure here propagates to the caller.
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.plugstore.example/lock"));
            startActivity(it);
        }
    }
}
