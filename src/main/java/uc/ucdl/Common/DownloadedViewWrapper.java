/*
 * Builds and drives a tab that lists finished download tasks in an expandable list: one group of
 * unread tasks, then one group per file category, each a TreeSet ordered by
 * DownloadTaskComparator. createTabContent builds the adapter, the context menu and the list view,
 * in that order. updateList refills every group from the download manager's finished list, and the
 * updateFor methods apply single additions and removals. A child click stores the task and its
 * group in mSelectedTask and mGroupBySelTask and shows the context menu. onMenuItemClilcked then
 * acts on that stored task, and most actions confirm through a UcDialog before changing the
 * manager, the adapter and the files on disk.
 */
package uc.ucdl.Common;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import uc.ucdl.Activity.BTTaskDetailActivity;
import uc.ucdl.Activity.BluetoothSendActivity;
import uc.ucdl.Activity.FileManagerActivity;
import uc.ucdl.Activity.OpenBTSeedActivity;
import uc.ucdl.Activity.TaskDetailActivity;
import uc.ucdl.MainActivity;
import uc.ucdl.R;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Service.UCDLService;
import uc.ucdl.UcControls.Menu.UcContextMenu;
import uc.ucdl.UcControls.Menu.UcMenuBuilder;
import uc.ucdl.UcControls.TabControl.UcTabHost;
import uc.ucdl.UcControls.UcDialog;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;

/**
 * One instance is the tab's content factory, the menu click listener and the context menu manager,
 * so it both builds the menu and receives its prepare and click callbacks.
 */
public class DownloadedViewWrapper implements UcTabHost.TabContentFactory,
		UcMenuBuilder.OnMenuItemClickListener, UcContextMenu.ContextMenuManager {

	/**
	 * Assigned in createTabContent and null before it; selectTask and initListView depend on it
	 * being set.
	 */
	ExpandableListView mExpandableListView;

	private View mStatusBar;
	private TextView mStatusTextView ;

	/**
	 * Created by initDownloadedListAdapter; in its mChildData, index 0 is the unread group and
	 * indexes 1 to 6 are the category groups.
	 */
	private DownloadedListAdapter mAdapter = null;

	/**
	 * Set only by a child click, and read by OnPrepareContextMenu and every menu action.
	 */
	private DownloadTask mSelectedTask;
	private UcMenuBuilder mDownloadedContextMenuBuilder ;
	private UcContextMenu mContextMenu;

	private MainActivity mMainActivity;

	/**
	 * Ids passed to UcMenuBuilder and matched in onMenuItemClilcked; ID_MENU_RETURN has no case
	 * there, so choosing it only dismisses the menu.
	 */
	private static final int ID_MENU_OPEN = 1 ;
	private static final int ID_MENU_TASK_INFO = 2 ;
	private static final int ID_MENU_DELETE = 3 ;
	private static final int ID_MENU_DEL_GROUP_TASK = 5;
	private static final int ID_MENU_REDOWNLOAD = 6 ;
	private static final int ID_MENU_RENAME_FILE = 7 ;
	private static final int ID_MENU_FILE_MANAGER = 8 ;
	private static final int ID_MENU_SNED_BY_BLUETOOTH = 9 ;
	private static final int ID_MENU_LXXZ = 10 ;
	
	private static final int ID_MENU_RETURN = 999 ;

	/**
	 * Group index of the last clicked child, or -1 before any click; whetherDelGroupTask does
	 * nothing while it is negative.
	 */
	private int	mGroupBySelTask = -1;

	public DownloadedViewWrapper(MainActivity activity) {
		mMainActivity = activity;
	}

	@Override
	public View createTabContent(String tag) {
		LayoutInflater inflater = LayoutInflater.from(mMainActivity);
		View v = inflater.inflate(R.layout.downloaded_view_layout, null);
		mExpandableListView = (ExpandableListView)v.findViewById(R.id.downloaded_list);
		// The adapter must exist before initListView attaches it, and the context menu must exist
		// before setItemContxtMenu and the child click listener use it.
		initDownloadedListAdapter();
		initContextMenu();
		initListView(inflater);
		mExpandableListView.requestFocus();
		mAdapter.setItemContxtMenu(mContextMenu);
		return v;
	}

	/**
	 * Finds the group and child index of a task with the same mTid by scanning each group's sorted
	 * set in iteration order, then hands them to the positional overload; a null task or an
	 * adapter not yet built is ignored.
	 */
	public void selectTask(DownloadTask dt) {
		if((dt != null) && (mAdapter != null)) {
			if (mAdapter.mChildData != null) {
				boolean find = false ;
				int groupPos = -1;
				int childPos = -1;
				int	groupSize = mAdapter.mChildData.size();
			loop:
				for(int i = 0; i < groupSize; i++) {
			    	find = false ;
					@SuppressWarnings("rawtypes")
					Object[] objArray = mAdapter.mChildData.get(i).toArray() ;
					for(int j = 0; j < objArray.length; j++) {
						DownloadTask dtTmp = (DownloadTask)objArray[j] ;
						if (dtTmp.mTid == dt.mTid) {
							groupPos = i ;
							childPos = j ;
							break ;
						}
					}
					if (find) {
						break loop;
					}
				}
				// If no task matched, both indexes are still -1 and the positional overload does
				// nothing.
				selectTask(groupPos, childPos) ;
			}
		}
	}

	/**
	 * Focuses the list, expands the group (which collapses the others through the expand listener)
	 * and selects the child; negative indexes are ignored.
	 */
	public void selectTask(int groupPos, int childPos) {
		if ((groupPos >= 0) && (childPos >= 0)) {
			UCDLData.v("selectTask()  groupPos="  + groupPos + ", childPos=" + childPos);
			mExpandableListView.requestFocus();
			mExpandableListView.setSelected(true);
			mExpandableListView.setPressed(true);
			mExpandableListView.setSelectedGroup(groupPos);
			mExpandableListView.expandGroup(groupPos);
			mExpandableListView.setSelectedChild(groupPos, childPos, true);

			// After a 200 ms pause a DPAD_UP key is injected; sendKeyDownUpSync waits until the
			// event is handled, so it runs on its own thread rather than the UI thread.
			new Thread() {
				public void run() {
					super.run(); 
					try {  
						Thread.sleep(200);   
					} catch (InterruptedException e) { }

					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_UP);
				}
			}.start();
		}
	}

	private void initListView(LayoutInflater inflater) {
		final ExpandableListView lv = mExpandableListView;

		// The footer shows storage usage and is made non-focusable so key navigation does not stop
		// on it.
		mStatusBar = inflater.inflate(R.layout.status_bar_layout, null);
		mStatusBar.setFocusable(false);
		mStatusBar.setFocusableInTouchMode(false);
		mStatusTextView = (TextView)mStatusBar.findViewById(R.id.status);
		refreshStatusBarInfo();
		// Passing false makes the footer non-selectable; it is added before setAdapter.
		lv.addFooterView(mStatusBar, null, false);
		lv.setAdapter(mAdapter);
		lv.setDividerHeight(0);
		lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		lv.setGroupIndicator(null);
		lv.setSelector(R.drawable.transparent);
		lv.setCacheColorHint(0xFFFFFFFF);

		lv.setOnTouchListener(mMainActivity.new ListViewOnTouchListener(lv));

		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Only rows tagged with a DownloadTask open the menu; returning false leaves the
				// click unconsumed.
				if (v.getTag() instanceof DownloadTask) {
					mSelectedTask = (DownloadTask)v.getTag();
					mGroupBySelTask = groupPosition;
					mContextMenu.show(v);
				}
				return false;
			}
		});

		lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Keeps at most one group open: expanding group 2 collapses any other expanded
				// group, then scrolls to group 2.
				int count = lv.getExpandableListAdapter().getGroupCount();
				for (int index = 0; index < count; index++) {
					if (index != groupPosition) {
						if (lv.isGroupExpanded(index)) {
							lv.collapseGroup(index);
						}
					}
				}
				lv.setSelectedGroup(groupPosition);
			}
		});

		lv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Lets the adapter drop the child views it holds for the collapsed group.
				if (mAdapter != null) {
					mAdapter.clearGroupChildView(groupPosition);
				}
			}
		});
	}

	public final void refreshStatusBarInfo() {
		if(mStatusTextView != null) {
			// Used space is total minus free; for example 8 GB total and 3 GB free shows 5 GB used
			// and 3 GB free.
			long	available = CommonUtils.getSpace(UCDLData.STORAGE_EXTERNAL, CommonUtils.QUERY_LEFT);
			long	total = CommonUtils.getSpace(UCDLData.STORAGE_EXTERNAL, CommonUtils.QUERY_TOTAL);
			String	spaceInfo = "存储详情：已用"
					+ CommonUtils.getSizeString(total-available) + " 剩余"
					+ CommonUtils.getSizeString(available);
			mStatusTextView.setText(spaceInfo);
		}
	}

	private final void initDownloadedListAdapter() {
		DownloadTaskComparator comparator = new DownloadTaskComparator() ;
		{
			// Group 0 is the unread list; the loop adds six category groups, each with an empty
			// TreeSet that shares one comparator.
			ArrayList<Map<String, ?>> group = new ArrayList<Map<String, ?>>();
	
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("TITLE", "最新下载");
			group.add(map);
	
			TreeSet<DownloadTask> set = new TreeSet<DownloadTask>(comparator);
	
			ArrayList<SortedSet<DownloadTask>> child = new ArrayList<SortedSet<DownloadTask>>();
			child.add(set);
			
			// i from 0 to 4 makes groups 1 to 5 from catalog IDs 0 to 4, and i = 5 makes group 6
			// from catalog ID 999.
			for(int i = 0; i <= 5; i++) {
				map = new HashMap<String, String>();
				if (i == 5) {
					map.put("TITLE", CommonUtils.getFileCatalogByID(999));
				} else {
					map.put("TITLE", CommonUtils.getFileCatalogByID(i));
				}
				group.add(map);
	
				set = new TreeSet<DownloadTask>(comparator);
				child.add(set);
			}
	
			mAdapter = new DownloadedListAdapter(mMainActivity, group, child);
		}
	}

	public final void updateList() {
		UCDLData.i("DownloadedView updateList called");
		// Reads the manager's finished list directly, so MainActivity.mService must be set before
		// this runs.
		List<DownloadTask> list = MainActivity.mService.getDownloadingManager().mTaskListFinished;
		if((mAdapter != null)
				&& (list != null)
				&& (list.size() > 0)) {
			// Groups are cleared only when the list has tasks; an empty or null list leaves the
			// current contents shown.
			mAdapter.removeAll();
			int size = list.size();
			DownloadTask[] dts = (DownloadTask[]) list.toArray(new DownloadTask[size]);
			DownloadTaskComparator comparator = new DownloadTaskComparator() ;
			// After sorting, every unread task comes before every read one, so the first loop can
			// stop at the first read task.
			Arrays.sort(dts, (Comparator<? super DownloadTask>) comparator) ;
			int index = 0;
			SortedSet<DownloadTask> latestSet = mAdapter.mChildData.get(0);
			// Unread tasks fill group 0; index is left at the first read task and carried into the
			// next loop.
			for(index = 0; index < size; index++) {
				DownloadTask dt = dts[index];
				if (dt.mReadFlag) {
					break;
				} else {
					latestSet.add(dt);
				}
			}

			// Read tasks go to group mFileTypeID + 1, and FILE_TYPE_OTHER goes to group 6; for example, type 2
			// lands in group 3. This must match the group order built in
			// initDownloadedListAdapter.
			for(; index < size; index++) {
				DownloadTask dt = dts[index];
				if (dt.mFileTypeID == UCDLData.FILE_TYPE_OTHER) {
					mAdapter.mChildData.get(6).add(dt);
				} else {
					mAdapter.mChildData.get(dt.mFileTypeID + 1).add(dt);
				}
			}
			// One notify after all groups are refilled redraws the list once.
			mAdapter.notifyDataSetChanged();
			UCDLData.i("DownloadedView updateList finished!");
		}
	}

	/**
	 * Uses mAdapter without a check, so it must only be called after createTabContent; a null
	 * argument is ignored.
	 */
	public void updateForTaskFinished(Object obj) {
		if(obj != null) {
			DownloadTask dt = (DownloadTask)obj;
			mAdapter.addLatestFinishedTask(dt);
		}
	}

	/**
	 * Same rule as updateForTaskFinished: needs the adapter built, and skips a null argument.
	 */
	public void updateForRemoveTask(Object obj) {
		if(obj != null) {
			DownloadTask dt = (DownloadTask)obj;
			mAdapter.removeDownloadTask(dt);
		}
	}

	private void initContextMenu() {
		mDownloadedContextMenuBuilder = new UcMenuBuilder(mMainActivity);
		mDownloadedContextMenuBuilder.setSelectorRes(R.drawable.menu_selector);
		// Items are laid out four to a row in the order they are added below.
		mDownloadedContextMenuBuilder.setNumColumns(4);
		mDownloadedContextMenuBuilder.setTextSize(14);
		mDownloadedContextMenuBuilder.setOnMenuItemClickListener(this);

		mDownloadedContextMenuBuilder.addMenuItem(ID_MENU_OPEN, "打开文件", R.drawable.menu_icon_open);
		mDownloadedContextMenuBuilder.addMenuItem(ID_MENU_TASK_INFO, "任务详情", R.drawable.menu_icon_task_info);
		mDownloadedContextMenuBuilder.addMenuItem(ID_MENU_DELETE, "删除任务", R.drawable.menu_icon_delete_task);
		mDownloadedContextMenuBuilder.addMenuItem(ID_MENU_DEL_GROUP_TASK, "全部删除", R.drawable.menu_icon_del_group_task);
		mDownloadedContextMenuBuilder.addMenuItem(ID_MENU_LXXZ, "离线下载", R.drawable.menu_icon_lxxz);
		mDownloadedContextMenuBuilder.addMenuItem(ID_MENU_REDOWNLOAD, "重新下载", R.drawable.menu_icon_redownload);
		mDownloadedContextMenuBuilder.addMenuItem(ID_MENU_RENAME_FILE, "重命名", R.drawable.menu_icon_rename);
		mDownloadedContextMenuBuilder.addMenuItem(ID_MENU_FILE_MANAGER, "文件管理", R.drawable.menu_icon_file_manager);
		// The Bluetooth send item is added only when the release is not a 1.x one.
		if(!android.os.Build.VERSION.RELEASE.startsWith("1.")) {
			mDownloadedContextMenuBuilder.addMenuItem(ID_MENU_SNED_BY_BLUETOOTH, "蓝牙发送", R.drawable.menu_icon_send_by_bluetooth);
		}
		mDownloadedContextMenuBuilder.addMenuItem(ID_MENU_RETURN, "返回", R.drawable.context_menu_icon_return);

		// The menu calls back into this object, which runs OnPrepareContextMenu before each
		// display.
		mContextMenu = new UcContextMenu(mMainActivity, mDownloadedContextMenuBuilder);
		mContextMenu.setContextMenuManager(this);
	}

	@Override
	public void OnPrepareContextMenu(UcMenuBuilder builder) {
		// With no selected task only the open item's label is reset, and visibility is left as it
		// was.
		if (mSelectedTask == null) {
			mDownloadedContextMenuBuilder.setMenuItem(ID_MENU_OPEN, "打开文件", R.drawable.menu_icon_open);
		}else{
			// Offline download is hidden for referer type 2 and for BT tasks. BT tasks (protocol
			// 1) also lose open and rename, and FILE_TYPE_SOFTWARE labels the open item as install.
			if(mSelectedTask.mRefererType == 2 || mSelectedTask.mProtocolType == 1){
				builder.setMenuItemVisible(ID_MENU_LXXZ, false, true);
			}else{
				builder.setMenuItemVisible(ID_MENU_LXXZ, true, true);
			}
			if (mSelectedTask.mFileTypeID == UCDLData.FILE_TYPE_SOFTWARE) {
				mDownloadedContextMenuBuilder.setMenuItem(ID_MENU_OPEN, mMainActivity.getString(R.string.str_btn_install), R.drawable.menu_icon_open);
			} else {
				mDownloadedContextMenuBuilder.setMenuItem(ID_MENU_OPEN, "打开文件", R.drawable.menu_icon_open);
			}
			//BT 任务隐藏打开和重命名菜单
			if(mSelectedTask.mProtocolType == 1){
				mDownloadedContextMenuBuilder.setMenuItemVisible(ID_MENU_OPEN, false, false);
				mDownloadedContextMenuBuilder.setMenuItemVisible(ID_MENU_RENAME_FILE, false, true);
			}else{
				mDownloadedContextMenuBuilder.setMenuItemVisible(ID_MENU_OPEN, true, false);
				mDownloadedContextMenuBuilder.setMenuItemVisible(ID_MENU_RENAME_FILE, true, true);
			}
		}
	}

	@Override
	public void onMenuItemClilcked(int id) {
		// The menu is dismissed before any action, so dialogs and activities open over the list
		// rather than the menu.
		mContextMenu.dismiss();
		switch(id) {
		case ID_MENU_OPEN:
			// BT tasks open the BT detail screen instead of a file, using the same extras as the
			// task info item.
			if (mSelectedTask.mProtocolType == 1) {
				Intent it = new Intent(mMainActivity, BTTaskDetailActivity.class);
				it.putExtra("tid", mSelectedTask.mTid);
				it.putExtra("task_type", BTTaskDetailActivity.TASK_DOWNLOADWED);
				mMainActivity.startActivity(it);
			} else {
				// Tasks whose format is ucdllink, matched case-insensitively, are handed to
				// openUCDLLinkfile rather than opened as files.
				if ((TextUtils.isEmpty(mSelectedTask.mFileFormat) == false)
						&& (mSelectedTask.mFileFormat).equalsIgnoreCase("ucdllink")) {
					openUCDLLinkfile(mSelectedTask);
				} else {
					// Path and name are joined with no separator, so mFilePath is expected to end
					// with one.
					String path_no_bt = mSelectedTask.mFilePath + mSelectedTask.mFileName;
					CommonUtils.openFile(mMainActivity, path_no_bt);
					// Opening an unread task marks it read through the manager.
					if (mSelectedTask.mReadFlag == false) {
						MainActivity.mService.getDownloadingManager().setFinishTaskReadFlag(mSelectedTask,false);
					}
				}
			}
			break ;
		case ID_MENU_TASK_INFO:
		{
			if(mSelectedTask != null) {
				if(mSelectedTask.mProtocolType == 1) {
					Intent it = new Intent(mMainActivity, BTTaskDetailActivity.class);
					it.putExtra("tid", mSelectedTask.mTid);
					it.putExtra("task_type", BTTaskDetailActivity.TASK_DOWNLOADWED);
					mMainActivity.startActivity(it);
					if (mSelectedTask.mReadFlag == false) {
						MainActivity.mService.getDownloadingManager().setFinishTaskReadFlag(mSelectedTask,false);
					}
				} else {
					Intent it = new Intent(mMainActivity, TaskDetailActivity.class);
					it.putExtra("tid", mSelectedTask.mTid);
					it.putExtra("task_type", TaskDetailActivity.TASK_DOWNLOADWED);
					mMainActivity.startActivity(it);
					if (mSelectedTask.mReadFlag == false) {
						MainActivity.mService.getDownloadingManager().setFinishTaskReadFlag(mSelectedTask,false);
					}
				}
			}
		}
			break ;
			
		case ID_MENU_DELETE:
		{
			// Deletion needs both the service and a selected task; the dialog does the work.
			if (MainActivity.mService != null && mSelectedTask != null) {
				whetherDeleteTask(mSelectedTask);
			}
		}
			break;
			
		case ID_MENU_DEL_GROUP_TASK:
		{
			whetherDelGroupTask();
		}
			break;
			
		case ID_MENU_REDOWNLOAD:
		{
			if (MainActivity.mService != null && mSelectedTask != null) {
				// UCDLData.mIsNetworkOK gates redownload; without a network only a toast is shown.
				if (UCDLData.mIsNetworkOK == false) {
					Toast.makeText(mMainActivity,"没有可用的网络服务，无法重新下载", Toast.LENGTH_LONG).show();
				}else{
					redownloadFile(mSelectedTask);
				}
			}
		}
			break;
			
		case ID_MENU_RENAME_FILE:
			if (MainActivity.mService != null && mSelectedTask != null) {
				renameFile(mSelectedTask);
			}
			break;
			
		//文件管理
		case ID_MENU_FILE_MANAGER:
			// Opens the file manager without passing the selected task.
			mMainActivity.startActivity(new Intent(mMainActivity, FileManagerActivity.class));
			break ;
		//蓝牙发送
		case ID_MENU_SNED_BY_BLUETOOTH:
		{
			UCDLData.v("blue send ... 1") ;
			if(mSelectedTask != null) {
				Intent it = new Intent(mMainActivity, BluetoothSendActivity.class);
				UCDLData.v("blue send ... 1") ;
				// The full file path is the only data passed to the Bluetooth sender.
				String path = mSelectedTask.mFilePath + mSelectedTask.mFileName;
				it.putExtra("path", path);
				mMainActivity.startActivity(it);
			}
		}
			break; 
		case ID_MENU_LXXZ:
		{
			if (mSelectedTask != null){
				// The offline download URL is built from the task's source URL, referer and
				// cookie, then opened in MainActivity.
				String lxurl = UCDLData.getUCLXURL(mSelectedTask.mSrcUrl,mSelectedTask.mReferer, mSelectedTask.mCookie);
				Log.v("UC.UCDL", "uclx url : "+ lxurl);
				MainActivity.mActivity.openURL(lxurl);
			}
		}
			break;
		default:
			break ;
		}
	}

	public void whetherDeleteTask(final DownloadTask dt) {
		// The checkbox starts from UCDLData.mDelTaskFileFlag, and the confirm handler writes the
		// choice back, so it is remembered for the next delete.
		View view = mMainActivity.getLayoutInflater().inflate(R.layout.ask_for_delete_task_layout, null);
		final CheckBox ckbDeleteFile = (CheckBox) view.findViewById(R.id.ckb_delete_file);
		ckbDeleteFile.setChecked(UCDLData.mDelTaskFileFlag);
		UcDialog.UcDialogBuilder builder = new UcDialog.UcDialogBuilder(mMainActivity)
				.setTitle("确认删除该任务").setView(view).setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								if (dialog != null) {
									dialog.dismiss();
								}
								// The task leaves the manager and the adapter before its file is
								// deleted; with the box unchecked the file stays on disk.
								MainActivity.mService.getDownloadingManager().removeFinishTask(dt, false, true); 
								mAdapter.removeDownloadTask(dt);
								if (ckbDeleteFile.isChecked()) {
									UCDLData.mDelTaskFileFlag = true;
									dt.deleteFile();
								}else{
									UCDLData.mDelTaskFileFlag = false;
								}				
							}
						}).setNegativeButton("取消",	null);
		builder.show();
	}

	private void whetherDelGroupTask() {
		if ((mGroupBySelTask >= 0) && (mAdapter != null)) {
			// The dialog title names the category by subtracting one from the group index, the
			// offset used when the groups were built.
			String catalog = CommonUtils.getFileCatalogByID(mGroupBySelTask - 1);
			View view = mMainActivity.getLayoutInflater().inflate(R.layout.ask_for_delete_task_layout, null);
			final CheckBox ckbDeleteFile = (CheckBox) view.findViewById(R.id.ckb_delete_file);
			ckbDeleteFile.setChecked(UCDLData.mDelTaskFileFlag);
			
			String tipMsg = "是否删除“" + catalog + "”分类中所有任务" ;
			UcDialog.UcDialogBuilder builder = new UcDialog.UcDialogBuilder(mMainActivity)
					.setTitle(tipMsg).setView(view).setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (dialog != null) {
								dialog.dismiss();
							}

							if (ckbDeleteFile.isChecked()) {
								UCDLData.mDelTaskFileFlag = true;
							} else {
								UCDLData.mDelTaskFileFlag = false;
							}
							// Each task in the clicked group has its file deleted when the flag is
							// set and is removed from the manager with false as the last argument;
							// writeDownloadedRecord then runs once after the loop.
							SortedSet<DownloadTask> set = mAdapter.mChildData.get(mGroupBySelTask);
							Iterator<DownloadTask> iter = set.iterator();
						    while(iter.hasNext()){
						    	DownloadTask dt = iter.next();
						    	if (UCDLData.mDelTaskFileFlag) {
									dt.deleteFile();
								}
						    	MainActivity.mService.getDownloadingManager().removeFinishTask(dt, false, false);
						    }
						    MainActivity.mService.getDownloadingManager().writeDownloadedRecord();
						    // The group's child views are cleared before the set itself is emptied
						    // and the list is redrawn.
						    mAdapter.clearGroupChildView(mGroupBySelTask);
						    set.clear();
						    mAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton("取消",	null);
			builder.show();
		}
	}
	
	/**
	 * Redownload confirms first, because both branches delete the existing file before anything
	 * else.
	 */
	public void redownloadFile(final DownloadTask dt) {
		UcDialog.UcDialogBuilder builder = new UcDialog.UcDialogBuilder(mMainActivity)
				.setMessage("重新下载将会删除该文件，是否继续").setPositiveButton("是",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int whichButton) {
						if (dialog != null) {
							dialog.dismiss();
						}
						if(dt.mProtocolType == 1){//BT task
							// For BT tasks, the type is set to -1 before the file is deleted. The
							// torrent is then reopened through the seed activity with
							// REQUEST_CODE_OPEN_BTSEED instead of being restarted here.
							dt.mTaskType = -1;
							dt.deleteFile();				
							mAdapter.removeDownloadTask(dt);
							//remove download task;
							UCDLService.gCurService.getDownloadingManager().removeFinishTask(dt, false, true);
							// Uses UCDLService.gCurService for removal, then reopens the torrent
							// file; the seed activity's result returns to MainActivity under
							// REQUEST_CODE_OPEN_BTSEED.
							onMenuItemOpenBTSeed(dt.mTorrentFile);
						}else{
							// Non-BT tasks are removed from the list and restarted in the manager,
							// and a toast confirms the new task.
							dt.deleteFile();
							mAdapter.removeDownloadTask(dt);
							MainActivity.mService.getDownloadingManager().restartFinishTask(dt, false); 				
							Toast.makeText(mMainActivity,
									mMainActivity.getString(R.string.addtask_ok), Toast.LENGTH_SHORT).show();	
						}
					}
				}).setNegativeButton("否", null);
		builder.show();
	}
	
	public void renameFile(final DownloadTask dt) {
		if (dt != null) {
			// The file path comes from mSelectedTask, and the dialog is shown only if that file
			// exists.
			String pathName = mSelectedTask.mFilePath + mSelectedTask.mFileName ;
			final File file = new File(pathName);
			if (!file.exists()) {
				Toast.makeText(mMainActivity, "找不到该任务对应的文件",	Toast.LENGTH_LONG).show();
			} else {
				View view = mMainActivity.getLayoutInflater().inflate(R.layout.rename_file_or_dir_view_layout, null);
				
				final EditText etNewName = (EditText)(view.findViewById(R.id.etNewName));
				final String filePathName = file.getName();
				
				etNewName.setText(filePathName);
				etNewName.requestFocus();
				
				// Pre-selects the name without its extension: for movie.mp4 the last dot is at 5,
				// so characters 0 to 5 select movie.
				int pos = filePathName.lastIndexOf('.');
				if (pos < 0) {
					etNewName.selectAll();
				} else {
					etNewName.setSelection(0, pos);
				}
				
				// Clears the selection on focus loss and, on focus gain, reselects the text up to
				// the last dot, or all of it when there is no dot.
				etNewName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus == false) {
							etNewName.setSelection(0,0);
						}else {
							String sTmp = etNewName.getText().toString();
							if((sTmp != null) && (sTmp.length() > 0)) {
								int pos1 = sTmp.lastIndexOf('.');
								if (pos1 < 0) {
									pos1 = sTmp.length();
								}
								etNewName.setSelection(0, pos1);
							}
						}
					}
				});

				// setAutoDismissByPositive(false) keeps the dialog open after a failed check; it
				// is dismissed by hand only once the target name is free.
				UcDialog.UcDialogBuilder builder = new UcDialog.UcDialogBuilder(mMainActivity)
						.setView(view)
						.setAutoDismissByTouch(false)
						.setAutoDismissByPositive(false)
						.setSize(UCDLData.SCREEN_WIDTH - 16, -1)
						.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The name is trimmed first, so a name of only spaces counts as
								// empty.
								String newName = etNewName.getText().toString().trim();
								if (TextUtils.isEmpty(newName)) {
									Toast.makeText(mMainActivity, "请输入新名称", Toast.LENGTH_LONG).show();
									etNewName.requestFocus();
								} else if (newName.equalsIgnoreCase(filePathName)) {
									Toast.makeText(mMainActivity, "新名称和旧名称相同", Toast.LENGTH_LONG).show();
									etNewName.requestFocus();
								} else {
									// checkFileName returns the index of the first character found
									// in this filter (tab, backslash, slash, colon, asterisk,
									// question mark, quote, angle brackets, bar).
									String filter = "\t\\/:*?\"<>|" ;
									int invalidPos = CommonUtils.checkFileName(newName, filter) ;
									// A result of 0 or more is the index of the offending character,
									// which is then highlighted in the field.
									if (invalidPos >= 0) {
										char invalidChar = newName.charAt(invalidPos);
										Toast.makeText(mMainActivity, "文件名含有非法字符 " + invalidChar, Toast.LENGTH_LONG).show();
										etNewName.setSelection(invalidPos, invalidPos + 1);
										etNewName.requestFocus();
									} else {
										// When CommonUtils.getFileExtension finds no extension,
										// the task's stored format is appended; for example film
										// with format mp4 becomes film.mp4.
										String newExtension = CommonUtils.getFileExtension(newName) ;
										if (TextUtils.isEmpty(newExtension)) {
											newExtension = dt.mFileFormat ;	
											if(TextUtils.isEmpty(newExtension) == false) {
												newName = newName + "." + newExtension ;
											}
										}
										// The new file goes in the old file's parent directory,
										// joined with a slash.
										String newPathName = file.getParentFile().getAbsolutePath() + "/" + newName;
										File dest = new File(newPathName) ;
										// An existing target is refused, and the dialog stays open
										// to edit the name.
										if (dest.exists()) {
											Toast.makeText(mMainActivity, "已经存在和指定文件名相同的文件", Toast.LENGTH_LONG).show();
											etNewName.requestFocus();
										} else {
											if (dialog != null) {
												dialog.dismiss();
											}
											
											UCDLData.v("newPathName=" + newPathName);

											// renameTo reports failure by returning false, and
											// only a toast is shown; task data is left unchanged.
											boolean ret = file.renameTo(dest) ;
											if (!ret) {
												Toast.makeText(mMainActivity,"  重命名失败  ", Toast.LENGTH_LONG).show();
											} else {
												// The manager's copy of the task is updated first
												// and then copied into dt, so both hold the same
												// name and format.
												DownloadTask dt0 = MainActivity.mService.getDownloadingManager().findFinishTask(dt.mTid) ;
												if(dt0 != null) {
													dt0.mFileName = newName ;
													dt0.mFileFormat = newExtension ;
													dt.mFileName = dt0.mFileName ;
													dt.mFileFormat = dt0.mFileFormat ;
													
													// Only a row the adapter currently holds a view for
													// is updated in place; otherwise the change appears
													// on the next redraw.
													View child = mAdapter.getTaskView(dt0.mTid);
													if(child != null) {
														TextView tvTmp = (TextView)child.findViewById(R.id.title);
														tvTmp.setText(newName);
														
														TextView tvTmp1 = (TextView)child.findViewById(R.id.format) ;
														tvTmp1.setText(newExtension);
													}
													// The renamed task is written to the downloaded
													// record, but only when the manager has a task with
													// this id.
													MainActivity.mService.getDownloadingManager().writeDownloadedRecord();
												}
											}
										}
									}
								}
							}
						}).setNegativeButton("取消",	null);

				builder.show();
			}
		}
	}
	
	/**
	 * Starts the torrent seed screen for a result, with fromType 0; MainActivity receives that
	 * result under REQUEST_CODE_OPEN_BTSEED.
	 */
	public void onMenuItemOpenBTSeed(String path) {
		Intent it = new Intent(mMainActivity, OpenBTSeedActivity.class);
		it.putExtra("path",path);
		it.putExtra("fromType",0);
		mMainActivity.startActivityForResult(it, MainActivity.REQUEST_CODE_OPEN_BTSEED);
	}

	private void openUCDLLinkfile(DownloadTask dt) {
		if (dt != null) {
			String path_no_bt = dt.mFilePath + dt.mFileName;
			// Sends an implicit intent with this action, passing the file path, fromType 0 and the
			// task's catalog when it is not empty.
			Intent it = new Intent("uc.ucdl.OPEN_UCDLLINK_FILE") ;
			it.putExtra("path", path_no_bt) ;
			it.putExtra("fromType", 0) ;
			if ((TextUtils.isEmpty(dt.mCatalog) == false)) {
				it.putExtra("catalog", dt.mCatalog) ;
			}
			mMainActivity.startActivity(it) ;
			UCDLData.v("Open UCDLLink file...") ;
		}
	}

	/**
	 * Puts unread tasks before read ones, then later mEndTime first, then file name ignoring case;
	 * for two unread tasks ended at 200 and 100, the one at 200 comes first.
	 */
	private class DownloadTaskComparator implements Comparator<DownloadTask> {
		@Override
		public int compare(DownloadTask dt1, DownloadTask dt2) {
			int	ret =  0 ;
			if (dt1.mReadFlag && !dt2.mReadFlag) {
				ret = 1 ;
			} else if (dt2.mReadFlag && !dt1.mReadFlag) {
				ret = -1 ;
			} else {
				// A result of 0 makes a TreeSet treat two tasks as the same element, so tasks
				// equal in read flag, end time and name (ignoring case) are kept only once.
				ret = Long.compare(dt2.mEndTime, dt1.mEndTime);
				if(ret == 0) {
					ret = dt1.mFileName.compareToIgnoreCase(dt2.mFileName) ;
				}
			}
			return ret ;
		}
	}
}
