/*
 * Shows the launchable apps whose packages are stored in ProtectedAppProvider as a grid, and
 * offers actions for each app from a dialog. onDisplayed rebuilds protectedApps by matching each
 * stored package against the launcher activities from PackageManager. The adapter and the click
 * handler both index into that same list by position. The dialog can launch an app after raising
 * LockPatternUtils.isLockOpenApp, remove an app from protection and restart LockService, change
 * its stored unlock interval, or cancel its timer in the shared LockPatternUtils.timerMap and
 * clear its flag. The activity finishes itself whenever it is stopped.
 */
package com.dorvivia.g.applock2;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.velviria.common.component.ScrollTabActivity;

import java.util.ArrayList;
import java.util.List;

public class HeiderAppListActivity extends ScrollTabActivity implements AdapterView.OnItemClickListener {


    /**
     * Holds the protected package rows; its rDb field is closed here after each read in
     * onDisplayed.
     */
    ProtectedAppProvider pap;
    private GridView gridView = null;
    private GridItemAdapter adapter = null;
    private PackageManager pm;
    /**
     * Replaced by a fresh PackageManager query on each onDisplayed call that gets a non-null
     * cursor.
     */
    private List<ResolveInfo> allapps;
    /**
     * Rows shown in the grid; getView and the click dialog both read this list by position, so it
     * must stay in the adapter's order.
     */
    private List<ResolveInfo> protectedApps;
    /**
     * Only ever 0 in this class, so getView falls back to the resource color.
     */
    private int txtColor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.heider_app_list);

        // Kept for the launcher query and for loading icons and labels in getView.
        pm = this.getPackageManager();
        allapps = new ArrayList<ResolveInfo>();
        pap = new ProtectedAppProvider(this);
        protectedApps = new ArrayList<ResolveInfo>();
        gridView = (GridView) findViewById(R.id.appgrid);

    }

    /**
     * Returns the grid as the gesture executor view that ScrollTabActivity asks for.
     */
    @Override
    public View getGestureExecutor() {
        return gridView;
    }

    /**
     * Rebuilds protectedApps from scratch on every call; a null cursor leaves the list empty and
     * the previous adapter in place.
     */
    @Override
    public void onDisplayed() {
        protectedApps.clear();

        // 类似sql查询
        Cursor c = pap.getAll();

        if (c == null) {
            protectedApps.clear();
        } else {
            try {
                startManagingCursor(c);

                // Asks for every activity that is a launcher entry point, the same set a home
                // screen lists.
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                this.allapps = pm.queryIntentActivities(mainIntent, 0);

                // Each stored package is compared with every launcher activity. A package with two
                // launcher activities therefore adds two grid cells, and a package listed twice in
                // the cursor also appears twice. For example, 3 rows against 100 activities makes
                // 300 comparisons.
                while (c.moveToNext()) {
                    String protectedPackage = c.getString(0);
                    int count = this.allapps.size();

                    for (int i = 0; i < count; i++) {
                        ResolveInfo ai = this.allapps.get(i);
                        String appPackage = ai.activityInfo.packageName;
                        if (protectedPackage.equals(appPackage)) {
                            this.protectedApps.add(ai);
                        }
                    }
                }
                // The cursor and the provider's read database are closed on both the success path
                // and the exception path.
                c.close();
                pap.rDb.close();
                // A new adapter is built over the same list object each time rather than notifying
                // the old one.
                adapter = new GridItemAdapter(this, R.layout.app, this.protectedApps);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(this);
            } catch (Exception e) {
                c.close();
                pap.rDb.close();
            }
        }

    }

    /**
     * Grid adapter over the protected launcher activities; each cell is a single TextView from
     * R.layout.app with the icon drawn above the label.
     */
    @SuppressWarnings("rawtypes")
    public class GridItemAdapter extends ArrayAdapter {


        @SuppressWarnings("unchecked")
        public GridItemAdapter(Context c, int id, List<ResolveInfo> list) {
            super(c, id, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for every cell; convertView is not reused.
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.app, null);
            try {
                if (tv != null) {
                    TextView v = (TextView) tv.findViewById(R.id.TextView01);
                    // Reads the outer protectedApps list rather than the adapter's items; both are
                    // the same list object passed to the constructor.
                    ResolveInfo ai = protectedApps.get(position);
                    Drawable d = ai.loadIcon(pm);
                    // setCompoundDrawables draws with the drawable's own bounds, so the icon needs
                    // explicit 48 by 48 bounds to be sized.
                    d.setBounds(0, 0, 48, 48);
                    CharSequence s = ai.loadLabel(pm);
                    v.setText(s);

                    if (txtColor != 0) {
                        v.setTextColor(txtColor);
                    } else {
                        // Parses the string behind this resource id with Color.parseColor. If that
                        // throws, the catch skips setCompoundDrawables, so the cell shows its
                        // label without an icon.
                        v.setTextColor(Color.parseColor(getString(R.drawable.background_color)));
                    }

                    v.setCompoundDrawables(null, d, null, null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return tv;
        }

    }

    /**
     * Shows the four-item action dialog for the tapped cell; position is final so the inner
     * listener can still use it when an item is chosen.
     */
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        String[] items = new String[]{getString(R.string.display_app), getString(R.string.unlocked), getString(R.string.set_locked_time), getString(R.string.recover_lock)};
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("").setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The package is read when an item is chosen, from the list as it stands at that
                // moment.
                final String packageName = protectedApps.get(position).activityInfo.packageName;
                switch (which) {
                    // Launch: the static flag is raised first so the lock does not fire for the
                    // app being opened. Then its exact launcher component is started in a new task
                    // and this screen is closed.
                    case 0:
                        //打开应用程序
                        if (protectedApps != null) {
                            // 开启应用程序，将包名设置为true，阻止图案锁。
                            LockPatternUtils.isLockOpenApp = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            ComponentName cn = new ComponentName(packageName, protectedApps.get(position).activityInfo.name);
                            intent.setComponent(cn);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                        break;
                    // Remove protection: deletes the stored row, drops the entry from the list and
                    // rebinds a fresh adapter, then starts LockService so it picks up the changed
                    // list.
                    case 1:
                        pap.delete(packageName);
                        protectedApps.remove(protectedApps.get(position));
                        adapter = new GridItemAdapter(HeiderAppListActivity.this, R.layout.app, protectedApps);
                        gridView.setAdapter(adapter);
                        // 刷新黑名单
                        Intent mIntent = new Intent(HeiderAppListActivity.this, LockService.class);
                        startService(mIntent);
                        break;
                    // Maps the stored interval onto the dialog choices: 300000 ms is five minutes,
                    // 600000 ten and 900000 fifteen. Any other value gives -1, so no choice is
                    // preselected.
                    case 2:
                        // 解锁时间
                        final String[] items = new String[]{getString(R.string.five_minutes), getString(R.string.ten_minutes), getString(R.string.fifteen_minutes)};
                        int intervalTime = pap.getInterval(packageName);
                        int checkedItem = -1;
                        if (intervalTime == 300000) {
                            checkedItem = 0;
                        } else if (intervalTime == 600000) {
                            checkedItem = 1;
                        } else if (intervalTime == 900000) {
                            checkedItem = 2;
                        }
                        AlertDialog.Builder b = new AlertDialog.Builder(HeiderAppListActivity.this);
                        b.setTitle("").setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Each choice writes its interval in milliseconds and closes the
                                // dialog; this which shadows the outer one.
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
                        AlertDialog ad = b.create();
                        ad.show();
                        break;
                    // Restore lock: cancels any pending unlock timer for the package from the
                    // shared map and sets its flag back to 0 at once.
                    case 3:
                        if (LockPatternUtils.timerMap.get(packageName) != null) {
                            LockPatternUtils.timerMap.get(packageName).cancel();
                        }
                        pap.updateFlag(packageName, 0);
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
        AlertDialog ad = b.create();
        ad.show();
    }

    /**
     * Because the activity finishes when stopped, it does not survive being hidden; coming back
     * creates a new instance.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    /**
     * Back is reported as unhandled without calling super, so the default back handling in
     * onKeyDown is not run for that key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
