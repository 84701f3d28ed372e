/*
 * Activity base that inflates a fixed frame layout, optionally fills its title bar with a
 * caller-chosen layout, and exposes the tab host found in that frame. Subclasses call
 * setCustomTitle before this onCreate runs, because onCreate reads the stored values only once.
 */
package uc.ucdl.UcControls.TabControl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import uc.ucdl.R;

/**
 * 带自定义标题栏, 标签页和底部菜单栏的Activity
 */
public class UcTabActivity extends Activity {
	private int mTitleLayoutResId;
	private int mTitleWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	private int mTitleHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private UcTabHost mTabHost;

	/**
	 * 设置标题栏的布局, 须在onCreate之前调用
	 */
	public void setCustomTitle(int layoutResId, int width, int height) {
		mTitleLayoutResId = layoutResId;
		mTitleWidth = width;
		mTitleHeight = height;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uc_tab_activity);

		// A resource id of 0 means no title was set, and the title bar stays empty.
		if (mTitleLayoutResId != 0) {
			ViewGroup titleBar = (ViewGroup) findViewById(R.id.title_bar);
			View title = getLayoutInflater().inflate(mTitleLayoutResId, titleBar, false);
			// Inflated without attaching, so the chosen size is applied here: MATCH_PARENT by
			// WRAP_CONTENT unless setCustomTitle changed it.
			titleBar.addView(title, new LinearLayout.LayoutParams(mTitleWidth, mTitleHeight));
		}

		mTabHost = (UcTabHost) findViewById(R.id.tabhost);
	}

	/**
	 * Null until onCreate has run.
	 */
	public UcTabHost getTabHost() {
		return mTabHost;
	}
}
