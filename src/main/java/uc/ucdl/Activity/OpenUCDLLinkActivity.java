/*
 * Parses the link file named by the "path" intent extra and lists its file entries as checkable
 * rows, then queues the chosen ones as download tasks. Selection lives in each parsed element's
 * mSelectDownload flag. It is mirrored into the row map under "IsChecked" and into the cached row
 * CheckBox, and the size label is re-summed from the flags. Downloading runs on a worker thread,
 * which posts its list of duplicate files to a main-thread handler. That handler starts waiting
 * tasks, closes the progress dialog, and either lists the duplicates or finishes. If parsing
 * fails, only an error view and the return control remain.
 */
package uc.ucdl.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uc.ucdl.MainActivity;
import uc.ucdl.R;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.UcControls.UcDialog;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLLinkParser;
import uc.ucdl.Utils.UCDLLinkParser.UCDLLinkFileElem;

public class OpenUCDLLinkActivity extends Activity 
{
	/**
	 * Filled once by parse() in onCreate; its mUCDLLink.mFileArray is the single source of
	 * per-file data and selection flags for every method here.
	 */
	private UCDLLinkParser mUCDLLinkParser;
	private TextView mPathTextView;
	private TextView mSizeTextView;
	private TextView mFreeSpaceTextView;
	private ListView mFileListView;
	private View mHeader;
	private TextView mErrorTextView;
	private String mPath;
	private UcDialog mAddTaskTipDlg;
	private TextView mTitleTextView;
	private RadioButton mBtnSelectAll;
	private RadioButton mBtnReverseSelect;
	private TextView mTextView1;
	private TextView mTextView3;
	/**
	 * Row views keyed by position as a decimal string ("0", "1", ...), each tagged with its
	 * CheckBox; entries appear only once getView has rendered that row.
	 */
	private HashMap<String, View> mChileViewMap = null;	
	private String mCatalog;	
	private int mFromType = 0;
	/**
	 * Snapshot of the selection flags taken in initData, compared later by the return button to
	 * detect whether the user changed anything.
	 */
	private boolean[] mSelectFileArray;
	/**
	 * Builds the screen from the parsed link, or the error layout when parsing fails. It then
	 * wires the row, select-all, reverse-select, download and return handlers, all sharing the
	 * same row-map list and adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.open_ucdllink_file_layout);
	
		mHeader = findViewById(R.id.header);	
		mErrorTextView = (TextView)findViewById(R.id.error_text);
		mTitleTextView = (TextView)findViewById(R.id.seed_title);
		mPathTextView = (TextView)findViewById(R.id.path);
		mSizeTextView = (TextView)findViewById(R.id.size);
		mFreeSpaceTextView = (TextView)findViewById(R.id.spaceinfo);
		mFileListView = (ListView)findViewById(R.id.list);	
		mTextView1 = (TextView)findViewById(R.id.tvText1);
		mTextView3 = (TextView)findViewById(R.id.tvText3);
		mBtnSelectAll = (RadioButton)findViewById(R.id.btnSelAll);
		mBtnReverseSelect = (RadioButton)findViewById(R.id.btnReverseSel);
		mFileListView.setEmptyView(findViewById(R.id.empty));		
		mFileListView.setSelector(R.drawable.transparent);
		
		// "catalog" is later copied into each new task; "fromType" defaults to 0 when absent.
		Intent it = getIntent();
		mPath = it.getStringExtra("path");
	    mFromType = it.getIntExtra("fromType", 0);
	    mCatalog = it.getStringExtra("catalog");
	    
		mUCDLLinkParser = new UCDLLinkParser();		
		boolean ret = mUCDLLinkParser.parse(mPath);
		// On failure the download button and list are hidden, so the return control, which
		// cancels, is the only way out.
		if(!ret)
		{			
			mErrorTextView.setVisibility(View.VISIBLE);		
			mHeader.setVisibility(View.GONE);		
			mFileListView.setVisibility(View.GONE);
			mTextView1.setVisibility(View.GONE);
			
			mTextView3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OpenUCDLLinkActivity.this.setResult(RESULT_CANCELED);
	        		OpenUCDLLinkActivity.this.finish();
				}
			});
		}
		else
		{			
			// Keeps a tapped title or path text view in the selected state; nothing here clears it
			// again.
			OnClickListener clickListener = new OnClickListener() {
				public void onClick(View v) {
					v.setSelected(true);
				}			
			};
					
			mErrorTextView.setVisibility(View.GONE);
			mHeader.setVisibility(View.VISIBLE);			
			mFileListView.setVisibility(View.VISIBLE);
		
			if(!TextUtils.isEmpty(mUCDLLinkParser.mUCDLLink.mFileDesc))
			{				
				mTitleTextView.setText(mUCDLLinkParser.mUCDLLink.mFileDesc);
			}
			mTitleTextView.setOnClickListener(clickListener);
			
			String path = UCDLData.mSavePath;
			mPathTextView.setText(path);
			mPathTextView.setOnClickListener(clickListener);
			
			// Sums the entries the parser marked selected by default, before the user touches
			// anything.
			long totalSize = getSelFileSize();
			mSizeTextView.setText(CommonUtils.getSizeString(totalSize));
			
			long freeSize = CommonUtils.getSpace(UCDLData.mStorageType, CommonUtils.QUERY_LEFT);				
			mFreeSpaceTextView.setText(CommonUtils.getSizeString(freeSize));
						
			// initData must run here because it also fills mSelectFileArray, which the return
			// button compares against.
			List<Map<String, Object>> data = initData();
			if(mChileViewMap==null)
			{
				mChileViewMap = new HashMap<String, View>();
			}
			else
			{
				mChileViewMap.clear();
			}
			
			SimpleAdapter adapter = createAdapter(data);				
			mFileListView.setAdapter(adapter);
			mFileListView.setCacheColorHint(0xFFFFFFFF);
			// A clicked row has been rendered, so its view and tagged CheckBox are in the cache;
			// the flag, the row map and the CheckBox are updated together so a redraw shows the
			// same state.
			mFileListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(mChileViewMap!=null)
					{			
						String key = String.valueOf(position);
						View child = mChileViewMap.get(key);
						CheckBox cb = (CheckBox)child.getTag();

						UCDLLinkFileElem file = mUCDLLinkParser.mUCDLLink.mFileArray.get(position);
						file.mSelectDownload = !file.mSelectDownload;
						
						data.get(position).put("IsChecked", file.mSelectDownload);
						cb.setChecked(file.mSelectDownload);						

						// Unchecking one file while select-all is on moves the radio pair to
						// reverse-select; checking a file never moves it back.
						if(mBtnSelectAll!=null)
						{
							if(!file.mSelectDownload && mBtnSelectAll.isChecked())
							{
								mBtnSelectAll.setChecked(false);
								mBtnReverseSelect.setChecked(true);
							}
						}

						long fileLen = getSelFileSize();
						String tmp = CommonUtils.getSizeString(fileLen);
						mSizeTextView.setText(tmp);
					}
				}
			});
				
			// The handler is created here on the main thread, before any download click can
			// happen, so the worker thread always finds mExitHandler set.
			setBtnSelectAllClickLitener(data, adapter);
			setBtnReverseSelClickLitener(data, adapter);
			setDownloadClickListener();
			setExitHandler();
			setReturnClickListener();
		}		
	}
	
	/**
	 * Shows a numbered list of the selected files that already exist as tasks, such as "1. name".
	 * OK returns RESULT_OK and finishes. The names are copied into the String array, so the caller
	 * may clear the list afterwards.
	 */
	private void existTaskTip(ArrayList<UCDLLinkFileElem> existTaskArray)
	{
		if(existTaskArray==null || existTaskArray.isEmpty())
		{
			return;
		}
		
		int size = existTaskArray.size();
		String[] items = new String[size];
		for(int i=0; i<size; i++)
		{
			UCDLLinkFileElem file = existTaskArray.get(i);
			items[i] = new StringBuilder().append(i+1).append(". ").append(file.mFileName).toString();
		}		
			
		ListView existListView = new ListView(getApplicationContext());
		View view = (View)existListView;			
		
		ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.ucdllink_task_exist_item, R.id.title, items);
		existListView.setAdapter(adapter);
		existListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	
		existListView.setBackgroundResource(R.drawable.transparent);
		existListView.setDrawingCacheEnabled(false);
		existListView.setCacheColorHint(Color.TRANSPARENT);
		existListView.setSelector(R.drawable.transparent);
		existListView.setDuplicateParentStateEnabled(true);
		
		// Fewer than 6 items pass FILL_PARENT (-1) through; 6 or more cap the dialog at half the
		// screen, e.g. 400 on an 800-high screen.
		int height = ViewGroup.LayoutParams.FILL_PARENT;
		if(size>=6)
		{
			height = UCDLData.SCREEN_HEIGHT / 2;
		}
		UCDLData.v("height=" + height);
		
		(new UcDialog.UcDialogBuilder(this))
		.setTitle("以下任务已重复，将不会下载")
		.setView(view)
		.setSize(UCDLData.SCREEN_WIDTH - 16, height)				
		.setPositiveButton(R.string.dialog_btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						OpenUCDLLinkActivity.this.setResult(RESULT_OK, null);
						OpenUCDLLinkActivity.this.mChileViewMap.clear();
						OpenUCDLLinkActivity.this.finish();
					}
				}).show();
	
		return;
	}
	
	/**
	 * Confirms abandoning a changed selection; yes cancels and finishes, no has a null listener
	 * and leaves the activity open.
	 */
	private void whetherCancel()
	{		
		(new UcDialog.UcDialogBuilder(this))
    	.setMessage("已选择文件，是否取消下载")
    	.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				if(dialog != null)
					dialog.dismiss();					
				OpenUCDLLinkActivity.this.setResult(RESULT_CANCELED);
				OpenUCDLLinkActivity.this.finish();
			}
		})
		.setNegativeButton("否", null)
		.show();
	}
	
	/**
	 * Adds mFileSize of every selected entry, giving 0 for none or an empty list; e.g. sizes 10,
	 * 20, 30 with the first and third selected give 40.
	 */
	private long getSelFileSize()
	{
		long fileLen = 0;
		int size = mUCDLLinkParser.mUCDLLink.mFileArray.size();
		for(int i=0; i<size; i++)
		{
			if(mUCDLLinkParser.mUCDLLink.mFileArray.get(i).mSelectDownload)
			{
				fileLen += mUCDLLinkParser.mUCDLLink.mFileArray.get(i).mFileSize;
			}
		}
		
		return fileLen;
	}
	
	protected void finalize() throws Throwable 
	{		
		super.finalize();
		if(mChileViewMap!=null)
		{
			mChileViewMap.clear();
		}
	}
	
	/**
	 * Builds one adapter map per file in mFileArray order, so list position i always means
	 * mFileArray index i. The title falls back from mDesc to mFileName to the URL. The snapshot
	 * array is allocated only on the first call.
	 */
	private  List<Map<String, Object>> initData()
	{
		List<Map<String, Object>> data =  new ArrayList<Map<String, Object>>();	
		int count = mUCDLLinkParser.mUCDLLink.mFileArray.size();
		if(mSelectFileArray==null)
		{
			mSelectFileArray = new boolean[count];
		}
		
		for(int i=0; i<count; i++)
		{
			UCDLLinkFileElem file = mUCDLLinkParser.mUCDLLink.mFileArray.get(i);
			Map<String, Object> map =  new HashMap<String, Object>();
			mSelectFileArray[i] = file.mSelectDownload;
			
			map.put("IsChecked", file.mSelectDownload);			
			map.put("No", new StringBuilder().append(i+1).append(".").toString());
			if(TextUtils.isEmpty(file.mDesc))
			{
				if(TextUtils.isEmpty(file.mFileName))
				{
					map.put("Title", file.mResElem.mUrl);
				}
				else
				{
					map.put("Title", file.mFileName);
				}
			}
			else
			{
				map.put("Title", file.mDesc);
			}
			
			// Size text gets a suffix from version, format and publish time, joined by "|" and
			// skipping empty ones; e.g. format "apk" and a time give "<size>   (apk|<time>)".
			String fileInfo = CommonUtils.getSizeString(file.mFileSize);
			String moreTip = "";
			if(!TextUtils.isEmpty(file.mVersion))
			{				
				moreTip = "版本" + file.mVersion;
			}			
			
			if(!TextUtils.isEmpty(file.mFormat))
			{
				if(TextUtils.isEmpty(moreTip))
				{
					moreTip = file.mFormat;
				}
				else
				{
					moreTip = new StringBuilder(moreTip).append("|").append(file.mFormat).toString();
				}
				
			}
			
			if(!TextUtils.isEmpty(file.mPubTime))
			{				
				if(TextUtils.isEmpty(moreTip))
				{
					moreTip = file.mPubTime;
				}
				else
				{					
					moreTip = new StringBuilder(moreTip).append("|").append(file.mPubTime).toString();
				}
			}
			
			if(!TextUtils.isEmpty(moreTip))
			{
				fileInfo = new StringBuilder(fileInfo).append("   (").append(moreTip).append(")").toString();
			}
			
			map.put("Size", fileInfo);
            
            data.add(map);
		}
		
		return data;
	}
		
	/**
	 * Maps the four row keys to the checkbox, number, title and size views of the item layout.
	 */
	private SimpleAdapter createAdapter(List<Map<String, Object>> data)
	{
		SimpleAdapter adapter = new SimpleAdapter( 
				this,
				data,
				R.layout.bt_file_listview_item_layout,
				new String[] { "IsChecked", "No", "Title", "Size"},
				new int[] { R.id.checkbox, R.id.file_list_no, R.id.title, R.id.size}) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {    
				// each row view is created once and cached by position
				String key = String.valueOf(position);
				View child = mChileViewMap.get(key);
				if (child == null)   
	            {    
					// Passing null instead of convertView stops recycling, so each position keeps
					// its own view. Because a cached row is never re-bound, later
					// notifyDataSetChanged calls do not refresh its checkbox, which is why the
					// handlers set CheckBoxes directly.
					child = super.getView(position, null, parent);
					// Odd positions (1, 3, ...) get the even-item background and even positions
					// the other one.
					if(position%2==1)
					{					
						child.setBackgroundResource(R.drawable.listview_even_item_bg);
					}
					else
					{
						child.setBackgroundResource(R.drawable.expandable_listview_child_bg);
					}
					
					mChileViewMap.put(key, child);
					
					TextView tvFileName = (TextView) child.findViewById(R.id.title);
					tvFileName.setSelected(true);
					
					CheckBox checkBox = (CheckBox) child.findViewById(R.id.checkbox);
					// The tag lets the click handlers reach the CheckBox without a view lookup.
					child.setTag(checkBox);   
	            }
				
				return child;
			}
		};		
		
		return adapter;
	}
	
	/**
	 * Marks every entry selected and syncs the row maps and cached CheckBoxes. The size label is
	 * set to the parser's mTotalFileSize, not re-summed, and is written only when a cached row is
	 * met.
	 */
	private void setBtnSelectAllClickLitener(final List<Map<String, Object>> data, 
			final SimpleAdapter adapter)
	{
		mBtnSelectAll.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {				
				if(data==null || data.isEmpty())
				{
					return;
				}
				
				int count = data.size();
				for(int i=0; i<count; i++)
				{
					Map<String, Object> item = data.get(i);
					if(item==null)
					{
						continue;
					}
					
					UCDLLinkFileElem fileElem = mUCDLLinkParser.mUCDLLink.mFileArray.get(i);
					fileElem.mSelectDownload = true;
					item.put("IsChecked", fileElem.mSelectDownload);
					
					String key = String.valueOf(i);
					View child = mChileViewMap.get(key);
					if(child!=null)
					{
						CheckBox cb = (CheckBox)child.getTag();
						cb.setChecked(fileElem.mSelectDownload);
						
						mSizeTextView.setText(CommonUtils.getSizeString(mUCDLLinkParser.mUCDLLink.mTotalFileSize));
					}
				}
				
				if(adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Inverts every flag, e.g. T,F,T becomes F,T,F, syncs rows and CheckBoxes, then re-sums the
	 * size label from the new flags.
	 */
	private void setBtnReverseSelClickLitener(final List<Map<String, Object>> data, 
			final SimpleAdapter adapter)
	{
		mBtnReverseSelect.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {				
				if(data==null || data.isEmpty())
				{
					return;
				}
				
				int count = data.size();
				for(int i=0; i<count; i++)
				{
					Map<String, Object> item = data.get(i);
					if(item==null)
					{
						continue;
					}
					
					UCDLLinkFileElem fileElem = mUCDLLinkParser.mUCDLLink.mFileArray.get(i);
					fileElem.mSelectDownload = !fileElem.mSelectDownload;
					item.put("IsChecked", fileElem.mSelectDownload);
					
					String key = String.valueOf(i);
					View child = mChileViewMap.get(key);
					if(child!=null)
					{
						CheckBox cb = (CheckBox)child.getTag();
						cb.setChecked(fileElem.mSelectDownload);												
					}
				}
				
				long fileLen = getSelFileSize();
				String tmp = CommonUtils.getSizeString(fileLen);
				mSizeTextView.setText(tmp);
				
				if(adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Compares the current flags with the snapshot. For example, snapshot T,F and now T,T shows
	 * the confirm dialog. Now F,F has changed but has nothing selected, so it closes at once, as
	 * does an unchanged selection.
	 */
	private void setReturnClickListener()
	{
		mTextView3.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
			    // The loop stops once both a changed selection and a selected file are seen. The
			    // confirm dialog appears only when both flags are true; otherwise the activity
			    // closes at once.
			    boolean changeSelectFile = false;
			    boolean hasSelectFile = false;
				if(mSelectFileArray != null)
				{
				    for(int i = 0; i < mSelectFileArray.length; i++)
				    {
				        if(mUCDLLinkParser.mUCDLLink.mFileArray.get(i).mSelectDownload) 
				            hasSelectFile = true;
						if(mUCDLLinkParser.mUCDLLink.mFileArray.get(i).mSelectDownload 
								!= mSelectFileArray[i])
						{
							changeSelectFile = true;
						}
						if(changeSelectFile && hasSelectFile)
							break;
					}
				}
				
				if(changeSelectFile && hasSelectFile)				
				{
					whetherCancel();
				}
				else
				{
					OpenUCDLLinkActivity.this.setResult(RESULT_CANCELED);
	        		OpenUCDLLinkActivity.this.finish();
				}
			}
		});
	}	
	
	/**
	 * Checks run in order: storage present, total above 4294967296 bytes (2^32, 4 GiB), nothing
	 * selected (total 0), then free space. A total equal to the free space is still refused by the
	 * >= test.
	 */
	private void setDownloadClickListener()
	{
		mTextView1.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				if(!CommonUtils.IsExternalAvailable())
				{
					Toast.makeText(OpenUCDLLinkActivity.this, "没有存储卡，无法添加下载任务", Toast.LENGTH_LONG).show();																														        						
						
				}
				else
				{
					boolean hasSelectedFile = false; 
			        long fileLen = getSelFileSize();
			        if(fileLen>0) 
			        {
			        	hasSelectedFile = true;
			        }
			        
			        if(fileLen>4294967296L)
					{
						UCDLData.v("fileLen=" + fileLen);
						UCDLData.v("4G=" + 4294967296L);
						Toast.makeText(OpenUCDLLinkActivity.this, "下载文件大小超出4G，请您减少下载文件数", Toast.LENGTH_LONG).show();																						
					}
			        else if(!hasSelectedFile)    
			        {			        	
						Toast.makeText(OpenUCDLLinkActivity.this, "您没有选择任何文件下载", Toast.LENGTH_LONG).show();
					}
			        else
			        {
			        	long leftSize = CommonUtils.getSpace(UCDLData.mStorageType, CommonUtils.QUERY_LEFT);						
						if(fileLen >= leftSize)
						{
							Toast.makeText(OpenUCDLLinkActivity.this, "添加任务失败，存储空间不足", Toast.LENGTH_LONG).show();
						}
						else
						{							
							addTaskListToQueue();	
						}				
			        }
				}
			}
		});
	}
		
	/**
	 * The dialog is built not to close on its positive button and is kept in mAddTaskTipDlg so
	 * beforeActivityExit can dismiss it once queuing ends.
	 */
	private void addTaskTip()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.add_ucdllink_task_tip_view, null);
		mAddTaskTipDlg = (new UcDialog.UcDialogBuilder(this))		
		.setView(view)
		.setSize(UCDLData.SCREEN_WIDTH - 16, -1)		
		.setAutoDismissByPositive(false)
		.show();
	}
	
	/**
	 * Shows the progress dialog, then walks the selected files on a worker thread. A file whose
	 * URL already has a task, found by protocol type and URL, goes to the duplicate list, and
	 * every other one gets a new DownloadTask.
	 */
	private void addTaskListToQueue()
	{		
		addTaskTip();
		Thread t = new Thread()
		{
			@Override
			public void run() {				
				ArrayList<UCDLLinkFileElem> existTaskArray = new ArrayList<UCDLLinkFileElem>();
				int size = mUCDLLinkParser.mUCDLLink.mFileArray.size();				
				for(int i=0; i<size; i++)
				{					
					UCDLLinkFileElem file = mUCDLLinkParser.mUCDLLink.mFileArray.get(i);
					if(file.mSelectDownload)
					{
						int protocoType = NetUtils.getProtocolType(file.mResElem.mUrl);
						DownloadTask dt = MainActivity.mService.findTask(protocoType, file.mResElem.mUrl);
						if(dt!=null)
						{						
							existTaskArray.add(file);
						}
						else
						{						
							dt = new DownloadTask(file.mResElem.mUrl);
							dt.mFileFormat = file.mFormat;
							dt.mFileLen = file.mFileSize;
							dt.mIsDefFileName = false;
							dt.mRefererType = 6;
							
							if(mCatalog!=null && mCatalog.length()>0)
							{
								dt.mCatalog = mCatalog;
							}
							
							// The name gets the format as an extension unless it already ends with
							// it. Format "apk" turns "game" into "game.apk", keeps "game.APK"
							// because the match ignores case, and gives an empty name the
							// placeholder plus ".apk".
							if(TextUtils.isEmpty(file.mFormat))
							{
								if(TextUtils.isEmpty(file.mFileName))
								{
									dt.mFileName = "未知";
								}
								else
								{
									dt.mFileName = file.mFileName;
								}
							}
							else
							{
								String extension = CommonUtils.getFileExtension(file.mFileName);
								UCDLData.v("extension=" + extension);
								if(extension!=null && extension.length()>0 &&
										extension.equalsIgnoreCase(file.mFormat))
								{
									dt.mFileName = file.mFileName;
								}
								else
								{
									if(TextUtils.isEmpty(file.mFileName))
									{
										dt.mFileName = "未知." + file.mFormat;
									}
									else
									{
										dt.mFileName = new StringBuilder(file.mFileName).append(".").append(file.mFormat).toString();
									}
								}
							}
							
							MainActivity.mService.addDownloadTaskAsync(dt, 2);
							// Pauses 200 ms after each new task, so e.g. 10 new tasks delay the
							// exit message by at least 2 seconds.
							SystemClock.sleep(200);
						}
					}
				}
				
				// The duplicate list travels as msg.obj so dialogs and finish() run on the main
				// thread that owns mExitHandler.
				Message msg = mExitHandler.obtainMessage(MSG_ACTIVITY_EXIT, existTaskArray);
				mExitHandler.sendMessage(msg);				
			}
		};
		
		// Priority 3 is below Thread.NORM_PRIORITY (5), so queuing yields to the UI thread.
		t.setPriority(3);
		t.start();
	}
	
	private static final int MSG_ACTIVITY_EXIT = 0x1111;	
	private Handler mExitHandler;
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates it, here the main
	 * thread from onCreate; the null check keeps it a single instance.
	 */
	private void setExitHandler()
	{		
		if(mExitHandler ==null)
		{
			mExitHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					if(msg.what==MSG_ACTIVITY_EXIT)
					{
						// Waiting tasks start only after every addition for this batch has been
						// requested.
						MainActivity.mService.startWaitingTaskAsync();
						ArrayList<UCDLLinkFileElem> existTaskArray = 
							(ArrayList<UCDLLinkFileElem>)msg.obj;
						beforeActivityExit(existTaskArray);
					}
				}
			};
		}		
	}
	
	/**
	 * Closes the progress dialog. With duplicates it shows them and leaves finishing to that
	 * dialog's OK button; otherwise it clears the row cache and finishes immediately.
	 */
	private void beforeActivityExit(ArrayList<UCDLLinkFileElem> existTaskArray)
	{				
		if(mAddTaskTipDlg!=null)
		{			
			mAddTaskTipDlg.dismiss();			
		}
		
		if(existTaskArray!=null && !existTaskArray.isEmpty())
		{
			existTaskTip(existTaskArray);
			existTaskArray.clear();
		}
		else
		{
			mChileViewMap.clear();
			finish();		
		}
	}
}
