/*
 * Drives the search results tab. createTabContent inflates the layout, keeps its views and wires
 * the buttons; it must run before onSearchResult or the paging handlers, which use those views
 * without checking. onSearching, re-search and page changes show a waiting state and ask
 * MainActivity for a page. onSearchResult then rebuilds mData and the pager from the records it
 * receives. Rows use mRecList and cached row views in mChileViewMap: tapping a row opens a detail
 * screen, and the row button goes through dealRecAtPosition. mIsSearchingAbort makes results that
 * arrive after a cancel be dropped.
 */
package uc.ucdl.Common;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uc.ucdl.Activity.SearchResultDetailActivity;
import uc.ucdl.MainActivity;
import uc.ucdl.Protocol.UcdlSearchHandler;
import uc.ucdl.R;
import uc.ucdl.UcControls.TabControl.UcTabHost;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.UCDLData;

public class SearchResultViewWrapper implements UcTabHost.TabContentFactory 
{
	/**
	 * Rows backing the SimpleAdapter. The adapter keeps this same list, so it is cleared and
	 * refilled in place and never replaced.
	 */
	ArrayList<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	private MainActivity mMainActivity = null; 
	private ListView mListView = null;
	private SimpleAdapter mAdapter = null;
	private View  mPagerBar = null;
	private ProgressBar mWaitIcon = null;
	private TextView mResultTextView = null;
	private Button mReSearchBtn = null;
	private Button mSearchCancelBtn = null;
	private TextView mPageInfo = null;
	private EditText mPageEdit = null;
	private Button mPrevPageBtn = null;
	private Button mNextPageBtn = null;
	private Button mJumpToBtn = null;
	private TextView mDivider1 = null;
	private TextView mDivider2 = null;
	private TextView mDivider3 = null;
	private View mCopyrightTipView = null;
	/**
	 * Holds the display form of the keyword: onSearching keeps at most 8 characters plus "...", so
	 * a 10-character keyword shows as its first 8 and "...".
	 */
	private String mKeyWord = "";
	private String mCatalog = "";
	/**
	 * Both page counters are 1-based and set only by a successful onSearchResult. While they are
	 * 0, the prev, next and jump handlers reject every page.
	 */
	private int mTotalPage = 0;
	private int mCurrentPage = 0;
	private int mSearchCatlogID = -1;
	private ArrayList<UcdlSearchHandler.SearchRec> mRecList = null;
	private boolean mInitialized = false;
	/**
	 * Set by the cancel button and cleared by every new search, re-search or page change. While it
	 * is set, onSearchResult ignores incoming results.
	 */
	private boolean mIsSearchingAbort = false;
	/**
	 * Row views cached by position string so each row is built once per result. onSearchResult
	 * clears it so that new records are not shown in old rows.
	 */
	private HashMap<String, View> mChileViewMap = null;
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{				
			Intent intent = new Intent(mMainActivity, SearchResultDetailActivity.class);
			UcdlSearchHandler.SearchRec rec = mRecList.get(position);
			intent.putExtra("POSITION", position);
			intent.putExtra("TITLE", rec.mTitle);
			intent.putExtra("SIZE", rec.mSize);
			intent.putExtra("FORMAT", rec.mFormat);
			intent.putExtra("PUBTIME", rec.mPublishTime);
			// The resolution extra is added only when both dimensions are non-zero, for example
			// "800x600".
			if (rec.mPicWidth != 0 && rec.mPicHeight != 0) {
				intent.putExtra("RESOLUTION", rec.mPicWidth + "x" + rec.mPicHeight);
			}
			intent.putExtra("IMG_URL", rec.mImgUrl);
			intent.putExtra("OPENTAG", rec.mOpenTag);
			intent.putExtra("TYPE", NetUtils.getProtocolTypeDesc(NetUtils.getProtocolType(rec.mUrl)));
			intent.putExtra("DESC", rec.mDesc);
			intent.putExtra("URL", rec.mUrl);
			// The request code identifies this detail screen in MainActivity's activity result.
			mMainActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SEARCH_RESULT_DETAIL);	
		}
	};
	
	/**
	 * 重新搜索按钮单击事件，会在当前的搜索条件下，重新发起第1页的搜索
	 */
	private View.OnClickListener mOnReSearchClicked = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Restarts at page 1 with the search conditions MainActivity holds, after resetting
			// the UI to the waiting state and disabling paging.
			mIsSearchingAbort = false;
			mResultTextView.setText("正在搜索" + "\"" + mKeyWord + "\"，请稍候...");
			mPrevPageBtn.setEnabled(false);
			mNextPageBtn.setEnabled(false);
			mJumpToBtn.setEnabled(false);
			clearSearchResult();
			mCopyrightTipView.setVisibility(View.INVISIBLE);
			mWaitIcon.setVisibility(View.VISIBLE);
			mDivider1.setVisibility(View.VISIBLE);
			mDivider2.setVisibility(View.VISIBLE);
			mDivider3.setVisibility(View.VISIBLE);
			mReSearchBtn.setVisibility(View.GONE);
			mSearchCancelBtn.setVisibility(View.VISIBLE);
			mMainActivity.requestSearchResultAtPage(1);
		}
	};
	
	/**
	 * 搜索过程中出现的"取消搜索"按钮单击事件，将搜索过程中的等待图标隐藏
	 */
	private View.OnClickListener mOnSearchCancelClicked = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// The flag is set before cancelSearch, so a result delivered afterward is discarded
			// rather than overwriting the "not found" text set below.
			mIsSearchingAbort = true;
			mMainActivity.cancelSearch();
			mWaitIcon.setVisibility(View.GONE);
			mDivider1.setVisibility(View.GONE);
			mDivider2.setVisibility(View.GONE);
			mDivider3.setVisibility(View.GONE);
			mReSearchBtn.setVisibility(View.VISIBLE);
			mSearchCancelBtn.setVisibility(View.GONE);
			StringBuilder sb = new StringBuilder();
			sb.append("很抱歉，找不到\"").append(mKeyWord).append("\"相关的").append(mCatalog);
			mResultTextView.setText(sb.toString());
			mPagerBar.setVisibility(View.GONE);
		}
	};
	
	/**
	 * 上一页按钮被按下
	 */
	private View.OnClickListener mOnPrevPageBtnClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// On page 1 this gives 0, which is rejected.
			int page = mCurrentPage - 1;
			if (page > 0) {
				onPageChanging(page);
				mMainActivity.requestSearchResultAtPage(page);
			}
		}
	};
	
	/**
	 * 下一页按钮被按下
	 */
	private View.OnClickListener mOnNextPageBtnClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			int page = mCurrentPage + 1;
			if (page <= mTotalPage) {
				onPageChanging(page);
				mMainActivity.requestSearchResultAtPage(page);
			}
		}
	};
	
	/**
	 * 跳转按钮被按下
	 */
	private View.OnClickListener mOnJumpToBtnClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Editable s = mPageEdit.getText();
			int page;
			try {
				// Empty or non-numeric input makes the jump do nothing.
				page = Integer.parseInt(s.toString());
			} catch (NumberFormatException e) {
				return; // 页码为空或不是数字
			}
			// With 5 pages and page 2 shown, entering 2, 0 or 6 does nothing, and entering 4 loads
			// page 4.
			if ((page > 0) && (page <= mTotalPage) && (page != mCurrentPage)) {
				InputMethodManager imm = (InputMethodManager) mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(mPageEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  // 隐藏键盘
				}
				onPageChanging(page);
				mMainActivity.requestSearchResultAtPage(page);
			}
		}
	};
	
	public SearchResultViewWrapper(MainActivity activity)
	{
		mMainActivity = activity;
	}
	
	@Override
	public View createTabContent(String tabId)
	{
		LayoutInflater inflater = LayoutInflater.from(mMainActivity);
		View view = inflater.inflate(R.layout.search_result_view_layout, null);
		ListView listView = (ListView)view.findViewById(R.id.search_result_list);
		mListView = listView;
		mPagerBar = view.findViewById(R.id.pager_bar);
		mWaitIcon = (ProgressBar)view.findViewById(R.id.wait_indicator);
		mResultTextView = (TextView)view.findViewById(R.id.search_total_result);
		mReSearchBtn = (Button)view.findViewById(R.id.btnReSearch);
		mSearchCancelBtn = (Button)view.findViewById(R.id.btnSearchCancel);
		mPageInfo = (TextView)view.findViewById(R.id.page_info);
		mPageEdit = (EditText)view.findViewById(R.id.page_edit);
		mPrevPageBtn = (Button)view.findViewById(R.id.prev_page_btn);
		mNextPageBtn = (Button)view.findViewById(R.id.next_page_btn);
		mJumpToBtn = (Button)view.findViewById(R.id.jump_to_btn);
		if (mCopyrightTipView == null) {
			mCopyrightTipView = inflater.inflate(R.layout.copyright_layout, null);
			// 以下内容是为了不让他影响正常交互
			mCopyrightTipView.setEnabled(false);
			mCopyrightTipView.setClickable(false);
			mCopyrightTipView.setFocusable(false);
			mCopyrightTipView.setFocusableInTouchMode(false);
		}
		// 以不可选中的footer方式添加版权说明
		int footerViewCount = mListView.getFooterViewsCount();
		if (footerViewCount <= 0) {
			mListView.addFooterView(mCopyrightTipView, null, false);
		}
		mDivider1 = (TextView)view.findViewById(R.id.tv_divider1);
		mDivider2 = (TextView)view.findViewById(R.id.tv_divider2);
		mDivider3 = (TextView)view.findViewById(R.id.tv_divider3);
		listView.setOnTouchListener(mMainActivity.new ListViewOnTouchListener(listView));
		listView.setDividerHeight(0);
		listView.setSelector(R.drawable.transparent);
		listView.setCacheColorHint(0);
		mReSearchBtn.setOnClickListener(mOnReSearchClicked);
		mSearchCancelBtn.setOnClickListener(mOnSearchCancelClicked);
		mPagerBar.setVisibility(View.GONE);
		mPrevPageBtn.setOnClickListener(mOnPrevPageBtnClicked);
		mNextPageBtn.setOnClickListener(mOnNextPageBtnClicked);
		mJumpToBtn.setOnClickListener(mOnJumpToBtnClicked);
		// A search started before this view existed skipped its UI updates in onSearching, so the
		// waiting text is shown here.
		if (mKeyWord.length() > 0) {
			mResultTextView.setText("正在搜索" + "\"" + mKeyWord + "\"，请稍候...");
		}
		// From now on onSearching may touch the views.
		mInitialized = true;
		return view;
	}
	
	public void onSearching(String catalog, String keyword)
	{
		mIsSearchingAbort = false;
		mKeyWord = keyword;
		if (mKeyWord.length() > 8) {
			mKeyWord = mKeyWord.substring(0, 8)+"...";
		}
		// An empty catalog becomes "结果". onPageChanging compares against this value to pick its
		// shorter hint.
		if (TextUtils.isEmpty(catalog)) {
			mCatalog = "结果";
		} else {
			mCatalog = catalog;
		}
		
		// Before createTabContent the views are null, so only the keyword and catalog are stored.
		if (mInitialized) {
			clearSearchResult();
			mCopyrightTipView.setVisibility(View.INVISIBLE);
			mWaitIcon.setVisibility(View.VISIBLE);
			mResultTextView.setText("正在搜索" + "\"" + mKeyWord + "\"，请稍候...");
			mDivider1.setVisibility(View.VISIBLE);
			mDivider2.setVisibility(View.VISIBLE);
			mDivider3.setVisibility(View.VISIBLE);
			mReSearchBtn.setVisibility(View.GONE);
			mSearchCancelBtn.setVisibility(View.VISIBLE);
			mPagerBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{ 
		super.finalize();
		if(mChileViewMap != null)
		{
			mChileViewMap.clear();
		}
	}
	
	/**
	 * Puts the UI into the waiting state for a page request. The pager buttons stay disabled until
	 * onSearchResult enables them again, which happens only when there is more than one page.
	 */
	private void onPageChanging(int newPage)
	{
		mIsSearchingAbort = false;
		mPrevPageBtn.setEnabled(false);
		mNextPageBtn.setEnabled(false);
		mJumpToBtn.setEnabled(false);
		clearSearchResult();
		mCopyrightTipView.setVisibility(View.INVISIBLE);
		mWaitIcon.setVisibility(View.VISIBLE);
		String hintStr = null;
		// For example, with no catalog and newPage 3 the hint reads "正在获取第3页结果，请稍候...".
		if (mCatalog.equals("结果")) {
			hintStr = "正在获取第" + newPage + "页结果，请稍候...";
		} else {
			hintStr = "正在搜索" + "\"" + mKeyWord + "\"" +  mCatalog + "(第" + newPage + "页)，请稍候...";
		}
		mResultTextView.setText(hintStr);
		mDivider1.setVisibility(View.VISIBLE);
		mDivider2.setVisibility(View.VISIBLE);
		mDivider3.setVisibility(View.VISIBLE);
		mReSearchBtn.setVisibility(View.GONE);
		mSearchCancelBtn.setVisibility(View.VISIBLE);
	}
	
	public void onSearchResult(UcdlSearchHandler.SearchResult sr)
	{
		if (mIsSearchingAbort) { // 如果是在搜索过程中用户选择了取消搜索
			return;
		}
		// The catalog ID is kept so that dealRecAtPosition can pass it when adding a download
		// task.
		if (sr != null) {
			mSearchCatlogID = sr.mSearchCatalogID;
		}
		mWaitIcon.setVisibility(View.GONE);
		mDivider1.setVisibility(View.GONE);
		mDivider2.setVisibility(View.GONE);
		mDivider3.setVisibility(View.GONE);
		mReSearchBtn.setVisibility(View.GONE);
		mSearchCancelBtn.setVisibility(View.GONE);
		// A null result or a non-zero code is a failure. The text shows the server's error
		// description when there is one, and otherwise the code.
		if (sr == null || sr.mResult != 0) { // 搜索出错
			mReSearchBtn.setVisibility(View.VISIBLE);
			String failedTxt = "搜索\"" + mKeyWord + "\"失败";
			if (sr != null) {
				if (!TextUtils.isEmpty(sr.mErrorDesc)) {
					failedTxt += (":" + sr.mErrorDesc);
				} else {
					failedTxt += ("，错误代码:" + sr.mResult);
				}
			}
			mResultTextView.setText(failedTxt);
		} else { // 搜索成功
			StringBuilder sb = new StringBuilder();
			if (sr.mTotalCount > 0) {
				sb.append('"').append(mKeyWord).append('"').append("共找到").append(sr.mTotalCount).append("个" + mCatalog);
				mCopyrightTipView.setVisibility(View.VISIBLE);
			} else {
				sb.append("很抱歉，找不到\"").append(mKeyWord).append("\"相关的").append(mCatalog);
				mReSearchBtn.setVisibility(View.VISIBLE);
				mCopyrightTipView.setVisibility(View.INVISIBLE);
			}
			mResultTextView.setText(sb.toString());
			// mRecCount must not exceed the size of mList, because the loop below reads mList up
			// to that index.
			int recCount = sr.mRecCount;
			Map<String, String> map = null;
			
			// The cache must be emptied before the list refreshes; otherwise getView would return
			// the previous result's rows for the same positions.
			if (mChileViewMap == null){
				mChileViewMap = new HashMap<String, View>();
			}else{
				mChileViewMap.clear();
			}
			mData.clear();
			mRecList = sr.mList;
			UcdlSearchHandler.SearchRec rec = null;
			for (int i = 0; i < recCount; ++i) {
				map = new HashMap<String, String>();
				rec = mRecList.get(i);
				// Numbers run across pages. On page 3 with a page size of 20, the first row is
				// "41.".
				map.put("No", (i + 1 + ((sr.mPage - 1) * UCDLData.mSearchPageSize)) + ".");
				map.put("Title", rec.mTitle); // 标题
				map.put("Title2", "");
				map.put("Format", rec.mFormat); // 文件格式
				map.put("Size", CommonUtils.getSizeString(rec.mSize)); // 文件大小
				mData.add(map);
			}
			// The first successful result creates the adapter over mData. Later results only
			// notify it.
			if (mAdapter == null) {
				initAdapter();
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
			mListView.setOnItemClickListener(mOnItemClickListener);
			// Ceiling division. 45 results with a page size of 20 gives (45+19)/20 = 3 pages.
			mTotalPage = (sr.mTotalCount + UCDLData.mSearchPageSize - 1) / UCDLData.mSearchPageSize;
			mCurrentPage = sr.mPage;
			if (mTotalPage > 1) {
				mPagerBar.setVisibility(View.VISIBLE);
				mPrevPageBtn.setEnabled(true);
				mNextPageBtn.setEnabled(true);
				mJumpToBtn.setEnabled(true);
				mPageInfo.setText(mCurrentPage + "/" + mTotalPage);
				// The jump box is filled with the next page, or with 1 when the last page is
				// shown.
				if (mCurrentPage < mTotalPage) {
					mPageEdit.setText(new StringBuilder().append(mCurrentPage + 1).toString());
				} else {
					mPageEdit.setText("1");
				}
			} else {
				mPagerBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Notifies the adapter only when rows were actually removed. Before the first result there is
	 * no adapter to notify.
	 */
	private void clearSearchResult()
	{
		if (mAdapter != null) {
			if (mData != null && !mData.isEmpty()) {
				mData.clear();
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private void initAdapter()
	{
		if (mAdapter == null) {
			mAdapter = new SimpleAdapter(mMainActivity, mData, R.layout.search_result_item_layout,
					new String[] { "No", "Title", "Title2", "Format", "Size" }, new int[] {R.id.item_no, R.id.title,
					R.id.title2, R.id.file_class, R.id.size }) {
				@Override
				public int getItemViewType(int position) {
					// Together with mChileViewMap, this ignores convertView and keeps one view per
					// position.
					return -1; // 返回-1，列表不复用各项的View
				}
				
				@Override
				public int getViewTypeCount() {
					return 1;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = null;
					String key = String.valueOf(position);
					
					// 获取相应view
					v = mChileViewMap.get(key);
								
					if(v==null){
						// Passing null as convertView makes SimpleAdapter inflate and bind a new
						// row from mData.
						v=super.getView(position, null, parent);
						mChileViewMap.put(key, v);
						UcdlSearchHandler.SearchRec rec = mRecList.get(position);
						Button funcBtn = (Button) v.findViewById(R.id.func_btn);
						// Open tag 2 is labelled "打开" and every other value "下载", matching the
						// split in dealRecAtPosition.
						if (rec.mOpenTag != 2) {
							funcBtn.setText("下载");
						} else {
							funcBtn.setText("打开");
						}
						funcBtn.setTag(key);//使用position关键字设置tag
						// One listener is shared by all row buttons. Each click recovers its row
						// from the position string stored in the button's tag.
						if(mChildViewClickListener==null)
						{
							mChildViewClickListener= new View.OnClickListener()
							{
								@Override
								public void onClick(View v) 
								{
									int position = -1;
									try
									{
										// A tag that is not numeric leaves the click ignored.
										position = Integer.parseInt((String) v.getTag());
									}catch(Exception ex)
									{
										return;
									}
									dealRecAtPosition(position);
								}
							};
						}
						funcBtn.setOnClickListener(mChildViewClickListener);
					}
					return v;
				}
			};
		}
	}
	
	View.OnClickListener mChildViewClickListener = null;

	/**
	 * Positions outside mRecList, or clicks before any result, are ignored. Open tag 2 opens the
	 * record's URL through the static invoker; every other tag adds a download task using the last
	 * catalog ID.
	 */
	public void dealRecAtPosition(int pos) {
		if ((mRecList != null) && (pos >= 0 && pos < mRecList.size())) {
			UcdlSearchHandler.SearchRec rec = mRecList.get(pos);
			if (rec.mOpenTag == 2) {
				// 对于标记为2的情况，直接交给mUCWebInvoker打开
				MainActivity.mUCWebInvoker.openURL(rec.mUrl);
			} else {
				mMainActivity.addNewTaskFromSerachInfo(rec, mSearchCatlogID);
			}
		}
	}
}
