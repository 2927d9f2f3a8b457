/*
 * Builds and shows a vertical popup of rows, each with an icon and a title. Builder lays out one
 * row per PopupMenuDomain, puts dividers between rows and wraps the layout in a PopupMenu of the
 * given size. Showing plays the in animation. close plays the out animation and posts a dismiss
 * for when it ends, and a new show cancels any dismiss still pending.
 */
package com.velviria.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvivia.g.applock2.R;

/**
 * 标题栏的弹出菜单，每个菜单项由图标和文字组成
 */
public class PopupMenu extends PopupWindow {

	/**
	 * 菜单内容
	 */
	private LinearLayout menuView;

	private Animation menuIn, menuOut;

	private Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	private PopupMenu(Context context, LinearLayout menuView, int width, int height) {
		super(menuView, width, height);
		this.menuView = menuView;
		menuIn = AnimationUtils.loadAnimation(context, R.anim.menu_in);
		menuOut = AnimationUtils.loadAnimation(context, R.anim.menu_out);
		// 点击菜单外部时关闭菜单
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Cancels a dismiss queued by an earlier close; otherwise it would fire and hide the menu
		// just shown.
		menuView.removeCallbacks(dismissTask);
		super.showAtLocation(parent, gravity, x, y);
		menuView.startAnimation(menuIn);
	}

	/**
	 * 播放收起动画后关闭菜单
	 */
	public void close() {
		// Closing a menu that is not showing does nothing and queues no dismiss.
		if (isShowing()) {
			menuView.startAnimation(menuOut);
			// The dismiss waits for the animation's duration so the out animation can play to the
			// end before the window goes.
			menuView.postDelayed(dismissTask, menuOut.getDuration());
		}
	}

	/**
	 * 菜单项的定义
	 */
	public static class PopupMenuDomain {
		/** 菜单项的序号 */
		int index;

		/** 图标 */
		int iconId;

		/** 文字 */
		String title;

		/** 点击菜单项的监听 */
		View.OnClickListener onClickListener;

		public PopupMenuDomain(int index, int iconId, String title,
				View.OnClickListener onClickListener) {
			this.index = index;
			this.iconId = iconId;
			this.title = title;
			this.onClickListener = onClickListener;
		}
	}

	/**
	 * 创建PopupMenu
	 */
	public static class Builder {
		private Context context;

		private int width;

		private int height;

		/**
		 * Only element 0, the x coordinate, is read, and null falls back to left alignment.
		 */
		private int[] locationInWindow;

		private PopupMenuDomain[] popupMenuDomains;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setHeight(int height) {
			this.height = height;
			return this;
		}

		/**
		 * @param locationInWindow 菜单按钮在窗口中的位置，菜单从该位置展开
		 */
		public Builder setLocationInWindow(int[] locationInWindow) {
			this.locationInWindow = locationInWindow;
			return this;
		}

		public Builder setPopupMenuDomains(PopupMenuDomain[] popupMenuDomains) {
			this.popupMenuDomains = popupMenuDomains;
			return this;
		}

		public PopupMenu create() {
			LinearLayout menuView = new LinearLayout(context);
			menuView.setOrientation(LinearLayout.VERTICAL);
			menuView.setBackgroundResource(R.drawable.popup_full);
			// 菜单按钮在屏幕右半边时菜单项靠右对齐，否则靠左
			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			int itemGravity = Gravity.CENTER_VERTICAL;
			// Example: on a 480-pixel screen, a button at x 300 is past 240, so the rows align
			// right.
			if (locationInWindow != null && locationInWindow[0] > screenWidth / 2) {
				itemGravity |= Gravity.RIGHT;
			} else {
				itemGravity |= Gravity.LEFT;
			}
			// Integer division splits the height evenly; an empty domain array throws
			// ArithmeticException here. Example: height 200 over 3 items gives rows of 66, and
			// with two 1-pixel dividers they fill 200.
			int itemHeight = height / popupMenuDomains.length;
			for (int i = 0; i < popupMenuDomains.length; i++) {
				PopupMenuDomain domain = popupMenuDomains[i];
				// Dividers go only between rows, so n items get n - 1 of them.
				if (i > 0) {
					ImageView divider = new ImageView(context);
					divider.setImageResource(R.drawable.popup_divider);
					divider.setScaleType(ImageView.ScaleType.FIT_XY);
					menuView.addView(divider, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, 1));
				}
				LinearLayout item = new LinearLayout(context);
				item.setOrientation(LinearLayout.HORIZONTAL);
				item.setGravity(itemGravity);
				item.setPadding(10, 0, 10, 0);
				item.setBackgroundResource(R.drawable.popup_menu_item_status);
				item.setClickable(true);
				// The whole row takes the click, not only the icon or the title.
				item.setOnClickListener(domain.onClickListener);

				ImageView icon = new ImageView(context);
				icon.setImageResource(domain.iconId);
				item.addView(icon, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				TextView title = new TextView(context);
				title.setText(domain.title);
				title.setTextColor(Color.WHITE);
				title.setPadding(10, 0, 0, 0);
				title.setSingleLine(true);
				item.addView(title, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				menuView.addView(item, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, itemHeight));
			}
			// The builder's width and height size the window; either one is 0 if its setter was
			// never called.
			return new PopupMenu(context, menuView, width, height);
		}
	}
}
