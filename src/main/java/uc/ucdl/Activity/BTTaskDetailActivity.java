/*
 * Shows the details of one BitTorrent download task (title, save path, total size, free storage,
 * start time, and either its current status or its end time) above a numbered list of the files
 * inside the torrent. onCreate reads a task id and a type flag from the launching intent and looks
 * the task up in the service's shared download manager, either among active or among finished
 * tasks. It then fills the header and list from the task's file set. Each list row is built once
 * and cached by position. Tapping a file opens it when the task status is 0, and the bottom text
 * view closes the screen.
 */
package uc.ucdl.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uc.ucdl.R;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Service.UCDLService;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.Torrent.Segmenter;
import uc.ucdl.Utils.UCDLData;

public class BTTaskDetailActivity extends Activity{
	private TextView mErrorTextView;
	private TextView mTitleTextView;
	private TextView mPathTextView;
	private TextView mSizeTextView;
	private TextView mSpaceInfoTextView;
	private TextView mStartTimeTextView;
	private TextView mEndTimeTextView;
	private TextView mTaskStausTextView;
	private TextView mTaskErrCodeTextView;
	private View mHeader;
	private ListView mFileListView;

	private String mPath;
	/**
	 * Row views keyed by position as a string. getView never reuses convertView, so every row
	 * built stays here; the map is cleared whenever onCreate refills the list.
	 */
	private HashMap<String, View> mChileViewMap = null;
	private String mStrPathPrefix;
	private String mStrSizePrefix;
	private String mStrFreeSpacePrefix;
	
	/**
	 * Kept in a field so the item-click listener can read the task's status at tap time, not only
	 * when the screen was built.
	 */
	DownloadTask mBTTask;
	private TextView mTextView3;
	
	/**
	 * Values of the "task_type" extra. They choose between findTask and findFinishTask and decide
	 * whether the status line or the end-time line is shown.
	 */
	public final static int TASK_DOWNLOADING = 0;
	public final static int TASK_DOWNLOADWED = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE );
		
		setContentView(R.layout.bt_task_detail_layout);
		
		mHeader = findViewById(R.id.header);
	    mErrorTextView = (TextView)findViewById(R.id.error_text);
		mTitleTextView = (TextView)findViewById(R.id.seed_title);
		mPathTextView = (TextView)findViewById(R.id.path);
		mSizeTextView = (TextView)findViewById(R.id.size);
		mSpaceInfoTextView = (TextView)findViewById(R.id.spaceinfo);
		mStartTimeTextView = (TextView)findViewById(R.id.task_starttime);
		mEndTimeTextView = (TextView)findViewById(R.id.task_endtime);
		mTaskStausTextView = (TextView)findViewById(R.id.task_status);
		mFileListView = (ListView)findViewById(R.id.list);
		
		mTextView3 = (TextView)findViewById(R.id.tvText3);
		
		mFileListView.setEmptyView(findViewById(R.id.empty));
		mFileListView.setSelector(R.drawable.transparent);
		
		mStrPathPrefix = getString(R.string.bt_save_path) + " : ";
		mStrSizePrefix = getString(R.string.bt_total_size) + " : ";
		mStrFreeSpacePrefix = getString(R.string.bt_free_space) + " : ";
		
		//解析intent.
		DownloadTask dt = null;
		Intent it = getIntent();
		long tid = it.getLongExtra("tid", 0);
		// With no "task_type" extra the task is treated as finished. A missing "tid" becomes 0.
		int type = it.getIntExtra("task_type", TASK_DOWNLOADWED);
		
		// When there is no manager, or the task is not found, no view is filled and the layout
		// stays as inflated.
		if(UCDLService.gDownloadMgr != null)
		{
			if(type == TASK_DOWNLOADING)
				dt = UCDLService.gDownloadMgr.findTask(tid);
			else
				dt = UCDLService.gDownloadMgr.findFinishTask(tid);
			
			if(dt != null)
			{
				mBTTask = dt;
				
				// A task without a file set shows the error text and hides the header and list.
				if(dt.mBTFileSet != null)
				{
					final Segmenter.BTFileSet btFileSet = dt.mBTFileSet;

					findViewById(R.id.tvText1).setVisibility(View.INVISIBLE);
					mErrorTextView.setVisibility(View.GONE);
					mHeader.setVisibility(View.VISIBLE);
					mFileListView.setVisibility(View.VISIBLE);
					
					View.OnClickListener clickListener = new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							v.setSelected(true);
						}
					};
					
					mTitleTextView.setText(dt.mFileTitle);
					mTitleTextView.setOnClickListener(clickListener);
					
					mSizeTextView.setText(CommonUtils.getSizeString(dt.mFileLen));
					
					// Free space is read once, when the screen opens, for the storage type in
					// UCDLData. It is not refreshed later.
					long freeSize = CommonUtils.getSpace(UCDLData.mStorageType, CommonUtils.QUERY_LEFT);
					mSpaceInfoTextView.setText(CommonUtils.getSizeString(freeSize));
					
				    mPathTextView.setText(dt.mFilePath);
					
					String tmp = "开始时间："+
						    DateFormat.format("yyyy-MM-dd kk:mm:ss", dt.mStartTime);
					mStartTimeTextView.setText(tmp);
					
					if(type == TASK_DOWNLOADING){
						mEndTimeTextView.setVisibility(View.GONE);
						
						int status =dt.mStatus;
						tmp = "当前状态："+dt.getStatusDesc();
						// Only for status 5 is the task's mResult appended in brackets after the
						// status description.
						if(status == 5){
							tmp += ("["+dt.mResult+"]");
						}
						mTaskStausTextView.setText(tmp);
					}else{
						tmp = "结束时间："+
							DateFormat.format("yyyy-MM-dd kk:mm:ss", dt.mEndTime);
						mEndTimeTextView.setText(tmp);
						mTaskStausTextView.setVisibility(View.GONE);
					}
					
					if(mChileViewMap == null)
						mChileViewMap = new HashMap<String, View>();
					else
						mChileViewMap.clear();

					//构造DownloadList.	
					List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
					Map<String, Object> map;
					// Each row map's keys match the from/to arrays below. The "No" label comes
					// from the zero-based index plus one, so i = 0 gives "1.".
					int count = btFileSet.mFileArray.size();
					
					for(int i=0; i<count; i++){
						Segmenter.BTFile file = btFileSet.mFileArray.get(i);
						map = new HashMap<String, Object>();
						// A Boolean value makes SimpleAdapter set the checked state of the
						// checkbox in the row.
						map.put("IsChecked", file.mSelectDownload);
						map.put("No", ((i+1)+"."));
						map.put("Title", file.mFileName);
						map.put("Size", CommonUtils.getSizeString(file.mLen));
						data.add(map);
					}
					
					SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.bt_file_listview_item_layout,
							new String[] {"IsChecked", "No", "Title", "Size"}, 
							new int[] {R.id.checkbox, R.id.file_list_no, R.id.title, R.id.size})
							{
								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									View conView = convertView;
									String key = String.valueOf(position);
									// The cache replaces convertView. A cached row is returned
									// unchanged, so its bound data is not updated again.
									conView = mChileViewMap.get(key);
									if(conView == null){
										conView = super.getView(position, null, parent);

										// Positions are zero-based, so odd positions (1, 3, …) are
										// the 2nd, 4th, … rows and get the even-item background.
										if(position%2 == 1)
											conView.setBackgroundResource(R.drawable.listview_even_item_bg);
										else
											conView.setBackgroundResource(R.drawable.expandable_listview_child_bg);
		
										mChileViewMap.put(key, conView);
										
										CheckBox childSelector = (CheckBox)conView.findViewById(R.id.checkbox);
										// The row's checkbox is stored as the view tag.
										conView.setTag(childSelector);
									}
									return conView;
								}
					};
					mFileListView.setAdapter(adapter);
					
					mFileListView.setCacheColorHint(0xffffffff);
					mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								final int position, long id) {

							// Only tasks with status 0 react to taps, and files not selected for
							// download are ignored.
							if(mBTTask != null && mBTTask.mStatus == 0)
							{
								
								Segmenter.BTFile btFile = btFileSet.mFileArray.get(position);
								if(!btFile.mSelectDownload)
									return;
							
								// The save path and the file's path name are joined directly with
								// no separator added, so the result is just the two strings one
								// after the other.
								String path = String.valueOf(mBTTask.mFilePath);
								path += btFile.mFilePathName;

								CommonUtils.openFile(BTTaskDetailActivity.this, path);
							}
						}
						
					});
					
					mTextView3.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Closes the screen with RESULT_CANCELED. This listener is attached
							// only when the task has a file set.
							BTTaskDetailActivity.this.setResult(RESULT_CANCELED);
							BTTaskDetailActivity.this.finish();
						}
						
					});
				}else{
					mErrorTextView.setVisibility(View.VISIBLE);
					mHeader.setVisibility(View.GONE);
					mFileListView.setVisibility(View.GONE);
				}
			}
		}
	}
}
