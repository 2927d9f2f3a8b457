package com.dorvivia.cr.utils;

import com.dorvivia.cr.bean.UpdateInfoBean;

public class GetUpdateInfo  {
	
	//释放组包后的更新信息
	private UpdateInfoBean UP ;
	
	
	/**
	 * 获取更新信息对象
	 * @param result_comment
	 * @return
	 */
	public UpdateInfoBean getUpInfo(String result_comment){
		String[] result;
		try{
			UP = new UpdateInfoBean ();
			result=result_comment.split(",");
			UP.setNewVerCode(result[0]);//新版本号
			UP.setIsUpdate(result[1]);//是否可以更新
			UP.setUpdateType(Integer.valueOf(result[2]));//更新类型
			UP.setTypeURL(result[3]);//更新包下载URL
		}
		catch(Exception ee){
			ee.printStackTrace();
			return null;
		}	
		return UP;
	}
}
