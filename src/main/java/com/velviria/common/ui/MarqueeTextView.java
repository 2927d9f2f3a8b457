/*
 * Always reports itself as focused, because TextView runs its marquee scrolling only on focused or
 * selected views.
 */
package com.velviria.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 标题文字过长时滚动显示（始终认为自己获得焦点）
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
