/*
 * Tab control built from the children with ids tabs and tabcontent, found after inflation. Each
 * added spec gets a text indicator in the tab strip and, when first shown, a content view made by
 * its factory in the frame. setCurrentTab is the single switching path used by indicator clicks,
 * tag lookup and the slip methods. It hides the old page, shows the new one and then tells the
 * listener. Pages that have been created stay in the frame and are only hidden.
 */
package uc.ucdl.UcControls.TabControl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uc.ucdl.R;

/**
 * 标签页控件: 文字标签, 内容在第一次切换到该页时创建并保留, 支持左右滑动切换
 */
public class UcTabHost extends LinearLayout {

	public interface OnTabChangeListener {
		void onTabChanged(String tabId);
	}

	public interface TabContentFactory {
		View createTabContent(String tag);
	}

	/**
	 * Builder-style spec; the label and factory must be set before addTab, because the first tab's
	 * content is created inside addTab.
	 */
	public class TabSpec {
		private String mTag;
		private CharSequence mLabel;
		private TabContentFactory mFactory;
		private View mIndicator;
		private View mContent;

		private TabSpec(String tag) {
			mTag = tag;
		}

		public TabSpec setIndicator(CharSequence label) {
			mLabel = label;
			return this;
		}

		public TabSpec setContent(TabContentFactory factory) {
			mFactory = factory;
			return this;
		}
	}

	private ArrayList<TabSpec> mTabSpecs = new ArrayList<TabSpec>();
	/**
	 * -1 until the first tab is added; after that it always holds a valid index.
	 */
	private int mCurrentTab = -1;
	private boolean mSlipSupport = false;
	private OnTabChangeListener mOnTabChangeListener;
	private LinearLayout mTabWidget;
	private FrameLayout mTabContent;

	public UcTabHost(Context context) {
		super(context);
	}

	public UcTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Looked up here, so addTab may only be called after inflation has finished.
		mTabWidget = (LinearLayout) findViewById(R.id.tabs);
		mTabContent = (FrameLayout) findViewById(R.id.tabcontent);
	}

	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	public void addTab(TabSpec spec) {
		TextView indicator = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_indicator,
				mTabWidget, false);
		indicator.setText(spec.mLabel);
		// The click handler keeps the list position the tab had when it was added; tabs are never
		// removed, so that position stays valid.
		final int index = mTabSpecs.size();
		indicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(index);
			}
		});
		spec.mIndicator = indicator;
		// Width 0 with weight 1 gives every indicator an equal share of the strip.
		mTabWidget.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		mTabSpecs.add(spec);

		// The first added tab becomes current at once, which also creates its content and fires
		// the listener.
		if (mCurrentTab == -1) {
			setCurrentTab(0);
		}
	}

	public void setCurrentTab(int index) {
		// Out-of-range and repeated indexes return quietly without calling the listener; this
		// bound check is what stops the slip methods at either end.
		if (index < 0 || index >= mTabSpecs.size() || index == mCurrentTab) {
			return;
		}

		if (mCurrentTab >= 0) {
			TabSpec old = mTabSpecs.get(mCurrentTab);
			old.mIndicator.setSelected(false);
			if (old.mContent != null) {
				old.mContent.setVisibility(View.GONE);
			}
		}

		TabSpec spec = mTabSpecs.get(index);
		mCurrentTab = index;
		spec.mIndicator.setSelected(true);
		// Content is created once and then reused, so it keeps its state across switches.
		if (spec.mContent == null) {
			spec.mContent = spec.mFactory.createTabContent(spec.mTag);
			mTabContent.addView(spec.mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		spec.mContent.setVisibility(View.VISIBLE);

		if (mOnTabChangeListener != null) {
			mOnTabChangeListener.onTabChanged(spec.mTag);
		}
	}

	/**
	 * 切换到指定标签的页面, 没有该标签时返回false
	 */
	public boolean setCurrentTabByTag(String tag) {
		for (int i = 0; i < mTabSpecs.size(); i++) {
			// The first tab whose tag matches wins; if that tab is already current, true is
			// returned but nothing changes.
			if (mTabSpecs.get(i).mTag.equals(tag)) {
				setCurrentTab(i);
				return true;
			}
		}
		return false;
	}

	public void setOnTabChangedListener(OnTabChangeListener l) {
		mOnTabChangeListener = l;
	}

	public void setSlipSupport(boolean support) {
		mSlipSupport = support;
	}

	/** 向左滑动: 切换到下一页 */
	public void slipToLeft() {
		if (mSlipSupport) {
			// With three tabs and the last one current, index 3 is rejected by setCurrentTab and
			// nothing happens.
			setCurrentTab(mCurrentTab + 1);
		}
	}

	/** 向右滑动: 切换到上一页 */
	public void slipToRight() {
		if (mSlipSupport) {
			setCurrentTab(mCurrentTab - 1);
		}
	}
}
