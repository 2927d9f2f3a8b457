/*
 * Parses a comma-separated update reply into an UpdateInfoBean, or returns null when parsing
 * fails.
 */
package com.dorvivia.cr.utils;

import com.dorvivia.cr.bean.UpdateInfoBean;

public class GetUpdateInfo  {
	
	//释放组包后的更新信息
	private UpdateInfoBean updateInfo ;
	
	
	/**
	 * 获取更新信息对象
	 * @param result_comment
	 * @return
	 */
	public UpdateInfoBean getUpInfo(String result_comment){
		String[] result;
		try{
			updateInfo = new UpdateInfoBean ();
			// E.g. "5,1,2,path" gives version "5", update flag "1", type 2 and URL "path". Fields
			// after the fourth are ignored, while null input, fewer than four fields or a
			// non-integer third field all make the method return null.
			result=result_comment.split(",");
			updateInfo.setNewVerCode(result[0]);//新版本号
			updateInfo.setIsUpdate(result[1]);//是否可以更新
			updateInfo.setUpdateType(Integer.valueOf(result[2]));//更新类型
			updateInfo.setTypeURL(result[3]);//更新包下载URL
		}
		catch(Exception ee){
			ee.printStackTrace();
			return null;
		}	
		return updateInfo;
	}
}
