/*
 * Backs an expandable list of finished download tasks. Each group is a map whose TITLE entry names
 * it, and each group's children are a SortedSet of DownloadTask. Group views are cached by
 * position and child views by task id, so each view is inflated once and then served from the
 * cache; convertView is never used. The add and remove methods change the sets, drop the matching
 * cached view and call notifyDataSetChanged so the list redraws from the data. Each child's button
 * carries its task as a tag and shares one click listener, which opens either a detail screen or
 * the file.
 */
package uc.ucdl.Common;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import uc.ucdl.Activity.BTTaskDetailActivity;
import uc.ucdl.R;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Service.UCDLService;
import uc.ucdl.UcControls.Menu.UcContextMenu;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;

public class DownloadedListAdapter extends BaseExpandableListAdapter{
	/**
	 * Multiplier for getChildType; for example, group 1, child 5 gives type 205.
	 * MAX_CHILD_TYPE_COUNT is the child type count the adapter reports.
	 */
	public static final int MAX_GROUP_COUNT = 200;
	public static final int MAX_CHILD_TYPE_COUNT = 10000;        
	private Context mContext;
	private LayoutInflater mInflater;
	public List<? extends Map<String,?>> mGroupData;
	public List<? extends SortedSet<DownloadTask>> mChildData;
	/**
	 * Group views are keyed by group position as a string, and child views by task id as a string.
	 * Entries stay until a remove method or finalize drops them.
	 */
	private HashMap<String,View> mGroupViewMap = new HashMap<String,View>();
	private HashMap<String,View> mChildViewMap = new HashMap<String,View>();

	/**
	 * The indicator image gets state_expanded when the group is open, and a one-element array
	 * without that attribute when it is closed.
	 */
	private int[] mGroupExpandedState = {android.R.attr.state_expanded};
	private int [] mGroupNormalState = new int[1];
	private View.OnClickListener mChildViewBtnClickListener;
	private UcContextMenu mContextMenu;
	public void setItemContxtMenu(UcContextMenu menu)
	{
		mContextMenu = menu;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mGroupViewMap.clear();
		mChildViewMap.clear();
	}
	
	/**
	 * Drops the cached views of every task in one group so that the next getChildView call
	 * inflates them again. Out-of-range positions and empty caches return early, and any exception
	 * is logged rather than thrown.
	 */
	public void clearGroupChildView(int groupPosition)
	{
		if(mChildViewMap == null || mChildViewMap.isEmpty()) return;
		if(mChildData == null || groupPosition < 0) return;
		try
		{
			if(groupPosition < mChildData.size())
			{
				SortedSet<DownloadTask> dlTasks = mChildData.get(groupPosition);
				Iterator<DownloadTask> it = dlTasks.iterator();
				while (it.hasNext()) {
					DownloadTask dt = (DownloadTask) it.next();
					String key = String.valueOf(dt.mTid);
					mChildViewMap.remove(key);
				}
			}
		}catch(Exception e)
		{
			String msg = CommonUtils.getExceptionMsg(e);
			UCDLData.e("DownloadedListAdapter.clearGroupChildView() error:" + msg);
		}
	}
	
	/**
	 * Returns the cached child view for a task id, or null if that task's view has not been built
	 * yet.
	 */
	public View getTaskView(long tid)
	{
		View child = null;
		if(null == mChildViewMap){
			child = null;
		}else{
			child = mChildViewMap.get(String.valueOf(tid));
		}
		
		return child;
	}
	
	public DownloadedListAdapter(Context context,List<? extends Map<String,?>> groupData,List<? extends SortedSet<DownloadTask>> child) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mGroupData = groupData;
		mChildData = child;
		mGroupViewMap.clear();
		mChildViewMap.clear();
		initListener();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Negative positions and positions past the end give null instead of an exception. The
		// child is found by turning the set into an array in its sorted order.
		if(mChildData == null || groupPosition < 0 || childPosition < 0) return null;
		return (groupPosition >= mChildData.size() || childPosition >= mChildData.get(groupPosition).size())?null:mChildData.get(groupPosition).toArray()[childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The group goes in the high 32 bits and the child in the low bits, each masked to 16
		// bits. For example, group 2, child 3 gives (2 << 32) | 3 = 8589934595.
		long ret = ((groupPosition & 0xFFFFL) << 32) | (childPosition & 0xFFFFL);
		return ret;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Has no bounds check, so a group position outside mChildData throws.
		return mChildData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupType(int groupPosition) {
		// Each group is its own view type, and the type count is the number of child sets.
		return groupPosition;
	}

	@Override
	public int getGroupTypeCount() {
		return mChildData.size();
	}
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return groupPosition * MAX_GROUP_COUNT + childPosition;
	}

	@Override
	public int getChildTypeCount() {
		return MAX_CHILD_TYPE_COUNT;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		View result;
		ViewHolder viewHolder;
		String key = String.valueOf(groupPosition);
		// The cached view is returned on later calls; only its title text and indicator state are
		// refreshed.
		result = mGroupViewMap.get(key);
		if (result == null) {           
			result = mInflater.inflate(R.layout.expandable_listview_group_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.mGoupTitleView = (TextView)result.findViewById(R.id.group_title);           
			viewHolder.mImageView = (ImageView)result.findViewById(R.id.group_indicator);
			result.setTag(viewHolder);
			mGroupViewMap.put(key, result);
		}
		else {
			viewHolder = (ViewHolder) result.getTag();
		}
		if(viewHolder != null){
			// The title is the TITLE value followed by the child count in brackets, such as
			// "Done[3]".
			StringBuilder txt = new StringBuilder(mGroupData.get(groupPosition).get("TITLE").toString())
			.append("[").append(mChildData.get(groupPosition).size()).append("]");
			viewHolder.mGoupTitleView.setText(txt.toString());  
			if(isExpanded)
			{
				viewHolder.mImageView.setImageState(mGroupExpandedState, false);
			}else
			{
				viewHolder.mImageView.setImageState(mGroupNormalState, false);
			}
		}
		return result;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View result;
		result = null;
		
		// The child is found in sorted order; its mTid is the cache key, so a task keeps its view
		// when its position changes.
		DownloadTask dt = (DownloadTask) mChildData.get(groupPosition).toArray()[childPosition];
		String key = String.valueOf(dt.mTid);
		result = mChildViewMap.get(key);
		// The view is filled in only when it is first built. Later calls return it unchanged, even
		// if the task's fields have changed.
		if (result == null) {           
			// each child uses expandable_listview_child_layout_for_resources.xml as layout
			result = this.mInflater.inflate(R.layout.expandable_listview_child_layout_for_resources, null);
			TextView tv = (TextView)result.findViewById(R.id.title);
			String name = dt.mFileName;
			tv.setText(name);
			tv = (TextView)result.findViewById(R.id.format);
			tv.setText(dt.mFileFormat);
			ImageView iv = (ImageView)result.findViewById(R.id.icon);
			iv.setImageResource(UCDLData.getFileTypeIconByTypeID(dt.mFileTypeID));
			tv = (TextView)result.findViewById(R.id.size);
			tv.setText(CommonUtils.getSizeString(dt.mFileLen));
			Button btn = (Button)result.findViewById(R.id.func_btn);
			// FILE_TYPE_SOFTWARE gets the literal install label. All other types get the open string.
			if(dt.mFileTypeID == UCDLData.FILE_TYPE_SOFTWARE)
			{
				btn.setText("安装");
			}else
			{
				btn.setText(R.string.str_btn_open);
			}
			// The task is stored on both the button and the row so that the shared listener and
			// other callers can recover it from the view.
			btn.setTag(dt);
			btn.setOnClickListener(mChildViewBtnClickListener);
			result.setTag(dt);
			mChildViewMap.put(key,result);
		}
		
		return result;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * New tasks always go into group 0. The set's ordering decides where the task appears, and a
	 * task the set already holds is not added again.
	 */
	public void addLatestFinishedTask(DownloadTask dt)
	{
		mChildData.get(0).add(dt);
		this.notifyDataSetChanged();
	}
	
	public void removeDownloadTask(DownloadTask dt)
	{
		Iterator<DownloadTask> it;
		DownloadTask tmpDt;
		UCDLData.v("removeDownloadTask(DownloadTask) preare remove[" + dt.mTid + "]:" + dt.mFileTitle);
		int groupPosition = 0;
		// Tasks are matched by mTid, not by object, and are removed through the iterator so the
		// loop can change the set. The method returns after the first match.
		for(SortedSet<DownloadTask> set:mChildData)
		{
			int listLen = set.size();
			it = set.iterator();
			while (it.hasNext()) {
				tmpDt = (DownloadTask) it.next();
				if(tmpDt.mTid == dt.mTid)
				{
					it.remove();
					mChildViewMap.remove(String.valueOf(dt.mTid));
					this.notifyDataSetChanged();
					return;
				}
			}
			++groupPosition;
		}
		// Reached only when no set holds the task. The cached view is still dropped and the list
		// is still told to refresh.
		mChildViewMap.remove(String.valueOf(dt.mTid));
		this.notifyDataSetChanged();
	}
	
	public void removeDownloadTask(DownloadTask dt,int groupPosition)
	{
		
		UCDLData.v("removeDownloadTask(DownloadTask, int ) preare removeDownloadTask:" + dt.mFileTitle);
		// Removal here goes through the set's own equality or ordering rather than mTid. The view
		// is found by mTid.
		mChildData.get(groupPosition).remove(dt);
		mChildViewMap.remove(String.valueOf(dt.mTid));
		this.notifyDataSetChanged();
	}
	
	public void removeAll()
	{
		// Empties each set in place; it does not call notifyDataSetChanged and does not touch
		// mChildViewMap.
		for(SortedSet<DownloadTask> e:mChildData)
		{
			e.clear();
		}
	}
	
	private void initListener(){
		// One listener is created per adapter and shared by every child button.
		if(mChildViewBtnClickListener == null)
		{
			mChildViewBtnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownloadTask dt = (DownloadTask) v.getTag();
					if(dt != null){
						// Protocol type 1 starts BTTaskDetailActivity with the task id and the
						// downloaded-task type. Any other type opens the file at mFilePath joined
						// directly to mFileName.
						if (dt.mProtocolType == 1) {
							Intent to = new Intent(DownloadedListAdapter.this.mContext,BTTaskDetailActivity.class);
							to.putExtra("tid", dt.mTid);
							to.putExtra("task_type", BTTaskDetailActivity.TASK_DOWNLOADWED);
							mContext.startActivity(to);
							
							// Calls setFinishTaskReadFlag only for tasks whose mReadFlag is still
							// false.
							if(!dt.mReadFlag) {
								UCDLService.gDownloadMgr.setFinishTaskReadFlag(dt, false);
							}
						}else {
							CommonUtils.openFile(DownloadedListAdapter.this.mContext, dt.mFilePath+dt.mFileName);
							if(!dt.mReadFlag) {
								UCDLService.gDownloadMgr.setFinishTaskReadFlag(dt, false);
							}
						}
					}
					
				}
			};
		}
	}
	
	
	public class ViewHolder {
		TextView mGoupTitleView;
		ImageView mImageView;
	}

}
