/*
 * Android service that owns the download manager, the search and sync engines and the floating
 * speed window, and hands itself to bound clients through its binder. onCreate builds the
 * DownloadingManager and publishes it and the service in static fields, which the static network
 * and card callbacks use. The search and sync engines are started lazily on first use. They, the
 * download manager and the upgrade and image helpers all report through one shared UCDLMessager.
 * Top bar and Bluetooth screens register Handlers, held weakly in static lists, and messages go to
 * the newest live one. onDestroy stops the check timer, lets the manager finish, unregisters the
 * receiver, hides the window and kills the process.
 */
package uc.ucdl.Service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uc.bluetooth.BluetoothManager;
import uc.ucdl.Common.TimerHandler;
import uc.ucdl.Protocol.UcdlSyncHandler;
import uc.ucdl.Protocol.UpgradeHandler;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.Torrent.Segmenter;
import uc.ucdl.Utils.UCDLData;

public class UCDLService extends Service {
	/**
	 * Set in onCreate; onNetApnChange dereferences both without a null check, so it must not run
	 * before then.
	 */
	public static UCDLService gCurService;
	public static DownloadingManager gDownloadMgr = null;
	public static int TELL_SPEED_INTERVAl = 1000;
	public static int CHECK_FLOATWINDOW_INTERVAl = 2500;

	/**
	 * Weak references let a destroyed screen's Handler be collected; cleared entries are removed
	 * lazily by the send loops.
	 */
	public static ArrayList<WeakReference<Handler>> mTopBarHandlerArray = new ArrayList<WeakReference<Handler>>();
	public static ArrayList<WeakReference<Handler>> mBluetoothHandlerArray = new ArrayList<WeakReference<Handler>>();
	private static Handler mBluetoothMsgHandler;

	/**
	 * Shared by every engine and helper this service creates; handlers registered here receive all
	 * their messages.
	 */
	private UCDLMessager mMessager = new UCDLMessager();
	private final IBinder mBinder = new UCDLServiceBinder();

	private UCDLSyncEngine mSyncEngine = null;
	private UCDLSearchEngine mSearchEngine = null;

	private DownloadingManager mDownloadingManger = null;
	private UpgradeHandler mUpgradeHandler = null;
	private TimerHandler mFloatWindowSpeedTimer;
	private TimerHandler mCheckShowOrHideFloatWndTimer;
	private SysReceiver mSysReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	};

	@Override
	public void onCreate() {
		super.onCreate();

		mDownloadingManger = new DownloadingManager(this);
		mDownloadingManger.mMessager = mMessager;
		mDownloadingManger.mSendMsgFlagForRunning = false;
		gDownloadMgr = mDownloadingManger;
		gCurService = this;

		setFloatWindowHolder();

		registerReceiver();
		setForeground(true);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stopped first so that no later tick can show the window again after hideFloatWindow.
		if (mCheckShowOrHideFloatWndTimer != null) {
			mCheckShowOrHideFloatWndTimer.stopTimer();
		}
		mDownloadingManger.beforeExit();
		if (mSysReceiver != null) {
			unregisterReceiver(mSysReceiver);
		}
		hideFloatWindow();
		UCDLData.unInit();
		// Ends the whole process, so static state such as gDownloadMgr and the handler lists does
		// not outlive the service.
		android.os.Process.killProcess(android.os.Process.myPid());
	};

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		mSysReceiver = new SysReceiver();
		// The same receiver is registered under two filters: this one for network changes and the
		// next one for card unmount.
		registerReceiver(mSysReceiver, intentFilter);
		// The media broadcasts carry the card's file: URI, so they match only a filter with that scheme.
		IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addDataScheme("file");
		registerReceiver(mSysReceiver, mediaFilter);
	};

	public void registerMessageHandler(Handler h) {
		mMessager.registerHandler(h);
	}

	public final void doSearch(int pid, int cid, int engine, String key,
			int wordType, int pageSize) {
		// Starts at page 1.
		doSearch(pid, cid, engine, key, wordType, 1, pageSize);
	}

	public final void doSearch(int pid, int cid, int engine, String key,
			int wordType, int page, int pageSize) {
		// Created and started on the first search; later calls reuse the same engine thread.
		if (null == mSearchEngine) {
			mSearchEngine = new UCDLSearchEngine(mMessager);
			mSearchEngine.start();
		}

		mSearchEngine.doSearch(pid, cid, engine, key, wordType, page, pageSize);
	}

	public final void requestSearchResultAtPage(int pid, int page) {
		// Requires an earlier doSearch, since the engine is only created there.
		mSearchEngine.requestSearchResultAtPage(pid, page);
	}

	public final void cancelSerarch() {
		// Like requestSearchResultAtPage, this relies on doSearch having created the engine.
		mSearchEngine.cancelSearch();
	}

	public void requestSearchCatalog() {
		// Whichever sync request comes first creates and starts the engine.
		if (null == mSyncEngine) {
			mSyncEngine = new UCDLSyncEngine(mMessager);
			mSyncEngine.start();
		}

		mSyncEngine.requestSearchCatalogInfos();
	}

	public void requestResourceSync(int mode) {
		if (null == mSyncEngine) {
			mSyncEngine = new UCDLSyncEngine(mMessager);
			mSyncEngine.start();
		}

		mSyncEngine.requestSync(mode);
	}

	public void getCatalogs() {
		if (null == mSyncEngine) {
			mSyncEngine = new UCDLSyncEngine(mMessager);
			mSyncEngine.start();
		}

		mSyncEngine.readCatalogFromLocalFile();
	}

	public void saveCatalogs() {
		// Does nothing if no sync request has created the engine yet.
		if (null != mSyncEngine) {
			UCDLData.v("saveCatalogs()...");
			mSyncEngine.saveResult();
		}
	}

	public DownloadingManager getDownloadingManager() {
		return mDownloadingManger;
	}

	/**
	 * MSG_ADD_DOWNLOAD_TASK with cmd as arg1 queues the add. The task is not yet added when this returns.
	 */
	public void addDownloadTaskAsync(DownloadTask dt, int cmd) {
		if ((mMessager != null) && (dt != null)) {
			mMessager.sendMessage(UCDLMessager.MSG_ADD_DOWNLOAD_TASK, cmd, dt);
		}
	}

	public void startWaitingTaskAsync() {
		if ((mMessager != null)) {
			mMessager.sendMessage(UCDLMessager.MSG_START_WAITING_TASK);
		}
	}

	public void startOneWaitTaskAsync() {
		if ((mMessager != null)) {
			mMessager.sendMessage(UCDLMessager.MSG_START_A_WAITING_TASK);
		}
	}

	public long addDownloadTask(DownloadTask dt) {
		return mDownloadingManger.addTask(dt, 1);
	}

	public long addDownloadTask(int fromType, int protoclType,
			String urlOrFilePath, Object param1, Object param2) {
		long ret = 0;
		// Protocol type 1 casts param2 to Segmenter.BTFileSet; any other type casts it to the file
		// name. A param2 of the wrong type throws ClassCastException.
		if (1 != protoclType) {
			DownloadTask dt = new DownloadTask(urlOrFilePath);
			dt.mFilePath = UCDLData.mSavePath;
			dt.mFileName = (String) param2;
			dt.mRefererType = fromType;
			ret = mDownloadingManger
					.addTask(dt, 1);
		} else {
			String savePath = UCDLData.mSavePath;
			ret = mDownloadingManger.addTask(fromType, urlOrFilePath, savePath,
					(Segmenter.BTFileSet) param2);
		}
		return ret;
	}

	public void startTask(long tid) {
		mDownloadingManger.startTask(tid);
	}

	public void pauseTask(long tid) {
		mDownloadingManger.pauseTask(tid, true);
	}

	public DownloadTask findTask(int type, String urlOrFilePath) {
		// Tries findTask with false first and then with true; the result is null only if both
		// return null.
		DownloadTask dt = mDownloadingManger.findTask(type, false,
				urlOrFilePath);
		if (null == dt) {
			dt = mDownloadingManger.findTask(type, true, urlOrFilePath);
		}
		return dt;
	}

	public void requestCatalogSync(String catalog) {
		if (null == mSyncEngine) {
			mSyncEngine = new UCDLSyncEngine(mMessager);
			mSyncEngine.start();
		}

		mSyncEngine.requestSyncOneCatalog(catalog);
	}

	public void requestUpgradeUrl() {
		// Each call builds a fresh fetcher whose answer comes back as MSG_GET_UPGRADE_SERVER_URL.
		AsynGetUpgradeUrl getUpgradeurl = new AsynGetUpgradeUrl();
		getUpgradeurl.mMessager = mMessager;
		getUpgradeurl.mNotifyMsgID = UCDLMessager.MSG_GET_UPGRADE_SERVER_URL;
		getUpgradeurl.doAsynGetUrl();
	}

	public void checkAppUpgrade(int upgradeType, String targetProduce,
			int msgID) {
		// One handler is reused, and each call overwrites its message id, type and target before
		// requesting again.
		if (null == mUpgradeHandler) {
			mUpgradeHandler = new UpgradeHandler();
		}

		mUpgradeHandler.mMessager = mMessager;
		mUpgradeHandler.mNotifyMsgID = msgID;
		mUpgradeHandler.mUPDType = upgradeType;
		mUpgradeHandler.mUPDTarget = targetProduce;
		Log.v("UC.UCDL", "mMessager=" + mMessager + ";msgID=" + msgID
				+ ";upgradeType" + upgradeType + ";targetProduce"
				+ targetProduce);
		mUpgradeHandler.requestAsyn();
	}

	public void cancelCheckUpgrade() {
		if (mUpgradeHandler != null) {
			mUpgradeHandler.cancel();
		}
	}

	public static void onNetApnChange(Context ctx, int preApnID) {
		// Acts only when the APN changed while the network is up. Wi-Fi caps the speed graph at
		// 200, others at 20. MSG_NET_CHANGE carries the previous APN and 1 if tasks were running, and
		// those tasks are then paused.
		if ((preApnID != UCDLData.mApnID) && UCDLData.mIsNetworkOK) {
			if (UCDLData.mApnID == NetUtils.APN_WIFI) {
				FloatWindow.setMaxSpeed(200);
			} else {
				FloatWindow.setMaxSpeed(20);
			}

			boolean hasRunnningTask = gDownloadMgr.hasRunningTask();
			UCDLData.v("onNetApnChange(), hasRunnningTask="
					+ hasRunnningTask);

			if (gCurService.mMessager != null) {
				gCurService.mMessager.sendMessage(UCDLMessager.MSG_NET_CHANGE, preApnID,
						(hasRunnningTask ? 1 : 0), null);
			}

			if (hasRunnningTask) {
				UCDLData.v("onNetApnChange()...1");
				// Paused after the message is sent, so the message reports whether tasks were
				// running before they were paused.
				gDownloadMgr.pauseAll();
			}

		} else {
			// Network down: MSG_NET_CHANGE is sent with arg2 0 and nothing is paused.
			if ((gCurService.mMessager != null) && !UCDLData.mIsNetworkOK) {
				gCurService.mMessager.sendMessage(UCDLMessager.MSG_NET_CHANGE, preApnID, 0, null);
			}
		}
	}

	public static void onSDCardUnmount(Context ctx) {
		// Skipped until the manager exists and reports itself initialised.
		if ((gDownloadMgr != null) && gDownloadMgr.isInit()) {
			gDownloadMgr.pauseAll();
		}
	}

	public void updateResImage(List<UcdlSyncHandler.CatalogInfo> cis, boolean shouldDelFile) {
		// Built per call around the shared messager, so progress and results arrive as messages.
		ResImageManager resManager = new ResImageManager(mMessager);
		resManager.updateResImage(cis, shouldDelFile);
	}

	public void fetchImage(int type, String fileName, String url,
			ResImageManager.ResImageReceiver recv) {
		ResImageManager.fetchImage(type, fileName, url, recv);
	}

	public void fetchImage(int id, String url, ResImageManager.ResImageReceiver recv) {
		ResImageManager.fetchImage(id, url, recv);
	}

	public void fetchImage2(int id, String url, ResImageManager.ResImageReceiver recv) {
		ResImageManager.fetchImage2(id, url, recv);
	}

	public static boolean hasTopBarHandler() {
		// Counts cleared references too, so this can be true when no live handler remains.
		return !mTopBarHandlerArray.isEmpty();
	}

	public static void registerTopBarHandler(Handler handler) {
		if (handler != null) {
			WeakReference<Handler> ref = new WeakReference<Handler>(handler);
			mTopBarHandlerArray.add(ref);
		}
	}

	public static void registerBluetoothMsgHandler(Handler handler) {
		if (handler != null) {
			WeakReference<Handler> ref = new WeakReference<Handler>(handler);
			mBluetoothHandlerArray.add(ref);
		}
	}

	/**
	 * Drops that handler from the list, as a screen does when it is destroyed, so that messages
	 * go to the screen that registered before it.
	 */
	public static void unregisterHandler(ArrayList<WeakReference<Handler>> handlers, Handler handler) {
		// Clearing rather than removing keeps the list unchanged during the for-each, which would
		// otherwise throw ConcurrentModificationException. The send loops drop the cleared entry
		// later.
		for (WeakReference<Handler> ref : handlers) {
			if (ref.get() == handler) {
				ref.clear();
			}
		}
	}

	public static void createBluetoothMsgHandler() {
		// The no-argument Handler binds to the calling thread's Looper, so this must be called on
		// a thread that has one.
		mBluetoothMsgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (6 == msg.what) {
					if (33 == msg.arg1) {
						UCDLData.v("transfer file, send byes="
								+ msg.arg2);

						UCDLData.mBytesSendedByBluetooth += msg.arg2;
						String tipMsg = null;
						int progress = 0;

						// Progress is sent*100/size: 500 of 2000 bytes gives 25, shown as 25%. An
						// unknown size of 0 or less gives a tip with no percentage and leaves
						// progress at 0.
						if (UCDLData.mFileSizeSendByBluetooth > 0) {
							progress = (int) (UCDLData.mBytesSendedByBluetooth
									* 100 / UCDLData.mFileSizeSendByBluetooth);
							tipMsg = "蓝牙发送中(" + progress + "%)";
						} else {
							tipMsg = "蓝牙发送中...";
						}

						sendMsgToTopBar(UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR, 1, 0,
								tipMsg);
						// At 100% or more, the same tip is sent three times in all.
						if (progress >= 100) {
							sendMsgToTopBar(UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR, 1, 0,
									tipMsg);
							sendMsgToTopBar(UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR, 1, 0,
									tipMsg);
						}
					} else {
						// Any other event with what 6 clears the top bar text, with arg1 0.
						sendMsgToTopBar(UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR, 0, 0, null);
					}
				}

				// forward to the most recently registered live handler
				if (!mBluetoothHandlerArray.isEmpty()) {
					try {
						// Walks from newest to oldest and removes dead references as it goes.
						// Removing index i while counting down leaves the lower indices still to
						// be visited in place. dispatchMessage handles the message at once on this
						// thread instead of queueing it.
						for (int i = mBluetoothHandlerArray.size() - 1; i >= 0; i--) {
							WeakReference<Handler> ref = mBluetoothHandlerArray
									.get(i);
							Handler handler = ref.get();

							if (handler != null) {
								handler.dispatchMessage(msg);
								break;
							}

							mBluetoothHandlerArray.remove(i);
						}

					} catch (Exception e) {
						String err = CommonUtils.getExceptionMsg(e);
						UCDLData.e("send msg to bluetooth handler error:"
								+ err);
					}
				}
			}
		};

	}

	public static void setBluetoothHandler() {
		// Does nothing until Bluetooth is initialised; the handler is created once and registered
		// on each call.
		if (UCDLData.mIsBluetoothInit) {
			if (null == mBluetoothMsgHandler) {
				createBluetoothMsgHandler();
			}

			try {
				BluetoothManager
						.registerBluetoothEventHandler(mBluetoothMsgHandler);

			} catch (Exception e) {
				String msg = CommonUtils.getExceptionMsg(e);
				UCDLData.e("setBluetoothHandler() error:" + msg);
			}

		}
	}

	public static void sendMsgToTopBar(int what, int arg1, int arg2, Object obj) {
		if (!mTopBarHandlerArray.isEmpty()) {
			try {
				// Newest first, as in the Bluetooth loop. The message is obtained from and queued
				// on the target handler, so it runs on that handler's thread.
				for (int i = mTopBarHandlerArray.size() - 1; i >= 0; i--) {
					WeakReference<Handler> ref = mTopBarHandlerArray.get(i);
					Handler handler = ref.get();

					if (handler != null) {
						Message msg = handler.obtainMessage(what, arg1, arg2,
								obj);
						handler.sendMessage(msg);
						break;
					}

					mTopBarHandlerArray.remove(i);
				}

			} catch (Exception e) {
				String err = CommonUtils.getExceptionMsg(e);
				UCDLData.e("sendMsgToTopBar() error:" + err);
			}
		}
	}

	public void showFloatWindow() {
		FloatWindow.showFloatWindow(getBaseContext());
	}

	public void hideFloatWindow() {
		FloatWindow.hideFloatWindow();
	}

	/**
	 * Created once; the callback's fields keep the chosen task and the window state between ticks.
	 */
	private void setFloatWindowTimer() {
		if (null == mFloatWindowSpeedTimer) {
			TimerHandler.TimerCallBack timerCallBack = new TimerHandler.TimerCallBack() {
				DownloadTask mRunningTask;
				boolean mHasRuningTask = false;
				int mShowCount;

				@Override
				public void onTimer() {
					if (FloatWindow.mIsVisible
							&& (mDownloadingManger != null)) {
						// Picks a task again every second tick. Tick 1 fetches and the count goes
						// 0 to 1, tick 2 keeps the task and the count goes to 2, and tick 3
						// fetches again. A null fetch is retried on the next tick.
						if ((null == mRunningTask) || (mShowCount >= 2)) {
							mRunningTask = mDownloadingManger
									.getOneRunningTask();
							mShowCount = 0;
						}
						mShowCount++;							

						if (mRunningTask != null) {
							// The flag makes switchShowState run only on a change between running
							// and idle.
							if (!mHasRuningTask) {
								mHasRuningTask = true;
								FloatWindow.switchShowState(true);
							}

							FloatWindow.drawSpeedGraphic(
									mRunningTask.mSpeedArrayKB,
									mRunningTask.getProgress());

						} else {
							// Switches back only when no task is waiting either.
							if (!mDownloadingManger.hasWaitingTask()) {
								if (mHasRuningTask) {
									mHasRuningTask = false;
									FloatWindow.switchShowState(false);
								}
							}
						}
					} else {
						// If the window is hidden or there is no manager, the timer stops itself;
						// onShowWindow starts it again.
						mHasRuningTask = false;
						mFloatWindowSpeedTimer.stopTimer();
					}
				}
			};

			mFloatWindowSpeedTimer = new TimerHandler(
					11,
					TELL_SPEED_INTERVAl, timerCallBack);
		}
	}

	private void setFloatWindowHolder() {
		FloatWindow.FloatWindowHolder holder = new FloatWindow.FloatWindowHolder() {
			@Override
			public void onShowWindow() {
				// The speed timer is built on the first show and restarted on every show.
				if (null == mFloatWindowSpeedTimer) {
					setFloatWindowTimer();
				}

				mFloatWindowSpeedTimer.startTimer();
			}

			@Override
			public void onHideWindow() {
			}

			@Override
			public void onDoubleClick() {
				UCDLData.v("show main activity...");
				try {
					// While this flag is set, the show-or-hide timer keeps the window hidden.
					UCDLData.mWillToShowMainActivity = true;
					Intent intent = new Intent("uc.ucdl.UC_BROWSER_UCDL_COMPLETED");
					// NEW_TASK is required to start an activity from a Service context; SINGLE_TOP
					// and CLEAR_TOP reuse a running instance instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				} catch (Exception e) {
					String err = CommonUtils.getExceptionMsg(e);
					UCDLData.e("onDoubleClick() error:" + err);
				}
			}
		};

		FloatWindow.setFloatWindowHolder(holder);
	}

	public void setShowOrHideFloatWindowTimer() {
		// Later calls only restart the existing timer.
		if (mCheckShowOrHideFloatWndTimer != null) {
			mCheckShowOrHideFloatWndTimer.startTimer();

		} else {
			TimerHandler.TimerCallBack timerCallBack = new TimerHandler.TimerCallBack() {
				@Override
				public void onTimer() {
					// While the float window is disabled, the current visibility is left as it is.
					if (!UCDLData.mShowFloatWindow) {
						return;
					}

					boolean hasRunningTask = mDownloadingManger
							.hasRunningTask();
					ActivityManager manager = ((ActivityManager) UCDLService.this
							.getSystemService(ACTIVITY_SERVICE));
					List<ActivityManager.RunningTaskInfo> taskList = manager
							.getRunningTasks(2);
					if ((taskList != null) && !taskList.isEmpty()) {
						// Only the first entry, the foreground task, is checked.
						ActivityManager.RunningTaskInfo rti = taskList.get(0);
						String tmp = rti.topActivity.getPackageName();
						if (tmp.equals("uc.ucdl")) {
							if (FloatWindow.mIsVisible) {
								hideFloatWindow();
							}
						} else {
							// detect a home screen launcher in the foreground
							tmp = tmp.toLowerCase();
							// Matches must be at a position greater than 0. For example, in
							// "com.android.launcher" the text ".launcher" is found at 11, so it
							// counts as a home screen.
							int pos = tmp.indexOf(".launcher");
							if (pos < 0) {
								pos = tmp.indexOf(".motorola.blur.home");
							}

							// The window is shown on a home screen or while a download runs,
							// unless the main activity is about to open.
							if (!UCDLData.mWillToShowMainActivity
									&& ((pos > 0) || hasRunningTask)) {
								if (!FloatWindow.mIsVisible) {
									showFloatWindow();
								}
							} else {
								if (FloatWindow.mIsVisible) {
									hideFloatWindow();
								}
							}
						}
					}
				}
			};

			mCheckShowOrHideFloatWndTimer = new TimerHandler(
					11,
					CHECK_FLOATWINDOW_INTERVAl, timerCallBack);
			mCheckShowOrHideFloatWndTimer.startTimer();
		}
	}

	void SetThreadExceptionHander() {
		HandlerThread handlerThread = new HandlerThread("UC.UCDL");
		handlerThread.start();
		// Installs the logging handler as the process-wide default for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(new NewThreadExceptionHandler());
	}

	public static class NewThreadExceptionHandler implements
			Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler mException = null;

		NewThreadExceptionHandler() {
			mException = Thread.getDefaultUncaughtExceptionHandler();
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			String err = CommonUtils.getExceptionMsg(e);
			Log.e("UC.UCDL", "Thread[" + thread.getId()
					+ "] ocurred UncaughtException:" + err);
		}

	}

	public class UCDLServiceBinder extends Binder {
		/**
		 * Bound clients in the same process cast the IBinder to this class to reach the service.
		 */
		public UCDLService getService() {
			return UCDLService.this;
		}

	}
}
