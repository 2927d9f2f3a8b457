/*
 * Base for list pages shown as tabs inside a ScrollTabHostActivity. On its first start the page
 * registers with the host under the tab index from its intent. It then sends touches on the
 * subclass's gesture view to a detector whose listener is bound to that host.
 */
package com.velviria.common.component;

import android.app.ListActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velviria.common.component.i.Displayable;
import com.velviria.common.component.i.Gesturable;

/**
 * 以ListActivity为Tab标签页面的基类
 */
public abstract class ScrollTabListActivity extends ListActivity implements Displayable, Gesturable {

	protected GestureDetector gestureDetector; // 触摸监听器

	protected ScrollTabHostActivity parent; // 父容器
	/** 在完成gestureDetector初始化后做出同样的处理逻辑 */
	protected View.OnTouchListener contentViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	};
	private boolean onCreated = false; // 是否已经完成初始化

	@Override
	protected void onStart() {
		super.onStart();
		// The flag limits this setup to the first start; without it, each later restart would add
		// the page to the host again.
		if (!onCreated) {
			// 调用父容器Activity对自己进行初始化
			parent = (ScrollTabHostActivity) getParent();
			// When the extra is missing the index is -1, and it is passed to the host unchanged.
			int tabIndex = getIntent().getIntExtra(ScrollTabActivity.EXTRA_TAB_INDEX, -1);
			parent.addChild(tabIndex, this);
			// 设置触摸监听器
			gestureDetector = new GestureDetector(ScrollTabListActivity.this,
					new ScrollTabHostActivity.TabOnGestureListener(parent));
			View gestrueExecutor = getGestureExecutor();
			gestrueExecutor.setOnTouchListener(contentViewTouchListener);
			onCreated = true;
		}
	}
}
