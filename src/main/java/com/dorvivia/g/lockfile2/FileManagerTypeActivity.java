/*
 * Scans /sdcard for files whose names contain the extension given in the "fileType" extra;
 * ".flock" mode also matches ".dlock". The user can tick files, then decrypt or unzip a single
 * one, or delete any number. A background thread fills filelist and posts message 1001, and the
 * handler then builds the adapter on the main thread, which also creates checks with one false
 * entry per file. Checkbox clicks keep the per-row checks and the static selectFiles paths in
 * step, and onClick consumes selectFiles and rebuilds checks. Decrypt and unzip each run on their
 * own thread, read the static sPath, and post their result toast back through the handler.
 */
package com.dorvivia.g.lockfile2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.cr.utils.LockUtils;
import com.dorvivia.g.applock2.CommonData;
import com.dorvivia.g.applock2.R;
import com.dorvivia.g.encrypt.CompressZip;
import com.dorvivia.g.encrypt.EncryptDES;
import com.velviria.common.ui.MarqueeTextView;
import com.velviria.common.ui.PopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileManagerTypeActivity extends Activity implements View.OnClickListener{
	
	private PopupMenu popupMenu;
	
	private ListView lv;
	private MarqueeTextView tv;
	/**
	 * Appended to by the scan thread and read by the handler only after message 1001, so the
	 * adapter always gets the finished list.
	 */
	List<File> filelist;
	/**
	 * Stays null until a scan finds at least one file, which is why onStop and onClick check it
	 * before use.
	 */
	mySimpleAdapter sa;

	private Button operateButton;	//“解密”、“解压”button
	private String fileType;	//“.flock”和“.clock”两种类型
	private ProgressBar progressBar;
	
	/**
	 * One flag per row, in filelist order; created by the mySimpleAdapter constructor and replaced
	 * whenever onClick rebuilds it.
	 */
	private List<Boolean> checks;
	/**
	 * Static, so it is shared by every instance of this activity; it is cleared in onStop and
	 * after each button press.
	 */
	private static List<String> selectFiles = 
				new ArrayList<String>();	//存储选中的每个文件的路径
	
	// 1001：文件扫描完成，显示列表；1002：重新设置适配器
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if (msg.what == 1001) {
				// With no matches only a toast is shown, with the title text appended, and no
				// adapter is set, so sa and checks stay null. The progress bar is hidden either
				// way.
				if (filelist.size() <= 0) {
					Toast.makeText(FileManagerTypeActivity.this, 
							getString(R.string.no2) + tv.getText().toString(), Toast.LENGTH_SHORT).show();
				} else {
					sa = new mySimpleAdapter(filelist.size());
					sa.MyAdapter(FileManagerTypeActivity.this, filelist);
					lv.setAdapter(sa);
				}
				progressBar.setVisibility(View.GONE);
			} else if(msg.what == 1002){
				lv.setAdapter(sa);
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onStop() {
		// Clearing the selection and resetting every box to false means the screen comes back with
		// nothing ticked; notifyDataSetChanged redraws the boxes.
		selectFiles.clear();
		if(checks != null && sa != null) {
			Collections.fill(checks, false);
			sa.notifyDataSetChanged();
		}
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_type);
		//@findViewByID:要强制类型转换
		lv = (ListView) findViewById(R.id.ListLv);
		tv = (MarqueeTextView) findViewById(R.id.title_text);
		operateButton = (Button) findViewById(R.id.btn_operate);
		operateButton.setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The animated spinner drawable is used only on SDK levels above ECLAIR.
		if(Integer.parseInt(Build.VERSION.SDK)>Build.VERSION_CODES.ECLAIR)
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_animated_drawable));
		
		Intent intent = getIntent();	//intent：用来获得上一个Activity传递过来的内容
		fileType = intent.getStringExtra("fileType");
		
    	//设置title显示的内容
		if(".flock".equals(fileType)) {
			tv.setText(R.string.yijiami_file);
			operateButton.setText(R.string.decryption);
		}else {
			tv.setText(R.string.yiyasuo_file);
			operateButton.setText(R.string.extract);
		}
		
		filelist = new ArrayList<File>();	//实例化
		
		//要放在sa对象创建之前
		myThread();
		
		initTitleBackButton();
		initMenuBtn();
	}

	/**
	 * button点击事件响应
	 */
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_operate:
			//目前只支持单个文件的操作
			if(selectFiles.size() > 1) {
				Toast.makeText(this, R.string.can_only_operate_single, Toast.LENGTH_SHORT).show();
			}else if(selectFiles.size() == 0){
				Toast.makeText(this, R.string.not_selected, Toast.LENGTH_SHORT).show();
			}else {
				sPath = selectFiles.get(0);
				Log.i("LBK", "fileType```````"+fileType);
				progressStatusUnlock = 0;
				if(".flock".equals(fileType)) {
					decryption();
				}else {
					extract();
				}
			}
			
			// The selection is cleared whatever the outcome, and the refresh below also unticks
			// every row, so the user has to tick files again.
			selectFiles.clear();
			
			break;
		case R.id.btn_delete:
			if(selectFiles.size() != 0) {
				boolean result = true;
				// Each path is removed from filelist (File equality compares paths) and then
				// deleted. Writing deleteFile(file) before && makes every file get deleted even
				// after an earlier failure, while result stays true only if all of them succeeded.
				for(int i = 0;i<selectFiles.size();i++){
					filelist.remove(new File(selectFiles.get(i)));
					File file = new File(selectFiles.get(i));
					result = deleteFile(file) && result;
				}
				if(result) {
					Toast.makeText(this, R.string.SUCCESS_MESSAGE, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.FAIL_MESSAGE, Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(this, R.string.not_selected, Toast.LENGTH_SHORT).show();
			}
			selectFiles.clear();
			break;
		}
		
		//刷新界面（列表尚未创建时跳过）
		if(checks != null && sa != null) {
			checks.clear();//先清空
			checks = new ArrayList<Boolean>(filelist.size());
			for(int i = 0; i < filelist.size(); i++) {
				checks.add(false);
			}
			sa.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onUserInteraction() {
		if(popupMenu != null && popupMenu.isShowing()) {
			popupMenu.close();
		}
		
		super.onUserInteraction();
	}

		/**
		 * Recursive: the children of a directory are deleted first with their results ignored,
		 * then the entry itself. Success means the path no longer exists afterwards, and any
		 * exception, including one from a directory whose listing comes back null, yields false.
		 */
		public boolean deleteFile(File file) {
			boolean result = false;
			try {
				if(file.isDirectory()) {
					File[]  filelist = file.listFiles();
					for(int j=0; j<filelist.length; j++) {
						deleteFile(filelist[j]);
					}
				}else if(file.isFile()) {
					file.delete();
				}
				file.delete();
				result = !file.exists();
			} catch (Exception e) {
			}
			return result;
	}	
			
	private void initTitleBackButton() {
		ImageView backBtn = (ImageView) findViewById(R.id.titleBackBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupMenu != null) {
					popupMenu.close();
				}
				
				// Only finishes this screen, returning to whatever is below it on the stack.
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
	
	/**
	 * Follows the same create, close or re-show states as the hub screen's menu, but with a single
	 * feedback item, so the height is one item height.
	 */
	public void menuOnClick(View v) {
		if(popupMenu == null) {
			int[] anchor = new int[2];
			v.getLocationInWindow(anchor);
			PopupMenu.Builder builder = new PopupMenu.Builder(FileManagerTypeActivity.this);
			Display display = getWindowManager().getDefaultDisplay();
			int width = (int) (display.getWidth() * 0.45);
			int itemHeight = (int) (display.getHeight() * 0.1);
			PopupMenu.PopupMenuDomain[] popupMenuDomains = new PopupMenu.PopupMenuDomain[] {
					new PopupMenu.PopupMenuDomain(0, R.drawable.feedback, getString(R.string.feedback),
							new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									popupMenu.close();
									Context context = v.getContext();
									//send email for feedback
									Intent emailIntent = LockUtils.getFeedbackIntent(context);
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
			int[] anchor = new int[2];
			v.getLocationInWindow(anchor);
			popupMenu.showAtLocation((View) v.getParent(), Gravity.TOP | Gravity.LEFT,
					anchor[0], anchor[1] + v.getHeight());
		}
		
	}

	/**
	 * fileType2 is a field declared further down, but field initializers run at construction, so
	 * it is already ".dlock" when this runs.
	 */
	public void myThread(){
		new Thread(new Runnable() {
				
				public void run() {
				if(".flock".equals(fileType)){ //如果是“.flock”的请求
				
					getAllLockFiles(new File("/sdcard"), fileType, fileType2); //想要获取文件夹下的所有文件，/sdcard/后不用跟文件名
				} else { //请求的是“.clock”
					getAllLockFiles(new File("/sdcard"), fileType, null);
				}
				// Sent only after the whole recursive scan returns, so the handler sees the
				// complete list.
				handler.obtainMessage(1001).sendToTarget();
				}
		}).start();
		}
	
	/**
	 * Depth-first scan; directories whose listing is null are skipped. Matching uses indexOf, a
	 * substring test, so "a.flock.bak" matches ".flock" just as "a.flock" does.
	 */
	public void getAllLockFiles(File root,String fileType,String fileType2){ //可以递归获取SDCard下的所有文件
		File[] files = root.listFiles();
		if(files != null){
			for(File f : files){
				if(f.isDirectory()){
					getAllLockFiles(f, fileType, fileType2);
				}else{
					if(fileType2 != null){ //是“.flock”文件的请求
						if(f.getName().indexOf(fileType) >= 0 || f.getName().indexOf(fileType2) >= 0){
							filelist.add(f);
						}
					}else{ //是“.clock”的文件请求
						if(f.getName().indexOf(fileType) >= 0){
							filelist.add(f);
						}
					}
						
				}
			}
		}
	}
	
	private String fileType2 = ".dlock";
	/**
	 * onClick resets this to 0; each worker loops while it is below 10 and sets it to 11 after one
	 * pass, so the body runs once per start.
	 */
	private int progressStatusUnlock = 0;

	/**
	 *解密文件 
	 */
	public void decryption(){
		// Decrypts the file at sPath into that file's parent directory and shows the returned
		// message as a toast on the main thread. If an exception is thrown, it is printed and no
		// toast appears.
		new Thread(new Runnable() {
				public void run() {
					while(progressStatusUnlock < 10){	//用它控制线程只执行一次
						EncryptDES eDES2 = new EncryptDES();
						String backMessage = null;
						try {
							File zipFile = new File(sPath);
							backMessage = eDES2.decrypt(zipFile.getPath(),
									zipFile.getParent());
							final String message = backMessage;
							handler.post(new Runnable() {	//Toast在主线程显示，本线程随即结束
								public void run() {
									new CommonData().makeToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
								}
							});
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						progressStatusUnlock = 11;	//这里就是简单的把值设为11
					}
				}
		}).start();
	}
	
	/**
	 * Static; it is set on the main thread in onClick before the worker thread that reads it is
	 * started.
	 */
	private static String sPath;
	
	/**
	 *解压文件
	 */
	public void extract(){
		Log.i("LBK", "sPath`````"+sPath);
		Log.i("LBK", "progressStatusUnlock`````"+progressStatusUnlock);
		new Thread(new Runnable() {
				
				public void run() {
				while(progressStatusUnlock < 10){
					new CompressZip();
					try {
						File zipFile = new File(sPath);
						final String backMsg = CompressZip.DoUnzip(zipFile.getPath(),
								zipFile.getParent());
						handler.post(new Runnable() {	//Toast在主线程显示，本线程随即结束
							public void run() {
								new CommonData().makeToast(getApplicationContext(), backMsg, Toast.LENGTH_SHORT);
							}
						});
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					progressStatusUnlock = 11;
				}
				}
		}).start();
	}
	
	
	/**
	 * The constructor fills the outer checks list, and MyAdapter must be called before the adapter
	 * is attached, because getCount and getView read the filelist it stores.
	 */
	class mySimpleAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		private Context context;
		private List<File> filelist;

		/**
		 *初始化所有checkbox为false 
		 */
		public mySimpleAdapter(Integer size) {
			checks = new ArrayList<Boolean>(size);
			for(int i = 0; i < size; i++) {
				checks.add(false);
			}
		}
		
		public void MyAdapter(Context context, List<File> filelists ){
			
			this.filelist = filelists;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return filelist.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the File.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// New rows are inflated and their views cached in a ViewHolder tag; recycled rows
			// reuse the cached views.
			if (convertView == null) {
				mInflater = LayoutInflater.from(context);
				convertView = mInflater.inflate(R.layout.my_listview_item_style, null);
				viewHolder = new ViewHolder();
				viewHolder.text = (TextView) convertView.findViewById(R.id.main_spinnerTarget);
				viewHolder.text2 = (TextView) convertView.findViewById(R.id.main_spinnerTarget_info);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.fileimage);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			//ListView中每个Item上包含了CheckBox控件，因此当用户在ListView中
			//拖动时要保存每个CheckBox的状态，否则划出当前屏幕，就会被重用，状态就会失效
			viewHolder.checBox = (CheckBox) convertView.findViewById(R.id.cb);
			viewHolder.checBox.setChecked(checks.get(position));
			
			// The listener is attached again on every bind so that it captures this row's position
			// rather than the position of the row the view was recycled from.
			viewHolder.checBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					// Ticking adds the path to selectFiles, and unticking removes one occurrence
					// of it.
					String path = filelist.get(position).getPath();
					if(cb.isChecked()) {
						checks.set(position, true);
						selectFiles.add(path);
					} else {
						checks.set(position, false);
						selectFiles.remove(path);
					}
				}
			});
			
			String filename = filelist.get(position).getName();
			viewHolder.text.setText(filename);
			viewHolder.text2.setText(filelist.get(position).getParent());
			
			//自定义的图片
			if (filename.toLowerCase().endsWith(".flock")) {
				viewHolder.icon.setBackgroundResource(R.drawable.lockfile);
			} else if(filename.toLowerCase().endsWith(".dlock")) {
				viewHolder.icon.setBackgroundResource(R.drawable.lockfile);
			}else if(filename.toLowerCase().endsWith(".clock")) {
				viewHolder.icon.setBackgroundResource(R.drawable.clock);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView text;		//文件名
			TextView text2;		//加密文件所在的路径
			ImageView icon;
			CheckBox checBox;
		}
		
	}

}
