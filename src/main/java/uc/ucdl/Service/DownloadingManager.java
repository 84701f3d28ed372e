/*
 * Manages the download service's tasks: an active list (mTaskList) and a finished list capped at
 * nMaxFinishTaskNum entries, with the number of tasks running at once held by the shared counter
 * DownloadTask.mCurTaskNum under mLock. Every task reports status changes through the one listener
 * built in createStatusListener, which saves records, frees or takes running slots, starts waiting
 * tasks and posts UI messages through mMessager. A finished task wakes an MD5 thread, which in
 * turn wakes a statistics upload thread. Both lists are saved as protobuf-coded records, first to
 * a .bak file and then to the main file, and are read back in init. beforeExit stops the timer,
 * pauses and saves the tasks, and signals both threads to end.
 */
package uc.ucdl.Service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uc.ucdl.Common.FuncParam;
import uc.ucdl.Common.TimerHandler;
import uc.ucdl.Protocol.UcdlIndexHandler;
import uc.ucdl.Protocol.UcdlProtocol;
import uc.ucdl.Protocol.UcdlStatHandler;
import uc.ucdl.R;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.Torrent.Segmenter;
import uc.ucdl.Utils.UCDLData;

/**
 * Several threads use one instance: UI calls, task threads through OnStatus, and the MD5 and stat
 * threads. mLock guards the running counter, mDownloadedLock guards changes to and reads of the
 * finished list, and mDownloadingLock only serializes saves of the active list.
 */
public final class DownloadingManager
{
	/**
	 * Written as the leading int by the ObjectOutputStream writers; the protobuf record files
	 * start with DownloadTask.mDataVer instead.
	 */
	public static final int DOWNLOADING_VER = 1;
	
	//下载记录的文件名
	public final static String DOWNLOADED_RECORD = "downloaded.data";
	/**
	 * init joins each record name to the package data directory and also builds a ".bak" path
	 * beside each one.
	 */
	public final static String DOWNLOADING_RECORD = "downloading.data";

	/**
	 * Set only at the end of init, so repeated init calls do no work once the first call
	 * completes.
	 */
	private transient boolean mInitFlag = false;
	public boolean isInit()
    {
		return mInitFlag;
	}
	
	/**
	 * Runs the exit steps when the manager is collected; the mExit checks in beforeExit keep the
	 * two thread signals from being sent a second time.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		
		//处理退出事宜
		beforeExit();
	}
	
	//退出前处理事宜
	public void beforeExit()
	{
		// The steps run in a fixed order: stop the speed timer, pause the tasks, save mTaskList
		// while it still holds them, wake the threads, and only then clear the lists. Clearing
		// before the save would write an empty record.
		UCDLData.d("DownloadManager before exit...");
		
		//关闭定时器
		mTimerHandler.stopTimer();
		
		//暂停非等待的任务
		pauseAll();
		
		//保存当前正在下载的任务
		writeDownloadingRecord();
		
		// mExit is set before the notify so the MD5 thread sees it when it wakes. WorkSynOBJ keeps
		// the notify even if the thread is still scanning and not yet waiting.
		if (mMD5CalcRunnable != null &&  !mMD5CalcRunnable.mExit)
		{
			mMD5CalcRunnable.mExit = true;
			mObjWaitTaskFinish.notifyFor();
		}
		
		if (mStatRunnable != null && !mStatRunnable.mExit)
		{
			// The stat thread waits on mObjWaitMD5CalcFinish, so that is the object notified here.
			mStatRunnable.mExit = true;
			mObjWaitMD5CalcFinish.notifyFor();
			// This gives the woken stat thread about half a second to run before the lists below
			// are cleared.
			SystemClock.sleep(500);
		}
		
		//清除列表
		mTaskList.clear();
		mTaskListFinished.clear();
		mMapTaskInfo.clear();
	}
    
	//已完成记录保存的最大数量
	public static int nMaxFinishTaskNum = 50;
	
	//最大下载任务数(后台最多只能存在多少个)
	public static int mMaxDLTask = 10;
	
	//每个下载任务支持的线程数
	public static int mMaxThreadNum = 2;
	
	//每次下载任务支持的块缓存大小
	public static int mBlockSize = 300;
	
	//块缓存大小
	public final static int BLOCK_SIZE_DEF = 300;
	
	//定时器
	private TimerHandler mTimerHandler;
	/**
	 * Built in setTimer; mTimerHandler calls it every TELL_SPEED_INTERVAl milliseconds.
	 */
	private TimerHandler.TimerCallBack mTimerCallBack;
	
	//下载任务的状态监听回调类
	private DownloadTask.OnStatusListener mStatusListener;
	
    //用于发送消息到主UI线程
	public UCDLMessager mMessager;
	
	//两次发送消息的时间间隔（毫秒）
	public final static int TELL_SPEED_INTERVAl = 1000;
	
	//两次发送消息的最近时间
	private long mLastSendMsgTime;

	//任务列表
	public List<DownloadTask> mTaskList = new ArrayList<DownloadTask>();
	
	//已完成任务列表
	public List<DownloadTask> mTaskListFinished = new ArrayList<DownloadTask>();
	
	//存放显示任务的Map
	public Map<String, TaskShowInfo> mMapTaskInfo = new HashMap<String, TaskShowInfo>();
	
	//关于正在下载任务和正在等待任务的数目
	public int mRunningTaskNum;
	/**
	 * mRunningTaskNum, mWaitingTaskNum and mFailTaskNum only hold values after statTaskNum has
	 * run.
	 */
	public int mWaitingTaskNum;
	public int mFailTaskNum;
	
	//以下键值用于判断是否需要发送进度更新的消息给通知
	public boolean mSendMsgFlagForPause = true;
	/**
	 * When one of these flags is false, the matching message kind is not sent to mMessager from
	 * OnStatus, addTask, startTask or pauseTask.
	 */
	public boolean mSendMsgFlagForRunning = true;
	public boolean mSendMsgFlagForWait = true;
	public boolean mSendMsgFlagForFinish = true;
	public boolean mSendMsgFlagForFail = true;
	public boolean mSendMsgFlagForErr = true;
	
	//为文件md5值计算线程所使用的异步锁
	private WorkSynOBJ mObjWaitTaskFinish = new WorkSynOBJ();
	/**
	 * Two hand-offs: every finished download notifies mObjWaitTaskFinish to wake the MD5 thread,
	 * and the MD5 thread notifies mObjWaitMD5CalcFinish after each task it handles to wake the
	 * stat thread.
	 */
	private WorkSynOBJ mObjWaitMD5CalcFinish = new WorkSynOBJ();
	
	//文件MD5计算线程
	private MD5CalcRunnable mMD5CalcRunnable;
	
	//统计上传运行类，负责数据的上传
	private StatRunnable mStatRunnable = null;
	
	//任务列表操作锁
	private Object mDownloadingLock = new Object();
	/**
	 * mDownloadedLock covers add, remove and MD5-thread reads of mTaskListFinished and
	 * writeDownloadedRecord; mDownloadingLock covers only writeDownloadingRecord.
	 */
	private Object mDownloadedLock = new Object();
	
	//记录配置的保存路径
	private String mDownloadingFilePath;
	/**
	 * Set in init; each write goes to the .bak path first, and each read falls back to it.
	 */
	private String mDownloadedFilePath;
	private String mDownloadingBakFilePath;
	private String mDownloadedBakFilePath;
	
	//程序数据所在的上下文
	private Context mContext = null;
	
	//存放下载速度相关的信息
	public static class SpeedInfo
	{
		/**
		 * Holds the sum of mAvgSpeed over downloading tasks. The same object is filled again and
		 * sent to the top bar on every timer tick.
		 */
		public int mTotalSpeed = 0;
	}
	
	//速度指示信息对象
	private SpeedInfo mSpeedInfo = new SpeedInfo();
	
	//异步锁
	class WorkSynOBJ
	{
		// Set by a notify that came while nobody waited, so that the next wait returns at once.
		private boolean mNotified = false;
		
		//等待通知
		synchronized void waitFor()
		{
			try {
				// A notify that arrived before this call has already set mNotified, so the wait is
				// skipped and that notify is used up here.
				if (!mNotified)
					wait();
			} catch (InterruptedException e) {
				// An interrupt ends the wait as though a notify had arrived.
				e.printStackTrace();
			}
			// Cleared on both paths, so one notify releases one wait. Several notifies sent while
			// no thread waits merge into a single release.
			mNotified = false;
		}
		
		//通知执行
		synchronized void notifyFor()
		{
			// The flag is set before notify() so the signal is kept even when no thread is
			// waiting.
			mNotified = true;
			notify();
		}
	}
	
	//针对显示项的信息类
	public static class TaskShowInfo
	{
		public long mTid = 0; 
		public int mErrCode = 0;
		/**
		 * Stays -1 until updateTaskShowInfo copies the task's status.
		 */
		public int mStatus = -1;
		public int mStatusIconID = 0;
		public int mSpeed = 0;
		public String mTitle = "";
		/**
		 * Built by updateTaskShowInfo as received/total and percent, for example "1.50M/3.00M
		 * 50%".
		 */
		public String mFileProgress = "";
		/**
		 * Holds the remaining-time text while the task downloads (status 1 or 4) and the status
		 * text otherwise.
		 */
		public String mStausDesc = "";
		public int mProgress;
	}
	
	/**
	 * The constructor calls init, so building the manager already reads both record files and
	 * creates the timer.
	 */
	public DownloadingManager(Context ctx)
	{
		super();
		
		mContext = ctx;
		
		//初始化
		init();
	}
	
	public void init()
	{
		// The order inside matters: the listener must exist before the records are read, because
		// readRecord attaches mStatusListener to every loaded task, and the paths must be set
		// before either read.
		if (!mInitFlag)
		{
			//创建状态监听器
			createStatusListener();
			
			//创建配置的存储路径
			String sPath = "/data/data/" + mContext.getPackageName() + "/";
			mDownloadingFilePath = sPath + DOWNLOADING_RECORD;
			mDownloadedFilePath = sPath + DOWNLOADED_RECORD;
			mDownloadingBakFilePath = sPath + DOWNLOADING_RECORD + ".bak";
			mDownloadedBakFilePath = sPath + DOWNLOADED_RECORD + ".bak";
			
			//读取已完成任务记录
			readDownloadedRecord();
			
			//读取未下载完成的任务记录
			readDownloadingRecord();
			
			//设置定时器
			setTimer();
			
			// Set last, so a failure before this point lets a later init call run everything
			// again.
			mInitFlag = true;
		}
	}
	
	//创建状态监听器
	private void createStatusListener()
	{
		//获取回调的状态监听器
		mStatusListener = new DownloadTask.OnStatusListener() {
			
			// Called by a task whenever its status changes, which can be on a download thread.
			// Every slot change below is made under mLock.
			@Override
			public void OnStatus(DownloadTask dt) 
			{
				// Tasks with mTaskType -1 only give back their running slot when paused; they get
				// no record writes, UI messages or queue moves.
				if (dt.mTaskType == -1)
				{
					if (dt.mStatus == 3 || dt.mStatus == 3)
					{
						//当前下载的任务数减1
			    		synchronized(mLock)
			    		{
			    			// The counter never goes below zero; every decrement in this class has
			    			// the same guard.
			    			if (DownloadTask.mCurTaskNum > 0)
			    				DownloadTask.mCurTaskNum--;
			    		}	
					}
				}
				else//普通任务
				{
					switch (dt.mStatus)
					{
			    	case 1://正在下载
			    	// Statuses 1 and 4 are both handled as downloading.
			    	case 4://正在下载
			    		
			    		//检查是否需要写文件记录
			    		synchronized(mLock)
			    		{
				    		// When the shared flag DownloadTask.mNeedWriteRecord is set, the first
				    		// downloading callback to see it saves the active list and clears the
				    		// flag. Holding mLock keeps two callbacks from both saving.
				    		if (DownloadTask.mNeedWriteRecord)
				    		{
				    			writeDownloadingRecord();
				    			DownloadTask.mNeedWriteRecord = false;
				    		}
			    		}	
			    		
			    		//控制发送消息到界面的频率
			    		if (mMessager != null && mSendMsgFlagForRunning)
			    		{
			    			long curTime = System.currentTimeMillis();
			    			// mLastSendMsgTime is shared by all tasks, so at most one status
			    			// message goes out per second in total. Example: last send at 10000
			    			// ms, callback at 10600 gives dif 600 and nothing is sent; a callback
			    			// at 11050 sends and stores 11050.
			    			long dif = curTime - mLastSendMsgTime;
			    			
			    			if (dif >= TELL_SPEED_INTERVAl)
			    			{
			    				mLastSendMsgTime = curTime;
			    				mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_STATUS, dt);
			    			}
			    		}
			    		break;
			    		
			    	case 2: //等待下载
			    		
			    		//保存下载任务到文件
			    		writeDownloadingRecord();
			    		
			    		//发送消息
			    		if (mMessager != null && mSendMsgFlagForWait)
			    			mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_WAIT, dt);
			    		break;
			    		
			    	// The task is saved first so its paused state is kept even if the slot
			    	// handling below throws.
			    	case 3://暂停状态
			    	{
			    		//保存下载任务到文件
			    		writeDownloadingRecord();
			    		
			    		synchronized(mLock)
			    		{
			    			//更新当前正在下载的任务数目
				    		UCDLData.d("Thread[" + Thread.currentThread().getId() + "] OnStatus(Pause), curTask=" + DownloadTask.mCurTaskNum);
				    		// The slot is given back only when the task reports no running thread
				    		// (getCurRunningThreadNum() <= 0), the weak-download case named in the
				    		// comment below.
				    		if (DownloadTask.mCurTaskNum > 0)
				    		{
				    			//没有起的线程表明是弱下载，计算时则需要减一
				    			if (dt.getCurRunningThreadNum() <= 0)
				    				DownloadTask.mCurTaskNum--;
				    		}
				    		
				    		// A waiting task is started only when a slot is free and this task has
				    		// no thread still running.
				    		if (DownloadTask.mCurTaskNum < DownloadTask.mMaxRunningTask)
				    		{
				    			if (dt.getCurRunningThreadNum() <= 0)
				    				startWaitingTask();
				    		}
			    		}	
			    		
			    		//发送消息
			    		 if (mMessager != null && mSendMsgFlagForPause)
			    			 mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_PAUSE, dt);
			    		 break;
			    	}
			    	case 0://完成下载
			    		
			    		//将文件名重定向为原始文件名
			    		dt.checkWhetherNeedUnzip();
			    		// The unzip check runs before the rename, and both run before the task
			    		// moves to the finished list, so the saved record has the final name.
			    		dt.renameTrueFile();
			    		
			    		//将下载列表与队列之间的移动加锁，防止后续添加进程队列时出现同步问题
			    		synchronized(mLock)
			    		{
				    		//更新当前正在下载的任务数目
				    		if (DownloadTask.mCurTaskNum > 0)
				    			DownloadTask.mCurTaskNum--;
				    		
				    		//将该任务从下载队列中移到已完成队列
				    		removeTask(dt, false);
				    		// removeTask with false sends no removal message but still saves the
				    		// active record. addTaskToFinishList with true announces any old
				    		// entries it drops to stay within the cap. Both run under mLock so
				    		// startWaitingTask below sees a list without this task.
				    		addTaskToFinishList(dt, true);
				    		
				    		// The file category is taken from the extension only after the move;
				    		// the finished record is saved after this line, so it includes the
				    		// category.
				    		dt.mFileTypeID = CommonUtils.getFileCatalogID(dt.mFileFormat);
				    		
				    		//从等待队列里找到一个加入运行
				    		if (DownloadTask.mCurTaskNum < DownloadTask.mMaxRunningTask)
				    			startWaitingTask();
			    		}	
			    		
			    		//保存下载任务到文件
			    		writeDownloadingRecord();
			    		
			    		//保存已完成任务到文件
			    		writeDownloadedRecord();
			    		
			    		//当前只有用户主动下载的任务才放铃声和震动提示
			    		if (dt.mTaskType == 0)
			    		{
			    			//播放铃声或震动提示
			    			if (UCDLData.mFinishTipType == UCDLData.FINISH_TIP_RING
			    					|| UCDLData.mFinishTipType == UCDLData.FINISH_TIP_RING_VIBRATE)
			    			{
			    				// The ring and vibration only happen for tasks with mTaskType 0,
			    				// chosen by the UCDLData.mFinishTipType setting.
			    				doPlayRing(R.raw.finish);
			    			}
			    			
			    			if (UCDLData.mFinishTipType == UCDLData.FINISH_TIP_VIBRATE
			    					|| UCDLData.mFinishTipType == UCDLData.FINISH_TIP_RING_VIBRATE)
			    			{
			    				doViberate();
			    			}
			    		}
			    		
			    		//发送到任务完成消息
			    		if (mMessager != null && mSendMsgFlagForFinish)
			    		{
			    			mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_FINISH, dt);
			    			// Two messages go out: one for the finish itself and one to refresh
			    			// the download view.
			    			mMessager.sendMessage(UCDLMessager.MSG_UPDATE_DOWNLOAD, dt);
			    		}	
			    		
			    		//通知MD5计算线程
			    		if (mMD5CalcRunnable == null)
			    		{
			    			// The MD5 thread is created on the first finish and its first pass
			    			// scans at once; every later finish only wakes it.
			    			mMD5CalcRunnable = new MD5CalcRunnable();
			    			Thread md5Thread = new Thread(mMD5CalcRunnable);
			    			// Priority MIN_PRIORITY + 2 is 3, below the default of 5.
			    			md5Thread.setPriority(Thread.MIN_PRIORITY + 2);
							md5Thread.start();
			    		}
			    		else
				    		mObjWaitTaskFinish.notifyFor();
			    		break;
			    		
			    	case 5://下载失败
			    	{
			    		// A failed task gives up its slot, and one waiting task may take it,
			    		// before the tip sound and the stat upload.
			    		synchronized(mLock)
			    		{
				    		//更新当前正在下载的任务数目
				    		if (DownloadTask.mCurTaskNum > 0)
				    			DownloadTask.mCurTaskNum--;
				    		
				    		//从等待队列里找到一个加入运行
				    		if (DownloadTask.mCurTaskNum < DownloadTask.mMaxRunningTask)
				    			startWaitingTask();
			    		}	
			    		//播放铃声通知
			    		if (UCDLData.mFinishTipType == UCDLData.FINISH_TIP_RING
		    					|| UCDLData.mFinishTipType == UCDLData.FINISH_TIP_RING_VIBRATE)
			    			doPlayRing(R.raw.failed);
			    		
			    		//发送消息
				   		if (mMessager != null && mSendMsgFlagForFail)
				   			mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_FAIL, dt);
				   		
				   		//做下载失败统计
				   		doFailStat(dt);
				   		
				   		//将当前下载的任务列表写入文件
				   		writeDownloadingRecord();
				   		
				   		break;
			    	}
			    	default:
			    		break;
			    	}//switch
				}//else
			}
		};

	}
	
	//设置每个任务的线程数
	public void setThreadNum(int dlTaskNum)
	{
		// Changes the static thread count used by addTask, so it only affects tasks added
		// afterwards; tasks already in the list keep their setting.
		mMaxThreadNum = dlTaskNum;
	}
	
	//更新任务显示用的信息
	public TaskShowInfo updateTaskShowInfo(DownloadTask dt)
	{
		// Entries are keyed by the task id as a string, created on first use and reused after
		// that. In this class only beforeExit clears them.
		TaskShowInfo tsi = mMapTaskInfo.get(String.valueOf(dt.mTid));
		if (tsi == null)
		{
			tsi = new TaskShowInfo();
			tsi.mTid = dt.mTid;
			mMapTaskInfo.put(String.valueOf(dt.mTid), tsi);
		}
		
		//文件标题
		if (dt.mFileTitle != null)
			tsi.mTitle = dt.mFileTitle;
		else if (dt.mFileName != null)
			tsi.mTitle = dt.mFileName;
		
		tsi.mErrCode = dt.mResult;
		// The progress text below is built from this value. Example: mCurRecv 1572864 and mFileLen
		// 3145728 give "1.50M/3.00M  50%".
		tsi.mProgress = dt.getProgress();
		
		tsi.mSpeed = dt.getSpeed();
		
		//下载状态
		tsi.mStatus = dt.mStatus;
		
		//状态描述
		if (dt.mStatus == 1 ||
			dt.mStatus == 4)
			tsi.mStausDesc = dt.getLeftTimeDesc();
		else
			tsi.mStausDesc = dt.getStatusDesc();
		
		//文件进度
		tsi.mFileProgress = getFileSizeDesc(dt.mCurRecv) + 
		"/" + getFileSizeDesc(dt.mFileLen) + 
		"  " + tsi.mProgress + "%"; 
		
		return tsi;
	}
	
	//查找任务
	public int findTask(DownloadTask dt)
	{
		// Finds the task by list equality; returns -1 when it is absent.
		if (mTaskList == null)
			return -1;
		else
			return mTaskList.indexOf(dt);
	}
	
	//查找任务
	public DownloadTask findTask(long tid)
	{
		DownloadTask dt = null;
		
		try
		{
			// Linear search; returns the first task with this id. Returns null when none matches,
			// and also when the list throws, after logging the exception.
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				if (mTaskList.get(i).mTid == tid)
				{
					dt = mTaskList.get(i);
					break;
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("findTask(long) error:" + err);
		}
		
		return dt;
	}
	
	//查找已完成的任务
	public DownloadTask findFinishTask(long tid)
	{
		DownloadTask dt = null;
		
		try
		{
			for (int i=0, size = mTaskListFinished.size(); i<size; i++)
			{
				if (mTaskListFinished.get(i).mTid == tid)
				{
					dt = mTaskListFinished.get(i);
					break;
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("findFinishTask(long) error:" + err);
		}
		
		return dt;
	}
	
	//查找任务
	public DownloadTask findTask(int dlType, boolean finishDownload, String srcUrlOrFilePath)
	{
		List<DownloadTask> tlist = null;
		// Checks for a duplicate before adding. Only tasks with the same protocol type are
		// compared, in either the active or the finished list, and the first match is returned.
		if (finishDownload == false)
			tlist = mTaskList;
		else
			tlist = mTaskListFinished;
		
		int size = tlist.size();
		
		try
		{
			for (int i=0; i<size; i++)
			{
				if (tlist.get(i).mProtocolType == dlType)
				{
					DownloadTask dt = tlist.get(i);
					
					if (dlType == 1)
					{
						// For torrents (type 1), matching paths count as the same task. Otherwise
						// the file MD5s are compared, and the new file's MD5 is computed again for
						// every type-1 task in the list.
						if (dt.mTorrentFile.equals(srcUrlOrFilePath))
						{
							//完全一致
							return dt;
						}
						
						//文件路径不一致时，再判断文件MD5是否一致
	    				String md5_1 = CommonUtils.getFileMD5String(srcUrlOrFilePath);
	    				String md5_2 = dt.mTorrentFileMD5;
	    				if (md5_2 == null)
	    					md5_2 = CommonUtils.getFileMD5String(dt.mTorrentFile);
    					
						if (md5_1.equalsIgnoreCase(md5_2))
						{
							//完全一致
							return dt;
						}
					}
					else
					{
						// The match below skips the first protocolLen characters. So two links of
						// equal length that differ only in that leading part count as the same.
						int protocolLen = NetUtils.getProtocolHeaderLen(dlType);
						
						//判断原始地址是否一致
						if (dt.mSrcUrl.length() == srcUrlOrFilePath.length())
						{
							boolean result = dt.mSrcUrl.regionMatches(protocolLen, 
		    					srcUrlOrFilePath, protocolLen, dt.mSrcUrl.length() - protocolLen);
							
							if (result)//完全一致
								return dt;
						}
						
						//不一致，当成服务器地址一样的情况对待
						if (dlType == 0 || dlType == 3)
						{
	    					//对路径进行urlEncode处理
	    					String urlEnc1 = NetUtils.urlEncode(dt.mSrcUrl);
	    					String urlEnc2 = NetUtils.urlEncode(srcUrlOrFilePath);
	    						
	    					if (urlEnc1.equals(urlEnc2))
	    					{
	    						//完全一致
	    						return dt;
	    					}
	    					
    						String service1 = NetUtils.getDomainFromUrl(urlEnc1);
    						String service2 = NetUtils.getDomainFromUrl(urlEnc2);
    						
    						//如果获取到的服务器失败，则不做服务器相互比较
    						if (service1 != null)
    						{
    							// If the stored link has a domain but the new link does not, the
    							// whole search ends with null and later tasks are not checked.
    							if (service2 == null)
    								return null;
    							
	    						if (service1.equalsIgnoreCase(service2))//服务器一致
	    						{
	    							//比较请求部分是否一致
	    							service1 = NetUtils.getReqPartFromUrl(urlEnc1);
	    							service2 = NetUtils.getReqPartFromUrl(urlEnc2);
	    							if (service2 != null && service1.equals(service2))
	    							{
	    								//完全一致
	    								return dt;
	    							}
	    						}
    						}
						}
    					else if (dlType == 2 || dlType == 6)
    					{
    						String url1 = null;
    						String url2 = null;
    						
    						// For types 2 and 6, each link is first unwrapped to its inner URL by
    						// NetUtils, then compared ignoring case.
    						if (dlType == 2)
    						{
	    						url1 = NetUtils.getUrlFromThunder(dt.mSrcUrl);
	    						url2 = NetUtils.getUrlFromThunder(srcUrlOrFilePath);
    						}
    						else
    						{
	    						url1 = NetUtils.getUrlFromFlashGet(dt.mSrcUrl, false);
	    						url2 = NetUtils.getUrlFromFlashGet(srcUrlOrFilePath, false);
    						}
    						
    						if (url2 != null && url1.equalsIgnoreCase(url2))
    						{
    							return dt;
    						}
    					}
					}
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("findTask(int, boolean, String) error:" + err);
		}
		
		return null;
	}	
	
	//新建一个任务
	public long addTask(String srcUrl, String savePath, String NewFileName, int cmd)
	{
		// The task is built with the current per-task thread count; cmd is passed on unchanged.
		DownloadTask dt = new DownloadTask(mMaxThreadNum, srcUrl);
		dt.mFilePath = savePath;
		dt.mFileName = NewFileName;
		
		return addTask(dt, cmd); 
	}
	
	//新建一个任务
	public long addTask(DownloadTask dt, int cmd)
	{
		//设置缓冲区大小
		dt.mBlockSize = mBlockSize;
		
		//设置多线程数
		dt.setMaxThreadNum(mMaxThreadNum);
		
		//设置接口通知
		dt.setOnStatusListener(mStatusListener);
		
		//确保保存路径不为空
		if (dt.mFilePath == null)
			dt.mFilePath = UCDLData.mSavePath;
		
		// The task joins the list before its id is set. The id is the current time in
		// milliseconds, and lookups by id return the first list match.
		mTaskList.add(dt);

		//任务ID以时间来记录
		dt.mTid = System.currentTimeMillis();
			
		//对一些属性进行检测处理修改
		dt.beforeStart();
		
		//发送Task创建完成消息
		if (mMessager != null)
		{
			// With cmd 1 and the wait flag set, the UI first shows the task as waiting. Any other
			// cmd gets a plain status message.
			if (mSendMsgFlagForWait && cmd == 1)
				mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_WAIT, dt);
			else //兼容弱下载的情况
				mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_STATUS, dt);
		}
		
		//保存任务列表
		writeDownloadingRecord();
		
		// The list was saved above before this start, so the new task is on disk even if startTask
		// refuses it. cmd 1 goes through startTask (run now, queue, or refuse); any other cmd is
		// only stored on the task.
		if (cmd == 1)
		{
		    //启动下载,会自动排队
			startTask(dt);
		}
		else
		{
			//只设置命令
			dt.setCmd(cmd);
		}
			
		
		//返回任务ID
		return dt.mTid;
	}
	
	/**
	 * bt下载任务添加
	 * @param fromType 下载源来自http或bt下载器
	 * @param torrentFile torrent种子文件
	 * @param savePath 下载文件保存路径
	 * @param btFileSet 种子文件信息
	 */
	public long addTask(int fromType, String torrentFile, 
					String savePath, Segmenter.BTFileSet btFileSet)
	{
		// A null or empty file set adds nothing and returns 0 instead of an id.
		if (btFileSet == null || btFileSet.mFileArray.isEmpty())
			return 0;
		
		//计算种子文件MD5作为URL
        String md5 = CommonUtils.getFileMD5String(torrentFile);
        String btUrl = "ucbt://"+md5;
		DownloadTask dt = new DownloadTask(mMaxThreadNum, btUrl);
		
		long fileSize = 0;
		// The length counts only files marked mSelectDownload. Example: files of 100 and 250 bytes
		// with only the second selected give mFileLen 250.
		for (int i=0, size=btFileSet.mFileArray.size(); i<size; i++)
		{
			if (btFileSet.mFileArray.get(i).mSelectDownload)
				fileSize += btFileSet.mFileArray.get(i).mLen;
		}
		
		dt.mFileLen = fileSize;
		dt.mFilePath = savePath;
		dt.mTorrentFileMD5 = md5;
		dt.mBlockSize = mBlockSize;
		dt.mTorrentFile = torrentFile;
		dt.mBTFileSet = btFileSet;
		dt.mRefererType = fromType;
		
		//开始创建下载任务
		return addTask(dt, 1);
	}
	
	//添加到已完成队列
	public void addTaskToFinishList(DownloadTask dt, boolean bNeedNotify)
	{
		// Keeps at most nMaxFinishTaskNum (50) entries by dropping the oldest, at index 0, so with
		// 50 stored, adding one drops one. The record file is not saved here. The lock keeps the
		// MD5 thread from reading the list while it shifts.
		synchronized(mDownloadedLock)
		{
			while (mTaskListFinished.size() >= nMaxFinishTaskNum)
			{
				//删去时间久远的一个
				DownloadTask ndt = mTaskListFinished.remove(0);
				if (mMessager != null && bNeedNotify)
					mMessager.sendMessage(UCDLMessager.MSG_REMOVE_DWONLOADED_TASK, ndt);
			}
			
			mTaskListFinished.add(dt);
		}
	}
	
	//重启已完成状态的任务
	public void restartFinishTask(DownloadTask dt, boolean bNeedNotify)
	{
		// addTask gives the restarted task a new mTid, so callers holding the old id will no
		// longer find it.
		removeFinishTask(dt, bNeedNotify, true);
		dt.reset();
		addTask(dt, 1);
	}
	
	//重启已完成任务
	public void restartFinishTask(long tid, boolean bNeedNotify)
	{
		DownloadTask dt = findFinishTask(tid);
		if (dt != null)
		{
			removeFinishTask(dt, bNeedNotify, true);
			dt.reset();
			addTask(dt, 1);
		}
	}
	
	//删除已完成任务
	public boolean removeFinishTask(DownloadTask dt, boolean bNeedNotify, boolean bNeedSaveFile)
	{
		boolean bRet;
		synchronized(mDownloadedLock)
		{
			// The removal message below goes out even if the task was not in the list, but the
			// record is saved only when something was removed and bNeedSaveFile is true.
			bRet = mTaskListFinished.remove(dt);
		}
		if (mMessager != null && bNeedNotify)
			mMessager.sendMessage(UCDLMessager.MSG_REMOVE_DWONLOADED_TASK, dt);
		
		//保存下载进度到文件
		if (bRet && bNeedSaveFile)
			writeDownloadedRecord();
		
		return bRet;
	}
	
	//删除已完成任务
	public boolean removeFinishTask(long tid, boolean bNeedNotify, boolean bNeedSaveFile)
	{
		DownloadTask dt = findFinishTask(tid);
		if (dt == null)
			return false;
		
		return removeFinishTask(dt, bNeedNotify, bNeedSaveFile);
	}
	
	//删除任务
	public boolean removeTask(DownloadTask dt, boolean bNeedNotify)
	{
		// The record save and the removal message happen only when the task was actually in the
		// list.
		boolean bRet = mTaskList.remove(dt);
		
		if (bRet)
		{
			//保存下载进度到文件
			writeDownloadingRecord();
			
			//此处不仅要通知删除进度条，还要通知任务管理界面更新
			if (bNeedNotify && mMessager != null)
				mMessager.sendMessage(UCDLMessager.MSG_REMOVE_DOWNLOADING_TASK, dt);
		}
		
		return bRet;
	}
	
	//删除任务
	public boolean removeTask(long tid, boolean bNeedNotify)
	{
		// Removes the first task with this id. Any exception is logged and the found flag is
		// returned as it stands.
		boolean found = false;
		DownloadTask dt = null;
		
		try
		{
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				if (mTaskList.get(i).mTid == tid)
				{
					dt = mTaskList.get(i);
					mTaskList.remove(i);
					found = true;
					break;
				}
			}
			
			if (found == true)
			{
				//保存下载进度到文件
				writeDownloadingRecord();
				
				//此处不仅要通知删除进度条，还要通知任务管理界面更新
				if (bNeedNotify && mMessager != null)
					mMessager.sendMessage(UCDLMessager.MSG_REMOVE_DOWNLOADING_TASK, dt);
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("removeTask(long, boolean) error:" + err);
		}
		
		return found;
	}

	//启动全部
	public void startAll()
	{
		// Logs the running limit and slot count before starting anything.
		UCDLData.d("before startAll() MaxRunningTask=" + DownloadTask.mMaxRunningTask);
		UCDLData.d("before startAll() curTask=" + DownloadTask.mCurTaskNum);
		
		try
		{
			//开始里面会自动按数量进入排队
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				DownloadTask dt = mTaskList.get(i);
				// Every task that is not downloading is passed to startTask, including paused and
				// failed ones. Once the limit is reached, the rest become waiting (cmd 2).
				if (dt.mStatus != 1)
				{
					startTask(dt);
					UCDLData.d("startAll() curTask=" + DownloadTask.mCurTaskNum);
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("startAll() error:" + err);
		}
	}
	
	//若可以启动则启动，否则只是什么也没做
	public void startTask(long tid)
	{
		UCDLData.d("startTask() curTask=" + DownloadTask.mCurTaskNum);
		try
		{
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				DownloadTask dt = mTaskList.get(i);
				if (dt.mTid == tid)
				{
					// Only the first task with this id is looked at; one that is already
					// downloading is left as it is.
					if (dt.mStatus != 1)
					{
						startTask(dt);
					}
					break;
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("startTask() error:" + err);
		}
	}
	
	//启动单个任务
	public boolean startTask(DownloadTask dt)
	{
		UCDLData.d("before startTask() curTask=" + DownloadTask.mCurTaskNum);
		
		// Returns true only when the task took a running slot now. The speed timer is started
		// before any check, even for a call that returns false.
		if (dt.mStatus == 1)
			return false;
		
		//开始发送显示定时器，已显示速度
		startSpeedTellerTimer();
		
		//首先检测网络是否正常，否则直接提示，线程也不用启动了
		if (UCDLData.mIsNetworkOK == false)
		{
			// With no network the task gets cmd 0 and status 3 and a pause message. The slot
			// counter is not touched, because no slot was taken.
			dt.setCmd(0);
			dt.mStatus = 3;
			
			if (mMessager != null && mSendMsgFlagForPause)
				mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_PAUSE, dt);
			
			Toast.makeText(mContext, "没有可用的网络服务，无法开始下载任务", Toast.LENGTH_LONG).show();

			return false;
		}
		
		//检测是否有SD卡
		if (CommonUtils.IsExternalAvailable() == false)
		{
			Toast.makeText(mContext, "没有存储卡，无法开始下载任务", Toast.LENGTH_LONG).show();
			return false;
		}
		
		synchronized(mLock)
		{
			// Slot check and increment share mLock. Example: limit 2 with 2 running means a third
			// call sets cmd 2 (waiting) and returns false.
			if (DownloadTask.mCurTaskNum < DownloadTask.mMaxRunningTask)
			{
				if (dt.mStatus != 1)
				{
					DownloadTask.mCurTaskNum++;
					UCDLData.d("startTask() now curTask=" + DownloadTask.mCurTaskNum);
					dt.setCmd(1);
					
					//立即让UI知道这个情况，提示为正在启动中
					if (mMessager != null)
						mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_STATUS, dt);
					
					return true;
				}
			}
			else
			{
				//接下来进入等待状态
				dt.setCmd(2);
			}
		}
		
		return false;
	}
	
	/**
	 * Starts waiting tasks in list order. Every startTask call counts toward waitNum, whether the
	 * task started or was queued again. Because the check comes after the increment, a waitNum of
	 * 0 or less still makes one call.
	 */
	public void startWaitingTask(int waitNum)
	{
		int startNum = 0;
		UCDLData.d("startWaitingTask()-- thread[" + Thread.currentThread().getId() + "]");
		try
		{
			//开始里面会自动按数量进入排队
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				DownloadTask dt = mTaskList.get(i);
				if (dt.mStatus == 2)
				{
					startTask(dt);
					
					if (++startNum >= waitNum)
						break;
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("startWaitingTask(int) ocurred error:" + err);
		}
	}
	
	//启动一个等待起来的任务
	public boolean startWaitingTask()
	{
		// Walks the waiting tasks in list order and stops at the first one startTask does not
		// start. The result is true when any waiting task was found, even if none started.
		boolean bRet = false;
		UCDLData.d("Thread[" + Thread.currentThread().getId() + "] startWaitingTask()-- ");
		
		try
		{
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				DownloadTask dt = mTaskList.get(i);
				if (dt.mStatus == 2)
				{
					bRet = true;
					boolean result = startTask(dt);
					if (result == false)
						break;
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("startWaitingTask() ocurred error:" + err);
		}
		
		return bRet;
	}
	
	//暂停全部
	public void pauseAll()
	{
		// The first pass gives waiting tasks cmd 0. The second pass pauses each task whose cmd is
		// not 0 and that has not failed, passing false so pauseTask starts no waiting task.
		try
		{
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				DownloadTask dt = mTaskList.get(i);
				if (dt.mStatus == 2)
				{
					mTaskList.get(i).setCmd(0);
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("pauseAll() error for waiting task:" + err);
		}
		
		try
		{
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				DownloadTask dt = mTaskList.get(i);
				if (dt.getCmd() != 0 &&
					dt.mStatus != 5)
				{
					//状态将会在回调函数中改变
					pauseTask(dt, false);
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("pauseAll() error for running task:" + err);
		}
	}
	
	//暂停某个任务
	public void pauseTask(long tid, boolean startWaitingTask)
	{
		try
		{
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				DownloadTask dt = mTaskList.get(i);
				if (dt.mTid == tid)
				{
					pauseTask(dt, startWaitingTask);
					break;
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("pauseTask(long, boolean) error:" + err);
		}
	}
	
	//暂停单个任务
	public void pauseTask(DownloadTask dt, boolean startWaitingTask)
	{
		// Paused, finished and failed tasks are left unchanged.
		if (dt.mStatus == 3
				|| dt.mStatus == 0
				|| dt.mStatus == 5)
			return;
		
		boolean bWaitTask = false;
		if (dt.mStatus == 2)
			bWaitTask = true;
		
		dt.setCmd(0);
		
		// A waiting task held no running slot, so it only gets cmd 0 and a status message; the
		// counter is not touched.
		if (bWaitTask)
		{
			//等待中的任务直接发送更新消息
			if (mMessager != null && dt.mTaskType != -1)
				mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_STATUS, dt);
		}
		else
		{
			//保存下载任务到文件
			writeDownloadingRecord();
			
			synchronized(mLock)
			{
				//减少下载任务数
				if (DownloadTask.mCurTaskNum > 0)
					DownloadTask.mCurTaskNum--;
				
				UCDLData.d("pauseTask(), curTask=" + DownloadTask.mCurTaskNum);
				
	    		if (startWaitingTask 
	    				&& DownloadTask.mCurTaskNum < DownloadTask.mMaxRunningTask)
	    		{
	    			//从等待队列里找到一个加入运行
					startWaitingTask();
	    		}
			}	
			
    		//发送消息
    		 if (mMessager != null && mSendMsgFlagForPause && dt.mTaskType != -1)
    			 mMessager.sendMessage(UCDLMessager.MSG_DOWNLOADDING_PAUSE, dt);
		}
	}
	
	//将最后几个任务设置为等待状态，这样可以立即启动添加的任务
	public void setLastRunningTaskWaiting(int setWaitingNum)
	{
		// Walks from the end of the list and turns up to setWaitingNum downloading tasks (status 1
		// or 4) into waiting ones, freeing one slot each. Example: with n 1 and A, B both
		// downloading, only B becomes waiting. As in startWaitingTask(int), an n of 0 still
		// changes one task.
		try
		{
			int changedNum = 0;
	
			for (int i=mTaskList.size()-1; i>=0; i--)
			{
				if (mTaskList.get(i).mStatus == 1 
						|| mTaskList.get(i).mStatus == 4)
				{
					//设为等待
					mTaskList.get(i).setCmd(2);
					
					//更新当前正在下载的任务数目
					synchronized(mLock)
					{
						if (DownloadTask.mCurTaskNum > 0)
							DownloadTask.mCurTaskNum--;
					}
					
					changedNum++;
					
					if (changedNum >= setWaitingNum)
						break;
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("setLastRunningTaskWaiting() error:" + err);
		}
	}
	
	//任务计数操作锁
	private Object mLock = new Object();
	
	//用于管理后台下载任务数目
	public int mTaskNumDiffCount = 0;
	
	//计算正在下载和正在等待任务的数目
	public void statTaskNum()
	{
		// Recounts from the task fields. A task counts as running only when its cmd is 1 and its
		// status is 1 or 4; otherwise status 2 counts as waiting and status 5 as failed.
		mRunningTaskNum = 0;
		mWaitingTaskNum = 0;
		mFailTaskNum = 0;
		
		//重新统计个数，免得因为某些因素没有获取到回调
		int size = mTaskList.size();
		for (int i=0; i<size; i++)
		{
			DownloadTask dt = mTaskList.get(i);
			
			if (dt.getCmd() == 1 &&
				(dt.mStatus == 1
				|| dt.mStatus == 4))
			{
				mRunningTaskNum++;
			}
			else if (dt.mStatus == 2)
				mWaitingTaskNum++;
			else if (dt.mStatus == 5)
				mFailTaskNum++;
		}
		
		//当前任务数计数与实际不符合时，做一下校正
		if (DownloadTask.mCurTaskNum != mRunningTaskNum)
		{
			UCDLData.d("statTaskNum(), size=" + size + ", mRunningTaskNum=" + mRunningTaskNum
					+ ", mWaitingTaskNum=" + mWaitingTaskNum + ", mFailTaskNum=" +  mFailTaskNum);
			
			//连续多次不一致才校正
			mTaskNumDiffCount++;
			// The counter is overwritten only after more than three mismatching calls in a row;
			// any matching call resets the streak. Example: mismatches on calls 1 to 3 only log,
			// and call 4 sets the counter. The check is repeated under mLock because the counter
			// may have changed meanwhile.
			if (mTaskNumDiffCount > 3)
			{
				synchronized(mLock)
				{
					if (DownloadTask.mCurTaskNum != mRunningTaskNum)
					{
						//异常
						DownloadTask.mCurTaskNum = mRunningTaskNum;
						UCDLData.d("statTaskNum(), reset curTask=" + DownloadTask.mCurTaskNum);
					}
				}	
			}
		}
		else
			mTaskNumDiffCount = 0;
	}
	
	//获取正在运行的任务个数
	public int getRunningTaskNum()
	{
		int nNum = 0;
		
		for (int i=0, size = mTaskList.size(); i<size; i++)
		{
			// This counts status 1 and 4 whatever the cmd is, so it can differ from
			// mRunningTaskNum from statTaskNum.
			if (mTaskList.get(i).mStatus == 1
				|| mTaskList.get(i).mStatus == 4)
			{
				nNum++;
			}
		}
		
		return nNum;
	}
	
	//获取等待中的任务个数
	public int getWaitingTaskNum()
	{
		int nNum = 0;
		
		for (int i=0, size = mTaskList.size(); i<size; i++)
		{
			if (mTaskList.get(i).mStatus == 2)
			{
				nNum++;
			}
		}
		
		return nNum;
	}
	
	//是否有等待中的任务
	public boolean hasWaitingTask()
	{
		boolean bWaitingTask = false;
		
		for (int i=mTaskList.size() - 1; i>=0; i--)
		{
			if (mTaskList.get(i).mStatus == 2)
			{
				bWaitingTask = true;
				break;
			}
		}
		
		return bWaitingTask;
	}
	
	//是否有正在下载的任务
	public boolean hasRunningTask()
	{
		boolean bRunningTask = false;
		
		for (int i=mTaskList.size() - 1; i>=0; i--)
		{
			if (mTaskList.get(i).mStatus == 1
					|| mTaskList.get(i).mStatus == 4)
			{
				bRunningTask = true;
				break;
			}
		}
		
		return bRunningTask;
	}
	
	//下一个索引值，保证各个任务都能有机会
	private int mOneTaskIndex = 0;
	//获取一个正在下载的任务句柄
	public DownloadTask getOneRunningTask()
	{
		// Round-robin over status-1 tasks only, starting at mOneTaskIndex and wrapping to the
		// front. Example: size 3, index 1, tasks 0 and 2 downloading: returns task 2 and sets the
		// index to 3; the next call wraps it to 0 and returns task 0. With none found, the index
		// goes back to 0 and null is returned.
		if (!mTaskList.isEmpty())
		{
			int size = mTaskList.size();
			if (mOneTaskIndex >= size)
				mOneTaskIndex = 0;
			
			//从当前时刻开始向后找
			for (int i=mOneTaskIndex; i<size; i++)
			{
				if (mTaskList.get(i).mStatus == 1)
				{
					mOneTaskIndex = i+1;
					return mTaskList.get(i);
				}
			}
			
			//从当前时刻往前找
			for (int i=0; i<mOneTaskIndex; i++)
			{
				if (mTaskList.get(i).mStatus == 1)
				{
					mOneTaskIndex = i+1;
					return mTaskList.get(i);
				}
			}
			
			mOneTaskIndex = 0;
		}
		
		return null;
	}
	
	//获取速度
	public int getSpeed()
	{
		int speed = 0;
		for (int i=0, size = mTaskList.size(); i<size; i++)
		{
			// Sums the current getSpeed() of status-1 tasks only; getTotalSpeed sums mAvgSpeed for
			// status 1 and 4.
			if (mTaskList.get(i).mStatus == 1)
				speed += mTaskList.get(i).getSpeed();
		}
		return speed;
	}
	
	//获取特定任务速度
	public int getTaskSpeed(long tskID)
	{
		int speed = 0;
		for (int i=0, size = mTaskList.size(); i<size; i++)
		{
			if (mTaskList.get(i).mTid == tskID)
			{
				speed = mTaskList.get(i).getSpeed();
				break;
			}
		}
		
		return speed;
	}
	
	//获取特定任务进度
	public int getTaskProgress(long tskID)
	{
		int prog = 0;
		
		for (int i=0, size = mTaskList.size(); i<size; i++)
		{
			if (mTaskList.get(i).mTid == tskID)
			{
				prog = mTaskList.get(i).getProgress();
				break;
			}
		}
		
		return prog;
	}
	
	//获取速度的显示
	static private DecimalFormat decFormat = new DecimalFormat("0.00");
	public static String getSpeedDesc(int speed)
	{
		String strSpeed;
		
		// Below 1 MiB the result is in KB/s with two decimals, for example 512 gives "0.50KB/s"
		// and 2048 gives "2.00KB/s"; 1572864 gives "1.50MB/s".
		if (speed < 1024)
			strSpeed = decFormat.format(1.0f * speed/1024) + "KB/s";
		else if (speed < 1024*1024)
			strSpeed = decFormat.format(1.0f * speed/1024) + "KB/s";
		else
			strSpeed = decFormat.format(1.0f * speed/(1024*1024)) + "MB/s";
		
		return strSpeed;
	}

	//获取所有任务的总速度
	public int getTotalSpeed()
	{
		int total = 0;
		
		if (mTaskList.isEmpty())
			return total;
		
		try
		{
			//用平均速度替代
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				if (mTaskList.get(i).mStatus == 1
					|| mTaskList.get(i).mStatus == 4)
				{
					total += mTaskList.get(i).mAvgSpeed;
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("getTotalSpeed() error:" + err);
		}
		
		return total;
	}
	
	//获取第一个正在下载任务的速度
	public int getOneTaskSpeed()
	{
		int total = 0;
		
		if (mTaskList.isEmpty())
			return total;
		
		try
		{
			//用平均速度替代
			for (int i=0, size = mTaskList.size(); i<size; i++)
			{
				if (mTaskList.get(i).mStatus == 1)
				{
					total = mTaskList.get(i).mAvgSpeed;
					break;
				}
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("getOneTaskSpeed() error:" + err);
			total = 0;
		}
		
		return total;
	}
	
	//获取文件大小的显示
	public static String getFileSizeDesc(long fileLen)
	{
		String strLen;
		
		// Sizes use binary steps: 512 gives "0.50K", 1048576 gives "1.00M", and 5368709120 gives
		// "5.00G".
		if (fileLen < 1024)
		{
			strLen = decFormat.format(1.0f * fileLen/1024) + "K";
		}
		else if (fileLen < 1024*1024)
		{
			strLen = decFormat.format(1.0f * fileLen/1024) + "K";
		}
		else if (fileLen < 1024*1024*1024)
			strLen = decFormat.format(1.0f * fileLen/(1024*1024)) + "M";
		else
			strLen = decFormat.format(1.0f * fileLen/(1024*1024*1024)) + "G";
		
		return strLen;
	}
	
	//更新已完成的任务，设置其为已读
	public void setFinishTaskReadFlag(DownloadTask dt, boolean bNeedNotify)
	{
		if (dt != null)
		{
			// Marks the task as read and saves the whole finished list.
			dt.mReadFlag = true;
			writeDownloadedRecord();
			
			if (mMessager != null && bNeedNotify)
				mMessager.sendMessage(UCDLMessager.MSG_TASK_READ_NOTIFY);
		}
	}
	
	//检测当前网络是否正常
	public boolean checkNetWorkIsOk()
	{
		// This only ever sets UCDLData.mIsNetworkOK to false; startTask reads that flag to refuse
		// starts.
		if (NetUtils.isNetworkAvailable(mContext)
				&& NetUtils.isNetworkOk(mContext))
		{
			return true;
		}
		else
			UCDLData.mIsNetworkOK = false;
		
		return false;
	}
	
    //计算md5的线程
    class MD5CalcRunnable implements Runnable 
    {
    	/**
    	 * Set by beforeExit. It is read inside the file read loop and between tasks, so the thread
    	 * stops within one 16 KiB read.
    	 */
    	public boolean mExit = false;
    	
    	public MD5CalcRunnable()
    	{
    		super();
    	}
    	
    	/**
    	 * The 16 KiB buffer is allocated on first use and reused for every later file.
    	 */
    	byte[] mDataBuf = null;
    	
    	//计算MD5
    	public byte[] calcMD5(File f)
    	{
    		// Returns null when an exit is requested mid-file or when any exception is raised, so
    		// callers treat null as "no hash".
    		byte[] md5HashedBytes = null;
    		
    		try
    		{
    			MessageDigest md = MessageDigest.getInstance("MD5");
    			
    			FileInputStream fs = new FileInputStream(f);
    			
    			if (mDataBuf == null)
    				mDataBuf = new byte[16 * 1024];//分配16kb的缓冲区
    			
    			int len;
    			while (true)
    			{
        			//中间退出要立即返回
        			if (mExit)
        				break;
        			len = fs.read(mDataBuf, 0, mDataBuf.length);
        			if (len == -1)
        				break;
        			
    				md.update(mDataBuf, 0, len);
    			}
    			fs.close();
    			
    			//中间退出要立即返回
    			if (mExit == false)
    			{
    	    		md5HashedBytes = md.digest(); 
    			}	
    		}
    		catch (Exception e)
    		{
    			String err = CommonUtils.getExceptionMsg(e);
    			UCDLData.e("calcMD5() error:" + err);
    		}
    		
    		return md5HashedBytes;
    	}    	
    	
		@Override
		public void run() 
		{
			byte[] md5HashedBytes = null;
			int size = 0;
			int count = 0;
			
			// Each round scans the finished list from newest to oldest and handles at most
			// mStatUploadOnceMaxNum (5) tasks whose mStatUploadFlag is 0, then waits for the next
			// finish.
			while (!mExit)
			{
				count = 0;
				size = mTaskListFinished.size();
				for (int i=size-1; i>=0; i--)
				{
					if (mExit)
						break;
					
					if (count >= mStatUploadOnceMaxNum)
						break;
					
					// The list may have shrunk since size was read; the lock keeps it still while
					// one entry is read.
					DownloadTask dt;
					synchronized(mDownloadedLock)
					{
						// The list may have shrunk since size was read; an index past the end is
						// skipped.
						if (i >= mTaskListFinished.size())
							continue;
						dt = mTaskListFinished.get(i);
					}
						
					if (dt.mStatUploadFlag == 0)
					{
		        		// A hash is computed only when none is stored, mDLType is 0, every byte
		        		// was received and mResult is 0. Otherwise the stored hash, possibly null,
		        		// is kept.
		        		if (dt.mHashMD5 == null 
		        				&& dt.mDLType == 0
		        				&& dt.mCurRecv == dt.mFileLen
		        				&& dt.mResult == 0)
		        		{
		        			String sFilePath = dt.mFilePath + dt.mFileName;
		        			File f = new File(sFilePath);
		        			if (f.exists() == false)
		        			{
		        				// A missing file gets flag 1, which both stat paths skip. It is
		        				// not counted toward the round's five.
		        				dt.mStatUploadFlag = 1;
		        				continue;
		        			}
		        			else
		        			{
		        				//特定来源类型的不计算md5
		        				if (dt.mRefererType != 2
		        						&& dt.mRefererType != 6)
		        				{
		        					//另外小于10k的文件也不算MD5
			        				if (IsNeedCalcMD5(dt.mFileFormat) && f.length() >= 10*1024)
			        					md5HashedBytes = calcMD5(f);	
		        				}
		        			}
		        		}
		        		else
		        		{
		        			md5HashedBytes = dt.mHashMD5;
		        		}
		        		
		        		if (md5HashedBytes != null)
		        		{
		        			dt.mHashMD5 = md5HashedBytes; 
		        		}
		        		
		        		//置空
		        		md5HashedBytes = null;
		        		
						//通知后台统计
						if (mStatRunnable == null)
						{
							mStatRunnable = new StatRunnable();
							Thread statThread = new Thread(mStatRunnable);
							statThread.setPriority(Thread.MIN_PRIORITY + 2);
							statThread.start();
						}
						else
							mObjWaitMD5CalcFinish.notifyFor();
						
						//做了一次有效循环
						count++;
					}
				}
				
				//中间退出要立即返回
				if (mExit)
					break;
				
				//等待
				mObjWaitTaskFinish.waitFor();
			}//while
			
			UCDLData.d("MD5Thread exit...");
		}
    }
	
    //是否需要计算MD5
    public boolean IsNeedCalcMD5(String sExtend)
    {
    	// Null or empty extensions return false; the match ignores case, so "HTML" returns false
    	// and "zip" returns true.
    	if (sExtend == null || sExtend.length() <= 0)
    		return false;
    	
    	final String[] sWebPageFilter =
    	{
    		"htm", "html", "wml", "asp", "jsp", "php", "shtml", "aspx",
    		"perl", "cgi", "xhtml", "xml", "css", "jad", "ini", "ucdllink"
    	};

    	int size = sWebPageFilter.length;
    	for (int i=0; i<size; i++)
    	{
    		if (sWebPageFilter[i].equalsIgnoreCase(sExtend))
    		{
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    //做下载失败统计
    private static final int mStatUploadOnceMaxNum = 5;
    /**
     * Sends one stat record for this failed task on the calling thread, and only when the network
     * flag is set, the task type is 0, the status is 5 and the upload flag is neither 3 nor 1.
     */
    private void doFailStat(DownloadTask dt)
    {
    	//网络不OK情况不统计
    	if (UCDLData.mIsNetworkOK == false)
    		return;
    	
		//只针对任务和已经在重试过终于失败的情况统计
		if (dt.mTaskType == 0 
				&& dt.mStatus == 5
    			&& dt.mStatUploadFlag != 3
    			&& dt.mStatUploadFlag != 1)
		{
			try
			{
	    		UcdlStatHandler os = new UcdlStatHandler();
	    		UcdlProtocol.UCDL_STAT.DLFILE.Builder fileBuilder = UcdlProtocol.UCDL_STAT.DLFILE.newBuilder();
	    		fileBuilder.setFILENAME(dt.mFileName.replace('~', '\''));
	    		int bTime = (int)(dt.mStartTime / 1000L);
	    		fileBuilder.setDLTIME(bTime);
	    		
	    		//迅雷、快车资源，URL用真实URL
	    		if (dt.mRefererType == 2 &&
	    			(dt.mProtocolType == 2 
	    			|| dt.mProtocolType == 6))
	    		{
	    			String tmp;
	    			
	    			if (dt.mProtocolType == 2)
	    				tmp = NetUtils.getUrlFromThunder(dt.mSrcUrl);
	    			else 
	    				tmp = NetUtils.getUrlFromFlashGet(dt.mSrcUrl, false);
	    			tmp = tmp.replace('~', '\'');
	    			if (tmp.length() > 512)
	    			{
	    				UCDLData.w("doFailStat()...mSrcUrl is truncated");
	    				tmp = tmp.substring(0, 512);
	    			}
	    			fileBuilder.setURL(tmp);
	    		}
	    		else
	    		{
	    			String tmp = dt.mSrcUrl.replace('~', '\'');
	    			if (tmp.length() > 512)
	    			{
	    				UCDLData.w("doFailStat()...mSrcUrl is truncated");
	    				tmp = tmp.substring(0, 512);
	    			}
	    			fileBuilder.setURL(tmp);
	    		}
	    		
	    		if (dt.mRefererType != 2
	    				&& (dt.mProtocolType == 2 
	    					|| dt.mProtocolType == 6))
	    		{
	    			String url2;
	    			
	    			if (dt.mProtocolType == 2)
	    				url2 = NetUtils.getUrlFromThunder(dt.mSrcUrl);
	    			else 
	    				url2 = NetUtils.getUrlFromFlashGet(dt.mSrcUrl, false);
	    			
	    			if (url2 != null && url2.length() > 0)
	    			{
	    				url2 = url2.replace('~', '\'');
	    				if (url2.length() > 512)
	    				{
	    					UCDLData.w("doFailStat()...url2 is truncated");
	    					url2 = url2.substring(0, 512);
	    				}
	    				fileBuilder.setURL2(url2);
	    			}
	    		}
	    		
	    		UCDLData.v("doFailStat(), DLTYPE=" + dt.mProtocolType);
	    		// Protocol 2 with referer 2 is reported as DLTYPE 0; every other case sends the
	    		// protocol type itself.
	    		if (dt.mProtocolType == 2 && dt.mRefererType == 2)
	    			fileBuilder.setDLTYPE(UcdlProtocol.ENUM_DLTYPE.valueOf(0));
	    		else
	    			fileBuilder.setDLTYPE(UcdlProtocol.ENUM_DLTYPE.valueOf(dt.mProtocolType));
	    		
	    		if ((dt.mRefererType == 2
	    				|| dt.mRefererType == 6)
	    				&& dt.mCatalog != null)
	    		{
	    			UCDLData.v("doFailedStat(), mCatalog=" + dt.mCatalog);
	    			fileBuilder.setCATALOG(dt.mCatalog);
	    		}
	    		
	    		fileBuilder.setSIZE((int)dt.mFileLen);
	    		if (dt.mFileFormat != null && dt.mFileFormat.length() > 0)
	    			fileBuilder.setFORMAT(dt.mFileFormat);
	    		
	    		if (dt.mFileDesc != null && dt.mFileDesc.length() > 0)
					fileBuilder.setDESC(dt.mFileDesc);
	    		
	    		fileBuilder.setSTATUS(dt.mResult);
	    		if (dt.mStatus != 0)
	    			fileBuilder.setPERCENT(dt.getProgress());
	    		else
	    			fileBuilder.setPERCENT(100);
	    		
	    		if (dt.mRespResList != null)
	    			fileBuilder.setRESCNT(dt.mRespResList.size());
	    		
	    		fileBuilder.setSPENDTIME(0);
    			fileBuilder.setSPEED(0);
	    		
	    		fileBuilder.setREFERER(UcdlProtocol.ENUM_REFTYPE.valueOf(dt.mRefererType));
	    		if (dt.mSearchCatalogID >= 0)
	    		{
	    			UCDLData.v("doFailStat(), mSearchCatalogID=" + dt.mSearchCatalogID);
	    			fileBuilder.setREFERER2(String.valueOf(dt.mSearchCatalogID));
	    		}
	    		
	    		fileBuilder.setRESULT(dt.mErrState);
	    		
	    		//设置AP及其相关信息
	    		String netInfo = "net";
	    		// The AP field holds the APN name when its type is known; otherwise it holds "wap"
	    		// or "net", depending on checkCurApnIsWapType.
	    		if (UCDLData.mApnNetType != NetUtils.NET_TYPE_UNKNOWNED)
	    		{
	    			netInfo = UCDLData.mApnName;
		    		fileBuilder.setAP(ByteString.copyFrom(netInfo.getBytes()));
	    		}
	    		else
	    		{
	    			if (NetUtils.checkCurApnIsWapType())
	    				netInfo = "wap";
	    			
			    	fileBuilder.setAP(ByteString.copyFrom(netInfo.getBytes()));
	    		}
	    		
	    		//缓存下载标志
				fileBuilder.setCACHE(dt.getCacheDownloadFlag());
				
				//是否有代理服
				if (dt.mDLType == 2
						&& dt.mRespResList != null && !dt.mRespResList.isEmpty())
				{
					// The proxy note is added only when the current resource index is in range and
					// that resource's type is 1 or 3.
					if (dt.mCurUseResIndex >= 0 && dt.mCurUseResIndex < dt.mRespResList.size())
					{
						UcdlIndexHandler.IndexRespRes curRes = dt.mRespResList.get(dt.mCurUseResIndex);
						if (curRes.mType == 1 || curRes.mType == 3)
						{
							String extendStr = "proxy=" + curRes.mUrl;
							fileBuilder.setEXTEND(ByteString.copyFrom(extendStr.getBytes()));
						}
					}
				}
	    						
	    		os.mDlFileList.add(fileBuilder);
	    		
	    		try
	    		{
	    			if (!os.request()) 
	    			{
	    				UCDLData.d("doFailStat() failed:" + os.mResult);
	    			}
	    			else
	    				UCDLData.d("doFailStat(): ok");
	    		}
	    		catch (Exception e)
	    		{
	    			String err = CommonUtils.getExceptionMsg(e);
	    			UCDLData.e("doFailStat() exception:" + err);
	    		}
			}
			catch (Exception e)
    		{
    			String err = CommonUtils.getExceptionMsg(e);
    			UCDLData.e("doFailStat() exception:" + err);
    		}
		}
    }
    
    //统计相关的线程
    class StatRunnable implements Runnable 
    {
    	public boolean mExit = false;
    	
    	private static final int STAT_OK = 0;
    	/**
    	 * STAT_OK reports finished tasks from mTaskListFinished; STAT_FAIL reports status-5 tasks
    	 * from mTaskList.
    	 */
    	private static final int STAT_FAIL = 1;
    	
    	public StatRunnable()
    	{
    		super();
    	}
    	
    	/**
    	 * Gathers up to five eligible tasks, newest first, into one request. Eligible means type
    	 * 0, not flagged 3 or 1, and for STAT_FAIL status 5.
    	 */
    	public void doStat(int statType)
    	{
    		UcdlStatHandler statHandler;
    		List<DownloadTask> taskList;
    		
    		statHandler = new UcdlStatHandler();
			if (statType == STAT_OK)
				taskList = mTaskListFinished;
			else
				taskList = mTaskList;
    		
			int count = 0;
			int size = taskList.size();
	    	for (int i=size-1; i>=0; i--)
	    	{
	    		if (mExit)
	    			break;
	    		
	    		if (count >= mStatUploadOnceMaxNum)
	    			break;
	    			
	    		DownloadTask dt = taskList.get(i);
	    		if (dt.mTaskType != 0)
	    			continue;
	    		
	    		//如果统计的是失败的任务，则只统计状态为失败的任务
	    		if (statType == STAT_FAIL && dt.mStatus != 5)
	    			continue;
	    			
	    		if (dt.mStatUploadFlag == 3
	    				|| dt.mStatUploadFlag == 1)
	    			continue;
	    		
	    		count++;
	    		
	    		UcdlProtocol.UCDL_STAT.DLFILE.Builder fileBuilder = UcdlProtocol.UCDL_STAT.DLFILE.newBuilder();
	    		fileBuilder.setFILENAME(dt.mFileName.replace('~', '\''));
	    		int bTime = (int)(dt.mStartTime / 1000L);
	    		fileBuilder.setDLTIME(bTime);
	    		
	    		//迅雷、快车资源，URL用真实URL
	    		if (dt.mRefererType == 2 &&
	    			(dt.mProtocolType == 2 
	    			|| dt.mProtocolType == 6))
	    		{
	    			String tmp;
	    			
	    			if (dt.mProtocolType == 2)
	    				tmp = NetUtils.getUrlFromThunder(dt.mSrcUrl);
	    			else 
	    				tmp = NetUtils.getUrlFromFlashGet(dt.mSrcUrl, false);
	    			tmp = tmp.replace('~', '\'');
	    			if (tmp.length() > 512)
	    			{
	    				UCDLData.w("DoStat()...mSrcUrl is truncated");
	    				tmp = tmp.substring(0, 512);
	    			}
	    			fileBuilder.setURL(tmp);
	    		}
	    		else
	    		{
	    			String tmp = dt.mSrcUrl.replace('~', '\'');
	    			if (tmp.length() > 512)
	    			{
	    				UCDLData.w("DoStat()...mSrcUrl is truncated");
	    				tmp = tmp.substring(0, 512);
	    			}
	    			fileBuilder.setURL(tmp);
	    		}
	    		
	    		if (dt.mRefererType != 2
	    				&& (dt.mProtocolType == 2 
	    					|| dt.mProtocolType == 6))
	    		{
	    			String url2;
	    			
	    			if (dt.mProtocolType == 2)
	    				url2 = NetUtils.getUrlFromThunder(dt.mSrcUrl);
	    			else 
	    				url2 = NetUtils.getUrlFromFlashGet(dt.mSrcUrl, false);
	    			
	    			if (url2 != null && url2.length() > 0)
	    			{
	    				url2 = url2.replace('~', '\'');
	    				if (url2.length() > 512)
	    				{
	    					UCDLData.w("DoStat()...url2 is truncated");
	    					url2 = url2.substring(0, 512);
	    				}
	    				fileBuilder.setURL2(url2);
	    			}
	    		}
	    		
	    		UCDLData.v("doStat(), DLTYPE=" + dt.mProtocolType);
	    		if (dt.mProtocolType == 2 && dt.mRefererType == 2)
	    			fileBuilder.setDLTYPE(UcdlProtocol.ENUM_DLTYPE.valueOf(0));
	    		else
	    			fileBuilder.setDLTYPE(UcdlProtocol.ENUM_DLTYPE.valueOf(dt.mProtocolType));
	    		
	    		if (dt.mHashMD5 != null)
	    			fileBuilder.setHASH(ByteString.copyFrom(dt.mHashMD5));
	    		else
	    			UCDLData.v("doStat() i=" + i + ", md5 of the file is null");
	    		
	    		if ((dt.mRefererType == 2
	    				|| dt.mRefererType == 6)
	    				&& dt.mCatalog != null)
	    		{
	    			UCDLData.v("doStat(), mCatalog=" + dt.mCatalog);
	    			fileBuilder.setCATALOG(dt.mCatalog);
	    		}
	    		
	    		fileBuilder.setSIZE((int)dt.mFileLen);
	    		if (dt.mFileFormat != null && dt.mFileFormat.length() > 0)
	    			fileBuilder.setFORMAT(dt.mFileFormat);
	    		if (dt.mFileDesc != null && dt.mFileDesc.length() > 0)
					fileBuilder.setDESC(dt.mFileDesc);
	    		
	    		fileBuilder.setSTATUS(dt.mResult);
	    		
	    		if (dt.mStatus != 0)
	    			fileBuilder.setPERCENT(dt.getProgress());
	    		else
	    			fileBuilder.setPERCENT(100);
	    		
	    		if (dt.mRespResList != null)
	    			fileBuilder.setRESCNT(dt.mRespResList.size());
	    		
	    		if (statType == STAT_FAIL)
	    		{
	    			fileBuilder.setSPENDTIME(0);
	    			fileBuilder.setSPEED(0);
	    		}
	    		else
	    		{
	    			int usedTime;
	    			// Elapsed seconds run from start to end when the end is later, else from start
	    			// to now. Speed is bytes per second with 1 as the smallest divisor. Example:
	    			// 10485760 bytes in 20 s gives 524288.
	    			if (dt.mEndTime > dt.mStartTime)
	    				usedTime = (int)((dt.mEndTime - dt.mStartTime) / 1000);
	    			else 
	    				usedTime = (int)((System.currentTimeMillis() - dt.mStartTime) / 1000);
	    			
	    			fileBuilder.setSPENDTIME(usedTime);
	    			int temp = (int)(dt.mFileLen / (usedTime > 0 ? usedTime : 1) );
	    			fileBuilder.setSPEED(temp);
	    		}
	    		
	    		fileBuilder.setREFERER(UcdlProtocol.ENUM_REFTYPE.valueOf(dt.mRefererType));
	    		if (dt.mSearchCatalogID >= 0)
	    		{
	    			UCDLData.v("doStat(), mSearchCatalogID=" + dt.mSearchCatalogID);
	    			fileBuilder.setREFERER2(String.valueOf(dt.mSearchCatalogID));
	    		}
	    		
	    		if (statType == STAT_OK)
	    			fileBuilder.setRESULT(0);
	    		else
	    		{
	    			// Success always reports 0. A failure reports mErrState, or 1 when mErrState
	    			// is 0, so a failure never reports 0.
	    			if (dt.mErrState == 0)
	    				fileBuilder.setRESULT(1);
	    			else
	    				fileBuilder.setRESULT(dt.mErrState);
	    		}
	    		
	    		//设置AP及其相关信息
	    		String netInfo = "net";
	    		if (UCDLData.mApnNetType != NetUtils.NET_TYPE_UNKNOWNED)
	    		{
	    			netInfo = UCDLData.mApnName;
		    		fileBuilder.setAP(ByteString.copyFrom(netInfo.getBytes()));
	    		}
	    		else
	    		{
	    			if (NetUtils.checkCurApnIsWapType())
	    				netInfo = "wap";
	    			
			    	fileBuilder.setAP(ByteString.copyFrom(netInfo.getBytes()));
	    		}
	    		
	    		//缓存下载标志
				fileBuilder.setCACHE(dt.getCacheDownloadFlag());
				
				//设置扩展字段，主要有gzip大小、资源是否做了任务代理服
				String extendStr = "";
				
				//添加gzipsize，如果本次下载的为gzip文件
				if (dt.isGZipFile())
				{
					// The extend text can hold "gzipsize=N", "proxy=" plus the URL, or both joined
					// by "||", such as "gzipsize=2048||proxy=" plus the URL.
					extendStr = "gzipsize=" + dt.mCompressFileSize;
				}
				
				//是否有代理服
				if (dt.mDLType == 2
						&& dt.mRespResList != null && !dt.mRespResList.isEmpty())
				{
					if (dt.mCurUseResIndex >= 0 && dt.mCurUseResIndex < dt.mRespResList.size())
					{
						UcdlIndexHandler.IndexRespRes curRes = dt.mRespResList.get(dt.mCurUseResIndex);
						if (curRes.mType == 1 || curRes.mType == 3)
						{
							if (extendStr.length() > 0)
								extendStr = extendStr + "||proxy=" + curRes.mUrl;
							else
								extendStr = extendStr + "proxy=" + curRes.mUrl;
						}
					}
				}
				
				if (extendStr.length() > 0)
					fileBuilder.setEXTEND(ByteString.copyFrom(extendStr.getBytes()));
				
	    		//当前资源的上传，仅针对成功的情况
	    		if (statType == STAT_OK 
	    				&& dt.mRespResList != null && !dt.mRespResList.isEmpty())
	    		{
	    			if (dt.mCurUseResIndex >= 0 
	    					&& dt.mCurUseResIndex < dt.mRespResList.size())
	    			{
	    				UcdlIndexHandler.IndexRespRes resInfo = dt.mRespResList.get(dt.mCurUseResIndex);
		    			// Successful uploads also list the resource in use, unless its type is 3.
		    			if (resInfo.mType != 3)
		    			{
		    				UcdlProtocol.UCDL_STAT.RES.Builder res = UcdlProtocol.UCDL_STAT.RES.newBuilder();
			    			res.setURL(resInfo.mUrl);
			    			res.setTYPE(UcdlProtocol.ENUM_RESTYPE.valueOf(resInfo.mType));
			    			res.setRESULT(dt.mResult);						
			    			fileBuilder.addRPTRES(res.build());
		    			}
	    			}
	    		}
	    		
	    		//只在真正有效的时候添加，无效的统计将不做也不添加
	    		statHandler.mDlFileList.add(fileBuilder);
	    	}
	    	
			if (count > 0)
			{
				//如果任何一个需要被统计，则统计
				try
	    		{
	    			if (statHandler.request())
	    			{
	    				//置为已上传
	    	    		UCDLData.d("doStat() ok[Type:" + statType 
	    	    				+ "]: ok, count=" + count);
	    				
	    	    		// After a successful request, the same walk runs again with the same
	    	    		// filters and limit, so the same tasks get flag 3. Then the list they came
	    	    		// from is saved.
	    	    		count = 0;
	    	    		for (int i=size-1; i>=0 && count < mStatUploadOnceMaxNum; i--)
	    	    		{
	    	    			DownloadTask dt = taskList.get(i);
	    	    			// Skips the same tasks the upload skipped.
	    	    			if (dt.mTaskType != 0 || dt.mStatUploadFlag == 3 || dt.mStatUploadFlag == 1)
	    	    				continue;
	    	    			
	    	    			if (statType == STAT_OK)
	    	    			{
		    	    			if (dt.mStatUploadFlag != 3
		    	    					&& dt.mStatUploadFlag != 1)
		    	    			{
			    	    			dt.mStatUploadFlag = 3;
				    				count++;
		    	    			}
	    	    			}
	    	    			else//失败情况，设置失败任务为已上传
	    	    			{
	    	    				if (dt.mStatus == 5)
	    	    				{
	    	    					dt.mStatUploadFlag = 3;
	    	    					count++;
	    	    				}
	    	    			}
	    	    		}
	    	    		
	    	    		if (statType == STAT_OK)
	    	    			writeDownloadedRecord();
	    	    		else
	    	    			writeDownloadingRecord();
	    			}
	    			else
	    	    		UCDLData.d("doStat() failed[Type:" + statType + "] failed:" + statHandler.mResult);
	    		}
	    		catch (Exception e)
	    		{
	    			String err = CommonUtils.getExceptionMsg(e);
	    			UCDLData.e("doStat() [" + statType + "] exception:" + err);
	    		}
			}
    	}
    	
    	//统计下载成功的任务
		@Override
		public void run() 
		{
			// Exceptions are logged so the thread keeps looping. Each pass is followed by a wait
			// for the MD5 thread's signal.
			while (!mExit)
			{
				try
				{
					doStat(STAT_OK);
				}
				catch (Exception e)
				{
	    			String err = CommonUtils.getExceptionMsg(e);
	    			UCDLData.d("doStat() has error:" + err);
				}
				
				//等待文件MD5计算完毕
				mObjWaitMD5CalcFinish.waitFor();
			}//while
			
			UCDLData.d("StatThread exit...");
		}
    }
    
	//启动速度提示定时器
	public void startSpeedTellerTimer()
	{
		//发送显示定时器，已显示速度
		mTimerHandler.startTimer();
	}
	
	//停止速度提示定时器
	public void stopSpeedTellerTimer ()
	{
		// startTask starts the timer again on its next call.
		mTimerHandler.stopTimer();
	}
	
	//设置定时器句柄
	public void setTimer()
	{
		//速度处理，按一秒钟的频率发送速度给UI更新
		mTimerCallBack = new TimerHandler.TimerCallBack()
		{
			// Allows one more send after the slot count reaches 0. With last speed above 0 and no
			// running tasks, the tick sends the new total (possibly 0) and stores it, and later
			// ticks send nothing.
			int mLastSpeed = 0; 
			
			@Override
			public void onTimer() 
			{
				//检测UI中是否还有源
				if (UCDLService.hasTopBarHandler() == false)
				{
					// With no top-bar handler the timer stops itself; the next startTask starts it
					// again.
					mTimerHandler.stopTimer();
					return;
				}
				
				if (DownloadTask.mCurTaskNum > 0 
						|| mLastSpeed > 0)
				{
					int speed = getTotalSpeed();
					mLastSpeed = speed;
										
					mSpeedInfo.mTotalSpeed = speed;
					
			   		UCDLService.sendMsgToTopBar(UCDLMessager.MSG_SPEED_TELLER, 0, 0, mSpeedInfo);
				}
			}
		};
		
		// The callback runs every TELL_SPEED_INTERVAl (1000) ms.
		mTimerHandler = new TimerHandler(
				10, TELL_SPEED_INTERVAl, mTimerCallBack);
	}
	
	//播放声音
	public void doPlayRing(final int nResID) 
	{
		// Each call plays on its own new thread. MediaPlayer.create returns null on failure, and
		// the resulting exception is logged.
		new Thread()
		{
			public void run()
			{
				super.run();
				
				try
				{
					MediaPlayer mp = MediaPlayer.create(mContext, nResID);
					mp.start();
				}
				catch (Exception e)
    			{
    				String err = CommonUtils.getExceptionMsg(e);
    				UCDLData.e("doPlayRing() error:" + err);
    			}
			}
		}.start();
	}
	
	//震动提示
	private void doViberate() 
	{
		try
		{
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator == null)
			{
				UCDLData.e("doViberate() error: vibrator=null");
			}
			else
			{
				// Any running vibration is cancelled first. The pattern waits 50 ms and then
				// vibrates for 80 ms, and -1 means no repeat.
				vibrator.cancel();
				long[] pattern = { 
						50, 80, //第一组 关闭 50ms 震动 80ms                                          
						};         
				vibrator.vibrate(pattern, -1); 
			}
		}
		catch (Exception e)
		{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("doViberate() error:" + err);
		}
	}
	
	//----------下面的是文件保存读取功能------------
	
	//向文件保存对象
	public boolean writeRecord(Context ctx)
	{
		boolean bRet = true;
		
		// Writes the ObjectOutputStream form: a version int, then the list count. This format is
		// separate from the protobuf form that readRecord(String, FuncParam) parses.
		String sPath = "data/data/" + ctx.getPackageName() + "/" + DOWNLOADING_RECORD;
		
		try
		{
			File file = new File(sPath);
			if (file.exists())
				file.delete();
			
			FileOutputStream output = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(output);
			writeRecord(oos);
			
			oos.close();
			output.close();
		}
    	catch (Exception e)
    	{
    		bRet = false;
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("writeRecord failed:" + err);
    	}
		
		return bRet;
	}
		
    /**
     * 写入列表
     * @param oos
     * @throws IOException
     */
    private void writeRecord(ObjectOutputStream oos) throws IOException {
    	//写入版本号
        oos.writeInt(DOWNLOADING_VER);

        int size = mTaskList.size();
        oos.writeInt(size);
        for (int i=0; i<size; i++)
        {
        	DownloadTask task = mTaskList.get(i);
        }
    }
    
    private void writeObject(ObjectOutputStream oos) throws IOException 
    {
    	oos.writeInt(DOWNLOADING_VER);
    	oos.writeObject(mTaskList);
    }
    
	//从文件读出对象
    public boolean readRecord(Context ctx)
	{
    	boolean bRet = true;
    	
		// Reads the ObjectOutputStream form; any error inside the private readRecord is swallowed
		// there, so a failure can leave mTaskList cleared.
		String sPath = "data/data/" + ctx.getPackageName() + "/" + DOWNLOADING_RECORD;
    	try
    	{
    		File file = new File(sPath);
    		InputStream input = new FileInputStream(file);
    		ObjectInputStream ois = new ObjectInputStream(input);
    		readRecord(ois);
			
			ois.close();
			input.close();
    	}
    	catch (Exception e)
    	{
    		bRet = false;
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("readRecord failed:" + err);
    	}
    	
    	return bRet;
	}
    
    private void readRecord(ObjectInputStream ois) throws IOException
    {
        try
        {
	        int version = ois.readInt();
	        
	        int taskSize = ois.readInt();
	        
	        mTaskList.clear();
	    	for (int i = 0; i<taskSize; i++)
	    	{    		
	    	}
	    	
        	mTaskList = (ArrayList<DownloadTask>)ois.readObject();
        }
        catch (Exception e)
        {
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException 
    {
        try
        {
	        int version = ois.readInt();
        	mTaskList = (ArrayList<DownloadTask>)ois.readObject();
        }
        catch (Exception e)
        {
        }
    }
    
    //从文件读出对象
    public boolean readRecord(String fileName, FuncParam paramObj)
	{
    	// The record is an int32 version stored into DownloadTask.mDataVer, an int32 count, then
    	// count tasks each read by readFrom. Every task gets the block size and the status
    	// listener before it is read. Results come back through paramObj.mRetVal and mObj1.
    	if (fileName == null || fileName.length() <= 0 || paramObj == null)
			return false;
    	
    	boolean bRet = true;
    	List<DownloadTask> taskList = new ArrayList<DownloadTask>();
    	
    	File file = new File(fileName);
    	if (file.exists() == false)
    	{
    		// A missing file sets mRetVal false and leaves mObj1 as the caller had it.
    		paramObj.mRetVal = false;
    		return false;
    	}
    	
    	try
    	{
    		FileInputStream fis = new FileInputStream(file);
    		CodedInputStream cis = CodedInputStream.newInstance(fis);
    		DownloadTask.mDataVer = cis.readInt32();
    		int count = cis.readInt32();
    		
    		for (int i=0; i<count; i++)
    		{
    			DownloadTask dt = new DownloadTask();
    			
    			//重新设置下块大小
    			dt.mBlockSize = mBlockSize;
    			
    			//设置状态改变回调监听器
    			dt.setOnStatusListener(mStatusListener);
    			dt.readFrom(cis);
    			taskList.add(dt);
    		}
    		
			fis.close();
    	}
    	catch (Exception e)
    	{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("readRecord() error:" + err);
			bRet = false;
			
			// On a read error, the tasks read so far are still handed back in mObj1 when there is
			// at least one, while false is returned.
			paramObj.mRetVal = false;
			if (taskList.size() > 0)
				paramObj.mObj1 = taskList;
    	}
    	
    	if (bRet)
    	{
    		paramObj.mRetVal = true;
    		paramObj.mObj1 = taskList;
    	}	
    	
    	return bRet;
	}
    
    //将下载任务写到文件中
    public boolean writeRecord(String fileName, List<DownloadTask> recordList)
    {
    	if (recordList == null)
    		return false; 
    	
    	File file = new File(fileName);
    	// The old file is deleted and recreated. The version and count are written as untagged
    	// varints, and true is returned only after the stream is closed.
    	file.delete();
    	
    	boolean bRet = false;
    	
    	try
    	{
    		if (file.exists() == false)
    			file.createNewFile();
    		
    		FileOutputStream fos = new FileOutputStream(file);
    		CodedOutputStream cos = CodedOutputStream.newInstance(fos);
    		
    		//写版本号
    		cos.writeInt32NoTag(DownloadTask.mDataVer);
    		
    		int count = recordList.size();
    		cos.writeInt32NoTag(count);
    		
    		for (int i=0; i<count; i++)
    		{
    			DownloadTask dt = recordList.get(i);
    			dt.writeTo(cos);
    		}
    		
        	cos.flush();
        	fos.flush();
    		fos.close();
    		
    		bRet = true;
    	}
    	catch (Exception e)
    	{
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("writeRecord() error:" + err);
    	}
    	
    	return bRet;
    }
    
    //将下载完成的任务写到记录文件中
    public boolean writeDownloadedRecord()
    {
    	// The .bak file is written first, and the main file only if that succeeds, so at least one
    	// copy stays whole. The lock keeps the finished list from changing while it is written.
    	UCDLData.d("writeDownloadedRecord()");
    	
    	synchronized(mDownloadedLock)
    	{
	    	//BakFile
	    	boolean bRet = writeRecord(mDownloadedBakFilePath, mTaskListFinished);
	    	if (bRet == false)
	    	{
	    		return false;
	    	}
	    	else//正常文件写
	    	{
	    		bRet = writeRecord(mDownloadedFilePath, mTaskListFinished);
	    		return bRet;
	    	}
    	}
    }
    
    //从文件中读出完成记录的任务列表
    public boolean readDownloadedRecord()
    {
    	UCDLData.d("readDownloadedRecord()");
    	
    	FuncParam fp = new FuncParam();
    	// Tries the main file, then the .bak file. mObj1 is cleared before the .bak read, so a
    	// partial list from the main file is dropped, but a partial list from the .bak file is
    	// kept. With nothing read, the list is empty.
    	boolean bRet = readRecord(mDownloadedFilePath, fp);
    	if (bRet)
    		mTaskListFinished = (List<DownloadTask>)fp.mObj1;
    	else
    	{
        	UCDLData.d("readDownloadedRecord(), read bak file...");
    		//尝试读备份文件中的记录
    		fp.mObj1 = null;
    		if (readRecord(mDownloadedBakFilePath, fp))
    		{
    			mTaskListFinished = (List<DownloadTask>)fp.mObj1;
    			bRet = true;
    		}
    		else
    		{
    			if (fp.mObj1 != null)
    				mTaskListFinished = (List<DownloadTask>)fp.mObj1;
    			else
    				mTaskListFinished = new ArrayList<DownloadTask>();
    		}	
    	}
    	
    	return bRet;
    }
    
    //将未下载完成记录任务写到文件中
    public boolean writeDownloadingRecord()
    {
    	UCDLData.d("writeDownloadingRecord()");
    	
    	boolean bRet;
    	
    	// Same .bak-then-main order as writeDownloadedRecord, under mDownloadingLock.
    	synchronized(mDownloadingLock)
    	{
	    	//BakFile
	    	bRet = writeRecord(mDownloadingBakFilePath, mTaskList);
	    	if (bRet == false)
	    	{
	    		return false;
	    	}
	    	else//正常文件写
	    	{
	    		bRet = writeRecord(mDownloadingFilePath, mTaskList);
	    		return bRet;
	    	}
    	}
    }
    
    //从文件中读出未完成记录的任务列表
    public boolean readDownloadingRecord()
    {
    	UCDLData.d("readDownloadingRecord()");

    	boolean bRet = false;
    	
    	FuncParam fp = new FuncParam();
    	// Up to two attempts, main then .bak. mObj1 is cleared after each failed attempt, so,
    	// unlike readDownloadedRecord, a partial list is never kept and the result is an empty
    	// list.
    	for (int i=0; i<2; i++)
    	{
    		if (i == 0)
    		{
    	    	bRet = readRecord(mDownloadingFilePath, fp);
    		}
    		else//第一次读带文件没读出来，则尝试读备份文件
    		{
    	    	UCDLData.d("readDownloadingRecord(), read bak file...");
    			bRet = readRecord(mDownloadingBakFilePath, fp);
    		}
    		
    		if (bRet)//读取成功就不用再读
    			break;
    		
    		fp.mObj1 = null;
    	}
    	
		if (fp.mObj1 != null)
		{
			List<DownloadTask> readList = (List<DownloadTask>)fp.mObj1;
			
	    	//每次读取后，把下载状态改成非已失败的重新设置成已暂停
			for (int i=0, size=readList.size(); i<size; i++)
			{
				// Every loaded task that has not failed becomes paused (status 3), so nothing
				// resumes by itself after loading. The running counter is not changed here.
				if (readList.get(i).mStatus != 5)
					readList.get(i).mStatus = 3;
			}

			mTaskList = readList;
		}
		else//记录不存在，创建新的
		{
    		mTaskList = new ArrayList<DownloadTask>();
		}
    	
    	// Returns the result of the last attempt made.
    	return fp.mRetVal;
    }
}
