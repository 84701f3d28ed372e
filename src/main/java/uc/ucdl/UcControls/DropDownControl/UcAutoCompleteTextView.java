/*
 * Autocomplete input whose filter runs at any text length, so the history list can pop up even
 * when the box is empty. A companion image switches between a drop-down arrow and a clear icon as
 * the text empties or fills. The text watcher drives that switch on every edit.
 */
package uc.ucdl.UcControls.DropDownControl;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import uc.ucdl.R;

/**
 * 带历史记录下拉列表的输入框: 空内容时也可以弹出全部历史记录
 */
public class UcAutoCompleteTextView extends AutoCompleteTextView {
	private View mClearEditView;

	public UcAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registered in the constructor, before any companion view exists; updateClearEditView
		// tolerates that.
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateClearEditView();
			}
		});
	}

	/**
	 * 有内容时该视图显示为清除图标, 无内容时显示为下拉箭头
	 */
	public void setClearEditView(View v) {
		mClearEditView = v;
		updateClearEditView();
	}

	/**
	 * 下拉列表显示在该视图下方, 与屏幕同宽
	 */
	public void setArrowAnchorView(View v) {
		// The anchor is looked up by id, so the view must have an id that can be found from this
		// view's root.
		setDropDownAnchor(v.getId());
		setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public boolean isDropDownShowing() {
		return isPopupShowing();
	}

	/**
	 * 按指定文字过滤历史记录并弹出列表, 空字符串列出全部
	 */
	public void performFilter(String text) {
		// Passes keycode 0 to the protected AutoCompleteTextView hook; because enoughToFilter
		// always returns true, an empty string also reaches the filter.
		performFiltering(text, 0);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	private void updateClearEditView() {
		// A null or non-ImageView companion is ignored, since instanceof is false for both.
		if (mClearEditView instanceof ImageView) {
			((ImageView) mClearEditView).setImageResource(TextUtils.isEmpty(getText()) ? R.drawable.drop_down_arrow
					: R.drawable.search_edit_clear);
		}
	}
}
