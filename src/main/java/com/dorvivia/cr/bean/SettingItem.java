/*
 * One row of a settings list: a title, an info text, and a flag saying whether the row shows a
 * checkbox. The constructor sets all three, and each can be changed afterwards through its setter.
 */
package com.dorvivia.cr.bean;

public class SettingItem {
	private String itemName;
	private boolean isCheckBox;
	private String itemInfo;
	
	public SettingItem(String itemName, String itemInfo, boolean isCB){
		this.itemName = itemName;
		this.itemInfo = itemInfo;
		this.isCheckBox = isCB;
	}
	
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public boolean isCheckBox() {
		return isCheckBox;
	}
	public void setCheckBox(boolean isCheckBox) {
		this.isCheckBox = isCheckBox;
	}
	public String getItemInfo() {
		return itemInfo;
	}
	public void setItemInfo(String itemInfo) {
		this.itemInfo = itemInfo;
	}
}
