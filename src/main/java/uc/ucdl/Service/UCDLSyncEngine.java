/*
 * Runs one worker thread that takes sync tasks from a queue and keeps a cached catalog list,
 * mCatalogInfos, in step with the server and with a result file on disk. The public request
 * methods each add a SyncTask under the mTasks lock and then notify mLock, which wakes run() to
 * execute the tasks in arrival order. A task sends a UcdlSyncHandler request or loads the saved
 * file, merges the returned catalogs into the cache, rebuilds the per-day latest-update catalog,
 * and writes the result through a temp file and a rename. Every outcome goes back to the caller
 * through the messager, and mCatalogInfos is changed only while a task executes.
 */
package uc.ucdl.Service;

import android.text.TextUtils;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import uc.ucdl.Common.FuncParam;
import uc.ucdl.Protocol.UcdlSyncHandler;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLHttpPost;

//同步引擎，用于同步缓存资源列表和搜索目录、焦点标签等。
public class UCDLSyncEngine extends Thread
{
	/**
	 * Checked once per pass of the outer loop, after the queue has been drained.
	 */
	private boolean mAbort = false;
	/**
	 * Used only for wait/notify between the requesters and run(); the queue itself is guarded by
	 * the mTasks monitor.
	 */
	private Object mLock = new Object();
	private ArrayList<UCDLTask> mTasks = new ArrayList<UCDLTask>(2);
	private ArrayList<UcdlSyncHandler.CatalogInfo> mCatalogInfos = null; //缓存的所有资源的目录信息和资源信息
	private UcdlSyncHandler.SyncResult mSyncResult; //缓存到磁盘的同步结果，为大家所共享
	/**
	 * Server time from the last successful sync or file load. calcUpdateResCount counts resources
	 * published after it, so it must be overwritten only after that count is taken.
	 */
	private int mLastSrvTime = 0;
	/**
	 * Receives every result and progress message sent by the tasks.
	 */
	private UCDLMessager		mMessager;

	/**
	 * Caps how many resources are copied into the latest-update catalog; further same-day
	 * resources are still marked new and counted.
	 */
	public final static int MAX_UPDATE_ITEM_COUNT = 25;	// 当次更新窗口的最大资源更新个数
	/**
	 * The saves first write this path with ".tmp" appended, then rename that file onto it.
	 */
	private static final String SYNC_RESULT_FILE_NAME = "/data/data/uc.ucdl/sync_result.dat";

	/**
	 * The progress listener exists only when a messager is given; otherwise mRecvListener stays
	 * null and manual syncs report no progress.
	 */
	public UCDLSyncEngine(UCDLMessager messager) {
		mMessager = messager;
		if (mMessager != null) {
			mRecvListener = new UCDLHttpPost.ReceiveListener() {
				// Running byte count for one transfer, reset whenever a chunk arrives with st
				// equal to 0.
				int mRecv = 0;
				public void onRecv(byte[] data, int st, int size, int total) {
					if (total != 0) {
						if (st == 0) {
							mRecv = 0;
						}
						mRecv += size;
						// Widened to long before multiplying so that mRecv*100 cannot overflow;
						// e.g. 5000 of 20000 bytes gives 25. A total of 0 is skipped above, which
						// avoids dividing by zero.
						int percent = (int) ((long) mRecv * 100 / total);
						String msg;
						msg = "资源更新中(" + percent + "%)";
						mMessager.sendMessage(UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR, 1, msg); //同步进度通知
					}
				}
			};
		}
	}

	/**
	 * Each task is taken from the queue under the mTasks lock but executed outside it, so
	 * requesters can keep queueing while a long sync runs.
	 */
	@Override
	public final void run() {
		try {
			while (!mAbort) {
				while (true) {
					UCDLTask t = null;
					synchronized(mTasks) {
						if (mTasks.size() > 0) {
							t = mTasks.get(0);
							mTasks.remove(t);
						} else {
							break;
						}
					}

					if (t != null) {
						t.Execute();
					}
				} //while(true)

				// Waits only while the queue is empty, so a task queued after the drain above has
				// its notify and runs without waiting for the next request.
				synchronized(mLock) {
					if (mTasks.isEmpty())
						mLock.wait();
				}
			} //while(!mAbort)
		} catch (InterruptedException e) {
			// An interrupt ends the thread; the loop is not resumed.
			e.printStackTrace();
		}
	}

	/**
	 * Only sets the flag. run() checks it after draining the queue, so an idle worker sees it once
	 * a later request wakes it.
	 */
	public final void exit() {
		mAbort = true;
	}

	//同步引擎中的方法都只能由同步引擎运作时的线程调用。
	private class SyncTask implements UCDLTask {
		/**
		 * Command ids pick the branch in Execute: 1 and 2 share the server-sync path, 3 reads the
		 * saved file and 4 syncs a single catalog.
		 */
		public static final int SYNC_CMD_SEARCH_CATALOG = 1;
		public static final int SYNC_CMD_ALL_CATALOG = 2;
		public static final int SYNC_CMD_READ_CATALOG = 3;	// 从本地文件中读取同步结果
		public static final int SYNC_CMD_ONE_CATALOG = 4;
		public static final int SYNC_CMD_SAVE_RESULT = 5;	// 保存同步结果到本地文件

		private int mCommandId;
		/**
		 * Catalog key looked up by the single-catalog command; the other commands do not use it.
		 */
		private String mCatalogToSync;
		public int mSyncMode = UcdlSyncHandler.SYNC_AUTO_MODE; //为1时上报同步进度
		/**
		 * Runs one command on the worker thread. Every branch ends by sending
		 * MSG_UPDATE_MSG_FOR_TOPBAR with arg 0, so the progress bar closes whether the sync worked
		 * or failed.
		 */
		@Override
		public void Execute() {
			UcdlSyncHandler h = new UcdlSyncHandler();
			h.mIsSyncAll = true;
			h.mSyncMode = mSyncMode;
			UCDLData.v("DO SYNC, mSyncMode=" + mSyncMode + ", mCommandId=" + mCommandId);
			// Progress is attached only for manual syncs, so automatic ones run silently.
			if (mRecvListener != null
				&& mSyncMode == UcdlSyncHandler.SYNC_MANUAL_MODE) {
				h.mRecvListener = mRecvListener;
			}

			if (mCommandId == SYNC_CMD_SEARCH_CATALOG
				|| mCommandId == SYNC_CMD_ALL_CATALOG) {

				h.mIsSyncSearchCatalog = (mCommandId == SYNC_CMD_SEARCH_CATALOG);

				int oldResCount = 0;
				// The server gets the cached catalogs without the latest-update one, which is
				// built locally. oldResCount counts the resource catalogs; e.g. a cache of
				// [latest, res A, res B, search] sends 3 catalogs with oldResCount 2.
				if (mCommandId == SYNC_CMD_ALL_CATALOG) {
					if (mCatalogInfos != null) {
						UCDLData.d("set catalog list param...");
						ArrayList<UcdlSyncHandler.CatalogInfo> list = new ArrayList<UcdlSyncHandler.CatalogInfo>();
						int count = 0;
						for (UcdlSyncHandler.CatalogInfo ci : mCatalogInfos) {
							if (ci.mType != UcdlSyncHandler.CatalogInfo.CATA_TYPE_RES_LATEST) { //跳过最新更新目录
								if (ci.mType == UcdlSyncHandler.CatalogInfo.CATA_TYPE_RES) { //资源目录
									oldResCount++;
								}

								count++;
								list.add(ci);
							}
						}

						// An empty filtered list is sent as null, the same as having no cache.
						if (!list.isEmpty()) {
							h.setCatalogs(list);
						} else {
							h.setCatalogs(null);
						}

						UCDLData.d("mCommandId=SYNC_CMD_ALL_CATALOG, client catalog size=" + count);
					} else {
						h.setCatalogs(null);
					}
				} else {
					h.setCatalogs(null);
				}

				if (h.request()) {
					if (h.mResult.mCatalogInfos != null) {
						UCDLData.d( "SYNC_CMD_ALL_CATALOG --> Server return Catalog size=" + h.mResult.mCatalogInfos.size());
					}

					//这里计算更新资源个数的信息，是为了方便UI处理。
					if (mCommandId == SYNC_CMD_ALL_CATALOG) {
						if (UCDLData.mTestLastInvalidSvrTime > 0) {
							h.mResult.mServerTime = UCDLData.mTestLastInvalidSvrTime;
						}
						// Runs before the merge and before mLastSrvTime is replaced, so only
						// resources newer than the previous sync are counted.
						calcUpdateResCount(h);
						cmpAndUniteCatalogs(h.mResult.mCatalogInfos);
						FuncParam funcParam = null; 
						if (oldResCount > 0) {
							// 本地有资源目录时才进行最新更新目录计算
							UCDLData.v("oldResCount=" + oldResCount);
							funcParam = calcLocalNewUpdateCatalogs(h);
						}

						// If a latest-update catalog was built, the current server time becomes
						// the last valid time. Otherwise, when an earlier result exists, its last
						// valid time is carried over and the catalog is rebuilt against that day.
						if (funcParam != null
							&& funcParam.mObj1 != null) {
							h.mResult.mLastValidSvrTime = h.mResult.mServerTime;
						} else if (mSyncResult != null) {
							//复制上次的有效同步服务器时间
							h.mResult.mLastValidSvrTime = mSyncResult.mLastValidSvrTime;

							calcLocalNewUpdateCatalogs(h);
						}

						// The merged cache replaces the server's list, so the saved file and the
						// message hold the full merged set.
						removeNoSearchIdHotKeys(mCatalogInfos);
						h.mResult.mCatalogInfos = mCatalogInfos;

					}

					// The result is saved before it becomes mSyncResult; arg1 is 0 on success and
					// 1 on failure, and the sync mode is passed along.
					mLastSrvTime = h.mResult.mServerTime;
					saveResult(h);
					mSyncResult = h.mResult;
					mMessager.sendMessage(UCDLMessager.MSG_SYNC_RESULT
							, 0, mSyncMode, h.mResult);

				} else { //同步失败
					mMessager.sendMessage(UCDLMessager.MSG_SYNC_RESULT
							, 1, mSyncMode, null);
				}
			}  else if (mCommandId == SYNC_CMD_ONE_CATALOG) {
				if (mRecvListener != null
					&& mSyncMode == UcdlSyncHandler.SYNC_MANUAL_MODE) {
					h.mRecvListener = mRecvListener;
				}
				// Only the cached entry matching mCatalogToSync is sent. If there is no cache or
				// no match, an empty list is passed rather than null.
				ArrayList<UcdlSyncHandler.CatalogInfo> list = new ArrayList<UcdlSyncHandler.CatalogInfo>();
				if (mCatalogInfos != null) {
					UCDLData.d("mCommandId=SYNC_CMD_ONE_CATALOG, mCatalogInfos.size()=" + mCatalogInfos.size());
					for(UcdlSyncHandler.CatalogInfo ci : mCatalogInfos) {
						UCDLData.d("ci.mCatalog=" + ci.mCatalog);
						if (ci.mCatalog.equals(mCatalogToSync)) {
							list.add(ci);
							break;
						}
					}
					UCDLData.d("mCommandId=SYNC_CMD_ONE_CATALOG, mCatalogToSync=" + mCatalogToSync);
				} else {
					UCDLData.v("mCatalogInfos is null");
				}

				h.mIsSyncAll = false;
				h.setCatalogs(list);

				if (h.request()) {
					//此处由于是分类更新，sync_result.dat还是要更新（以更新此分类的最后更新时间）。

					//测试用：覆盖服务器时间
					if (UCDLData.mTestLastInvalidSvrTime > 0) {
						h.mResult.mServerTime = UCDLData.mTestLastInvalidSvrTime;
					}

					// Counted against the previous mLastSrvTime before that field is updated
					// further down.
					int updateResCount = calcUpdateResCount(h);
					mMessager.sendMessage(UCDLMessager.MSG_SYNC_ONE_CATA_RESULT
								, 0, updateResCount, h.mResult); //告诉用户界面单独分类的更新已经完成

					if (h.mResult.mCatalogInfos != null) {
						UCDLData.d( "SYNC_CMD_ONE_CATALOG...1");
						if (mCatalogInfos != null
							&& h.mResult.mCatalogInfos.size() == 1) {	//服务器只返回了这一个分类时才合并到本地列表

							int size = mCatalogInfos.size();
							int index = -1;
							for(UcdlSyncHandler.CatalogInfo ci : mCatalogInfos) {
								if (ci.mCatalog.equals(mCatalogToSync)) {
									index = mCatalogInfos.indexOf(ci);
									UCDLData.d( "SYNC_CMD_ONE_CATALOG...2");
									break;
								}
							}

							// For a cached catalog, a reply with resources replaces the entry at
							// the same index. A reply with an empty non-null resource list only
							// updates mUDTime and mName. A catalog not yet cached is appended.
							if (index >= 0
								&& index < size) {
								UcdlSyncHandler.CatalogInfo ci = h.mResult.mCatalogInfos.get(0);
								if (ci.mResourceInfos != null
									&& !ci.mResourceInfos.isEmpty()) {

									mCatalogInfos.remove(index);
									mCatalogInfos.add(index, ci);
								} else if (ci.mResourceInfos != null) {

									UcdlSyncHandler.CatalogInfo ci1 = mCatalogInfos.get(index);
									if (ci.mUDTime != ci1.mUDTime) {
										ci1.mUDTime = ci.mUDTime;
									}

									if (!ci.mName.equals(ci1.mName)) {
										ci1.mName = ci.mName;
									}
								}

							} else {
								mCatalogInfos.add(h.mResult.mCatalogInfos.get(0));
							}

							// MSG_UPDATE_LATEST_CATALOG is sent only when a new latest-update
							// catalog was built; otherwise the earlier valid time is kept and the
							// catalog is rebuilt against it.
							FuncParam result = calcLocalNewUpdateCatalogs(h);
							if (result != null
								&& result.mObj1 != null) {
								h.mResult.mLastValidSvrTime = h.mResult.mServerTime;
								mMessager.sendMessage(UCDLMessager.MSG_UPDATE_LATEST_CATALOG, 0, result);
							} else if (mSyncResult != null) {

								//复制上次的有效同步服务器时间
								h.mResult.mLastValidSvrTime = mSyncResult.mLastValidSvrTime;

								calcLocalNewUpdateCatalogs(h);
							}
						}

						// Updated even when the reply was not merged because it held other than
						// one catalog.
						mLastSrvTime = h.mResult.mServerTime;

						//保存到磁盘上
						UcdlSyncHandler tmp = new UcdlSyncHandler();
						// The saved file is reloaded and only its catalog list and times are
						// replaced. If the file is missing or unreadable, nothing is saved and
						// mSyncResult stays as it was.
						if (loadResult(tmp)) {

							tmp.mResult.mCatalogInfos = mCatalogInfos;
							tmp.mResult.mInterval = h.mResult.mInterval;
							tmp.mResult.mServerTime = h.mResult.mServerTime; //立马记下最新服务器时间
							// Wall-clock milliseconds, while mServerTime is handled in seconds
							// elsewhere (toLocalDays multiplies it by 1000).
							tmp.mResult.mUpdateTime = System.currentTimeMillis(); //立即记下最新更新时间
							tmp.mResult.mLastValidSvrTime = h.mResult.mLastValidSvrTime; //保留服务器时间属性

							saveResult(tmp);
							mSyncResult = tmp.mResult;	//保持内存也是最新的同步结果
						}
					}

				} else {
					// On failure the UI gets the catalog key in mObj1 and the handler's error code
					// in mParam1.
					FuncParam funcParam = new FuncParam(); 
					funcParam.mObj1 = mCatalogToSync;
					funcParam.mParam1 = h.mErrCode;
					mMessager.sendMessage(UCDLMessager.MSG_SYNC_ONE_CATA_RESULT
								, 1, funcParam);
				}
			} else if (mCommandId == SYNC_CMD_READ_CATALOG) { //读取本地文件，并结合客户端状态形成更新窗口信息
				UCDLData.v("reading catalog from file " + SYNC_RESULT_FILE_NAME);
				// The loaded list is pruned and copied into mCatalogInfos, and the latest-update
				// catalog is rebuilt in the copy.
				if (loadResult(h)) { //把客户端本地同步结果设置到同步管理器中

					mLastSrvTime = h.mResult.mServerTime;

					//过滤掉无效的热点标签
					removeNoSearchIdHotKeys(h.mResult.mCatalogInfos);
					mCatalogInfos = new ArrayList<UcdlSyncHandler.CatalogInfo>(h.mResult.mCatalogInfos);

					calcLocalNewUpdateCatalogs(h);

					// The handler keeps its own list object but takes the rebuilt contents, so the
					// message and mSyncResult carry the latest-update catalog.
					h.mResult.mCatalogInfos.clear();
					h.mResult.mCatalogInfos.addAll(mCatalogInfos);

					mSyncResult = h.mResult;
					mMessager.sendMessage(UCDLMessager.MSG_READ_CATALOG
								, 0, h.mResult);
				} else {
					mMessager.sendMessage(UCDLMessager.MSG_READ_CATALOG
								, 1);
				}
			}

			mMessager.sendMessage(UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR
						, 0, null); //通知进度窗口可以关闭了
		}
	}

	/**
	 * 读取本地资源列表信息
	 */
	public void readCatalogFromLocalFile() {
		// The file is read later on the worker thread, and the result arrives as MSG_READ_CATALOG.
		SyncTask t = new SyncTask();
		t.mCommandId = SyncTask.SYNC_CMD_READ_CATALOG;
		synchronized(mTasks) {
			mTasks.add(t);
		}

		synchronized(mLock) {
			mLock.notify();
		}
	}

	/**
	 * Created once in the constructor and shared by every manual-mode task.
	 */
	UCDLHttpPost.ReceiveListener mRecvListener;

	/**
	 * 【直接外调】
	 * 	通知同步引擎同步所有资源列表，
	 * 	异步处理方式 
	 */
	public final void requestSync(int syncMode){
		// Full sync in the given mode; the result arrives as MSG_SYNC_RESULT.
		SyncTask t = new SyncTask();
		t.mCommandId = SyncTask.SYNC_CMD_ALL_CATALOG;
		t.mSyncMode = syncMode;
		synchronized(mTasks) {
			mTasks.add(t);
		}

		//解锁运行引擎
		synchronized(mLock) {
			mLock.notify();
		}
	}

	public final void requestSyncOneCatalog(String catalog){
		// Always in manual mode, so single-catalog syncs show download progress when a listener
		// exists.
		SyncTask t = new SyncTask();
		t.mCommandId = SyncTask.SYNC_CMD_ONE_CATALOG;
		t.mCatalogToSync = catalog;
		t.mSyncMode = UcdlSyncHandler.SYNC_MANUAL_MODE;
		synchronized(mTasks) {
			mTasks.add(t);
		}

		//解锁运行引擎
		synchronized(mLock) {
			mLock.notify();
		}
	}
	
	/**
	 * 【直接外调】
	 */
	public void requestSearchCatalogInfos(){
		// Asks only for the search catalogs, in automatic mode, so no progress is reported.
		SyncTask t = new SyncTask();
		t.mCommandId = SyncTask.SYNC_CMD_SEARCH_CATALOG;
		t.mSyncMode = UcdlSyncHandler.SYNC_AUTO_MODE;
		synchronized(mTasks) {
			mTasks.add(t);
		}

		//解锁运行引擎
		synchronized(mLock) {
			mLock.notify();
		}
	}

	/**
	 * Writes the current mSyncResult on the caller's thread and does nothing when no result exists
	 * yet. It uses the same temp-and-rename steps as the private overload.
	 */
	public void saveResult() {
		if (mSyncResult != null) {
		try 
		{ 

			String fpath = SYNC_RESULT_FILE_NAME + ".tmp";
			//先写到临时文件
			File tmp = new File(fpath);			
			OutputStream output = new FileOutputStream(tmp);						
			try {
				mSyncResult.writeTo(CodedOutputStream.newInstance(output) );					
				output.flush();
			} finally {
				output.close();	     	
			}
			UCDLData.w("write to temp file succeed!");

			UCDLData.w("moving temp file to file:" + SYNC_RESULT_FILE_NAME);

			//再改名为正式的文件，目的是为了防止一写入就被异常中断，这样下次读取资源列表时就会解析出错。
			File file = new File(SYNC_RESULT_FILE_NAME);
			if (!file.exists()) {
				file.createNewFile();
			}

			// The rename result is only logged. On failure the previous file, or the empty one
			// created just above, stays in place.
			boolean ret = tmp.renameTo(file);
			if (!ret) {
				UCDLData.w("rename sync tmp file failed");
			}

			if (!file.exists()) {
				UCDLData.w("file:" + SYNC_RESULT_FILE_NAME+ " not created!");
			}

		} 
		catch (IOException e)
		{ 
			UCDLData.e("write sync result occured exception!");
			e.printStackTrace();		
		} 
		}
	}

	/**
	 * Write errors are logged and not thrown, so the caller still goes on and reports success for
	 * the sync.
	 */
	private void saveResult(UcdlSyncHandler h) {
		try 
		{ 

			String fpath = SYNC_RESULT_FILE_NAME + ".tmp";
			//先写到临时文件
			File tmp = new File(fpath);			
			OutputStream output = new FileOutputStream(tmp);						
			try {
				h.mResult.writeTo(CodedOutputStream.newInstance(output) );					
				output.flush();
			} finally {
				output.close();	     	
			}
			UCDLData.w("write to temp file succeed!");

			UCDLData.w("moving temp file to file:" + SYNC_RESULT_FILE_NAME);

			//再改名为正式的文件，目的是为了防止一写入就被异常中断，这样下次读取资源列表时就会解析出错。
			File file = new File(SYNC_RESULT_FILE_NAME);
			if (!file.exists()) {
				file.createNewFile();
			}

			boolean ret = tmp.renameTo(file);
			if (!ret) {
				UCDLData.w("rename sync tmp file failed");
			}

			if (!file.exists()) {
				UCDLData.w("file:" + SYNC_RESULT_FILE_NAME+ " not created!");
			}

		} 
		catch (IOException e)
		{ 
			UCDLData.e("write sync result occured exception!");
			e.printStackTrace();		
		} 
	}

	/**
	 * Returns true only when the file exists and parseFrom reports success. Any exception,
	 * including a failed parse, is logged and gives false.
	 */
	private boolean loadResult(UcdlSyncHandler h) {
		boolean ret = false;		
		try 
		{     			
			File file = new File(SYNC_RESULT_FILE_NAME);
			if (file.exists()) {		

				FileInputStream input = new FileInputStream(file);				
				try {
					ret = h.parseFrom(CodedInputStream.newInstance(input) );				
				} finally {
					input.close();  
				}
			} 
			else
			{				
				UCDLData.w("file " + SYNC_RESULT_FILE_NAME + " does not exsit.");
			}

		} 
		catch (Exception e) 
		{ 
			String msg = CommonUtils.getExceptionMsg(e);
			UCDLData.e("read catalog occured exception " + msg);
			e.printStackTrace();
		} 
		return ret;	
	}


	/**
	 * 查询同步结果文件是否存在
	 * 	*/
	public static boolean existsSyncResResultFile() {
		// Checks only that the file exists, not that it parses.
		boolean ret = false;		
		File file = new File(SYNC_RESULT_FILE_NAME);
		if (file.exists()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 计算客户端更新的总个数
	 * 	@param handler 同步结果
	 * 	@return 更新好的总个数
	 */
	private int calcUpdateResCount(UcdlSyncHandler handler) { //每次更新后都统计一次
		if (handler != null
			&& handler.mResult != null
			&& handler.mResult.mCatalogInfos != null) {

			int size = handler.mResult.mCatalogInfos.size();
			int total = 0;
			int count = 0;
			for (int i=0; i<size; ++i) {
				UcdlSyncHandler.CatalogInfo ci = handler.mResult.mCatalogInfos.get(i);
				UCDLData.v("ci.name=" + ci.mCatalog + ", deltag=" + ci.mDelTag + ", type=" + ci.mType);

				if (ci.mType == UcdlSyncHandler.CatalogInfo.CATA_TYPE_RES
					&& ci.mDelTag != 1) { //有效的资源分类

					if (ci.mResourceInfos != null) {
						count = ci.mResourceInfos.size();

						for (int j=0; j<count; j++) { //统计更新资源个数
							UcdlSyncHandler.ResourceInfo res = ci.mResourceInfos.get(j);
							if (res.mPublishTime > mLastSrvTime) {
								total++; // 总个数加1
							}
						}
					}
				}
			}

			handler.mResult.mUpdateResCount = total; //记录最终的更新个数
			return total;
		}

		return 0;
	}


	/**
	 * 计算列表中最新更新目录的部分
	 * 	@param handler 同步结果
	 * 	@return 结果描述如下：
	 * 		mObj1表示需要添加的最新更新目录，
	 * 		mObj2表示旧的最新更新目录（若有的话）
	 */
	private FuncParam calcLocalNewUpdateCatalogs(UcdlSyncHandler handler) {
		// Returns null when the cache is empty. The reference day comes from the last valid server
		// time, or from the current server time when that value is 0 or less.
		if (mCatalogInfos != null && !mCatalogInfos.isEmpty()) {
			FuncParam result = new FuncParam();
			result.mRetVal = false;

			int size = mCatalogInfos.size();
			int serverLastUpdateTime = 0;
			if (handler.mResult.mLastValidSvrTime > 0) {
				serverLastUpdateTime = handler.mResult.mLastValidSvrTime;
			} else { //第一次运行，直接复制当前服务器返回的时间
				serverLastUpdateTime = handler.mResult.mServerTime;
			}
			// Turns seconds into whole local days since the epoch, e.g. 172800 / 86400 = 2 in UTC,
			// the same days the "MM-dd" label below names. A resource counts as new only when its
			// publish time falls on this same day number.
			int lastServerDays = toLocalDays(serverLastUpdateTime); //转换为第几天

			UCDLData.d("calcLocalNewUpdateCatalogs()...mLastValidSvrTime="
					+ handler.mResult.mLastValidSvrTime);
			UCDLData.d("calcLocalNewUpdateCatalogs()...last Server Days=" + lastServerDays);


			// A new latest-update catalog is built on every call, pinned on top with rank 0.
			UcdlSyncHandler.CatalogInfo latest_res = handler.new CatalogInfo();
			latest_res.mType = UcdlSyncHandler.CatalogInfo.CATA_TYPE_RES_LATEST; //最新更新目录
			latest_res.mCatalog = UcdlSyncHandler.CatalogInfo.LATEST_UPDATE_CATALOG;
			latest_res.mName = ""; //后面再赋值
			latest_res.mOnTop = 1;
			latest_res.mRank = 0;
			if (latest_res.mResourceInfos == null) {
				latest_res.mResourceInfos = new ArrayList<UcdlSyncHandler.ResourceInfo>();
			}

			UcdlSyncHandler.CatalogInfo old_latest_res = null;
			int i = 0;
			// Walks backward so that removals do not shift unvisited items. The first
			// latest-update catalog met this way is kept as mObj2 and the others are removed.
			for (i=size-1; i>=0; i--) { //遍历目录，把可能的旧的“最新更新标签”项删除（只保留一个）
				UcdlSyncHandler.CatalogInfo ci = mCatalogInfos.get(i);
				if (ci.mType == UcdlSyncHandler.CatalogInfo.CATA_TYPE_RES_LATEST) {

					if (old_latest_res == null) {
						old_latest_res = ci;
						result.mObj2 = old_latest_res;
					} else {
						mCatalogInfos.remove(i);
					}
				}
			}

			int count = 0;
			// Read again because the loop above may have removed entries.
			size = mCatalogInfos.size();
			for (i=0; i<size; i++) { //遍历目录，把那些当天更新的的资源信息加到“最新更新图标”里去
				UcdlSyncHandler.CatalogInfo ci = mCatalogInfos.get(i);
				// Every resource in a resource catalog is marked again: mIsNew only for the
				// reference day, mNewCount counting the new unread ones, and up to
				// MAX_UPDATE_ITEM_COUNT collected in catalog order.
				if (ci.mType != UcdlSyncHandler.CatalogInfo.CATA_TYPE_RES_LATEST
					&& ci.mType == UcdlSyncHandler.CatalogInfo.CATA_TYPE_RES
					&& ci.mResourceInfos != null) {

					int res_count = ci.mResourceInfos.size();
					ci.mNewCount = 0;

					for (int j=0; j<res_count; j++) {
						UcdlSyncHandler.ResourceInfo res = ci.mResourceInfos.get(j);
						int publishDays = toLocalDays(res.mPublishTime); //转换为第几天

						if (lastServerDays == publishDays) {

							res.mIsNew = true;
							if (!res.mIsRead) {
								ci.mNewCount++;
							}

							if (count < MAX_UPDATE_ITEM_COUNT) {
								latest_res.mResourceInfos.add(res);
								count++;
							}

						} else {
							res.mIsNew = false;
						}
					}

					UCDLData.v("ci1.mCatalog=" + ci.mCatalog + ", ci1.mNewCount=" + ci.mNewCount );
				}
			} //for

			UCDLData.d("on call calcLocalNewUpdateCatalogs()....count=" + count);

			// The old latest-update catalog is replaced only when some resource is new. With count
			// 0 it stays in the cache and mObj1 is null, which callers treat as no valid update.
			if (count > 0) {

				if (old_latest_res != null) {
					mCatalogInfos.remove(old_latest_res);
					UCDLData.d("on call calcLocalNewUpdateCatalogs(), remove old latest update res...");
				}

				// Labels the catalog with the reference time's month and day in the default time
				// zone, the same zone toLocalDays uses.
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd ");
				String time = sdf.format(new Date(serverLastUpdateTime*1000L));
				String name = time + "日更新";
				latest_res.mName = name;

				mCatalogInfos.add(latest_res);
				SortByPubTimeCmp cmp = new SortByPubTimeCmp();
				// Sorts newest first, so the label's list does not follow catalog order.
				Collections.sort(latest_res.mResourceInfos, cmp); //按发布信息倒着排

				//最终添加
				result.mObj1 = latest_res;
			}

			return result;
		}

		return null;
	}

	/**
	 * Adds the default zone's offset at that instant, converted from milliseconds to seconds,
	 * before dividing into days; the sum is computed in long. With a +8 h offset, 57600 s lands on
	 * the same day number as 86400 s does in UTC.
	 */
	private static int toLocalDays(int seconds) {
		return (int) ((seconds + TimeZone.getDefault().getOffset(seconds * 1000L) / 1000L) / UCDLData.SECONDS_1_DAY);
	}

	/**
	 * 之比较目录信息列表，即把新旧目录列表按标签名进行比较合并，新列表参数指向的内容在函数过程中可能被自动修改
	 * @param newCatalogInfos 新目录列表指针
	 */
	private void cmpAndUniteCatalogs(ArrayList<UcdlSyncHandler.CatalogInfo> newCatalogInfos) {
		// Nothing happens when the server list is null or empty.
		if (newCatalogInfos != null && !newCatalogInfos.isEmpty()) {

			if (mCatalogInfos != null && !mCatalogInfos.isEmpty()) {

				int newSize = newCatalogInfos.size();
				int oldSize = mCatalogInfos.size();

				int i = 0;
				// Walks backward to drop resource catalogs that have an empty key.
				for (i=oldSize-1; i>=0; i--) { //判断是否是异常项
					UcdlSyncHandler.CatalogInfo ci1 = mCatalogInfos.get(i);

					if (ci1.mType == UcdlSyncHandler.CatalogInfo.CATA_TYPE_RES
						&& TextUtils.isEmpty(ci1.mCatalog)) {
						UCDLData.w("remove unknowned Catalog(no name)...");
						mCatalogInfos.remove(i);
					}
				}

				//***以旧目录列表为主，如果在新的目录列表有对应项，则只允许修改某些属性项，而对于此
				//目录下的mResourceInfos属性，
				//则要看本次同步中是否更新过，如果没有就直接采用旧的目录。
				for (i=0; i<newSize; i++) {
					UcdlSyncHandler.CatalogInfo ci = newCatalogInfos.get(i);

					oldSize = mCatalogInfos.size();
					int j = 0;
					boolean hasCatalog = false;
					for (j=0; j<oldSize; j++) {

						UcdlSyncHandler.CatalogInfo ci1 = mCatalogInfos.get(j);
						if (ci.mCatalog.equals(ci1.mCatalog)) {
							hasCatalog = true;

							if (ci.mDelTag == 1) {
								mCatalogInfos.remove(ci1);	//无效的则清除
							} else {

								boolean needReplace = false;

								if (ci.mType == UcdlSyncHandler.CatalogInfo.CATA_TYPE_RES) { //资源目录

									if (ci.mResourceInfos != null
										&& !ci.mResourceInfos.isEmpty()) {

										//资源信息不为空，就执行替换操作，保存新鲜的服务器数据
										needReplace = true;

									} else { //如果是空

										// Without resources, only mUDTime and the display name are
										// taken from the server, and the cached resources are
										// kept.
										if (ci.mUDTime != ci1.mUDTime) {
											ci1.mUDTime = ci.mUDTime;
										}

										if (ci.mResourceInfos != null
											&& !ci.mName.equalsIgnoreCase(ci1.mName)) {
											ci1.mName = ci.mName;
										}
									}

								} else if (ci.mType == UcdlSyncHandler.CatalogInfo.CATA_TYPE_SEARCH) { //搜索目录

									if (ci.mSearchCatalogInfos != null
										&& !ci.mSearchCatalogInfos.isEmpty()) {
										needReplace = true;

										UCDLData.v("server return SearchCatalog size=" + ci.mSearchCatalogInfos.size());
									}
								} else if (ci.mType == UcdlSyncHandler.CatalogInfo.CATA_TYPE_HOTKEY) { //热点标签目录

									if (ci.mHotkeyInfos != null
										&& !ci.mHotkeyInfos.isEmpty()) {
										needReplace = true;

										UCDLData.v("server return mHotkeyInfos size=" + ci.mHotkeyInfos.size());
									}
								}

								if (needReplace) {
									//如果有内容，也允许使用
									mCatalogInfos.add(j, ci);
									mCatalogInfos.remove(ci1);
								}
							}
							break;
						}
					} //for j

					//此时表示需要把当前目录添加到整个目录列表中去！
					if (!hasCatalog) {
						mCatalogInfos.add(ci);
					}
				} //for i

			} else { //第一次初始化，直接赋值
				// The server's list object itself becomes the cache, so later changes to the cache
				// also change that list.
				mCatalogInfos = newCatalogInfos;
			}

		}
	}

	/**
	 * Uses only the first hotkey catalog and the first search catalog. Non-URL hotkeys whose
	 * mSearchId matches no search entry's mId are removed, and all of them are removed when there
	 * are no search entries. The backward loop keeps removals from skipping items, and the logged
	 * count covers only the first case.
	 */
	private void removeNoSearchIdHotKeys(ArrayList<UcdlSyncHandler.CatalogInfo> catalogArrays) {
		if (catalogArrays != null && !catalogArrays.isEmpty()) {

			int size = catalogArrays.size();

			UcdlSyncHandler.CatalogInfo hotkeycatalog = null;
			int i = 0;
			for (i=0; i<size; ++i) {
				UcdlSyncHandler.CatalogInfo ci = catalogArrays.get(i);
				if (ci.mType == UcdlSyncHandler.CatalogInfo.CATA_TYPE_HOTKEY) { //热点标签目录
					hotkeycatalog = ci;
					break;
				}
			}

			if (hotkeycatalog == null) {
				return;
			}
			if (hotkeycatalog.mHotkeyInfos == null || hotkeycatalog.mHotkeyInfos.isEmpty()) {
				return;
			}

			UcdlSyncHandler.CatalogInfo searchcatalog = null;
			for (i=0; i<size; ++i) {
				UcdlSyncHandler.CatalogInfo ci = catalogArrays.get(i);
				if (ci.mType == UcdlSyncHandler.CatalogInfo.CATA_TYPE_SEARCH) { //搜索目录
					searchcatalog = ci;
					break;
				}
			}

			int ssize = 0;
			if (searchcatalog != null
				&& searchcatalog.mSearchCatalogInfos != null
				&& !searchcatalog.mSearchCatalogInfos.isEmpty()) {
				ssize = searchcatalog.mSearchCatalogInfos.size();
			}

			int nohotsearchidcount = 0;

			int hsize = hotkeycatalog.mHotkeyInfos.size();
			for (i=hsize-1; i>=0; --i) {
				UcdlSyncHandler.HotkeyInfo hki = hotkeycatalog.mHotkeyInfos.get(i);

				if (hki.mType != UcdlSyncHandler.HotkeyInfo.TYPE_URL) { //只需要过滤动态的
					if (ssize > 0) {
						boolean has_hotsearchid = false;
						for (int j=0; j<ssize; ++j) {
							UcdlSyncHandler.SearchCatalogInfo ssi = searchcatalog.mSearchCatalogInfos.get(j);
							if (ssi.mId == hki.mSearchId) {
								has_hotsearchid = true;
								break;
							}
						} //for ssi

						if (!has_hotsearchid) {
							nohotsearchidcount++;

							//找不到对应的mSearchId了，直接过滤掉该项
							hotkeycatalog.mHotkeyInfos.remove(i);
						}
					} else {
						//说明所有的搜索目录都没了，也清除掉。
						hotkeycatalog.mHotkeyInfos.remove(i);
					}
				}
			} //for hki

			UCDLData.v("removeNoSearchIdHotKeys(), remove Hotkey count=" + nohotsearchidcount);
		}
	}

	/**
	 * Orders resources by mPublishTime, newest first, by subtracting the two times.
	 */
	class SortByPubTimeCmp implements Comparator<UcdlSyncHandler.ResourceInfo> {
		@Override
		public int compare(UcdlSyncHandler.ResourceInfo res1, UcdlSyncHandler.ResourceInfo res2){
			int ret = res2.mPublishTime - res1.mPublishTime;
			return ret; //按发布时间从新到旧
		}
	}
}
