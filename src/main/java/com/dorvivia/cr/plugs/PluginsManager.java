/*
 * Fetches the plugin list from a remote service as XML, parses its item elements into PluginBean
 * objects, and reconciles them with the plugin records kept by PluginsContentProvider.
 * loadAllPlugins opens the request through getPluginsInputStream, can first copy the response into
 * last_plugins.xml in the cache directory, and then hands the XML to parseXml2Bean. getCacheXml
 * returns that cached file only on the calendar day it was written. The parsed list feeds
 * getNewPlugins, getUninstallPlugins and createUpgradeNotification. The version sync runs on the
 * caller's thread through sycnPlugins or on a new thread through syncCurrentPlugins; it marks
 * installed plugins updatable or deletes records of packages gone from the device.
 */
package com.dorvivia.cr.plugs;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorvivia.cr.bean.AppPlugin;
import com.dorvivia.cr.bean.PluginBean;
import com.dorvivia.cr.utils.HttpGetConnection;
import com.dorvivia.cr.utils.LogUtils;
import com.dorvivia.cr.utils.UtilsTools;
import com.dorvivia.g.applock2.PluginsActivity;
import com.dorvivia.g.applock2.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PluginsManager {
	private Context context;
	/**
	 * Inserted as a path segment of the request URL built in getPluginsInputStream.
	 */
	private static final String PUBLISH_MODE="tested";
	private static final String TEST_MODE="newwap";
	
	public PluginsManager(Context context){
		this.context=context;
	}
	/**
	 * Returns immediately; the same reconciliation as sycnPlugins runs on a new thread, so the
	 * caller must not rely on the records being updated when this returns.
	 */
	public void syncCurrentPlugins(List<PluginBean> pluginBeans){
		SyncPluginsThread syncThread=new SyncPluginsThread(pluginBeans,context);
		syncThread.start();
		
	}
	/**
	 * Returns null when building or opening the request throws, because the exception is caught
	 * and only printed; callers must check for null.
	 */
	public InputStream getPluginsInputStream(){
		InputStream dataSource=null;
		try{
			HttpGetConnection httpConn=new HttpGetConnection();
			// A Traditional Chinese locale such as zh_TW is reported as tw, and any other locale
			// as its bare language, so en_US becomes en.
			String languageCode=Locale.getDefault().toString().startsWith("zh_TW") ? "tw" : Locale.getDefault().getLanguage();
			
			// For an English locale the payload is 100,0,0,3, since getlanguageCode maps en to 3;
			// the whole string is passed through UtilsTools.encode before it goes into the query.
			String data="100,0,0"+","+getlanguageCode(languageCode);
			String urlData="http://plugins.example/wallpaper/"+PUBLISH_MODE+"/data.php?softid=new_lock_pluginList&channel=lock2_gm_ad&data="+UtilsTools.encode(data.getBytes());
			LogUtils.out(this, "URL="+urlData);
			dataSource=httpConn.getDataSource(urlData);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return dataSource;
	}
	
	/**
	 * Returns null, not an empty list, when no stream could be opened. XML and I/O errors from
	 * parsing or caching propagate to the caller.
	 */
	public List<PluginBean> loadAllPlugins(boolean resetCache) throws XmlPullParserException, IOException{
		List<PluginBean> items=null;
		InputStream is=getPluginsInputStream();
		
		
		if(is!=null){
			String cacheFilePath=null;
			// With resetCache the response is first written to last_plugins.xml, and the items are
			// parsed from that file rather than from the network stream, which the copy has
			// already consumed.
			if(resetCache){
				cacheLastPluginsXml(is);
				cacheFilePath=context.getCacheDir().getAbsolutePath()+File.separatorChar+"last_plugins.xml";
				FileInputStream cacheXMLInput=new FileInputStream(cacheFilePath);
				items=parseXml2Bean(cacheXMLInput);
				cacheXMLInput.close();
			}else{
				items=parseXml2Bean(is);
			}
			is.close();
			
			
			
		}
		
		return items;
	}
	
	/**
	 * Keeps only beans published within the last 24 hours whose package name matches no installed
	 * plugin record.
	 */
	public List<PluginBean> getNewPlugins(List<PluginBean> pluginBeans){
		List<PluginBean> newPlugins=new ArrayList<PluginBean>();
		// 1000*3600*24 is 86,400,000 ms, one day, and stays within int range before it is
		// subtracted from the long clock value.
		long oneDayAgo=System.currentTimeMillis()-1000*3600*24;
		List<AppPlugin> retPlugins=null;
		
		for(PluginBean bean:pluginBeans){
			
			// pubDate is stored in seconds and scaled to milliseconds here; a bean whose pubDate
			// fell back to 0 in parseXml2Bean is always skipped as old.
			long pubDate=bean.getPubDate()*1000;
			if(pubDate<=oneDayAgo){
				continue;
			}
			// The installed records are loaded lazily, once, and only if at least one bean is
			// recent enough to need the check.
			if(retPlugins==null){
				PluginsContentProvider contentProvider=new PluginsContentProvider(context);
				retPlugins=contentProvider.loadAllInstalledPlugins();
			}
			boolean isInstalled=false;
			for(AppPlugin appPlugin:retPlugins){
				String installedPkgName=appPlugin.getPackageName();
				String curPluginPkgName=bean.getPackageName();
				if(curPluginPkgName.equals(installedPkgName)){
					isInstalled=true;
					break;
				}
			}
			if(!isInstalled){
				newPlugins.add(bean);
			}
		}
		
		return newPlugins;
	}
	/**
	 * cache the last plugins.xml
	 * @throws IOException
	 */
	public void cacheLastPluginsXml(InputStream is) throws IOException{
		BufferedReader br=new BufferedReader(new InputStreamReader(is));
		
		String cacheFilePath=context.getCacheDir().getAbsolutePath()+File.separatorChar+"last_plugins.xml";
		FileOutputStream fos=new FileOutputStream(cacheFilePath);
		BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(fos));
		while(true){
			String str=br.readLine();
			if(str==null){
				break;
			}else if("null".equals(str)){
				break;
			}
			writer.write(str);
		}
		writer.flush();
		fos.close();
		writer.close();
	}
	
	/**
	 * Builds one PluginBean per item element. Child tags update the current bean only after an
	 * item start tag has created it, so tags before the first item are ignored.
	 */
	public List<PluginBean> parseXml2Bean(InputStream inputStream) throws XmlPullParserException, IOException{
		List<PluginBean> items=new ArrayList<PluginBean>();
		PluginsContentProvider pluginsProvider=new PluginsContentProvider(context);
		// This uses every stored plugin record, not only installed ones, so a stored status is
		// copied onto the matching parsed bean.
		List<AppPlugin> retPlugins=pluginsProvider.loadAllPlugins();
		
		XmlPullParserFactory xmlPullFactory=XmlPullParserFactory.newInstance();
		XmlPullParser parser=xmlPullFactory.newPullParser();
		
		parser.setInput(inputStream, "UTF-8");
		PluginBean bean=null;
		int type=parser.getEventType();
		String nodeName;
        // nextText leaves the parser on the END_TAG of the element it read, so the parser.next
        // call at the bottom of the loop resumes after that element.
        while (true) {
            if (type!=XmlPullParser.END_DOCUMENT) {
            	nodeName=parser.getName();
            } else {
                break;
            }

            switch (type) {
            case XmlPullParser.START_TAG:
                if ("item".equals(nodeName)) {
                    bean = new PluginBean();
                }
                if ("title".equals(nodeName)&&bean!=null) {
                    bean.setAppName(parser.nextText());
                }

                if ("link".equals(nodeName)&&bean!=null) {
                    bean.setDetailLink(parser.nextText());
                }

                if ("icon".equals(nodeName)&&bean!=null) {
                    bean.setIconAddress(parser.nextText());
                }
                if ("category2".equals(nodeName)&&bean!=null) {
                    try{
                    	// Text that does not parse as an integer falls back to category 1;
                    	// versionCode falls back to 1, weight to 0 and pubDate to 0 in the same
                    	// way.
                    	bean.setCategory(Integer.parseInt(parser.nextText()));
                    }catch(Exception e){
                    	bean.setCategory(1);
                    }
                    
                }
                if ("versionCode".equals(nodeName)&&bean!=null) {
                	try{
                		bean.setVersionCode(Integer.parseInt(parser.nextText()));
                	}catch(Exception e){
                		bean.setVersionCode(1);
                	}
                }

                if ("versionName".equals(nodeName)&&bean!=null) {
                    bean.setVersionName(parser.nextText());
                }
                if ("packageName".equals(nodeName)&&bean!=null) {
                    bean.setPackageName(parser.nextText());
                }

                if ("packageUrl".equals(nodeName)&&bean!=null) {
                    bean.setApkAddress(parser.nextText());
                }
                if ("weight".equals(nodeName)&&bean!=null) {
                    try{
                    	bean.setWeight(Integer.parseInt(parser.nextText()));
                    }catch(Exception e){
                    	 bean.setWeight(0);
                    }
                    
                }

                if ("pubDate".equals(nodeName)&&bean!=null) {
                    try{
                    	bean.setPubDate(Long.parseLong(parser.nextText()));
                    }catch(Exception e){
                    	bean.setPubDate(0);
                    }
                }
                break;
            case XmlPullParser.END_TAG:
            	if("item".equals(nodeName)){
            		// At the end of an item, its status is taken from the first stored record with
            		// the same package name, and the bean is then added to the result.
            		String palCachePkgName=bean.getPackageName();
            		
            		for(AppPlugin phoneExistsPlugin:retPlugins){
            			String phoneExistsPkgName=phoneExistsPlugin.getPackageName();
            			if(palCachePkgName.equals(phoneExistsPkgName)){
            				bean.setStatus(phoneExistsPlugin.getStatus());
            				break;
            			}
            		}
            		items.add(bean);
            	}
            	break;
            }
            type=parser.next();
        }
        
        return items;
	}
	
	/**
	 * @param allPlugins  在线的插件集合
	 */
	public List<PluginBean> getUninstallPlugins(List<PluginBean> allPlugins){
		PluginsContentProvider pluginsProvider=new PluginsContentProvider(context);
		List<AppPlugin> retPlugins=pluginsProvider.loadAllInstalledPlugins();
		List<PluginBean> uninstallPlugs=new ArrayList<PluginBean>();
		for(PluginBean bean:allPlugins){
			boolean isInstalled=false;
			String newPkgName=bean.getPackageName();
			for(AppPlugin retPlugin:retPlugins){
				String retPkgName=retPlugin.getPackageName();
				if(retPkgName.equals(newPkgName)){
					isInstalled=true;
					break;
				}
			}
			if(!isInstalled){
				uninstallPlugs.add(bean);
			}	
		}
		return uninstallPlugs;
	}
	
	public File getCacheXml(){
		String cacheFilePath=context.getCacheDir().getAbsolutePath()+File.separatorChar+"last_plugins.xml";
		File cacheFile=new File(cacheFilePath);
		
		
		// A file that is missing or unreadable also yields null, so callers treat it the same as a
		// stale cache.
		if(cacheFile.exists()&& cacheFile.canRead()){
			// the cached plugin list is used only on the day it was written
			long lastModifiedTime=cacheFile.lastModified();
			
			Calendar lastModifiedCalendar= Calendar.getInstance();
			lastModifiedCalendar.setTimeInMillis(lastModifiedTime);
			
			Calendar nowCalendar=Calendar.getInstance();
			nowCalendar.setTimeInMillis(System.currentTimeMillis());
			
			int day1=lastModifiedCalendar.get(Calendar.DAY_OF_YEAR);
			int day2=nowCalendar.get(Calendar.DAY_OF_YEAR);
			
			// Both day of year and year must match in the default time zone. A file written at
			// 23:50 and checked at 00:10 the next day returns null.
			boolean isModifiedToday=day1==day2&&lastModifiedCalendar.get(Calendar.YEAR)==nowCalendar.get(Calendar.YEAR);
			if(isModifiedToday){
				return cacheFile;
			}else{
				return null;
			}
			
		}else{
			return null;
		}
	}
	
	/**
	 * Returns null when there are no updatable records and no uninstalled online plugins.
	 * Otherwise the text lists only the non-zero counts; with 2 updatable and 3 uninstalled it
	 * reads as the update_info2 text, then [2] and update_info3, then &, then [3] and
	 * update_info4.
	 */
	public Notification createUpgradeNotification(Context context,List<PluginBean> allPlugins){
		Notification notification=null;
		PluginsContentProvider pluginsProvider=new PluginsContentProvider(context);
		int updatablePlugsCount=pluginsProvider.loadAllUpdatablePlugsCount();
		List<PluginBean> uninstallPlugins=getUninstallPlugins(allPlugins);
		int uninstallPluginsCount=uninstallPlugins.size();
		if(updatablePlugsCount<=0&&uninstallPluginsCount<=0){
			return null;
		}
		StringBuilder notifyContent=new StringBuilder();
		notifyContent.append(context.getString(R.string.update_info2));
		if(updatablePlugsCount>0){
			notifyContent.append(" [").append(updatablePlugsCount).append("] ").append(context.getString(R.string.update_info3));
		}
		if(uninstallPluginsCount>0){
			if(updatablePlugsCount>0){
				notifyContent.append(" &");
			}
			notifyContent.append(" [").append(uninstallPluginsCount).append("] ").append(context.getString(R.string.update_info4));
		}
		
		notification=new Notification(R.drawable.menu_updata,context.getString(R.string.app_name),System.currentTimeMillis());
		// Setting flags this way replaces any earlier flags, leaving only auto-cancel, so tapping
		// the notification dismisses it.
		notification.flags=Notification.FLAG_AUTO_CANCEL;
		Intent notifyIntent=new Intent();
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		notifyIntent.putExtra("start_from", 1);
		notifyIntent.setClass(context, PluginsActivity.class);
		// FLAG_UPDATE_CURRENT with request code 0 means a pending intent that already exists for
		// this activity gets its extras replaced, so start_from stays 1.
		PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(context,context.getString(R.string.update_info1),notifyContent.toString(),pendingIntent);
		return notification;
	}
	/**
	 * For each installed plugin record, matches the server beans by package name and asks
	 * PackageManager for the installed version. A package missing from the device has its record
	 * deleted and is skipped. If the server versionCode is higher, the record is marked updatable
	 * with the new version, category and the URL-decoded download address.
	 */
	public void sycnPlugins(List<PluginBean> pluginBeans){
		
		PluginsContentProvider plugsContentProvider=new PluginsContentProvider(context);
		PackageManager pm=null;
		List<AppPlugin> myAppPlugins=plugsContentProvider.loadAllInstalledPlugins();
		
		for(AppPlugin myAppPlugin:myAppPlugins){
			String pkgName=myAppPlugin.getPackageName();
			int id=myAppPlugin.getId();
			
			for(PluginBean bean:pluginBeans){
				String sycnPkgName=bean.getPackageName();
				if(pkgName.equals(sycnPkgName)){
					PackageInfo info=null;
					try{
						// The PackageManager is fetched once, on the first package name that
						// matches a bean.
						if(pm==null){
							pm=context.getPackageManager();
						}
						info=pm.getPackageInfo(pkgName, 0);
					}catch(PackageManager.NameNotFoundException e){
						e.printStackTrace();
						plugsContentProvider.deletePlugin(id);
					}
					if(info==null){
						continue;
					}
					int localVerCode=info.versionCode;
					int serviceVerCode=bean.getVersionCode();
					if(serviceVerCode>localVerCode){
						plugsContentProvider.modifyPlugs(id, bean.getCategory(), PluginsContentProvider.INT_INVALID_VALUE, serviceVerCode, URLDecoder.decode(bean.getApkAddress()), PluginsContentProvider.PlugsDataBaseHelper.PLUGS_UPDATABLE_ENABLE, PluginsContentProvider.INT_INVALID_VALUE, PluginsContentProvider.INT_INVALID_VALUE);
					}
					
				}
			}
		}
	}
	
	
	/**
	 * Maps zh to 1, tw to 2, en to 3 and ja to 4 after trimming; any other language also maps to
	 * 3.
	 */
	private int getlanguageCode(String language){
		return language.trim().equals("zh") ? 1 : language.trim().equals("ja") ? 4 : language
				.trim().equals("tw") ? 2 : language.trim().equals("en") ? 3 : 3;
	}
	
	
	
	/**
	 * Runs the same reconciliation as sycnPlugins with its own copies of the bean list and
	 * context, so syncCurrentPlugins can do the work without blocking its caller.
	 */
	private class SyncPluginsThread extends Thread{
		private List<PluginBean> pluginBeans;
		private Context context;
		public SyncPluginsThread(List<PluginBean> pluginBeans,Context context){
			this.pluginBeans=pluginBeans;
			this.context=context;
		}
		public void run(){
			PluginsContentProvider plugsContentProvider=new PluginsContentProvider(context);
			PackageManager pm=null;
			List<AppPlugin> myAppPlugins=plugsContentProvider.loadAllInstalledPlugins();
			
			for(AppPlugin myAppPlugin:myAppPlugins){
				String pkgName=myAppPlugin.getPackageName();
				int id=myAppPlugin.getId();
				
				for(PluginBean bean:pluginBeans){
					String sycnPkgName=bean.getPackageName();
					if(pkgName.equals(sycnPkgName)){
						PackageInfo info=null;
						try{
							if(pm==null){
								pm=context.getPackageManager();
							}
							info=pm.getPackageInfo(pkgName, 0);
						}catch(PackageManager.NameNotFoundException e){
							e.printStackTrace();
							plugsContentProvider.deletePlugin(id);
						}
						if(info==null){
							continue;
						}
						int localVerCode=info.versionCode;
						int serviceVerCode=bean.getVersionCode();
						if(serviceVerCode>localVerCode){
							plugsContentProvider.modifyPlugs(id, bean.getCategory(), PluginsContentProvider.INT_INVALID_VALUE, serviceVerCode, URLDecoder.decode(bean.getApkAddress()), PluginsContentProvider.PlugsDataBaseHelper.PLUGS_UPDATABLE_ENABLE, PluginsContentProvider.INT_INVALID_VALUE, PluginsContentProvider.INT_INVALID_VALUE);
						}
						
					}
				}
			}
		}
	}
}
