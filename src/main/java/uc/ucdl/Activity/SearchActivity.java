/*
 * Search form that returns a catalog and a keyword to its caller. The catalog combo box is filled
 * from SEARCH_CATALOG and preselects SELECTED_CATALOG. The keyword box suggests strings from
 * MainActivity.mHistoryManager. Searching returns RESULT_OK with CATALOG, the trimmed KEY and
 * WORDTYPE 0, and the back label returns RESULT_CANCELED. The soft keyboard is requested on resume
 * and hidden when the box loses focus, when the activity gets a touch, or when a search is made.
 */
package uc.ucdl.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import uc.ucdl.MainActivity;
import uc.ucdl.R;
import uc.ucdl.UcControls.DropDownControl.UcAutoCompleteListAdapter;
import uc.ucdl.UcControls.DropDownControl.UcAutoCompleteTextView;
import uc.ucdl.UcControls.DropDownControl.UcComboBox;

/**
 * 搜索Activity
 */
public class SearchActivity extends Activity {

	private UcComboBox mComboBox;
	private UcAutoCompleteTextView mKeyTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//set style
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_activity_layout);
		Intent it = getIntent();
		String[] strs = it.getStringArrayExtra("SEARCH_CATALOG");
		String selected = it.getStringExtra("SELECTED_CATALOG");
		mComboBox = (UcComboBox)findViewById(R.id.combobox);
		//自定控件：设置Drop-Down text
		mComboBox.setDropDownListStrings(strs);
		//自定控件：设置当前selected text
		mComboBox.setSelection(selected);
		mKeyTextView = (UcAutoCompleteTextView)findViewById(R.id.search_edit);
		mKeyTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					hideInputMethod();
				}
			}
		});
		//“搜索”按钮事件处理
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String key = mKeyTextView.getText().toString();
				// A blank or whitespace-only key such as "  " trims to length 0; a toast is shown
				// and the activity stays open.
				if(key == null || key.trim().length() == 0){
					Toast.makeText(SearchActivity.this, 
							"请输入要搜索的关键词后再点‘搜索’按钮", Toast.LENGTH_LONG).show();
					return;
				}
				hideInputMethod();
				Intent it = new Intent();
				it.putExtra("CATALOG", mComboBox.getText());
				it.putExtra("KEY", key.trim());
				// This screen always sends word type 0.
				it.putExtra("WORDTYPE", 0);
				SearchActivity.this.setResult(RESULT_OK, it);
				finish();
			}
		});
		
		//自动完成
		String[] historyStrings = MainActivity.mHistoryManager.getHistoryStrings();
		// The suggestion adapter is only set when history exists; with null there are no
		// suggestions.
		if(historyStrings != null) {
			UcAutoCompleteListAdapter adapter = 
				new UcAutoCompleteListAdapter(this, historyStrings);
			mKeyTextView.setAdapter(adapter);
		}
		//关键字编辑框弹出下来箭头事件处理
		View btnArrow = findViewById(R.id.search_edit_arrow_img);
		// The arrow view also serves as the clear control and as the anchor for the drop-down.
		mKeyTextView.setClearEditView(btnArrow);
		//设置arrow按钮是AutoCompleteTextView的anchor
		mKeyTextView.setArrowAnchorView(btnArrow);
		btnArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String str = mKeyTextView.getText().toString();
				// With an empty box the arrow toggles the history list, shown by filtering on the
				// empty text. With text in the box it clears the text.
				if(TextUtils.isEmpty(str)){
					//输入框为空时切换历史下拉列表
					mKeyTextView.requestFocus();
					if(mKeyTextView.isDropDownShowing()) {
						mKeyTextView.dismissDropDown();
					} else {
						mKeyTextView.performFilter(str);
					}
				} else {
					//清空输入框
					mKeyTextView.setText("");
				}
			}
		});
		
		//隐藏‘打开网址’标签文本
		findViewById(R.id.tvText1).setVisibility(View.INVISIBLE);
		//设置返回按钮事件处理
		findViewById(R.id.tvText3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SearchActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// Asks for the keyboard to be shown whenever this window gets focus.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}


	@Override
	protected void onPostResume() {
		super.onPostResume();
		// toggleSoftInput flips the current keyboard state rather than forcing it on, so the
		// result depends on whether the window mode already showed it.
		mKeyTextView.requestFocusFromTouch();
		//显示输入法
		InputMethodManager m = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		if(m != null) {
			m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager m = 
			(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		if(m != null) {
			// Passing null clears any completions the input method is showing for the keyword box.
			m.displayCompletions(mKeyTextView, null);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumes reach this method; each such touch hides the
		// keyboard.
		hideInputMethod();
		return super.onTouchEvent(event);
	}

	/**
	 * Hides the keyboard using the keyword box's window token; called from the focus listener, the
	 * search button and onTouchEvent.
	 */
	public void hideInputMethod(){
		InputMethodManager m = 
			(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		m.hideSoftInputFromWindow(mKeyTextView.getApplicationWindowToken(), 
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onResume() {
		Log.v("UC.UCDL", "search activity onResume()");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.v("UC.UCDL", "search activity onStop()");
		super.onStop();

	}
}
