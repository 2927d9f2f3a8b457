/*
 * Base for an activity shown as one tab inside a ScrollTabHostActivity. On its first start it
 * registers with the host under the tab index from its intent and routes touches on its gesture
 * view to a detector that swipes the host between tabs; it can also keep the host from finishing
 * on its next stop.
 */
package com.velviria.common.component;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velviria.common.component.i.Displayable;
import com.velviria.common.component.i.Gesturable;

/**
 * Tab标签页面的基类
 */
public abstract class ScrollTabActivity extends Activity implements Displayable, Gesturable {
	/* 存放标签的序号，用于将序号传递给Tab子页面Intent */
	public static final String EXTRA_TAB_INDEX = "tab_index";

	
	protected GestureDetector gestureDetector; // 触摸监听器
	
	protected ScrollTabHostActivity parent; // 父容器
	/** 在完成gestureDetector初始化后做出同样的处理逻辑 */
	protected View.OnTouchListener contentViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// gestureDetector is created in onStart before this listener is attached, so it is set
			// whenever a touch arrives here.
			return gestureDetector.onTouchEvent(event);
		}
	};
	private boolean onCreated = false; // 是否已经完成初始化
	
	@Override
	protected void onStart() {
		super.onStart();
		if (!onCreated) {
			// 调用父容器Activity对自己进行初始化
			parent = (ScrollTabHostActivity) getParent();
			// The host puts this index into the intent before starting the tab; -1 is the value
			// when the extra is absent.
			int tabIndex = getIntent().getIntExtra(EXTRA_TAB_INDEX, -1);
			parent.addChild(tabIndex, this);
			// 设置触摸监听器
			gestureDetector = new GestureDetector(ScrollTabActivity.this,
					new ScrollTabHostActivity.TabOnGestureListener(parent));
			View gestrueExecutor = getGestureExecutor();
			gestrueExecutor.setOnTouchListener(contentViewTouchListener);
			onCreated = true;
		}
	}
	
	/**
	 * 标记不关闭父容器
	 */
	protected void onStopNotFinish() {
		ScrollTabHostActivity father = (ScrollTabHostActivity) getParent();
		// The host resets this flag to true after skipping one finish, so it has to be cleared
		// again before each stop that should keep the host alive.
		father.onStopFinish = false;
	}
	
}
