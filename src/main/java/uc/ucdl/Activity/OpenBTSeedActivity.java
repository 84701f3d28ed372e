/*
 * Parses the torrent file named by the intent's "path" extra and, if that succeeds, shows its
 * name, the save path, the selected size, the free space and a checkbox list of its files. Each
 * file's mSelectDownload flag holds the selection. The row, select-all and reverse-select handlers
 * flip those flags, copy them into the adapter's data maps and the cached row views, and refresh
 * the size through getSelFileSize. The confirm view checks storage, the size limit and any
 * existing task before handing the file set to the service. The cancel view compares the live
 * flags with the snapshot in mSelectFileArray to decide whether to ask first, and a parse failure
 * leaves only the error text and cancel.
 */
package uc.ucdl.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import uc.ucdl.Utils.Torrent.BTDecoder;
import uc.ucdl.Utils.Torrent.Segmenter;
import uc.ucdl.Utils.UCDLData;

public class OpenBTSeedActivity extends Activity {
	private String mStrTitlePrefix;
	private String mStrPathPrefix;
	private String mStrSizePrefix;
	private String mStrFreeSpacePrefix;
	private String mPath;
	/**
	 * Read from the "fromType" extra, defaulting to 0, and passed unchanged as the first argument
	 * of addDownloadTask.
	 */
	private int mFromType = 0;
	
	private View mHeader;
	private TextView mErrorTextView;
	private TextView mTitleTextView;
	private TextView mPathTextView;
	private TextView mSizeTextView;
	private TextView mFreeSpaceTextView;
	private ListView mFileListView;
	private TextView mTextView1;
	private TextView mTextView3;
	
	/**
	 * Snapshot of each file's flag, taken once in onCreate before any click; the cancel handler
	 * compares the live flags against it to detect a change.
	 */
	private boolean[] mSelectFileArray;
	private BTDecoder mBTDecoder;
	/**
	 * Row views keyed by position as a string; getView returns the cached view, so each position
	 * keeps one view, tagged with its CheckBox, which the click handlers update directly.
	 */
	private HashMap<String, View> mChileViewMap = null;
	private RadioButton mBtnSelectAll;
	private RadioButton mBtnReverseSelect;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.open_bt_seed_layout);
		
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
		
		mStrTitlePrefix = getString(R.string.bt_seed_title) + " : ";
		mStrPathPrefix = getString(R.string.bt_save_path) + " : ";
		mStrSizePrefix = getString(R.string.bt_total_size) + " : ";
		mStrFreeSpacePrefix = getString(R.string.bt_free_space) + " : ";
		
		boolean bOk = true;
		Intent it = getIntent();
		mPath = it.getStringExtra("path");
		mFromType = it.getIntExtra("fromType", 0);
		
		mBTDecoder = new BTDecoder();
		// Zero means success; any other value skips the setup block and falls through to the error
		// layout at the end of onCreate.
		int iRet = mBTDecoder.parse(mPath);
		if(iRet != 0)
			bOk = false;
		
		if(bOk){
			// Marks the tapped title or path view as selected, the same state getView sets on each
			// row's file-name view.
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setSelected(true);
				}
			};
			
			mErrorTextView.setVisibility(View.GONE);
			mHeader.setVisibility(View.VISIBLE);
			mFileListView.setVisibility(View.VISIBLE);
			
			mTitleTextView.setText(mBTDecoder.mBTName);
			mTitleTextView.setOnClickListener(clickListener);
			
			String path;
			// With no name the bare save directory is shown; otherwise the name is appended
			// directly, with no separator added here.
			if(mBTDecoder.mBTName != null)
				path = UCDLData.mSavePath + mBTDecoder.mBTName;
			else
				path = UCDLData.mSavePath;
			mPathTextView.setText(path);
			mPathTextView.setOnClickListener(clickListener);
			
			// Summed from the flags as the decoder left them, before the user changes anything.
			long totalSize = getSelFileSize();
			mSizeTextView.setText(CommonUtils.getSizeString(totalSize));
			
			long freeSize = CommonUtils.getSpace(UCDLData.mStorageType, CommonUtils.QUERY_LEFT);
			mFreeSpaceTextView.setText(CommonUtils.getSizeString(freeSize));
			
			final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			Map<String, Object> map;
			int len;
			len = mBTDecoder.mDownloadFileSet.mFileArray.size();
			// The field starts null for every new instance, so this allocates one slot per file
			// and the loop fills the snapshot.
			if(mSelectFileArray == null)
				mSelectFileArray = new boolean[len];
			
			Segmenter.BTFile file;
			for (int i = 0; i < len; i++) {
				file = mBTDecoder.mDownloadFileSet.mFileArray.get(i);
				
				map = new HashMap<String, Object>();
				mSelectFileArray[i] = file.mSelectDownload;
				map.put("IsChecked", file.mSelectDownload);
				// Shows a one-based number: index 0 becomes "1.".
				map.put("No", (i + 1) + ".");
				map.put("Title", file.mFileName);
				map.put("Size", CommonUtils.getSizeString(file.mLen));

				data.add(map);
			}
			
			if(mChileViewMap == null)
				mChileViewMap = new HashMap<String, View>();
			else
				mChileViewMap.clear();
			
			final SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.bt_file_listview_item_layout, 
					new String[]{"IsChecked", "No", "Title", "Size"}, 
					new int[]{R.id.checkbox, R.id.file_list_no, R.id.title, R.id.size}){
				
				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					String key = String.valueOf(position);
					View child = mChileViewMap.get(key);
					if(child != null)
						return child;
					
					// Passing null instead of convertView always inflates a new view, so a
					// recycled view from another position never enters the cache.
					child = super.getView(position, null, parent);
					// Odd positions, the second, fourth and later rows, get the even-item
					// background.
					if(position % 2 == 1)
						child.setBackgroundResource(R.drawable.listview_even_item_bg);
					else
						child.setBackgroundResource(R.drawable.expandable_listview_child_bg);
					mChileViewMap.put(key, child);
					
					TextView tvFileName = (TextView)child.findViewById(R.id.title);
					tvFileName.setSelected(true);
					
					CheckBox checkBox = (CheckBox)child.findViewById(R.id.checkbox);
					// The tag lets every handler reach the checkbox from a cached row without
					// another lookup.
					child.setTag(checkBox);
					
					return child;
				}

			};
			mFileListView.setAdapter(adapter);
			mFileListView.setCacheColorHint(0xffffffff);
			
			mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A tap toggles the file's flag and writes it to the data map and the visible
					// checkbox, keeping all three in step.
					if(mChileViewMap == null)
						return;
					String key = String.valueOf(position);
					View child = mChileViewMap.get(key);
					CheckBox cb = (CheckBox) child.getTag();
					Segmenter.BTFile file = mBTDecoder.mDownloadFileSet.mFileArray.get(position);

					file.mSelectDownload = !file.mSelectDownload;
					data.get(position).put("IsChecked", file.mSelectDownload);
					cb.setChecked(file.mSelectDownload);
					
					// Clearing any file while select-all is checked moves the radio pair to
					// reverse-select, since nothing else links the buttons to the list state.
					if(mBtnSelectAll != null){
						if(!file.mSelectDownload && mBtnSelectAll.isChecked()){
							mBtnSelectAll.setChecked(false);
							mBtnReverseSelect.setChecked(true);
						}
					}

					long fileLen = getSelFileSize();
					String tmp = CommonUtils.getSizeString(fileLen);
					mSizeTextView.setText(tmp);
				}
			});
			
			mBtnSelectAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets every flag true; the size text comes from the decoder's mTotalFileSize
					// instead of a sum, and it is written only for positions that already have a
					// cached view.
					if(data != null && !data.isEmpty()){
						int count = data.size();
						Map<String, Object> item;
						String key;
						View child;
						for (int i = 0; i < count; i++) {
							item = data.get(i);
							if(item != null){
								Segmenter.BTFile btFile = mBTDecoder.mDownloadFileSet.mFileArray.get(i);
								btFile.mSelectDownload = true;
								item.put("IsChecked", btFile.mSelectDownload);
								
								key = String.valueOf(i);
								child = mChileViewMap.get(key);
								if(child != null){
									CheckBox cb = (CheckBox) child.getTag();
									cb.setChecked(btFile.mSelectDownload);
									
									mSizeTextView.setText(CommonUtils.getSizeString(mBTDecoder.mTotalFileSize));
								}
							}
						}
						// getView keeps returning cached views, so the checkbox updates made above
						// are what the rows show.
						adapter.notifyDataSetChanged();
					}
				}
			});
			
			mBtnReverseSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(data != null && !data.isEmpty()){
						int count = data.size();
						Map<String, Object> item;
						String key;
						View child;
						for (int i = 0; i < count; i++) {
							item = data.get(i);
							if(item != null){
								Segmenter.BTFile btFile = mBTDecoder.mDownloadFileSet.mFileArray.get(i);
								// Inverts each flag: with files 1 and 3 of three selected, only
								// file 2 stays selected.
								btFile.mSelectDownload = !btFile.mSelectDownload;
								item.put("IsChecked", btFile.mSelectDownload);
								
								key = String.valueOf(i);
								child = mChileViewMap.get(key);
								if(child != null){
									CheckBox cb = (CheckBox) child.getTag();
									cb.setChecked(btFile.mSelectDownload);
								}
							}
						}
						// Re-summed once after the loop, because the new total depends on every
						// inverted flag.
						long fileLen = getSelFileSize();
						String tmp = CommonUtils.getSizeString(fileLen);
						mSizeTextView.setText(tmp);
						adapter.notifyDataSetChanged();
					}
				}
			});
			
			mTextView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// External storage is checked before any size is computed.
					if(!CommonUtils.IsExternalAvailable()){
						Toast.makeText(OpenBTSeedActivity.this, "没有存储卡，无法添加下载任务", Toast.LENGTH_LONG).show();
						return;
					}

					//check if select any file
					long fileLen = getSelFileSize();
					boolean hasSelectedFile = false;
					if(fileLen > 0)
						hasSelectedFile = true;
					
					//refuse selections larger than 4G
					if(fileLen > 4294967296L){
						UCDLData.v("fileLen="+fileLen);
						UCDLData.v("4G=4294967296");
						Toast.makeText(OpenBTSeedActivity.this, "下载文件大小超出4G，请您减少下载文件数", Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasSelectedFile){
						Toast.makeText(OpenBTSeedActivity.this, "您没有选择任何文件下载", Toast.LENGTH_LONG).show();
						return;
					}else{
						//check available sdcard size
						long leftSize = CommonUtils.getSpace(UCDLData.mStorageType, CommonUtils.QUERY_LEFT);
						// The test uses >=, so a selection exactly equal to the remaining space is
						// refused.
						if(fileLen >= leftSize){
							Toast.makeText(OpenBTSeedActivity.this, "添加任务失败，存储空间不足", Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					//check exist
					DownloadTask downTask = MainActivity.mService.findTask(1, mPath);
					if(downTask != null){
						if(downTask.mStatus != 0)
							MainActivity.mService.startTask(downTask.mTid);
						
						Toast.makeText(OpenBTSeedActivity.this, "该任务已经存在或下载完成", Toast.LENGTH_SHORT).show();
						OpenBTSeedActivity.this.finish();
						mChileViewMap.clear();
						return;
					}

					// The file set passed here carries the user's final flags, so only the
					// selected files are queued.
					MainActivity.mService.addDownloadTask(mFromType, 1, 
							mPath, UCDLData.mSavePath, mBTDecoder.mDownloadFileSet);
					// RESULT_OK is set only on this path; every other exit either returns without
					// finishing or finishes with no result.
					OpenBTSeedActivity.this.setResult(RESULT_OK, null);
					OpenBTSeedActivity.this.finish();
					mChileViewMap.clear();
				}
			});
			
			mTextView3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//check if select any file
					boolean hasSelectFile = false;
					boolean changeSelectFile = false;
					// Walks the files until both a changed selection and a selected file are
					// seen.
					if(mSelectFileArray != null){
						for (int i = 0; i < mSelectFileArray.length; i++) {
							if(mBTDecoder.mDownloadFileSet.mFileArray.get(i).mSelectDownload)
								hasSelectFile = true;
							if(mBTDecoder.mDownloadFileSet.mFileArray.get(i).mSelectDownload != mSelectFileArray[i]){
								changeSelectFile = true;
							}
							if(changeSelectFile && hasSelectFile)
								break;
						}
					}
					
					// The dialog appears only when files remain selected and the selection differs
					// from the snapshot; deselecting everything, or leaving the defaults, cancels
					// at once.
					if(changeSelectFile && hasSelectFile)
						whetherCancel();
					else{
						OpenBTSeedActivity.this.setResult(RESULT_CANCELED);
						OpenBTSeedActivity.this.finish();
					}
				}
			});
			
			return;
		}
		
		mErrorTextView.setVisibility(View.VISIBLE);
		mHeader.setVisibility(View.GONE);
		mFileListView.setVisibility(View.GONE);
		mTextView1.setVisibility(View.GONE);

		// In the error layout this view is the only remaining way out, and it always finishes with
		// RESULT_CANCELED.
		mTextView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenBTSeedActivity.this.setResult(RESULT_CANCELED);
				OpenBTSeedActivity.this.finish();
			}
		});
	}
	
	/**
	 * "Yes" dismisses the dialog and finishes with RESULT_CANCELED; "No" has a null listener, so
	 * the dialog closes and the activity stays open with the selection unchanged.
	 */
	private void whetherCancel(){
		new UcDialog.UcDialogBuilder(OpenBTSeedActivity.this)
		.setMessage("已选择文件，是否取消下载")
		.setPositiveButton("是",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						if(dialog != null)
							dialog.dismiss();
						OpenBTSeedActivity.this.setResult(RESULT_CANCELED);
						OpenBTSeedActivity.this.finish();
					}
				}).setNegativeButton("否", null)
		.show();
	}
	
	/**
	 * Adds mLen over the flagged files: with files of 100 and 250 bytes and only the second
	 * selected it returns 250, and with none selected it returns 0, which the confirm handler
	 * treats as no selection.
	 */
	private long getSelFileSize(){
		long fileLen = 0;
		int size = mBTDecoder.mDownloadFileSet.mFileArray.size();
		for (int i = 0; i < size; i++) {
			if(mBTDecoder.mDownloadFileSet.mFileArray.get(i).mSelectDownload)
				fileLen += mBTDecoder.mDownloadFileSet.mFileArray.get(i).mLen;
		}
		return fileLen;
	}
	
	/**
	 * Empties the row-view cache when the activity object is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(mChileViewMap != null)
			mChileViewMap.clear();
	}
}
