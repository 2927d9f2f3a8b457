package com.velviria.common.component.i;

import android.view.View;

/**
 * 标签页面：提供接收滑动手势的View，在其上滑动即可切换标签
 */
public interface Gesturable {

	/**
	 * @return 接收滑动手势的View
	 */
	View getGestureExecutor();
}
