/*
 * Hosts a tab strip, a sliding indicator, page dots and a ViewAnimator of tab contents in one
 * activity group. Subclasses supply tab definitions through initTabDomain and plain views through
 * getTabView; onStart builds the strip once and then shows the starting tab. A tab click or
 * horizontal fling goes through scrollTo for the indicator and displayTabContent for the content,
 * then curDisplayIndex is updated. Content is created lazily, either as a child activity started
 * by LocalActivityManager that registers back through addChild, or as a supplied view; onStop
 * finishes all children and the host unless a child cleared onStopFinish.
 */
package com.velviria.common.component;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorvivia.g.applock2.R;
import com.velviria.common.component.i.Displayable;

/**
 * 在ActivtyGroup的基础上加上Tab标签，页面整体有Tab标签及内容两部分组成。
 */
public abstract class ScrollTabHostActivity extends ActivityGroup {
	/**
	 * 默认打开的tab index
	 */
	public static final String EXTRA_DISPLAY_WHICH = "display_which";
	
	/**
	 * 标签imageView所在的TabHost
	 */
	protected RelativeLayout tabhost;

	/**
	 * 标签所在的目的imageView
	 */
	protected ImageView selectedIcon;

	/**
	 * tab标签
	 */
	protected LinearLayout tabs;

	/**
	 * tab标签内容
	 */
	protected ViewAnimator tabcontent;

	/**
	 * 页面指示标志
	 */
	protected LinearLayout pageFlags;

	/**
	 * 滚动动画持续时间
	 */
	protected int defaultAnimDuration = 300;

	/**
	 * 当前显示的标签索引
	 */
	protected int curDisplayIndex;

	/**
	 * Pixel width of every tab except the last, also used as the indicator width and as the step
	 * for indicator translations.
	 */
	private int tabWidth;

	/**
	 * 标签内容切换动画
	 */
	protected Animation fadeLeftIn, fadeRightIn, fadeLeftOut, fadeRightOut;

	/**
	 * 标签的定义
	 */
	protected TabDomain[] tabDomains;

	/**
	 * One listener shared by all indicator animations; its curIndex names the tab whose text turns
	 * white when a move starts.
	 */
	private ScrollFlagImageAnimListener transAnimListener;

	/**
	 * Indexed by tab position and filled by child activities through addChild; slots stay null for
	 * view-based tabs.
	 */
	protected Activity[] childs;

	private boolean onCreated = false; // 是否已经完成初始化

	/**
	 * 是否需要销毁
	 */
	protected boolean onStopFinish = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting index has to be within the tab count, since onStart indexes tabDomains with
		// it.
		curDisplayIndex = getIntent().getIntExtra(EXTRA_DISPLAY_WHICH, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!onCreated) {
			findAllView();
			initTabs();
			onCreated = true;
		}
		// Runs on every start, not only the first, so the indicator slides in again each time the
		// activity starts.
		displayDefaultTab(tabDomains[curDisplayIndex]);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 若需要销毁
		if (onStopFinish) {
			// 销毁所有子Activty
			for (Activity activity : childs) {
				if (activity != null) {
					activity.finish();
				}
			}
			// The host finishes itself right after its children, so the array is dropped here.
			childs = null;
			// 结束整个页面
			this.finish();
		} else {
			// A keep-alive set by a child's onStopNotFinish covers only this one stop.
			onStopFinish = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager wm = getWindowManager();
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int tabSize = tabDomains.length;
		// Same split as initTabs, applied to the existing tab views after a configuration change;
		// the current tab is then redisplayed so the indicator matches the new width.
		tabWidth = screenWidth / tabSize;
		for (int i = 0; i < tabSize; i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			ViewGroup.LayoutParams tabParams = tab.getLayoutParams();
			if (i == tabSize - 1) {
				int tabWidth = screenWidth - (tabSize - 1) * this.tabWidth;
				tabParams.width = tabWidth;
			} else {
				tabParams.width = tabWidth;
			}
			tab.setLayoutParams(tabParams);
		}
		displayDefaultTab(tabDomains[curDisplayIndex]);
	}

	/* 初始化页面 */
	protected void initTabs() {
		tabDomains = initTabDomain();
		ScrollTabOnClickLisnter tabClick = new ScrollTabOnClickLisnter();
		// 将标签依次添加
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int tabSize = tabDomains.length;
		// Integer division leaves a remainder for the last tab, e.g. a 1080 px screen with 7 tabs
		// gives six tabs of 154 px and a last one of 1080 - 6*154 = 156 px.
		tabWidth = screenWidth / tabSize;
		for (int i = 0; i < tabSize; i++) {
			TabDomain tabDomain = tabDomains[i];
			TextView tab = new TextView(this);
			tab.setText(tabDomain.getTitle());
			ViewGroup.LayoutParams tabParams;
			// 设置标签的长度
			if (i == tabSize - 1) {
				int tabWidth = screenWidth - (tabSize - 1) * this.tabWidth;
				tabParams = new ViewGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.FILL_PARENT);
			} else {
				tabParams = new ViewGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.FILL_PARENT);
			}
			tab.setLayoutParams(tabParams);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setPadding(10, 0, 10, 0);
			tab.setTextColor(Color.WHITE);
			// The tag carries the TabDomain so the single shared click listener can find the
			// clicked tab's index.
			tab.setTag(tabDomain);
			tab.setOnClickListener(tabClick);
			tabs.addView(tab);

			// 添加标签内容
			LinearLayout tabContent = new LinearLayout(this);
			ViewGroup.LayoutParams FLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			// One empty container per tab at the same index; displayTabContent adds the tab's
			// content into it on first display.
			tabcontent.addView(tabContent, i, FLP);

			// 添加页面指示标记
			ImageView pageImage = new ImageView(this);
			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
					15, 15);
			imageLayoutParams.leftMargin = 15;
			imageLayoutParams.rightMargin = 15;
			pageImage.setLayoutParams(imageLayoutParams);
			pageImage.setClickable(false);
			pageImage.setFocusable(false);
			// Every page dot starts disabled; displayDefaultTab and scrollTo switch the current
			// one on.
			pageImage.setImageResource(R.drawable.page_flag_disable);
			pageFlags.addView(pageImage);
		}
		// Sized to the tab count; child activities fill their own slots when their onStart calls
		// addChild.
		childs = new Activity[tabSize];
	}

	/**
	 * 钩子 初始化标签
	 * 
	 * @return 标签定义
	 */
	protected abstract TabDomain[] initTabDomain();

	/**
	 * 钩子 添加打开标签的页面
	 * 
	 * @param index 标签索引
	 * @return 标签页面
	 */
	protected abstract View getTabView(int index);

	/** 初始化获取页面元素 */
	private final void findAllView() {
		// The layout has to provide these platform ids; the page dots live in the view with
		// android.R.id.hint.
		tabhost = (RelativeLayout) findViewById(android.R.id.tabhost);
		selectedIcon = (ImageView) findViewById(android.R.id.selectedIcon);
		tabs = (LinearLayout) findViewById(android.R.id.tabs);
		tabcontent = (ViewAnimator) findViewById(android.R.id.tabcontent);
		pageFlags = (LinearLayout) findViewById(android.R.id.hint);

		tabcontent.setLongClickable(true);
	}

	/** 加载默认的标签 */
	private void displayDefaultTab(TabDomain tabDomain) {
		// 标签滑动效果的定义
		ImageView scrollImage = selectedIcon;
		// 计算滚动距离，以像素为单位
		int toXDelta = tabDomain.getIndex() * tabWidth;
		// The indicator enters from one screen width off the left edge and stops under the tab,
		// e.g. index 2 with 154 px tabs on a 1080 px screen slides from -1080 to 308.
		int fromXDelta = -getWindowManager().getDefaultDisplay().getWidth();// 从屏幕左侧外滚入
		TranslateAnimation flagAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, fromXDelta, Animation.ABSOLUTE, toXDelta,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		flagAnimation.setDuration(1000);
		// fillAfter keeps the indicator drawn at its end position, since the animation does not
		// move the view itself.
		flagAnimation.setFillAfter(true);
		if (transAnimListener == null) {
			transAnimListener = new ScrollFlagImageAnimListener();
		}
		// -1 tells the listener there is no previously shown tab whose text must be reset.
		transAnimListener.setCurIndex(-1);
		flagAnimation.setAnimationListener(transAnimListener);
		// 将滚动图片的宽度设为标签宽度
		ViewGroup.LayoutParams layoutParams = scrollImage.getLayoutParams();
		layoutParams.width = tabWidth;
		scrollImage.setLayoutParams(layoutParams);
		scrollImage.startAnimation(flagAnimation);
		// 加载tab
		displayTabContent(tabDomain);
		// 设置当前index
		curDisplayIndex = tabDomain.getIndex();
		// 修改页面指示标记
		((ImageView) pageFlags.getChildAt(curDisplayIndex))
				.setImageResource(R.drawable.page_flag_enable);
	}

	/**
	 * 滚动到指定标签
	 * 
	 * @param targetIndex
	 *            目标标签索引
	 */
	protected void scrollTo(int targetIndex) {
		// 修改当前页面指示标记为未选中 再用动画移动到目标标签 修改目标页面指示标记为选中
		((ImageView) pageFlags.getChildAt(curDisplayIndex))
				.setImageResource(R.drawable.page_flag_disable);
		// Moves from the current tab's offset to the target's, e.g. from tab 1 to tab 3 with 154
		// px tabs is 154 to 462 px.
		int fromXDelta = curDisplayIndex * tabWidth;
		int toXDelta = targetIndex * tabWidth;
		TranslateAnimation flagAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, fromXDelta, Animation.ABSOLUTE, toXDelta,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		flagAnimation.setDuration(defaultAnimDuration);
		flagAnimation.setFillAfter(true);
		if (transAnimListener == null) {
			transAnimListener = new ScrollFlagImageAnimListener();
		}
		// The listener whitens this old tab when the move starts and colors curDisplayIndex when
		// it ends, by which time callers have set it to the target.
		transAnimListener.setCurIndex(curDisplayIndex);
		flagAnimation.setAnimationListener(transAnimListener);
		selectedIcon.startAnimation(flagAnimation);

		((ImageView) pageFlags.getChildAt(targetIndex))
				.setImageResource(R.drawable.page_flag_enable);
	}

	/**
	 * 加载tab内容
	 * 
	 * @param tabDomain
	 *            目标标签
	 */
	protected void displayTabContent(TabDomain tabDomain) {
		int targetIndex = tabDomain.getIndex();
		// 初始化Tab内容
		if (!tabDomain.isLaunched()) {
			View contentView;
			if (tabDomain instanceof ActivityTabDomain) {
				ActivityTabDomain activtyTabDomain = (ActivityTabDomain) tabDomain;
				Intent tabIntent = activtyTabDomain.getIntent();
				// The child reads this index in its onStart to register itself in the matching
				// childs slot.
				tabIntent.putExtra(ScrollTabActivity.EXTRA_TAB_INDEX,
						targetIndex);
				LocalActivityManager manager = getLocalActivityManager();
				// The tab index as a string is the child's id in the local activity manager; the
				// started window's decor view becomes the content.
				Window window = manager.startActivity(String.valueOf(targetIndex),
						tabIntent);
				contentView = window.getDecorView();
			} else {
				contentView = getTabView(targetIndex);
				// View-based tabs get their own gesture detector so swipes on them also change
				// tabs.
				final GestureDetector gestureDetector = new GestureDetector(
						ScrollTabHostActivity.this, new TabOnGestureListener(
								ScrollTabHostActivity.this));
				contentView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return gestureDetector.onTouchEvent(event);
					}
				});
			}
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			contentView.setLayoutParams(layoutParams);
			LinearLayout viewContainer = (LinearLayout) tabcontent
					.getChildAt(targetIndex);
			viewContainer.addView(contentView);
			tabDomain.setLaunched(true);
		}
		// 根据标签的位置决定滚动方向
		if (targetIndex >= curDisplayIndex) {
			if (fadeLeftIn == null) {
				fadeLeftIn = AnimationUtils.loadAnimation(this,
						R.anim.translate_left_in);
			}
			if (fadeRightOut == null) {
				fadeRightOut = AnimationUtils.loadAnimation(this,
						R.anim.translate_right_out);
			}
			tabcontent.setInAnimation(fadeLeftIn);
			tabcontent.setOutAnimation(fadeRightOut);
		} else {
			if (fadeRightIn == null) {
				fadeRightIn = AnimationUtils.loadAnimation(this,
						R.anim.translate_right_in);
			}
			if (fadeLeftOut == null) {
				fadeLeftOut = AnimationUtils.loadAnimation(this,
						R.anim.translate_left_out);
			}
			tabcontent.setInAnimation(fadeRightIn);
			tabcontent.setOutAnimation(fadeLeftOut);
		}
		// 显示标签内容
		tabcontent.setDisplayedChild(targetIndex);

		// 调用即将显示的子Activity对自己数据进行刷新操作的方法
		if (childs != null) {
			try {
				// The slot is null for view-based tabs and for children not yet registered;
				// calling onDisplayed then throws a NullPointerException, which is caught and
				// ignored.
				Displayable displayable = (Displayable) childs[targetIndex];
				displayable.onDisplayed();
			} catch (NullPointerException e) {

			}
		}
	}

	/* 显示下一个tab */
	protected void displayNext() {
		int maxIndex = tabDomains.length;
		// Does nothing on the last tab, as displayPrevious does on tab 0.
		if (curDisplayIndex != maxIndex - 1) {
			int targetIndex = curDisplayIndex + 1;
			scrollTo(targetIndex);
			displayTabContent(tabDomains[targetIndex]);
			curDisplayIndex = targetIndex;
		}
	}

	/* 显示前一个标签 */
	protected void displayPrevious() {
		if (curDisplayIndex != 0) {
			int targetIndex = curDisplayIndex - 1;
			scrollTo(targetIndex);
			displayTabContent(tabDomains[targetIndex]);
			curDisplayIndex = targetIndex;
		}
	}

	/* 子页面初始化时调用，向容器中添加子页面 */
	protected void addChild(int tabIndex, Activity child) {
		// tabIndex has to be within childs, which initTabs sizes to the tab count.
		childs[tabIndex] = child;
	}

	/* 滚动头跟着内容滚动的动画监听 */
	class ScrollFlagImageAnimListener implements Animation.AnimationListener {

		/**
		 * -1 means there is no tab to reset; otherwise the index of the tab being left.
		 */
		int curIndex;

		public int getCurIndex() {
			return curIndex;
		}

		public void setCurIndex(int curIndex) {
			this.curIndex = curIndex;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			System.out.println("start");
			System.out.println(curIndex);
			if (curIndex >= 0) {
				TextView tab = (TextView) tabs.getChildAt(curIndex);
				tab.setTextColor(Color.WHITE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Highlights whichever tab is current when the animation finishes.
			TextView tab = (TextView) tabs.getChildAt(curDisplayIndex);
			tab.setTextColor(0XFF3B5998);
		}

	}

	/* 标签单击监听 */
	class ScrollTabOnClickLisnter implements View.OnClickListener {
		private ScrollTabHostActivity tabActivity = ScrollTabHostActivity.this;

		@Override
		public void onClick(View targetDisplayChild) {
			// 获取单击的标签
			TabDomain tabDomain = (TabDomain) targetDisplayChild.getTag();
			int targetIndex = tabDomain.getIndex();
			// 判断是否需要滚动
			if (targetIndex != curDisplayIndex) {
				tabActivity.scrollTo(targetIndex);
				tabActivity.displayTabContent(tabDomain);
				curDisplayIndex = targetIndex;
			}
		}
	}

	/**
	 * 使用Activity为Tab页面的类型
	 */
	public static class ActivityTabDomain extends TabDomain {

		/** 调用对应Activity的Intent */
		private Intent intent;

		public ActivityTabDomain(int index, String title, Intent intent) {
			super(index, title);
			this.intent = intent;
		}

		public Intent getIntent() {
			return intent;
		}

		public void setIntent(Intent intent) {
			this.intent = intent;
		}
	}

	/**
	 * 标签页面的定义对象
	 */
	public static class TabDomain {
		/** 标签的序号 */
		int index;

		/** 显示的标签 */
		String title;

		/** 是否已经初始化标签内容 */
		boolean launched = false;

		/**
		 * index should equal this definition's position in the initTabDomain array, because it
		 * selects the content container, page dot, child slot and indicator offset.
		 */
		public TabDomain(int index, String title) {
			this.index = index;
			this.title = title;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public boolean isLaunched() {
			return launched;
		}

		/**
		 * displayTabContent sets this to true once the content has been added.
		 */
		public void setLaunched(boolean launched) {
			this.launched = launched;
		}
	}

	/**
	 * 通过滑动切换页面的监听
	 */
	public static class TabOnGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/** 滑动距离阀值 */
		private static final int SWIPE_MIN_DISTANCE = 120;

		/** 滑动速度阀值 */
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		private ScrollTabHostActivity tabHistActivity;

		public TabOnGestureListener(ScrollTabHostActivity tabHistActivity) {
			this.tabHistActivity = tabHistActivity;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Either event can be null, in which case the fling is not handled.
			if (e1 == null || e2 == null) {
				return false;
			}
			// 向左滑动显示下一个，向右滑动显示前一个
			if (e1.getX() - e2.getX() > TabOnGestureListener.SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > TabOnGestureListener.SWIPE_THRESHOLD_VELOCITY) {
				tabHistActivity.displayNext();
				return true;
			} else if (e2.getX() - e1.getX() > TabOnGestureListener.SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > TabOnGestureListener.SWIPE_THRESHOLD_VELOCITY) {
				tabHistActivity.displayPrevious();
				return true;
			}
			return false;
		}
	}
}
