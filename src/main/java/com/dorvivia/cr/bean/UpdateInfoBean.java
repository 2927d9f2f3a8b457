/*
 * Holds the parsed reply of an upgrade check. UpdateVersion reads only the last character of
 * IsUpdate: "2" means no update is needed and "1" means an update is offered. UpdateType chooses
 * how TypeURL is opened: type 1 starts a resumable download, and types 2 and 3 open the URL with a
 * view intent.
 */
package com.dorvivia.cr.bean;

public class UpdateInfoBean {
	private String newVerCode;
	private String IsUpdate;
	private int UpdateType;
	private String TypeURL;

	public UpdateInfoBean(){};
	  public UpdateInfoBean(String newVerCode, String isUpdate, int updateType, String typeURL ){
		 this.newVerCode = newVerCode;
		 this.IsUpdate = isUpdate;
		 this.UpdateType = updateType;
		 this.TypeURL = typeURL;
	 };
	
	 public String getNewVerCode() {
		return newVerCode;
	}

	public void setNewVerCode(String newVerCode) {
		this.newVerCode = newVerCode;
	}

	public String getIsUpdate() {
		return IsUpdate;
	}

	public void setIsUpdate(String isUpdate) {
		IsUpdate = isUpdate;
	}

	public int getUpdateType() {
		return UpdateType;
	}

	public void setUpdateType(int updateType) {
		UpdateType = updateType;
	}

	public String getTypeURL() {
		return TypeURL;
	}

	public void setTypeURL(String typeURL) {
		TypeURL = typeURL;
	}
}
