/*
 * Downloads an upgrade package into the SD card's lock folder and shows its progress. onCreate
 * reads the network flag and the stored download URL and file name from preferences, then starts a
 * SiteFileFetch whose messages arrive on handler_msg. Case 2 of that handler passes the finished
 * file to openFile, which removes its .info record and launches it by MIME type. The cancel dialog
 * stops the download through the same fileFetch field, so that field must be set before either
 * path runs.
 */
package com.dorvivia.cr.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.cr.bean.SiteInfoBean;
import com.dorvivia.cr.utils.GetMobileInfo;
import com.dorvivia.cr.utils.SiteFileFetch;
import com.dorvivia.cr.utils.URLManage;
import com.dorvivia.g.applock2.MainActivity;
import com.dorvivia.g.applock2.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ResumeDown extends Activity {
    /**
     * Goes into RequestEncode_str as its second '#'-separated field.
     */
    private static final String appId = "1";
    /* 进度条与通知UI刷新的handler和msg常量 */
    private ProgressBar pb;
    private TextView tv;
    
    private int downLoadFileSize;
    private int fileSize;
    private SiteFileFetch fileFetch;
    private TextView tx1;
    private Button pButton;
    private boolean  isCmwap;
    private byte[] decode_str;
    private Thread thread;
    private Runnable r;
    
    
    private String RequestEncode_str="";//证书下载信息组包
    private String localPhoneType="";
    private String IMEI="";
    private URLManage urlManage;
    private String[] result;
    private File sdFile = Environment.getExternalStorageDirectory();// 获取SD卡
    /**
     * SD root with a trailing slash; joined with Dow_Folder it forms the download directory given
     * to SiteInfoBean and rebuilt for the finished file.
     */
    private String sd_path = sdFile.getPath() + '/';// 参数：SD卡路径，SD卡目录
    private String Dow_Folder="/lock/";
    private File downFile;
    String filename;
	private String UserId="";
	
    int nFileLength; 
    private boolean flag=true;
    private boolean status=true;
    private String result_comment =null;
    private String show_comment =null;
    private boolean isfirst=true;
    private String VersionName ="";//获取本机版本
    private String DownLoadState="";//下载标记
    private String fileName="";//APK、证书名字
    private SharedPreferences data;
    private String DownLoadPath="";//APK、证书下载存放路径
    private DataOutputStream output;
    private FileOutputStream fos;
    
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		pb = (ProgressBar) findViewById(R.id.down_pb);
    	tv = (TextView) findViewById(R.id.down_tv);
    	TextView view = (TextView)findViewById(R.id.msg1);
    	
        urlManage = new URLManage();	
		SharedPreferences userInfo = getSharedPreferences("UserInfo",
				MODE_PRIVATE);
		// CheckNet.checkNetState writes this flag into the same UserInfo preferences; when it is
		// true the activity shows a toast, returns to MainActivity and finishes before any
		// download starts.
		isCmwap = userInfo.getBoolean("isCmwap", false);
		UserId=userInfo.getString("UserId","");
		GetMobileInfo mobileInfo=new GetMobileInfo(ResumeDown.this);
		localPhoneType=mobileInfo.GetMODEL();//获取型号
		IMEI=mobileInfo.GetIMEI();//获取IMEI
		//过滤Cmwap网络
		if(isCmwap){
			Toast.makeText(ResumeDown.this, R.string.cmwap_down_error,Toast.LENGTH_LONG).show();
			Intent in = new Intent(ResumeDown.this,MainActivity.class);
			startActivity(in);						
			finish();
			return;
		}
		
		// getVersionName gives null when the package lookup fails, and string concatenation then
		// writes "null" into the request. The request joins user id, appId, model, version and
		// IMEI with '#', e.g. "u1#1#ModelX#2.0#12345".
		VersionName=getVersionName(ResumeDown.this);
		//更新包信息
		
        RequestEncode_str=UserId+"#"+appId+"#"+ localPhoneType+"#"+VersionName+"#"+IMEI;
        
        data = getSharedPreferences("UpgradeDataXML", MODE_PRIVATE);
        // An empty default leaves the URL and the file name as "", and these values still reach
        // the SiteInfoBean below.
        DownLoadPath=data.getString("updateURL", "");
        fileName=data.getString("fileName", "");
        if(!DownLoadPath.equals("")){
        	
        }
        
		data = getSharedPreferences("UpgradeDataXML", MODE_PRIVATE);//检测本机证书信息
		DownLoadState=data.getString("DownLoadState","");
		
		/**退出进度条*/
        Button blackToMain = (Button) findViewById(R.id.blackToMain);
        // Starts MainActivity without calling finish() or stopping fileFetch, so this activity and
        // its download stay alive behind the main page.
        blackToMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(ResumeDown.this, R.string.download_toast_text,Toast.LENGTH_LONG).show();
				Intent i = new Intent(ResumeDown.this, MainActivity.class);   //直接进入主页面
				startActivity(i);
            }
        });
        
        Button cancelButton = (Button) findViewById(R.id.cancel);
    	cancelButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {

    			AlertDialog cancelDialog = new AlertDialog.Builder(ResumeDown.this).create();
    				cancelDialog.setMessage(getResources().getString(R.string.download_canncel));
    				cancelDialog.setButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {

    					public void onClick(DialogInterface dialog, int which) {
    						// Stops the fetch and clears the bar before finishing; the negative
    						// button below does nothing, so the download keeps running.
    						flag=false;
    						fileFetch.siteStop();
    						pb.setProgress(0);
    						finish();
    					}

    				});
    				
    				cancelDialog.setButton2(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {

    					public void onClick(DialogInterface dialog, int which) {

    					}

    				});
    				cancelDialog.show();

    		  	}
    			});
            
            
    	try {
        	// An exception from building or starting the fetch is only printed, so no progress
        	// messages follow and fileFetch may stay null.
        	SiteInfoBean bean = new SiteInfoBean(DownLoadPath, sd_path+Dow_Folder, 
        			fileName, 5);
			fileFetch = new SiteFileFetch(handler_msg, bean);
			fileFetch.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
        
    /**
     * Fallback bar maximum used when fileSize is found negative.
     */
    private int defaultFileSize=1394606;
    /**
     * 获取更新后的消息对象，根据消息更新UI
     */
    private Handler handler = new Handler();
    private Handler handler_msg = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		// This check reads the size stored by an earlier message, before case 0 refreshes it;
    		// a negative value is replaced by defaultFileSize and an error toast is shown.
    		if(fileSize<0){
    			fileSize=defaultFileSize;
    			Toast.makeText(ResumeDown.this, getResources().getString(
						R.string.download_error),
						Toast.LENGTH_LONG).show();
    		}
    		
    		if(!Thread.currentThread().isInterrupted()){
    			switch (msg.what) {
    			// Case 0 has no break: after setting the bar maximum from the fetched size it
    			// falls into case 1, so the first progress is drawn at once.
    			case 0:
    				fileSize = (int) fileFetch.getFileSize();
    				pb.setMax(fileSize);
    				// 继续更新进度
    			case 1:
    				/*更新进度并更新数字*/
    				downLoadFileSize = fileFetch.downSize;
    				// Sizes are shown in whole kilobytes by integer division, e.g. 1394606 / 1024
    				// = 1361KB.
    				pb
    				.setProgress(downLoadFileSize);
    				tv
    				.setText(getResources().getString(
    								R.string.max_size)
    								+ fileSize / 1024
    								+ "KB，"
    								+ getResources().getString(
    										R.string.now_downloading)
    										+ downLoadFileSize / 1024 + "KB");
    				break;
    			case 2:
    				Toast.makeText(ResumeDown.this, getResources().getString(
    	    				R.string.download_success),
    						Toast.LENGTH_LONG).show();
    				// Built from the same folder and name that were given to SiteInfoBean.
    				File downFile=new File(
    						sd_path + Dow_Folder + 
    						fileName);
    				openFile(downFile);
    				break;
    			case -1:
    				// The error text arrives in the message's Bundle under the key "error".
    				String error = msg.getData().getString("error");
    				Toast.makeText(ResumeDown.this, error,Toast.LENGTH_LONG).show();
    				break;
    			}
    		}
    		super.handleMessage(msg);
    	}
    };

    
	/**
	 * 删除下载记录文件(.info)
	 */
	private void delFile(File file) {
		if(file != null) {
			try {
				// The record sits beside the download with ".info" appended, e.g. app.apk gives
				// app.apk.info; a false result from delete() is not reported.
				String sNewFile = file.getPath() + ".info";
				File infoFile = new File(sNewFile);
				infoFile.delete();			
			} catch(Exception e) { e.printStackTrace(); }
		}	
	}
	
    
    
    /**
	 * 删除下载记录文件
	 * 并打开已下载的文件
	 */
	private void openFile(File f) {
		delFile(f);
		Intent intent = new Intent();
		// The intent carries only the file URI and its MIME type, and finish() then closes this
		// screen once the file has been handed off.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
		finish();			
	}
	
	   //判断文件MiMeType类型 
	   private String getMIMEType(File f) 
	   { 
	    String type=""; 
	    // The extension is the text after the last dot, lower-cased; with no dot lastIndexOf gives
	    // -1, so the whole name is used and falls to "*".
	    String fName=f.getName(); 
	    /* 取得扩展名 */ 
	    String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase(); 
	     
	     /* 依扩展名的类型决定MimeType */ 
	    if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")|| 
	      end.equals("xmf")||end.equals("ogg")||end.equals("wav")){ 
	      type="audio";
	    }
	    else if(end.equals("3gp")||end.equals("mp4")){ 
	      type="video"; 
	     } 
	     else if(end.equals("jpg")||end.equals("gif")||end.equals("png")|| 
	       end.equals("jpeg")||end.equals("bmp")){ 
	      type="image"; 
	    } 
	    else if(end.equals("apk")){ 
	      type="application/vnd.android.package-archive";
	    } 
	    else{ 
	         type="*"; 
	    } 
	     
	    /* 非APK文件使用通配子类型 */ 
	    if(!end.equals("apk")) type+="/*"; 
	    return type; 
	    } 
	   /**
	     * 获得app版本号
	     * @param ac
	     * @return
	     */
	    public String getVersionName(Activity ac){
	    	// Returns null, not an empty string, when NameNotFoundException is caught.
	    	String s = null;
	    	try {
				 PackageInfo pinfo = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0);
				 s=pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			return s;
	    }
}
