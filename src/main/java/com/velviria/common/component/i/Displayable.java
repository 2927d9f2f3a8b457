package com.velviria.common.component.i;

/**
 * 标签页面：在所在标签被显示时刷新自己的数据
 */
public interface Displayable {

	/**
	 * 标签容器显示本页面时调用
	 */
	void onDisplayed();
}
