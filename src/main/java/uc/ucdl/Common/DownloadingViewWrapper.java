/*
 * Shows the service's downloading tasks as rows in a tab, refreshes them on a timer, and gives
 * each row a context menu for pause or start, details, delete, redownload and offline download.
 * createTabContent builds the layout and listeners, caches the service's task list through
 * setData, and starts a timer whose ticks call refreshItemData and setStatusBarInfo. Each task
 * gets one ItemInfo, found by its tid string in mMapItemInfo and kept in display order in
 * mListData; addTaskView inflates its row once, and setItemViewData copies the manager's
 * TaskShowInfo into that row. A row click records mSelectItemInfo and opens the menu, and
 * onMenuItemClilcked then acts on that item through the DownloadingManager, often after a confirm
 * dialog.
 */
package uc.ucdl.Common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uc.ucdl.Activity.BTTaskDetailActivity;
import uc.ucdl.Activity.OpenBTSeedActivity;
import uc.ucdl.Activity.TaskDetailActivity;
import uc.ucdl.MainActivity;
import uc.ucdl.R;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Service.DownloadingManager;
import uc.ucdl.Service.UCDLService;
import uc.ucdl.UcControls.Menu.UcContextMenu;
import uc.ucdl.UcControls.Menu.UcMenuBuilder;
import uc.ucdl.UcControls.TabControl.UcTabHost;
import uc.ucdl.UcControls.UcDialog;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;

/**
 * Serves as the tab's content factory, the listener for context menu item clicks, and the menu's
 * preparer, so a single instance owns the view, the menu and the selection they share.
 */
public class DownloadingViewWrapper  implements  
  UcTabHost.TabContentFactory,UcMenuBuilder.OnMenuItemClickListener,UcContextMenu.ContextMenuManager
{
	/**
	 * Becomes true only at the end of createTabContent, once the views, menu, listeners and timer
	 * all exist.
	 */
	private boolean mIsInit = false;
	private View mTaskViewParent;
	private LinearLayout mTaskView;
	private TextView mTaskInfoView, mApnInfoView;
	public static final int MAX_ITEM_COUNT = 10000;
	/**
	 * Holds a reference to the DownloadingManager's own task list, taken once in setData, so this
	 * view sees the manager's additions and removals without copying.
	 */
	private List<DownloadTask> mTaskList = null;	  
	private TimerHandler.TimerCallBack mTimerCallBack;
  private TimerHandler mTimerHandler;
  private MainActivity mMainActivity;
	private LayoutInflater mInflater;
	private TextView mNoTaskTipView;
	/**
	 * Index of the row to focus. It stays -1 until a non-negative index is set, and selectTask
	 * ignores negative values.
	 */
	private int mSelectIndex = -1;   
	private View.OnClickListener  mTaskViewClickListener;
	private View.OnTouchListener mTaskViewTouchListener;
	/**
	 * Maps String.valueOf(task tid) to its ItemInfo, so a timer tick can tell a task that already
	 * has a row from a new one.
	 */
	private Map<String, ItemInfo> mMapItemInfo = new HashMap<String, ItemInfo>();
	/**
	 * Keeps the ItemInfo entries in the order their rows were added. Every add or remove here is
	 * paired with the same change in mMapItemInfo.
	 */
	private List<ItemInfo> mListData = new ArrayList<ItemInfo>();	
	private UcContextMenu mContextMenu;
	private UcMenuBuilder mContextMenuBuilder;
	/**
	 * The item whose row was clicked last. Every menu action works on it, and it stays set after
	 * the menu closes.
	 */
	private ItemInfo mSelectItemInfo;
	/**
	 * Menu item ids. These values are passed to UcMenuBuilder and come back through
	 * onMenuItemClilcked and setMenuItemVisible.
	 */
	private static final int ID_MENU_RETURN = 20;	
	private static final int ID_MENU_COMMAND = 1;
	private static final int ID_MENU_TASK_DETAIL = 2;
	private static final int ID_MENU_DELETE = 3;
	private static final int ID_MENU_REDWONDLOAD = 4;
	private static final int ID_MENU_START_ALL = 5;	
	private static final int ID_MENU_PAUSE_ALL = 6;
	private static final int ID_MENU_LXXZ = 7;
	public static final int EVENT_KEY = 0;
	public static final int EVENT_TOUCH = 1;
	public  DownloadingViewWrapper(MainActivity mainActivity) 
	{
		mMainActivity = mainActivity;	
		mInflater = LayoutInflater.from(mainActivity);
	}
	
	@Override
  protected void finalize() throws Throwable {
		// Empties both item collections when the object is finalized. The row views still held by
		// those items are not touched here.
		super.finalize();
		mListData.clear();
		mMapItemInfo.clear();
	}

	@Override
	public View createTabContent(String tag) 
	{
 		// The layout is inflated without a parent, so the tab host attaches the returned view. All
 		// later work uses the child views found below.
 		View v = mInflater.inflate(R.layout.downloading_view_layout, null);
		mTaskViewParent = v.findViewById(R.id.taskScrollView);
		mTaskViewParent.setClickable(true);
		mTaskView = (LinearLayout) v.findViewById(R.id.taskView);
		mTaskInfoView = (TextView) v.findViewById(R.id.task_info);
		mApnInfoView = (TextView) v.findViewById(R.id.apn_info);
		mNoTaskTipView = (TextView) v.findViewById(R.id.no_task_tip);
		// Fills the APN and count labels at once, so they are not empty until the first timer
		// tick.
		setStatusBarInfo();	
		initContextMenu();		
		mTaskViewClickListener = new  View.OnClickListener()
		{
      @Override
      public void onClick(View v) {
      	// Ignores clicks while the menu is open. Otherwise a second click would reselect the item
      	// and show the menu again over itself.
      	if(null != mContextMenu && !mContextMenu.isShowing())
      	{
    	    ViewHolder viewHolder = (ViewHolder)v.getTag();
    	    if(viewHolder != null)
    	    {
    	    	// The ViewHolder tag links the clicked row back to its ItemInfo. That item is the
    	    	// target of whichever menu entry is picked next.
    	    	mSelectItemInfo = viewHolder.mItemInfo;
    	    	mContextMenu.show(v);
    	    }
      	}
	    }
			
		};			
		mTaskViewTouchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				 // Focus is moved on ACTION_DOWN so the touched row shows as selected at once.
				 // Returning false leaves the event unconsumed, so the click listener still fires.
				 int action = event.getAction();
         if (action == MotionEvent.ACTION_DOWN) 
         {
             if(null != v)
             {
               v.requestFocus();	
             }	 
         }
         return false;
			}							
		};
		mTaskView.setOnTouchListener(mMainActivity.new ListViewOnTouchListener(mTaskView));		
		// If the service is not yet bound, setData is skipped here. It can be called again later,
		// since it only fills mTaskList while it is still null.
		if(null != MainActivity.mService)
      setData();		
		// The first tick builds every row. Until it runs, no task rows exist.
		startTimer();
		mIsInit = true;
		UCDLData.v("createTabContent() mSelectIndex="+mSelectIndex);
	  return v;
	}
	
	final public boolean isInit()
	{
		return(mIsInit);
	}
	
	public void setData() 
	{
		// Requires both the activity and the bound service. The list reference is taken once and
		// never replaced, even if setData is called again.
		if(null != mMainActivity && null != MainActivity.mService)
    {
      if(mTaskList == null)
      {
        mTaskList = MainActivity.mService.getDownloadingManager().mTaskList;
      }
    }			
	}
	
	public void setSelectIndex(int selectIndex)
	{
		mSelectIndex = selectIndex;
	}
	
	public void selectLastTask()
	{
		// On an empty list this passes -1, which selectTask ignores, so nothing changes.
		selectTask(mListData.size() - 1);
	}
	
	public void selectTask(DownloadTask dt)
	{
		if(null != dt && null != UCDLService.gDownloadMgr)
		{		
		  // The index is the task's position in the manager's list. It is used as-is as a row
		  // index, so it assumes the rows follow the manager's order.
		  int i = UCDLService.gDownloadMgr.findTask(dt);
		  selectTask(i);
		}
	}
	
	public void keepSelectTask()
	{
	}
	
	public void selectTask(int selectIndex)
	{
		UCDLData.d("selectLastTask() mSelectIndex=" + mSelectIndex);
		// A negative index keeps the previous mSelectIndex instead of clearing it.
		if(selectIndex >= 0)
		  mSelectIndex = selectIndex;
		  
    // Focuses the row only when the index lies inside both mListData and the real child count. For
    // example, index 3 with 3 items or 3 children does nothing.
    if(selectIndex >= 0 && !mListData.isEmpty() && selectIndex < mListData.size())
    {
      if(selectIndex < mTaskView.getChildCount())
      {
        View child = mTaskView.getChildAt(selectIndex);	   
        child.requestFocus();         
      }
    }	
    
	}
	
	public void setStatusBarInfo()
	{
		// The block below picks the APN label from the cached network flag and APN name in
		// UCDLData.
		String tmp="";
    {    	
      if(UCDLData.mIsNetworkOK)
      	tmp = "接入点：" + UCDLData.mApnName;
      else
      	tmp = "网络连接断开";
    }
    mApnInfoView.setText(tmp);
		// statTaskNum is called first so the running and waiting counts read next are current.
		// Without a manager the count label keeps its old text.
		if(null != UCDLService.gDownloadMgr)
    {
    	UCDLService.gDownloadMgr.statTaskNum();
    	int runningTaskNum = UCDLService.gDownloadMgr.mRunningTaskNum;
    	int waitingTaskNum = UCDLService.gDownloadMgr.mWaitingTaskNum;
    	tmp = "正在下载：" + runningTaskNum +
        "  | 等待下载： " + waitingTaskNum;
    	mTaskInfoView.setText(tmp);
    }	        
	}
	
	private void addTaskView(DownloadTask dt, int position)
	{
		// Precondition: the task's ItemInfo must already be in mMapItemInfo, because it is read
		// without a null check. Both callers put it in the map first.
		ItemInfo itemInfo = mMapItemInfo.get(String.valueOf(dt.mTid));
  	// A row is inflated only once per ItemInfo. Later calls for the same task do nothing.
  	if(itemInfo.mView == null)
		{
			View view = mInflater.inflate(R.layout.downloading_listview_item, null, false);
      itemInfo.mView = view;
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.mIconStatus = (ImageView) view.findViewById(R.id.icon_status);
      viewHolder.mTitleView = (TextView) view.findViewById(R.id.task_title);
      viewHolder.mSpeedView = (TextView) view.findViewById(R.id.task_speed);
      viewHolder.mFileProgressView = (TextView) view.findViewById(R.id.file_progress);
      viewHolder.mStatusView = (TextView) view.findViewById(R.id.task_status);
      viewHolder.mProgressBar = (ProgressBar) view.findViewById(R.id.task_progress);
      // The holder caches the child views so updates need no findViewById. It also points back to
      // the item for the click listener.
      viewHolder.mItemInfo = itemInfo;
      view.setTag(viewHolder);
      view.setClickable(true);
      view.setFocusable(true);
      view.setFocusableInTouchMode(true);
      view.setOnClickListener(mTaskViewClickListener);   
      view.setOnTouchListener(mTaskViewTouchListener);   
			// mListData already contains the new item when this runs, so a task at index 2 in a
			// 3-item list gives size 3 and is inserted at child position 2. Index -1 appends the
			// row at the end.
			if(position >=0 && position < mListData.size())
			{				
	      mTaskView.addView(view, position);
			}
			else
			{
        mTaskView.addView(view);
			}			
      // Fills the new row at once, so it never shows the layout's placeholder values.
      setItemViewData(itemInfo);		
    }
	}
	
	private void refreshItemData()
  {
	  // With no tasks, the tip is shown and the timer stops. updateViewItem(Object) starts it
	  // again when a task is added.
	  if(mTaskList == null || mTaskList.isEmpty())
	  {
	  	mNoTaskTipView.setVisibility(View.VISIBLE);
	  	if(null != mTimerHandler)
	  		mTimerHandler.stopTimer();
	  	return;
	  }
	  mNoTaskTipView.setVisibility(View.GONE);
		int size = mTaskList.size();
		DownloadTask dt;
		ItemInfo itemInfo;
		// Walks the manager's list in order. A task without an ItemInfo gets one and a row at
		// index i, and every known task has its row refreshed.
		for(int i=0;i<size;i++)
		{
      dt = mTaskList.get(i);
      itemInfo = mMapItemInfo.get(String.valueOf(dt.mTid));      
      if(itemInfo == null)
      {
        itemInfo = new ItemInfo();
        itemInfo.mDownloadTask = dt;
        mListData.add(itemInfo);
        mMapItemInfo.put(String.valueOf(dt.mTid), itemInfo);
        // A fresh TaskShowInfo keeps only the tid. The other fields are filled by setItemViewData
        // when they differ from the manager's values.
        itemInfo.mTaskShowInfo = new DownloadingManager.TaskShowInfo();        
        itemInfo.mTaskShowInfo.mTid = dt.mTid;
        // addTaskView already calls setItemViewData, so the next line refreshes a new row a second
        // time in the same tick and advances its update counter.
        addTaskView(dt, i);
        setItemViewData(itemInfo);
      }
      else
      {
      	setItemViewData(itemInfo);    	        
      }      
		}
  }
	
	private int getProgressDrawColor(int status)
	{
		int id;
		// Maps a status code to a progress bar background: 3 gives pause, 5 gives fail, 2 gives
		// waiting, and any other value gives downloading.
		switch (status)
		{
	    case 3:
	    	id = R.drawable.task_progress_pause_bg;
	      break;	      
	    case 5:
	      id = R.drawable.task_progress_fail_bg;
	      break;
	    case 2:
	    	id = R.drawable.task_progress_waiting_bg;
        break;
      default:
      	id = R.drawable.task_progress_downloading_bg;
        break;	      
		}
		return(id);		
	}
	
	private int getIconByStatus(int status)
  {
    int icon = R.drawable.icon_status_running;
    // Statuses 0, 1 and 4 keep the running icon, 2 shows wait, 5 shows error, and any other value,
    // such as 3, shows the pause icon.
    switch (status)
    {
      case 0:
      case 1:
      case 4:
        break;
      case 2:
        icon = R.drawable.icon_status_wait;
        break;
      case 5:
      	icon = R.drawable.icon_status_error;
        break;
      default:
        icon = R.drawable.icon_task_status_pause;
        break;
    }
    return (icon);
  }
	
	public void updateViewItem(ItemInfo itemInfo)
  {		
		// Does nothing for items without a row. For status 0 it removes the item from both
		// collections and its row from the container, so the next tick treats the task as new only
		// if it is still in mTaskList.
		if(itemInfo.mView != null)
		{
			// remove this task view from parent if its task is complete
	    if(itemInfo.mDownloadTask.mStatus == 0)
	    {
	    	UCDLData.v("remove task view.....");
	    	mListData.remove(itemInfo);
	  	  mMapItemInfo.remove(String.valueOf(itemInfo.mTaskShowInfo.mTid));
	  	  mTaskView.removeView(itemInfo.mView);	  	  
	    }
		}
		
  }
	
	private void setItemViewData(ItemInfo itemInfo)
  {	  
	  // Needs the bound service. Every caller is reached only after rows exist, which in turn
	  // needs mTaskList set from that service.
	  DownloadingManager downloadMgr = MainActivity.mService.getDownloadingManager();
		DownloadingManager.TaskShowInfo tsi = downloadMgr.updateTaskShowInfo(itemInfo.mDownloadTask);
		boolean updateFlag = true;
		// Throttles refresh. A change in the status shown, or a shown status of 1 or 4, resets the
		// counter and updates. A steady status of any other value updates on the next two ticks,
		// as the counter goes 0→1→2, and then stops until the status changes.
		if((itemInfo.mTaskShowInfo.mStatus == 1 || 
				itemInfo.mTaskShowInfo.mStatus == 4) || 
      itemInfo.mTaskShowInfo.mStatus != tsi.mStatus)
    {
      // if status have changed, set mNeedUpdateCount to 0;      
      itemInfo.mNeedUpdateCount = 0;      
    }
    else
    {
      if(itemInfo.mNeedUpdateCount < 2)
      {
        itemInfo.mNeedUpdateCount++;      	
      }
      else
      	updateFlag = false;	            
    }
		
    if(updateFlag && null != itemInfo.mView)
    {
      ViewHolder viewHolder = (ViewHolder)itemInfo.mView.getTag();
      if(null != viewHolder)
      {				
        //控制闪烁频率，尽量减少不必要的刷新       
        if(itemInfo.mTaskShowInfo.mStatus != tsi.mStatus)
        {    	
      	  itemInfo.mTaskShowInfo.mStatus = tsi.mStatus;
          int iconID = getIconByStatus(itemInfo.mTaskShowInfo.mStatus);
      	  viewHolder.mIconStatus.setImageResource(iconID);      	      	
        }
        // The title is compared against the cached title but not stored, so the text is set again
        // whenever the manager's title differs from the cached one.
        if(!itemInfo.mTaskShowInfo.mTitle.equals(tsi.mTitle))
        {
      	  viewHolder.mTitleView.setText(tsi.mTitle);
        }      	
        itemInfo.mTaskShowInfo.mSpeed = tsi.mSpeed;
        String speedDesc = DownloadingManager.getSpeedDesc(itemInfo.mTaskShowInfo.mSpeed);
        viewHolder.mSpeedView.setText(speedDesc);
        if(!itemInfo.mTaskShowInfo.mFileProgress.equals(tsi.mFileProgress))
        {        	
          itemInfo.mTaskShowInfo.mFileProgress = tsi.mFileProgress;
      	  viewHolder.mFileProgressView.setText(itemInfo.mTaskShowInfo.mFileProgress);		      	      	
        }
        if(!itemInfo.mTaskShowInfo.mStausDesc.equals(tsi.mStausDesc))
        {        	
          itemInfo.mTaskShowInfo.mStausDesc = tsi.mStausDesc;
      	  viewHolder.mStatusView.setText(itemInfo.mTaskShowInfo.mStausDesc);		      	      	
        }
        if(itemInfo.mTaskShowInfo.mProgress != tsi.mProgress)
        {        	
          itemInfo.mTaskShowInfo.mProgress = tsi.mProgress;
      	  viewHolder.mProgressBar.setProgress(itemInfo.mTaskShowInfo.mProgress);		      	      	
        }
              
      }
    }
  }
  	
	public void updateViewItem(Object obj)
	{				
		DownloadTask dt = null;
		// The cast fails for a non-task object, and the exception is only logged.
		try
		{
		  dt = (DownloadTask) obj;
		  if(dt == null)
		    return;
		}
		catch(Exception e)
		{
    	String err = CommonUtils.getExceptionMsg(e);
    	Log.v("UC.UCDL", "updateViewItem() error:"+err);
		}
		
		UCDLData.v("updateViewItem()");
    // An unknown tid means a task was added since the last tick, so the row is built now instead
    // of waiting for the timer.
    ItemInfo itemInfo = mMapItemInfo.get(String.valueOf(dt.mTid));
    if(itemInfo == null)
    {
    	// create a new task view
      itemInfo = new ItemInfo();
      itemInfo.mTaskShowInfo = new DownloadingManager.TaskShowInfo();
      itemInfo.mDownloadTask = dt;
      itemInfo.mTaskShowInfo.mTid = dt.mTid;
      mListData.add(itemInfo);
      mMapItemInfo.put(String.valueOf(dt.mTid), itemInfo);      
      addTaskView(dt, -1);
      UCDLData.v("updatView() --add");
      // Restarts the timer, which refreshItemData stops when the list was empty, so the new row
      // keeps getting updates.
      mTimerHandler.startTimer();
    }
    else
    {
	    // For a known task only the removal check in updateViewItem(ItemInfo) runs. Field updates
	    // are left to the timer.
	    if(null != itemInfo.mView)
	    {
	    	updateViewItem(itemInfo);
	    }
    }	     				
	}

	public void updateForRemoveTask(Object obj)
  {
		// Removes by tid. A task with no ItemInfo is ignored, and a null argument does nothing.
		if(null != obj)
    {
      Log.v("UC.UCDL", "remove task view");
      DownloadTask dt = (DownloadTask) obj;
      ItemInfo itemInfo = mMapItemInfo.get(String.valueOf(dt.mTid));
      if(itemInfo != null)
      {
    	  mListData.remove(itemInfo);
  	    mMapItemInfo.remove(String.valueOf(itemInfo.mTaskShowInfo.mTid));
  	    mTaskView.removeView(itemInfo.mView);
      }
    }				
  }
	
	private void createAdapter()
  {
	  
  }
  
	private void startTimer()
  {
		// Each tick first syncs rows with mTaskList and then the status bar. Any exception is
		// logged and the tick ends, so the next tick tries again.
		mTimerCallBack = new TimerHandler.TimerCallBack()
  	{
      @Override
      public void onTimer() 
      {
      	try
      	{
	      	refreshItemData();
	      	setStatusBarInfo();
      	}
      	catch(Exception e)
      	{
      		String err = CommonUtils.getExceptionMsg(e);
		    	Log.e("UC.UCDL", "refreshItemData() error:"+err);		    	
      	}        
      }
		  			
			
		};			
		// The callback is passed to TimerHandler together with the two numeric arguments as they
		// stand, and started at once.
		mTimerHandler = new TimerHandler(10,1000, mTimerCallBack);
		mTimerHandler.startTimer();	
  }
	
	@Override
	public void onMenuItemClilcked(int id) 
	{
		// The menu is closed before any action. The return item has no case below, so closing is
		// all it does.
		if(null != mContextMenu)
		  mContextMenu.dismiss();		
		Intent it;
		switch(id)
		{
		  case ID_MENU_COMMAND:
		    // The command entry toggles: statuses 1, 2 and 4 are paused, and any other non-zero
		    // status is started. Status 0, or no selection, does nothing.
		    if(null != mSelectItemInfo && 
		      	mSelectItemInfo.mDownloadTask != null && 
		      	mSelectItemInfo.mDownloadTask.mStatus != 0)
		    {
		      if(mSelectItemInfo.mDownloadTask.mStatus == 1 || 
		      	 mSelectItemInfo.mDownloadTask.mStatus == 2 || 
		 		     mSelectItemInfo.mDownloadTask.mStatus == 4)
		      {
		      	// A task that supports ranges is paused directly. Otherwise the user must confirm,
		      	// since that task cannot resume from where it stopped.
		      	if(mSelectItemInfo.mDownloadTask.isSupportRange())
		        {
		        	// if task support range, pause it by normal
		          MainActivity.mService.getDownloadingManager().pauseTask(mSelectItemInfo.mDownloadTask, true);		        	       	
		        }
		        else
		        {
		        	whetherPauseTask(mSelectItemInfo.mDownloadTask);
		        }		                 
		      }
		      else
		      {
		      	// Starting needs the network. Without it a toast is shown and the task is left as
		      	// is.
		      	if(!UCDLData.mIsNetworkOK)
		      	{
		      	  Toast.makeText(mMainActivity, "没有可用的网络服务，无法开始下载任务", Toast.LENGTH_LONG).show();
		      	  break;		      	  	
		      	}
		      	// When the task will not be reset, it must be able to continue. If it cannot, the
		      	// user is told to redownload and nothing is started.
		      	boolean isReset = mSelectItemInfo.mDownloadTask.checkWhetherReset();
		      	if(!isReset)
		      	{
		        	boolean canContinue = mSelectItemInfo.mDownloadTask.canDownloadContinue();
		            if(!canContinue)
		            {
		        	    Toast.makeText(mMainActivity, "任务无法继续下载，请重新下载", Toast.LENGTH_LONG).show();
		        	    break;
		         	  }
		      	}
		      	    
		    	  MainActivity.mService.getDownloadingManager().startTask(mSelectItemInfo.mDownloadTask);
		    	             	
		      }
		    }
		    break;
		
		  case ID_MENU_TASK_DETAIL:
		  	if(null != mSelectItemInfo)
      {
		      // Protocol type 1 opens the BT detail screen, and other types open the plain one.
		      // Both receive the tid and the downloading task type.
		      if(mSelectItemInfo.mDownloadTask.mProtocolType == 1)
		      {
		    	  //Open BT Task detail
		  	    it = new Intent(mMainActivity, BTTaskDetailActivity.class);
		  	    it.putExtra("tid", mSelectItemInfo.mDownloadTask.mTid);
		  	    it.putExtra("task_type", BTTaskDetailActivity.TASK_DOWNLOADING);
		  	    mMainActivity.startActivity(it);
		      }
		      else
		      {		      		      		
		      	// open task detail
		  	    it = new Intent(mMainActivity, TaskDetailActivity.class);
		  	    it.putExtra("tid", mSelectItemInfo.mDownloadTask.mTid);
		  	    it.putExtra("task_type", TaskDetailActivity.TASK_DOWNLOADING);
		  	    mMainActivity.startActivity(it);
		      }
      }
		  	break;
		
		  case ID_MENU_DELETE:
		    // Deleting asks for confirmation first. Status 0 tasks are skipped.
		    if(null != mSelectItemInfo &&
		      mSelectItemInfo.mDownloadTask.mStatus != 0)
		    {
		    	whetherDeleteTask(mSelectItemInfo.mDownloadTask);
		    }
		    break;
		
	    case ID_MENU_REDWONDLOAD:
	      if(mSelectItemInfo.mDownloadTask.mStatus != 0)
	      {
	        if(!UCDLData.mIsNetworkOK)
	        {
	          Toast.makeText(mMainActivity, "没有可用的网络服务，无法重新下载", Toast.LENGTH_LONG).show();
	          break;
	        }
	        // redownloadFile checks the network again and asks the user before anything is
	        // deleted.
	        redownloadFile(mSelectItemInfo.mDownloadTask);
	      }
	   	  break;
	   	
	    case ID_MENU_START_ALL:
	      if(!UCDLData.mIsNetworkOK)
      	{
      	  Toast.makeText(mMainActivity, "没有可用的网络服务，无法开始下载任务", Toast.LENGTH_LONG).show();
      	}
	      else      	
	        MainActivity.mService.getDownloadingManager().startAll();
	      break;
	      
	    case ID_MENU_PAUSE_ALL:
	      MainActivity.mService.getDownloadingManager().pauseAll();
	      break;

	    case ID_MENU_LXXZ:	      
	      if(null == mSelectItemInfo || null == mSelectItemInfo.mDownloadTask)
          break;
        // A task with status 1 is paused first, directly or after the no-resume confirmation. The
        // offline URL is then built from its source URL, referer and cookie and opened in the main
        // activity whether or not it was paused.
        if(mSelectItemInfo.mDownloadTask.mStatus == 1)
        {
      	  if(mSelectItemInfo.mDownloadTask.isSupportRange())
          {
      	    // if task support range, pause it by normal
            MainActivity.mService.getDownloadingManager().pauseTask(mSelectItemInfo.mDownloadTask, true);		        	       	
          }
          else
          {
      	    whetherPauseTask(mSelectItemInfo.mDownloadTask);
          }	
        }        
        String startUCLXURL = UCDLData.getUCLXURL(mSelectItemInfo.mDownloadTask.mSrcUrl, 
      		                                        mSelectItemInfo.mDownloadTask.mReferer, 
      		                                        mSelectItemInfo.mDownloadTask.mCookie);
        Log.v("UC.UCDL", "uclx url : " + startUCLXURL);   
        MainActivity.mActivity.openURL(startUCLXURL);
	      break;
		}
		
	}

	@Override
	public void OnPrepareContextMenu(UcMenuBuilder menu) 
	{
		// Runs before the menu appears, so the entries match the clicked item's current state.
		if(null != mSelectItemInfo)
		{
			// Offline download is hidden for referer type 2 and for protocol type 1 tasks, and
			// shown for all others.
			if(mSelectItemInfo.mDownloadTask.mRefererType == 2 || 
				 mSelectItemInfo.mDownloadTask.mProtocolType == 1)
			{
        menu.setMenuItemVisible(ID_MENU_LXXZ, false, true);
			}
			else
			{
				menu.setMenuItemVisible(ID_MENU_LXXZ, true, true);
			}
			String title = "继续下载";
			int cmdIconId = R.drawable.menu_icon_start;
			// Statuses 1, 2 and 4 turn the command entry into pause with the pause icon. Any other
			// status keeps the continue title and start icon.
			if(mSelectItemInfo != null && (mSelectItemInfo.mDownloadTask.mStatus == 1 ||
					   mSelectItemInfo.mDownloadTask.mStatus == 2 || 
						 mSelectItemInfo.mDownloadTask.mStatus == 4))
      {
			 	title = "暂停";
			 	cmdIconId = R.drawable.menu_icon_pause;
      }
		  menu.setMenuItem(ID_MENU_COMMAND, title, cmdIconId);
		}
	}
	
	private void initContextMenu()
	{
		// Builds the menu once per tab: 4 columns, text size 14, and eight items in this order.
		// OnPrepareContextMenu later changes the command label and the offline item's visibility.
		mContextMenuBuilder =  new UcMenuBuilder(mMainActivity);
		mContextMenuBuilder.setSelectorRes(R.drawable.menu_selector);
		mContextMenuBuilder.setNumColumns(4);
		mContextMenuBuilder.setTextSize(14);
		mContextMenuBuilder.setOnMenuItemClickListener(this);
		mContextMenuBuilder.addMenuItem(ID_MENU_COMMAND, "继续下载", R.drawable.menu_icon_start);
		mContextMenuBuilder.addMenuItem(ID_MENU_TASK_DETAIL, "任务详情", R.drawable.menu_icon_task_info);
		mContextMenuBuilder.addMenuItem(ID_MENU_DELETE, "删除任务", R.drawable.menu_icon_delete_task);		
		mContextMenuBuilder.addMenuItem(ID_MENU_REDWONDLOAD, "重新下载", R.drawable.menu_icon_redownload);
		mContextMenuBuilder.addMenuItem(ID_MENU_LXXZ, "离线下载", R.drawable.menu_icon_lxxz);
		mContextMenuBuilder.addMenuItem(ID_MENU_START_ALL, "全部开始", R.drawable.menu_icon_start_all);	
		mContextMenuBuilder.addMenuItem(ID_MENU_PAUSE_ALL, "全部暂停", R.drawable.menu_icon_pause_all);
		mContextMenuBuilder.addMenuItem(ID_MENU_RETURN, "返回", R.drawable.context_menu_icon_return);
		mContextMenu = new UcContextMenu(mMainActivity, mContextMenuBuilder);			
		mContextMenu.setContextMenuManager(this);		
	}
	
	private void whetherDeleteTask(final DownloadTask dt)
	{
		
		new UcDialog.UcDialogBuilder(mMainActivity)
		.setTitle("确认删除该任务")		
		.setPositiveButton(
         "确定", 
         new DialogInterface.OnClickListener() 
           {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) 
            {      	  	
              // The status is read again on confirm, since it may have changed while the dialog
              // was open. The task is paused, marked type -1, removed, and then its file is
              // deleted.
              if(dt.mStatus != 0)
              {
              	MainActivity.mService.getDownloadingManager().pauseTask(dt ,true);
              	dt.mTaskType = -1;
                MainActivity.mService.getDownloadingManager().removeTask(dt ,true);
                // for safe, delete file again
                dt.deleteFile();
              }
            }
        	   			
           }
       )
  	  .setNegativeButton("取消", null).show();
	}
	
	private void whetherPauseTask(final DownloadTask dt)
	{
		new UcDialog.UcDialogBuilder(mMainActivity)
		.setTitle("提示")
		.setMessage("该任务不支持断点续传，确定要暂停任务")
		.setPositiveButton(
    "确定", 
    new DialogInterface.OnClickListener() 
    {
    	@Override
    	public void onClick(DialogInterface dialog, int whichButton) 
      {
        // On confirm, status 0 tasks are left alone. Any other task is sent command 0 through
        // setCmd instead of going through the manager.
        if(dt.mStatus != 0)
        {				      
    	    dt.setCmd(0);
        }				     
      }				       			
    })
    .setNegativeButton("取消", null).show();
	}
	
	private void redownloadFile(final DownloadTask dt)
	{
		// Without the network only a toast is shown and no dialog appears.
		if(!UCDLData.mIsNetworkOK)
  	{
  	    Toast.makeText(mMainActivity, "没有可用的网络服务，无法重新下载", Toast.LENGTH_LONG).show();
  	}
		else
		{
  	  new UcDialog.UcDialogBuilder(mMainActivity)				
      .setMessage("重新下载将会删除该文件，是否继续")
  	  .setPositiveButton(
    "是", 
    new DialogInterface.OnClickListener() 
    {
   	  @Override
   	  public void onClick(DialogInterface dialog, int whichButton) 
      {	
        if(dt.mStatus != 0)	
        {
			    // A task that is not status 1 and has no running threads can be restarted in
			    // place. Otherwise its threads must first be stopped before the file is reused.
			    if(dt.mStatus != 1 && dt.getCurRunningThreadNum() <= 0)
			    {
			    	// BT tasks are removed and their torrent file is opened again in
			    	// OpenBTSeedActivity instead of being restarted here.
			    	if(dt.mProtocolType == 1)
					  {
			    		dt.mTaskType = -1;
					  	UCDLService.gCurService.getDownloadingManager().removeTask(dt, true);
					  	onMenuItemOpenBTSeed(dt.mTorrentFile);
					  }
					  else
					  {
					    // The task is paused without the flag used elsewhere, its file deleted and
					    // its state reset. It then gets a new start time and is started again as
					    // the same object.
					    UCDLService.gCurService.getDownloadingManager().pauseTask(dt, false);
					    dt.deleteFile();
					    dt.reset();
					    dt.mStartTime = System.currentTimeMillis();
					    UCDLService.gCurService.getDownloadingManager().startTask(dt);
					  }
			    }				        		
			    else
			    {	
			    	if(dt.mProtocolType == 1)
				  	{
				  		dt.mTaskType = -1;
					    UCDLService.gCurService.getDownloadingManager().pauseTask(dt, false);
					    // Delete old file
					    dt.deleteFile();
					    UCDLService.gCurService.getDownloadingManager().removeTask(dt, true);
					    onMenuItemOpenBTSeed(dt.mTorrentFile);
				  	}
					  else
					  {
				      // A running plain task is replaced by a clone. The old object is removed
				      // while its threads wind down, and the clone is added with argument 2.
				      final DownloadTask newTask = dt.clone();
					    if(newTask == null)
					    {
					    	Log.v("UC.UCDL", "复制任务对象失败");
					    	Toast.makeText(mMainActivity, "重新下载失败", Toast.LENGTH_LONG).show();
					    }
					    else
					    {
					    	dt.mTaskType = -1;
					    	
				        UCDLService.gCurService.getDownloadingManager().pauseTask(dt, false);
				        // Delete old file
				        dt.deleteFile();
				        
				        UCDLService.gCurService.getDownloadingManager().removeTask(dt, true);
				        UCDLService.gCurService.getDownloadingManager().addTask(newTask, 2);
				        // wait for the old task's threads to stop, then start the new task
				        Thread t = new Thread()
				        {
				          @Override
				          public void run()
				          {
				          	super.run();				          	
								  // Polls the old task's thread count every 500 ms and gives up
								  // after 20 polls, about 10 seconds. The file is then deleted
								  // again and the clone started, even if threads are still
								  // running.
								  int count = 0;
								  try{
							      while(dt.getCurRunningThreadNum() > 0)
						        {
									  SystemClock.sleep(500);
									  count++;
									  if(count >= 20)
									  	break;						    	
								    }
						        // Delete old file
						        dt.deleteFile();
						        UCDLService.gCurService.getDownloadingManager().startTask(newTask);
								  }
								  catch(Exception e)
								  {
									  String err = CommonUtils.getExceptionMsg(e);
								    Log.v("UC.UCDL", "waiting for task pause error:"+err);
								  }				        		
				        	}
								};
								// The wait runs off the UI thread, so the dialog callback returns
								// at once.
								t.start();
					    }
				    }					
				  }		  		       
			  }				        
		  }
	  })
	  .setNegativeButton("否", null).show();
		}
	}
	
	public void onMenuItemOpenBTSeed(String path)
  {
    Intent it = new Intent(mMainActivity, OpenBTSeedActivity.class);
    it.putExtra("path", path);
    it.putExtra("fromType", 0);
    // The request code and fromType 0 are passed as they are to OpenBTSeedActivity.
    mMainActivity.startActivityForResult(it, MainActivity.REQUEST_CODE_OPEN_BTSEED);
  }
  
	/**
	 * Caches one row's child views and its ItemInfo. It is stored as the row's tag, so click
	 * handling and updates reach both from the view.
	 */
	public class ViewHolder
	{
		ImageView mIconStatus;
		TextView mTitleView;
		TextView mFileProgressView;
		TextView mSpeedView;
		TextView mStatusView;		
		ProgressBar mProgressBar;
		ItemInfo mItemInfo;
	}
	/**
	 * Per-task state for one row. It holds the task, the row view, which is null until addTaskView
	 * runs, the last values shown, and the throttle counter used by setItemViewData.
	 */
	class  ItemInfo
	{
		public View mView;
		DownloadTask mDownloadTask;
		public DownloadingManager.TaskShowInfo mTaskShowInfo;
		/**
		 * Counts the updates since the last status change. It is capped at 2, after which
		 * setItemViewData skips the row.
		 */
		int mNeedUpdateCount = 0;		
	}
	
}
