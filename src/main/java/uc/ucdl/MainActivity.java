/*
 * Runs the main screen of a downloader: a tab host with downloaded, downloading and resource pages
 * (a search page is added when needed), a pop-up menu, and dialogs that turn typed, pasted, shared
 * or externally passed links into DownloadTask objects. onCreate reads the launch extras and binds
 * UCDLService. Most work then waits for onServiceConnected, because finding and creating tasks
 * goes through the static mService. The service answers by posting messages to MessageHandler,
 * which sends them on to the view wrappers, the upgrade flow, the prompts and the top bar.
 * loadSettings and saveSettings mirror SharedPreferences into static fields.
 */
package uc.ucdl;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import uc.ucdl.Activity.EntranceActivity;
import uc.ucdl.Activity.FileManagerActivity;
import uc.ucdl.Activity.HelpAboutActivity;
import uc.ucdl.Activity.OpenUCDLLinkActivity;
import uc.ucdl.Activity.SettingActivity;
import uc.ucdl.Common.DownloadedViewWrapper;
import uc.ucdl.Common.DownloadingViewWrapper;
import uc.ucdl.Common.FuncParam;
import uc.ucdl.Common.HistoryManager;
import uc.ucdl.Common.ResourcesViewWrapper;
import uc.ucdl.Common.SearchResultViewWrapper;
import uc.ucdl.Common.TimerHandler;
import uc.ucdl.Common.UCWebInvoker;
import uc.ucdl.Protocol.UcdlSearchHandler;
import uc.ucdl.Protocol.UcdlSyncHandler;
import uc.ucdl.Protocol.UpgradeHandler;
import uc.ucdl.Service.AsynGetUpgradeUrl;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Service.DownloadingManager;
import uc.ucdl.Service.FloatWindow;
import uc.ucdl.Service.UCDLMessager;
import uc.ucdl.Service.UCDLService;
import uc.ucdl.Service.UCDLSyncEngine;
import uc.ucdl.UcControls.Menu.UcMenuBuilder;
import uc.ucdl.UcControls.TabControl.UcTabActivity;
import uc.ucdl.UcControls.TabControl.UcTabHost;
import uc.ucdl.UcControls.UcDialog;
import uc.ucdl.UcControls.View.UcPreference.UcPreference;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.UCDLData;

public class MainActivity extends UcTabActivity implements UcMenuBuilder.OnMenuItemClickListener, UCWebInvoker {
	
	// 以下常量用于startActivityForResult调用,使目标Activity的结果返回调用本Activity的指定的方法中
	public static final int REQUEST_CODE_SEARCH = 1;
	public static final int REQUEST_CODE_RES_DETAIL = 2;
	public static final int REQUEST_CODE_OPEN_BTSEED = 3;
	public static final int REQUEST_CODE_OPEN_UCDLLINK_FILE = 4;
	public static final int REQUEST_CODE_SETTING = 5;
	public static final int REQUEST_CODE_SEARCH_RESULT_DETAIL = 6;

	// 以下静态变量用于其它页面调用本页面的方法
	public static MainActivity mActivity;
	public static HistoryManager mHistoryManager;
	public static UCDLService mService;
	public static UCWebInvoker mUCWebInvoker;

	// 堆内存的目标利用率
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;

	private UcTabHost mTabHost;

	/**
	 * One wrapper per tab page. Each one is set as tab content in onCreate and gets the matching
	 * service messages from MessageHandler. The search wrapper only becomes a tab once
	 * SelectSearchResultView or a restored state adds it.
	 */
	private DownloadedViewWrapper mDownloadedViewWrapper;
	private DownloadingViewWrapper mDownloadingViewWrapper;
	private ResourcesViewWrapper mResourcesViewWrapper;
	private SearchResultViewWrapper mSearchResultWrapper;

	/**
	 * The tab tags are also the visible indicator text. Every setCurrentTabByTag call and the
	 * tab-change listener compare against these same strings.
	 */
	private static final String TAB_TAG_DOWNLOADED = "已下载";
	private static final String TAB_TAG_DOWNLOADING = "正下载";
	private static final String TAB_TAG_RESOURCES = "精品栏";
	private static final String TAB_TAG_SEARCH = "搜索";

	/**
	 * Top-level menu ids. NEW_TASK and HELP only carry sub-items, so onMenuItemClilcked does
	 * nothing when they are clicked.
	 */
	private static final int ID_MENU_NEW_TASK = 1;
	private static final int ID_MENU_REFRESH_RES = 2;
	private static final int ID_MENU_SETTING = 3;
	private static final int ID_MENU_FILE_MANAGER = 4;
	private static final int ID_MENU_CLEAR_HISTORY = 5;
	private static final int ID_MENU_HELP = 6;
	private static final int ID_MENU_QUIT = 7;

	/**
	 * Sub-item ids under NEW_TASK. They only need to differ from every other id, because
	 * onMenuItemClilcked dispatches on the id alone.
	 */
	private static final int ID_MENU_INPUT_ADDR = 4097;
	private static final int ID_MENU_OPEN_BTSEED = 4098;
	private static final int ID_MENU_SEARCH_RES = 4099;
	
	/**
	 * Sub-item ids under HELP. They are dispatched in onMenuItemClilcked in the same way as the
	 * top-level ids.
	 */
	private static final int ID_MENU_HELP_USAGE = 24577;
	private static final int ID_MENU_HELP_UPDATE = 24578;
	private static final int ID_MENU_HELP_FEEDBACK = 24579;
	private static final int ID_MENU_HELP_FURTHER = 24580;
	private static final int ID_MENU_HELP_ABOUT = 24581;

	/**
	 * The menu list is built once in initMenu. mMenuFrame is its container, and its visibility
	 * decides whether key events go to the list first.
	 */
	private UcMenuBuilder mMainMenuBuilder;
	private RelativeLayout mMenuFrame;
	private View mMainMenuListView;

	/**
	 * Progress dialog of a version check the user started. MSG_GET_UPGRADE_INFO dismisses it and
	 * clears the field; its cancel button clears the field and cancels the check in the service.
	 */
	private UcDialog mUpdateDialog;

	/**
	 * Created by StartUpgradeTimer after the service connects. Its callback stops it before
	 * checking, so each start leads to one automatic check.
	 */
	public TimerHandler mUpgraderTimer;
	private TextView mTopBarMsgView;

	/**
	 * Parameters of an external call, filled from launch extras in onCreate or from
	 * MSG_EXTERNAL_CALL. checkUrlByUCWebCall rewrites its link in place before a task is made.
	 */
	private UCDLData.ExternalCallUCDL mExternalCallUCDL;

	/**
	 * The most recent "task already exists" dialog from jumpToTask. It is kept so a newer one can
	 * replace it and onResume can show it again if it was hidden.
	 */
	private UcDialog mLastUcDlg;

	/**
	 * Read from preferences by loadSettings. It stays true until initSettings saves the settings
	 * after the first run.
	 */
	private boolean mFirstStart;
	private LayoutInflater mInflater;

	/**
	 * Set in onCreate when the launch intent carries a data URI. onServiceConnected then adds that
	 * link as a task with fromType 5.
	 */
	private boolean mHasExternalURL = false;
	private String mExternalURL = "";
	
	// 由其它程序通过url等附加参数调用时置位
	private boolean mHasExternalCall = false;

	/**
	 * Created lazily and registered with UCDLService once the service connects. It shows speed
	 * updates and top-bar notices.
	 */
	private Handler mTopBarMsghandler = null;

	/**
	 * At most one finish prompt and one network-change prompt are kept. Their buttons null these
	 * fields, and onResume shows again whichever is still pending.
	 */
	private UcDialog mFinishTipDlg = null;
	private UcDialog mNetChangeTipDlg = null;

	/**
	 * While true, the top bar keeps its notice and ignores speed updates. refreshRes and a nonzero
	 * arg1 in MSG_UPDATE_MSG_FOR_TOPBAR set it; arg1 0 and onPause clear it.
	 */
	private boolean mHasOtherMsgOnTopBar = false;

	/**
	 * Held only while on Wi-Fi and tasks report status. It is released when another network is
	 * used, on exit and in onDestroy.
	 */
	WifiManager.WifiLock mWifiLock;

	/**
	 * Asks whether to open the system wireless settings. checkAppUpdate calls it when the
	 * automatic check finds no network.
	 */
	void askCheckNetSetting(String tipMsg) {
		new UcDialog.UcDialogBuilder(this)
				.setMessage(tipMsg)
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								startActivity(intent);
							}
						}).setNegativeButton("否", null).show();
	}

	/**
	 * Starts a TimerHandler whose callback stops the timer before calling checkAppUpdate, so each
	 * call of this method gives one automatic check. It is only called from onServiceConnected,
	 * after mService is set.
	 */
	void StartUpgradeTimer() {
		TimerHandler.TimerCallBack timerCallBack = new TimerHandler.TimerCallBack() {
			@Override
			public void onTimer() {
				mUpgraderTimer.stopTimer();
				checkAppUpdate();
			}
		};

		mUpgraderTimer = new TimerHandler(10, 15 * 1000, timerCallBack);
		mUpgraderTimer.startTimer();
	}

	/**
	 * Turns a horizontal swipe over the given view into a tab change. Every event is first passed
	 * to the touched view so it still scrolls and clicks normally, and the event is then always
	 * reported as handled.
	 */
	public class ListViewOnTouchListener implements View.OnTouchListener {

		private int mPreviousX;
		private int mPreviousY;
		private View mView;

		public ListViewOnTouchListener(View v) {
			mView = v;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			View lv = mView;
			v.onTouchEvent(event);
			// Only the down and up positions matter; the moves in between are ignored.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mPreviousX = (int) event.getX();
				mPreviousY = (int) event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				int offX = (int) event.getX() - mPreviousX;
				int offY = (int) event.getY() - mPreviousY;
				// Example: on a view 480 px wide, a release 150 px right and 60 px down passes
				// both tests (150 > 120 and 150 > 90), so the host slips right. A 100 px swipe
				// fails the width test and nothing happens.
				int absX = Math.abs(offX);
				// 水平滑动距离足够大时切换Tab页
				if (absX > lv.getWidth() / 4
						&& absX > 1.5 * Math.abs(offY)) {
					if (offX > 0) {
						mTabHost.slipToRight();
					} else if (offX < 0) {
						mTabHost.slipToLeft();
					}
				}
			}
			return true;
		}
	}

	/**
	 * Handles MSG_EXTERNAL_CALL on the main thread. A plain string becomes a task with fromType 5.
	 * An ExternalCallUCDL is trimmed, cleaned by checkUrlByUCWebCall and added with its own
	 * cookie, referer and user agent. Either way the downloading tab is shown, even if no task was
	 * added. Objects of any other type are ignored.
	 */
	private void onExternalCallMsg(Object obj) {
		if (obj == null) {
			return;
		}

		if (obj instanceof String) {
			mExternalURL = (String) obj;
			addSimpleTask(5, mExternalURL, null, null, null, null);
			mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOADING);
		} else if (obj instanceof UCDLData.ExternalCallUCDL) {
			mExternalCallUCDL = (UCDLData.ExternalCallUCDL) obj;

			if (mExternalCallUCDL != null
					&& mExternalCallUCDL.mExternalURLorPath != null) {
				mExternalCallUCDL.mExternalURLorPath = mExternalCallUCDL.mExternalURLorPath
						.trim();
			}
			checkUrlByUCWebCall();
			addSimpleTask(mExternalCallUCDL);
			mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOADING);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			UCDLData.e("savedInstanceState is not null...");
		}

		// The window feature and the custom title are set before super.onCreate builds the
		// content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/* 开启程序常驻功能 */
		setPersistent(true);

		int titleBarHeight = (int) getResources().getDimension(
				R.dimen.TitleBar_Height);

		setCustomTitle(R.layout.app_title_bar, -1, titleBarHeight);

		super.onCreate(savedInstanceState);

		// 设置堆内存的目标利用率
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);

		// 设置本窗口只能为竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// 初始化程序设置选项(从文件中读取或第一次运行时创建)
		initSettings();

		// 读取程序启动时传递的参数
		Intent intent = getIntent();
		int flag = intent.getFlags();
		// A launch from the recent-tasks list brings back the old intent. Skipping it here keeps
		// an old link from being added a second time.
		if ((flag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			mExternalURL = intent.getDataString();
			String tmp = intent.getStringExtra("url");

			mHasExternalURL = false;
			mHasExternalCall = false;

			// The data URI wins over the url extra. Only the extra path carries cookie, referer
			// and user agent, and it is tagged with fromType 4.
			if (!TextUtils.isEmpty(mExternalURL)) {
				mHasExternalURL = true;
			} else if (!TextUtils.isEmpty(tmp)) {
				mHasExternalCall = true;
				mExternalCallUCDL = new UCDLData.ExternalCallUCDL();
				mExternalCallUCDL.mFromType = 4;
				mExternalCallUCDL.mExternalURLorPath = intent
						.getStringExtra("url");
				mExternalCallUCDL.mExternalCookie = intent
						.getStringExtra("cookie");
				mExternalCallUCDL.mExternalReferer = intent
						.getStringExtra("ref");
				mExternalCallUCDL.mExternalUa = intent.getStringExtra("ua");

				checkUrlByUCWebCall();
			}
		}

		// 创建历史记录管理器
		mHistoryManager = new HistoryManager(this);

		// 为各扩展窗口建立初始环境
		MainActivity.mActivity = this;
		// Set before binding so that other pages and the service callbacks can reach this
		// instance. onDestroy clears both.
		mUCWebInvoker = this;


		// 绑定后台服务
		Intent it = new Intent(getBaseContext(), UCDLService.class);
		// Binding gives mConnection a direct service reference. Starting the service as well keeps
		// it running after onDestroy unbinds, until exitApplication stops it.
		boolean ret = bindService(it, mConnection, Context.BIND_AUTO_CREATE);
		UCDLData.i(" bindService ret : " + ret);
		startService(it);
		
		// 初始化布局填充器
		mInflater = LayoutInflater.from(this);

		// The wrappers are created before the tab host so they can be handed over as tab contents.
		mDownloadedViewWrapper = new DownloadedViewWrapper(this);
		mDownloadingViewWrapper = new DownloadingViewWrapper(this);
		mResourcesViewWrapper = new ResourcesViewWrapper(this);
		mSearchResultWrapper = new SearchResultViewWrapper(this);

		// 创建TabHost并分别设置已下载、正下载、精品栏等TAB项
		mTabHost = getTabHost();
		mTabHost.setSlipSupport(true);
		mTabHost.addTab(mTabHost
				.newTabSpec(TAB_TAG_DOWNLOADED)
				.setIndicator(TAB_TAG_DOWNLOADED)
				.setContent(mDownloadedViewWrapper));
		mTabHost.addTab(mTabHost
				.newTabSpec(TAB_TAG_DOWNLOADING)
				.setIndicator(TAB_TAG_DOWNLOADING)
				.setContent(mDownloadingViewWrapper));
		mTabHost.addTab(mTabHost
				.newTabSpec(TAB_TAG_RESOURCES)
				.setIndicator(TAB_TAG_RESOURCES)
				.setContent(mResourcesViewWrapper));

		// 设置页面切换时的动作(隐藏输入法以及更改菜单项的显示否)
		mTabHost.setOnTabChangedListener(new UcTabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Each tab switch hides the soft keyboard and swaps menu items: the resources tab
				// shows refresh and hides new task, and the other tabs do the reverse.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView()
						.getApplicationWindowToken(), 0);

				if (tabId.equals(TAB_TAG_RESOURCES)
						&& mMainMenuBuilder != null) {
					mMainMenuBuilder.setMenuItemVisible(ID_MENU_REFRESH_RES, true, false);
					mMainMenuBuilder.setMenuItemVisible(ID_MENU_NEW_TASK, false, true);

					mResourcesViewWrapper.changeShowHotKeys();
				} else if (mMainMenuBuilder != null) {
					mMainMenuBuilder.setMenuItemVisible(ID_MENU_REFRESH_RES, false, false);
					mMainMenuBuilder.setMenuItemVisible(ID_MENU_NEW_TASK, true, true);
				}

				// Entering the downloaded tab refreshes its status bar; entering the downloading
				// tab keeps the selected task.
				if (tabId.equals(TAB_TAG_DOWNLOADED)) {
					mDownloadedViewWrapper.refreshStatusBarInfo();
				} else if (tabId.equals(TAB_TAG_DOWNLOADING)) {
					mDownloadingViewWrapper.keepSelectTask();
				}
			}
		});

		initMenu();

		// The title-bar icons mirror menu items: new task opens the input dialog, menu toggles the
		// pop-up, and search opens the search page.
		ImageView newTask = (ImageView) findViewById(R.id.menu_new_task);
		ImageView menu = (ImageView) findViewById(R.id.menu_menu);
		ImageView search = (ImageView) findViewById(R.id.menu_search);

		newTask.setOnClickListener(mOnNewTaskIconClick);
		menu.setOnClickListener(mOnMenuIconClick);
		search.setOnClickListener(mOnSearchIconClick);

		// Adds the search tab again if the saved state says it existed. All other tab state is
		// rebuilt from scratch.
		if (savedInstanceState != null) {
			UCDLData.w("savedInstanceState is not null");
			boolean hasSearch = savedInstanceState.getBoolean(
					"has_search_tab", false);

			if (hasSearch) {
				mTabHost.addTab(mTabHost
						.newTabSpec(TAB_TAG_SEARCH)
						.setIndicator(TAB_TAG_SEARCH)
						.setContent(mSearchResultWrapper));
			}
		}

		// 初始化相关数据及检查操作
		UCDLData.init(this);

		// mApnID is read after UCDLData.init. Wi-Fi gets the higher float-window speed setting.
		if (UCDLData.mApnID == NetUtils.APN_WIFI) {
			FloatWindow.setMaxSpeed(200);
		} else {
			FloatWindow.setMaxSpeed(20);
		}

		mTopBarMsgView = (TextView) findViewById(R.id.top_bar_msg);
	}

	private View.OnClickListener mOnNewTaskIconClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainActivity.this.onNewTask();
		}
	};

	private View.OnClickListener mOnMenuIconClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleMenuShowHide();
		}
	};

	private View.OnClickListener mOnSearchIconClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mResourcesViewWrapper.startSearchActivity();
		}
	};

	/**
	 * Builds the pop-up menu inside R.id.main_menu and hides it. A touch-down on the frame outside
	 * the list hides the menu, because the frame consumes that event. Items and sub-items are
	 * keyed by the ID_MENU constants, and clicks come back through onMenuItemClilcked.
	 */
	private void initMenu() {
		mMenuFrame = (RelativeLayout) findViewById(R.id.main_menu);

		mMenuFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mMenuFrame.setVisibility(View.GONE);

					handled = true;
				}

				return handled;
			}
		});

		mMainMenuBuilder = new UcMenuBuilder(this);
		mMainMenuBuilder.setBackgroundRes(R.drawable.main_menu_bg);
		mMainMenuBuilder.setSelectorRes(R.drawable.menu_selector);
		mMainMenuBuilder.setOnMenuItemClickListener(this);
		mMainMenuBuilder.addMenuItem(ID_MENU_NEW_TASK, "新建任务",
				R.drawable.menu_icon_newtask);
		mMainMenuBuilder.addMenuItem(ID_MENU_REFRESH_RES, "刷新资源",
				R.drawable.menu_icon_refresh_res);
		mMainMenuBuilder.addMenuItem(ID_MENU_SETTING, "高级设置",
				R.drawable.menu_icon_settings);
		mMainMenuBuilder.addMenuItem(ID_MENU_FILE_MANAGER, "文件管理",
				R.drawable.menu_icon_file_manager);
		mMainMenuBuilder.addMenuItem(ID_MENU_CLEAR_HISTORY, "清空历史",
				R.drawable.menu_icon_clear_history);
		mMainMenuBuilder.addMenuItem(ID_MENU_HELP, "帮助",
				R.drawable.menu_icon_help);
		mMainMenuBuilder.addMenuItem(ID_MENU_QUIT, "退出",
				R.drawable.menu_icon_quit);

		mMainMenuBuilder.addSubMenuItem(ID_MENU_NEW_TASK,
				ID_MENU_INPUT_ADDR, "自输网址",
				R.drawable.menu_icon_input_addr);
		mMainMenuBuilder.addSubMenuItem(ID_MENU_NEW_TASK,
				ID_MENU_OPEN_BTSEED, "打开种子",
				R.drawable.menu_icon_open_btseed);
		mMainMenuBuilder.addSubMenuItem(ID_MENU_NEW_TASK,
				ID_MENU_SEARCH_RES, "搜索资源",
				R.drawable.menu_icon_search);

		mMainMenuBuilder.addSubMenuItem(ID_MENU_HELP,
				ID_MENU_HELP_USAGE, "使用说明",
				R.drawable.menu_icon_help_usage);
		mMainMenuBuilder.addSubMenuItem(ID_MENU_HELP,
				ID_MENU_HELP_UPDATE, "检查更新",
				R.drawable.menu_icon_help_update);
		mMainMenuBuilder.addSubMenuItem(ID_MENU_HELP,
				ID_MENU_HELP_FEEDBACK, "意见反馈",
				R.drawable.menu_icon_help_feedback);
		mMainMenuBuilder.addSubMenuItem(ID_MENU_HELP,
				ID_MENU_HELP_FURTHER, "推荐好友",
				R.drawable.menu_icon_help_further);
		mMainMenuBuilder.addSubMenuItem(ID_MENU_HELP,
				ID_MENU_HELP_ABOUT, "关于",
				R.drawable.menu_icon_help_about);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mMainMenuListView = mMainMenuBuilder.getListView();
		mMenuFrame.addView(mMainMenuListView, lp);

		mMenuFrame.setVisibility(View.GONE);
	}

	/**
	 * Shows or hides the frame and the list together. resetMenu is called before each show, and
	 * focus moves to the frame so key events arrive while the menu is open.
	 */
	private void toggleMenuShowHide() {
		if (mMenuFrame.isShown()) {
			mMenuFrame.setVisibility(View.GONE);
			mMainMenuListView.setVisibility(View.GONE);
		} else {
			mMainMenuBuilder.resetMenu();

			mMenuFrame.setVisibility(View.VISIBLE);
			mMainMenuListView.setVisibility(View.VISIBLE);
			mMenuFrame.requestFocus();
		}
	}

	/**
	 * While the menu is open, Back closes it and other keys go to the list first. Otherwise Back
	 * sends the whole task to the background instead of finishing, so the activity and its bound
	 * service keep running.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mMenuFrame.isShown()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				toggleMenuShowHide();

				return true;
			} else {
				AbsListView lv = mMainMenuBuilder.getListView();

				boolean consumed = lv.onKeyDown(keyCode, event);
				if (consumed) {
					return true;
				}
			}
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(false);

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The Menu key toggles the pop-up on key-up. If the open menu list consumes the key-up, the
	 * toggle is skipped.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mMenuFrame.isShown()) {
			AbsListView lv = mMainMenuBuilder.getListView();

			boolean consumed = lv.onKeyUp(keyCode, event);
			if (consumed) {
				return true;
			}
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleMenuShowHide();
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Every click first hides the menu frame, then dispatches by id.
	 */
	@Override
	public void onMenuItemClilcked(int id) {
		mMenuFrame.setVisibility(View.GONE);

		switch (id) {
		case ID_MENU_INPUT_ADDR: {
			onNewTask();
			break;
		}

		case ID_MENU_OPEN_BTSEED: {
			onMenuItemOpenBTSeed();
			break;
		}

		case ID_MENU_REFRESH_RES: {
			refreshRes(1);
			break;
		}

		case ID_MENU_SETTING: {
			Intent it = new Intent(this, SettingActivity.class);

			startActivityForResult(it, REQUEST_CODE_SETTING);
			break;
		}

		case ID_MENU_CLEAR_HISTORY: {
			onMenuItemClearHistory();
			break;
		}

		case ID_MENU_SEARCH_RES: {
			mResourcesViewWrapper.startSearchActivity();
			break;
		}

		case ID_MENU_FILE_MANAGER: {
			openFileManager();
			break;
		}

		case ID_MENU_QUIT: {
			exitApplication(false);
			break;
		}

		case ID_MENU_HELP_USAGE: {
			Intent it = new Intent(this, HelpAboutActivity.class);

			startActivity(it);
			break;
		}

		case ID_MENU_HELP_FEEDBACK: {
			// The user agent is URL-encoded for the query string. If encoding fails or gives null,
			// the value becomes empty, and the URL ends in &ucdlua= with no value.
			String uaEncode = "";
			try {
				uaEncode = URLEncoder.encode(UCDLData.mUserAgent, "utf-8");
			} catch (UnsupportedEncodingException e) {

			}

			if (uaEncode == null) {
				uaEncode = "";
			}

			String url = getString(R.string.feedback_url)
					+ "?ucdlver=" + UCDLData.CLIENT_VER + "&ucdlpfid="
					+ UCDLData.CLIENT_PFID + "&ucdlua=" + uaEncode;

			openURL(url);

			break;
		}

		case ID_MENU_HELP_FURTHER: {
			onMenuItemFurther();
			break;
		}

		case ID_MENU_HELP_UPDATE: {
			onMenuItemUpdate();
		
			break;
		}
		
		case ID_MENU_HELP_ABOUT: {
			Intent it = new Intent(this, HelpAboutActivity.class);
			it.putExtra("SHOWABOUT", true);
			startActivity(it);

			break;
		}

		case ID_MENU_NEW_TASK:
		default:
			break;
		}
	}

	/**
	 * Opens the messaging app with a prefilled recommendation text, using an ACTION_VIEW intent
	 * with the type vnd.android-dir/mms-sms.
	 */
	private void onMenuItemFurther() {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", getString(R.string.recommend_to_friend));
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}

	/**
	 * Version check started by the user. The dialog stays until MSG_GET_UPGRADE_INFO arrives or
	 * Cancel is pressed. The last-check time is stamped before the request, so checkAppUpdate's
	 * interval counts this check too.
	 */
	private void onMenuItemUpdate() {
		mUpdateDialog = new UcDialog.UcDialogBuilder(this)
				.setTitle(R.string.str_checking_version)
				.setNegativeButton(R.string.dialog_btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mUpdateDialog = null;
								if (mService != null) {
									mService.cancelCheckUpgrade();
								}
							}
						}).show();

		if (mService != null) {
			UCDLData.mCheckUpradeLastTime = System.currentTimeMillis();
			mService.checkAppUpgrade(UpgradeHandler.UPD_BY_USER, UpgradeHandler.TARGET_UCDL, UCDLMessager.MSG_GET_UPGRADE_INFO);
		}
	}

	/**
	 * Asks before clearing; the resources wrapper does the clearing.
	 */
	private void onMenuItemClearHistory() {
		new UcDialog.UcDialogBuilder(this)
				.setTitle(R.string.query_clear_history)
				.setPositiveButton(R.string.dialog_btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mResourcesViewWrapper.clearHistory();
							}
						}).setNegativeButton(R.string.dialog_btn_cancel, null)
				.show();
	}

	private void openFileManager() {
		Intent it = new Intent(this, FileManagerActivity.class);

		startActivity(it);
	}

	/**
	 * Opens the file browser limited to torrent files, starting in the folder remembered from the
	 * last torrent that was opened.
	 */
	public void onMenuItemOpenBTSeed() {
		Intent it = new Intent(this, FileManagerActivity.class);

		it.putExtra("OPEN_FILE_TYPE", "torrent");
		it.putExtra("OPEN_DIR",
				UCDLData.mLastOpenBTFilePath);

		startActivity(it);
	}

	/**
	 * With bWithQuery false it releases the Wi-Fi lock, finishes, saves catalogs through the
	 * service and stops the service; onDestroy later unbinds. The service is still used after
	 * finish because finish only schedules the destruction.
	 */
	private void exitApplication(boolean bWithQuery) {
		if (!bWithQuery) {
			if (mWifiLock != null) {
				mWifiLock.release();
				mWifiLock = null;
			}

			finish();

			if (mService != null) {
				mService.saveCatalogs();
			}

			stopService(new Intent(getBaseContext(), UCDLService.class));

			return;
		}
	}

	/**
	 * Only RESULT_OK results are handled. A search result also calls doSettingChange, which
	 * reloads preferences and rebalances the running tasks.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SEARCH:
				onSearchActivityResult(data);
				doSettingChange();
				break;

			case REQUEST_CODE_RES_DETAIL:
				onResDetailActivityResult(data);
				break;

			case REQUEST_CODE_OPEN_BTSEED:
				onOpenBTSeedActivityResult(data);
				break;

			case REQUEST_CODE_OPEN_UCDLLINK_FILE:
				break;

			case REQUEST_CODE_SEARCH_RESULT_DETAIL: {
				// The detail page returns the chosen record index. A missing index comes back as
				// -1 and is ignored.
				int position = data.getIntExtra("POSITION", -1);

				if (position >= 0) {
					mSearchResultWrapper.dealRecAtPosition(position);
				}

				break;
			}
			case REQUEST_CODE_SETTING: {
				doSettingChange();
				break;
			}
			}
		}
	}

	private void onOpenBTSeedActivityResult(Intent data) {
		mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOADING);
	}

	/**
	 * Uses the resource the wrapper stored as selected, not the returned intent. Web resources
	 * open in the browser; all others become download tasks.
	 */
	private void onResDetailActivityResult(Intent data) {
		UcdlSyncHandler.ResourceInfo ri = mResourcesViewWrapper.mSelectedRes;

		if (ri.isWebRes()) {
			this.openURL(ri.mURL);
		} else {
			this.addNewTaskFromResourceInfo(ri);
		}
	}

	/**
	 * Shows the new-task dialog: save folder, storage usage, URL and file-name fields. The URL is
	 * prefilled from the clipboard when it has a usable protocol, and a text watcher keeps the
	 * file name derived from the URL. The OK handler validates the input and leaves the dialog
	 * open on errors.
	 */
	private void onNewTask() {
		View view = mInflater.inflate(R.layout.new_task_view_layout, null);
		
		TextView savepath = (TextView)view.findViewById(R.id.savepath);
		savepath.setText("存储目录：" + UCDLData.mSavePath);
		
		TextView spaceinfo = (TextView)view.findViewById(R.id.spaceinfo);
		// Used space is total minus free. For example, 8 GB total and 3 GB free shows 5 GB used.
		long free = CommonUtils.getSpace(UCDLData.STORAGE_EXTERNAL, CommonUtils.QUERY_LEFT);
		long total = CommonUtils.getSpace(UCDLData.STORAGE_EXTERNAL, CommonUtils.QUERY_TOTAL);
		
		String tmp = "存储详情：已用" + CommonUtils.getSizeString(total - free) + " 剩余" + CommonUtils.getSizeString(free);
		spaceinfo.setText(tmp);
		
		final EditText et = (EditText) view
				.findViewById(R.id.new_task_url);
		final EditText etFileName = (EditText) view
				.findViewById(R.id.filename);

		et.setSelectAllOnFocus(true);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String url = et.getText().toString();
				
				int protocolType = NetUtils.getProtocolType(url);
				
				// Types -1 and 1 clear the name. So do domain-only or invalid type-0 URLs, and any
				// text of 12 characters or fewer.
				if (protocolType == -1 || protocolType == 1) {
					etFileName.setText("");
					
					return;
				}

				if (protocolType == 0) {
					if (NetUtils.isDomainAddr(url)) {
						etFileName.setText("");
						
						return;
					} else if (!NetUtils.isValidHttpUrl(url)) {
						etFileName.setText("");
						
						return;
				    }
				}
				
				if (url.length() <= 12) {
					etFileName.setText("");
					
					return;
				}
				
				String fileName = NetUtils.getFileNameFromUrl(protocolType, url, -1);
				if (fileName!= null) {
					etFileName.setText(fileName);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		// Focusing the URL selects all of it, so a paste replaces it. Losing focus collapses the
		// selection.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String sTmp = et.getText().toString();
					if (sTmp != null && sTmp.length() > 0) {
						et.setSelection(0, sTmp.length());
					}
				} else {
					et.setSelection(0, 0);
				}
			}
		});

		etFileName.setSelected(false);

		// Focus selects only the base name. For movie.mp4 the range is 0..5 and the extension is
		// left out; a name without a dot is selected whole.
		etFileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String sTmp = etFileName.getText().toString();
					if (sTmp != null && sTmp.length() > 0) {
						int pos = sTmp.lastIndexOf('.');
						if (pos < 0) {
							pos = sTmp.length();
						}
						etFileName.setSelection(0, pos);
					}
				} else {
					etFileName.setSelection(0, 0);
				}
			}
		});

		String text = null;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence charSequence = clipboard.getText();

		if (charSequence != null) {
			text = charSequence.toString();
			if (text != null) {
				text = text.replace("\n", "").trim();
			}
		}

		int protocolType = NetUtils.getProtocolType(text);

		if (protocolType == -1 || protocolType == 1) {
			et.setText("http://");
		} else {
			et.setText(text);

			String fileName = NetUtils.getFileNameFromUrl(protocolType,
					text, -1);
			if (fileName != null) {
				etFileName.setText(fileName);
			}
		}

		// The width is the screen width minus 16 px. Auto-dismiss is off, so every successful path
		// below dismisses the dialog itself.
		new UcDialog.UcDialogBuilder(this)
				.setView(view)
				.setSize(UCDLData.SCREEN_WIDTH - 16, -1)
				.setAutoDismissByPositive(false)
				.setPositiveButton(R.string.dialog_btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										et.getWindowToken(), 0);

								String url = et.getText()
										.toString()
										.replace("\n", "").trim();
								if (url != null && url.length() > 0) {
									int protocotype = NetUtils
											.getProtocolType(url);
									// Text with no recognized protocol but a dot inside it is
									// treated as a web address and offered to the browser. For
									// example, abc.com (dot at 3) is offered, while .com or abc.
									// are rejected.
									if (protocotype == -1) {
										int pos = url.indexOf(".");
										if (pos > 0
												&& pos < url
														.length() - 1) {
											if (dialog != null) {
												dialog.dismiss();
											}
											whetherCallBrowser(url);
										} else {
											Toast.makeText(
													MainActivity.this,
													" 您输入的下载地址无效 ",
													Toast.LENGTH_SHORT)
													.show();
											et.requestFocus();
											et.selectAll();
										}
									} else {
										// A type-0 link that is only a domain is offered to the
										// browser instead of being downloaded.
										if (protocotype == 0) {
											if (NetUtils
													.isDomainAddr(url)) {
												if (dialog != null) {
													dialog.dismiss();
												}

												whetherCallBrowser(url);
												return;
											} else if (!NetUtils
													.isValidHttpUrl(url)) {
												Toast.makeText(
														MainActivity.this,
														" 您输入的下载地址无效 ",
														Toast.LENGTH_LONG)
														.show();
												et.requestFocus();
												et.selectAll();
												return;
											}
										}

										// Any remaining link of 12 characters or fewer is
										// rejected, matching the check in addSimpleTask.
										if (url.length() <= 12) {
											Toast.makeText(
													MainActivity.this,
													" 您输入的下载地址无效 ",
													Toast.LENGTH_LONG)
													.show();
											et.requestFocus();
											et.selectAll();

										} else {
											// Types 2 and 6 are unwrapped through NetUtils only to
											// check them. The wrapped link is what gets added.
											if (protocotype == 2
													|| protocotype == 6) {
												String tmpUrl = null;

												if (protocotype == 2) {
													tmpUrl = NetUtils
															.getUrlFromThunder(url);
												} else {
													tmpUrl = NetUtils
															.getUrlFromFlashGet(
																	url,
																	false);
												}

												if (TextUtils
														.isEmpty(tmpUrl)) {
													Toast.makeText(
															MainActivity.this,
															" 您输入的下载地址无效 ",
															Toast.LENGTH_LONG)
															.show();
													et.requestFocus();
													et.selectAll();

													return;
												}
											}

											String fileName = etFileName
													.getText()
													.toString()
													.trim();
											if (fileName != null
													&& fileName.length() > 0) {
												if (dialog != null) {
													dialog.dismiss();
												}

												// fromType 3 marks dialog input. addSimpleTask adds
												// it without the pre-start prompt and flags a name
												// the user changed.
												boolean result = addSimpleTask(
														3,
														url, fileName,
														null, null, null);
												if (result) {
													// 切换显示正下载Tab页
													mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOADING);
												}
											} else {
												Toast.makeText(
														MainActivity.this,
														"请输入保存文件名",
														Toast.LENGTH_SHORT)
														.show();
												etFileName
														.requestFocus();
											}
										}
									}
								} else {
									Toast.makeText(MainActivity.this,
											"请输入下载地址",
											Toast.LENGTH_SHORT).show();
									et.requestFocus();
								}
							}
						})
				.setNegativeButton(R.string.dialog_btn_cancel, null)
				.show();
	}

	/**
	 * Builds a task from a resource entry. The file name is the title plus the format,
	 * mRefererType is 2, and the catalog is kept. If a task for the same link exists and is not a
	 * ucdllink file, it is offered through jumpToTask instead of being added again.
	 */
	public void addNewTaskFromResourceInfo(UcdlSyncHandler.ResourceInfo ri) {
		if (ri == null) {
			Toast.makeText(this, "无效的资源", 1000).show();
			return;
		}

		if (!CommonUtils.IsExternalAvailable()) {
			Toast.makeText(this, "没有存储卡，无法添加下载任务",
					Toast.LENGTH_LONG).show();
			return;
		}

		int protocolType = NetUtils.getProtocolType(ri.mURL);

		if (protocolType == -1) {
			Toast.makeText(this,
					"输入的下载地址无效或不支持的下载协议", 1000).show();
		} else {
			DownloadTask dt = mService
					.findTask(protocolType, ri.mURL);
			if (dt != null
					&& (TextUtils
							.isEmpty(dt.mFileFormat) || !dt.mFileFormat
						.equalsIgnoreCase("ucdllink"))) {
				jumpToTask(dt);
			} else {
				DownloadTask dt1 = new DownloadTask(ri.mURL);
				dt1.mFileTitle = new String(ri.mTitle);
				dt1.mFileName = ri.mTitle + "." + ri.mFormat;
				dt1.mFileLen = ri.mSize;
				dt1.mRefererType = 2;
				dt1.mFileFormat = new String(ri.mFormat);
				if (ri.mDesc != null) {
					dt1.mFileDesc = new String(ri.mDesc);
				}
				dt1.mCatalog = ri.mCatalog;

				// mProtocolType is read from the newly built task. For types 2 and 6, mDLType is
				// set to 0.
				if (dt1.mProtocolType == 2
						|| dt1.mProtocolType == 6) {
					dt1.mDLType = 0;
				}

				// When the prompt setting is on, whetherTipBeforeStart lets the user edit the name
				// and folder before the task is added.
				if (UCDLData.mTipBeforeStartFlag) {
					whetherTipBeforeStart(dt1);
				} else {
					mService.addDownloadTask(dt1);

					Toast.makeText(this, getString(R.string.addtask_ok),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Same flow as addNewTaskFromResourceInfo, but for search records and with mRefererType 1. The
	 * search catalog id is stored on a new task, and is also written onto an existing task before
	 * jumping to it. A null record does nothing.
	 */
	public void addNewTaskFromSerachInfo(UcdlSearchHandler.SearchRec rec, int cid) {
		if (rec != null) {
			int protocolType = NetUtils.getProtocolType(rec.mUrl);
			if (protocolType == -1) {
				Toast.makeText(this,
						"输入的下载地址无效或不支持的下载协议", Toast.LENGTH_LONG).show();
			} else {
				DownloadTask dt = mService
						.findTask(protocolType, rec.mUrl);
				if (dt != null
						&& (TextUtils
								.isEmpty(dt.mFileFormat) || !dt.mFileFormat
								.equalsIgnoreCase("ucdllink"))) {
					dt.mSearchCatalogID = cid;
					jumpToTask(dt);
				} else {
					DownloadTask dt1 = new DownloadTask(rec.mUrl);
					dt1.mFileTitle = new String(rec.mTitle);
					// Without a format, the title alone is the file name and mFileFormat stays
					// unset.
					if (!TextUtils
							.isEmpty(rec.mFormat)) {
						dt1.mFileName = rec.mTitle + "." + rec.mFormat;
						dt1.mFileFormat = rec.mFormat;
					} else {
						dt1.mFileName = rec.mTitle;
					}

					dt1.mFileLen = rec.mSize;
					dt1.mRefererType = 1;
					dt1.mSearchCatalogID = cid;

					if (UCDLData.mTipBeforeStartFlag) {
						whetherTipBeforeStart(dt1);
					} else {
						mService.addDownloadTask(dt1);

						Toast.makeText(this,
								getString(R.string.addtask_ok), Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}
	}

	/**
	 * Passes the chosen catalog, keyword and word type (0 if missing) to the resources wrapper,
	 * which starts the search.
	 */
	private void onSearchActivityResult(Intent data) {
		String cata = data.getStringExtra("CATALOG");
		String key = data.getStringExtra("KEY");
		int wordType = data.getIntExtra("WORDTYPE", 0);

		mResourcesViewWrapper.setCurrentSearchCatalog(cata);
		mResourcesViewWrapper.startSearch(cata, key, wordType);
	}

	/**
	 * The search tab is created on first use. setCurrentTabByTag returns false while the tab is
	 * missing, so the tab is added and then selected.
	 */
	public void SelectSearchResultView() {
		UcTabHost tabHost = this.getTabHost();

		if (!tabHost.setCurrentTabByTag(TAB_TAG_SEARCH)) {
			tabHost.addTab(tabHost
					.newTabSpec(TAB_TAG_SEARCH)
					.setIndicator(TAB_TAG_SEARCH)
					.setContent(mSearchResultWrapper));
			tabHost.setCurrentTabByTag(TAB_TAG_SEARCH);
		}
	}

	/**
	 * The request id is the current time cast to int, which keeps its low 32 bits. The wrapper is
	 * told the search has begun right after the service call.
	 */
	public void doSearch(String cata, int cid, int engine, String key,
			int wordType, int pageSize) {
		int pid = (int) System.currentTimeMillis();

		mService.doSearch(pid, cid, engine, key, wordType, pageSize);
		mSearchResultWrapper.onSearching(cata, key);
	}

	public void requestSearchResultAtPage(int page) {
		int pid = (int) System.currentTimeMillis();
		mService.requestSearchResultAtPage(pid, page);
	}

	public void cancelSearch() {
		mService.cancelSerarch();
	}

	public void requestSearchCatalog() {
		mService.requestSearchCatalog();
	}

	public void requestResourceSync(final int mode) {
		mService.requestResourceSync(mode);
	}

	public void getCatalogs() {
		mService.getCatalogs();
	}

	public void setMenuBarSearchMenuEnabled(boolean enable) {

	}

	/**
	 * Clears the static references so other pages stop calling into this instance. Then it saves
	 * settings, unbinds the service connection and releases the Wi-Fi lock if it is still held.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		MainActivity.mActivity = null;
		mUCWebInvoker = null;

		saveSettings();
		unbindService(mConnection);
		UCDLData.uninitBluetooth();
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
	}

	/**
	 * On the first run, saves the settings once so the stored mFirstStart becomes false. It also
	 * offers a home-screen shortcut, unless Build.MODEL contains one particular model string.
	 */
	private void initSettings() {
		loadSettings();

		if (mFirstStart) {
			mFirstStart = false;

			saveSettings();

			String tmp = Build.MODEL;
			if (tmp != null) {
				int pos = tmp.indexOf("meizu_m9");
				if (pos < 0) {
					whetherAddShortCut();
				}
			} else {
				whetherAddShortCut();
			}
		}
	}

	/**
	 * Reloads settings and rebalances running tasks against a limit that may have changed.
	 * Example: 5 running with a new limit of 3 sets 2 tasks back to waiting; 1 running with a
	 * limit of 3 starts 2 waiting tasks.
	 */
	private void doSettingChange() {
		loadSettings();

		if (DownloadTask.mCurTaskNum > DownloadTask.mMaxRunningTask
				&& mService != null) {
			int needWaitingTaskNum = DownloadTask.mCurTaskNum - DownloadTask.mMaxRunningTask;

			mService.getDownloadingManager().setLastRunningTaskWaiting(
					needWaitingTaskNum);
		} else if (DownloadTask.mCurTaskNum < DownloadTask.mMaxRunningTask
				&& mService != null) {
			int needStartWaitingTaskNum = DownloadTask.mMaxRunningTask
					- DownloadTask.mCurTaskNum;

			mService.getDownloadingManager().startWaitingTask(
					needStartWaitingTaskNum);
		}
	}

	/**
	 * Copies preferences into the static fields. On the first run only mFirstStart is read, so
	 * every other field keeps its in-memory value, and initSettings then saves those values.
	 */
	private void loadSettings() {
		SharedPreferences pref = getSharedPreferences(
				UcPreference.PREFERENCE_NAME, MODE_PRIVATE);

		mFirstStart = pref.getBoolean(
				getString(R.string.setting_key_first_start), true);

		if (!mFirstStart) {
			// Defaults for missing keys: /sdcard/ucdlfiles, 5 retries, a 7-day upgrade interval
			// (stored values of 0 or less also become 7), 5 running tasks and block size 300.
			UCDLData.mSavePath = pref.getString(
					getString(R.string.setting_key_save_path),
					"/sdcard/ucdlfiles");
			UCDLData.mErrRetry_Common = pref.getInt(
					getString(R.string.setting_key_retry_times), 5);
			UCDLData.mResourceUpdateType = pref.getInt(
					getString(R.string.setting_key_res_refresh_frequency),
					0);
			UCDLData.mResUpdateDefaultInterval = pref.getLong(
					getString(R.string.setting_key_res_sync_default_interval),
					UCDLData.SECONDS_1_DAY);
			UCDLData.mLastResUpdateTick = pref.getLong(
					getString(R.string.setting_key_res_sync_lasttime), 0);
			UCDLData.mFinishTipType = pref.getInt(
					getString(R.string.setting_key_finish_prompt), 0);
			UCDLData.mFinishOpenTip = pref.getBoolean(
					getString(R.string.setting_key_finish_open_tip), true);
			UCDLData.mAppUpradeType = pref
					.getInt(getString(R.string.setting_key_upgrade_tpye),
							0);
			UCDLData.mCheckUpradeFailCount = pref.getInt(
					getString(R.string.setting_key_check_upgrade_fail_count), 0);
			UCDLData.mAppAutoUpgradeInterVal = pref
					.getInt(getString(R.string.setting_key_upgrade_auto_interval),
							7);
			if (UCDLData.mAppAutoUpgradeInterVal <= 0) {
				UCDLData.mAppAutoUpgradeInterVal = 7;
			}
			UCDLData.mCheckUpradeLastTime = pref
					.getLong(getString(R.string.setting_key_upgrade_lasttime),
							0);

			UCDLData.mTipBeforeStartFlag = pref.getBoolean(
					getString(R.string.setting_key_prompt_before_download),
					false);

			UCDLData.mDelTaskFileFlag = pref.getBoolean(
					getString(R.string.setting_key_delete_taskfile_flag),
					false);

			UCDLData.UCDL_UPGRADE_SERVER_URL = pref
					.getString(
							getString(R.string.setting_key_upgrade_server_url),
							null);

			UCDLData.mUpradeUrl = pref.getString(
					getString(R.string.setting_key_upgrade_url),
					null);

			UCDLData.mShowFloatWindow = pref.getBoolean(
					getString(R.string.setting_key_show_floatwindow),
					false);

			// The float-window position is loaded straight into FloatWindow.mLP, the shared layout
			// parameters.
			FloatWindow.mLP.x = pref.getInt(
					getString(R.string.setting_key_floatwindow_x), 0);
			FloatWindow.mLP.y = pref.getInt(
					getString(R.string.setting_key_floatwindow_y), 0);

			UCDLData.mLastOpenBTFilePath = pref
					.getString(
							getString(R.string.setting_key_last_btfile_path),
							null);

			UCDLData.mFileManagerShowType = pref.getInt(
					getString(R.string.setting_key_filemanager_showtype),
					0);

			DownloadTask.mMaxRunningTask = pref.getInt(
					getString(R.string.setting_key_max_task_num), 5);

			DownloadingManager.mBlockSize = pref.getInt(
					getString(R.string.setting_key_block_size), 300);
		}
	}

	/**
	 * Writes back every key that loadSettings reads, so keep both methods in step when adding a
	 * setting. commit writes synchronously, so the values are stored when this returns.
	 */
	private void saveSettings() {
		SharedPreferences pref = getSharedPreferences(
				UcPreference.PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(getString(R.string.setting_key_first_start),
				mFirstStart);
		editor.putString(getString(R.string.setting_key_save_path),
				UCDLData.mSavePath);
		editor.putInt(
				getString(R.string.setting_key_retry_times),
				UCDLData.mErrRetry_Common);
		editor.putInt(
				getString(R.string.setting_key_res_refresh_frequency),
				UCDLData.mResourceUpdateType);
		editor.putLong(
				getString(R.string.setting_key_res_sync_default_interval),
				UCDLData.mResUpdateDefaultInterval);
		editor.putLong(
				getString(R.string.setting_key_res_sync_lasttime),
				UCDLData.mLastResUpdateTick);
		editor.putBoolean(
				getString(R.string.setting_key_show_floatwindow),
				UCDLData.mShowFloatWindow);
		editor.putInt(getString(R.string.setting_key_floatwindow_x),
				FloatWindow.mLP.x);
		editor.putInt(getString(R.string.setting_key_floatwindow_y),
				FloatWindow.mLP.y);
		editor.putInt(getString(R.string.setting_key_finish_prompt),
				UCDLData.mFinishTipType);
		editor.putBoolean(
				getString(R.string.setting_key_finish_open_tip),
				UCDLData.mFinishOpenTip);
		editor.putInt(getString(R.string.setting_key_upgrade_tpye),
				UCDLData.mAppUpradeType);
		editor.putInt(
				getString(R.string.setting_key_check_upgrade_fail_count),
				UCDLData.mCheckUpradeFailCount);
		editor.putInt(
				getString(R.string.setting_key_upgrade_auto_interval),
				UCDLData.mAppAutoUpgradeInterVal);
		editor.putLong(getString(R.string.setting_key_upgrade_lasttime),
				UCDLData.mCheckUpradeLastTime);
		editor.putBoolean(
				getString(R.string.setting_key_prompt_before_download),
				UCDLData.mTipBeforeStartFlag);

		editor.putBoolean(
				getString(R.string.setting_key_delete_taskfile_flag),
				UCDLData.mDelTaskFileFlag);

		editor.putString(
				getString(R.string.setting_key_upgrade_server_url),
				UCDLData.UCDL_UPGRADE_SERVER_URL);
		editor.putString(
				getString(R.string.setting_key_last_btfile_path),
				UCDLData.mLastOpenBTFilePath);
		editor.putInt(getString(R.string.setting_key_filemanager_showtype),
				UCDLData.mFileManagerShowType);
		
		editor.putString(
				getString(R.string.setting_key_upgrade_url),
				UCDLData.mUpradeUrl);
		
		editor.putInt(
				getString(R.string.setting_key_max_task_num),
				DownloadTask.mMaxRunningTask);
		
		editor.putInt(
				getString(R.string.setting_key_block_size),
				DownloadingManager.mBlockSize);
		
		editor.commit();
	}

	/**
	 * Passes on the external call's fields. The save name is always left to be derived.
	 */
	public boolean addSimpleTask(UCDLData.ExternalCallUCDL callObj) {
		boolean ret = addSimpleTask(callObj.mFromType,
				callObj.mExternalURLorPath, null, callObj.mExternalCookie,
				callObj.mExternalReferer, callObj.mExternalUa);

		return ret;
	}

	public boolean addSimpleTask(int fromType, String urlOrPath,
			String saveName, String cookie, String referer, String ua) {
		boolean added = false;

		do {
			if (urlOrPath == null || urlOrPath.length() <= 0) {
				break;
			}

			if (!CommonUtils.IsExternalAvailable()) {
				Toast.makeText(this, "没有存储卡，无法添加下载任务",
						Toast.LENGTH_LONG).show();
				break;
			}
			
			int protocolType = NetUtils.getProtocolType(urlOrPath);

			if (protocolType == -1) {
				String tmp;
				
				int pos = urlOrPath.indexOf("file://");
				if (pos < 0) {
					Toast.makeText(this,
							"输入的下载地址无效或不支持的下载协议",
							Toast.LENGTH_LONG).show();
					break;
				}
				
				String filePath = urlOrPath.substring("file://".length());
				if (TextUtils.isEmpty(filePath)) {
					Toast.makeText(this,
							"文件路径有误",
							Toast.LENGTH_LONG).show();
					break;
				}
				
				filePath = URLDecoder.decode(filePath);
				
				File file = new File(filePath);
				if (!file.exists()) {
					Toast.makeText(this,
							"指定的文件不存在",
							Toast.LENGTH_LONG).show();
					break;
				}

				// The extension is taken from the original string. Torrent and ucdllink files are
				// handed to their own activities, whose results return through onActivityResult.
				String ext = CommonUtils.getFileExtension(urlOrPath);

				if (ext.equalsIgnoreCase("torrent")) {
					// fromType 5 is passed on as 0 to the torrent and link openers.
					if (fromType == 5) {
						fromType = 0;
					}
					
					// Remembers the torrent's folder for the next open dialog: /sdcard/a.torrent
					// gives /sdcard, and /a.torrent gives /.
					int posTmp2 = filePath.lastIndexOf('/');
					if (posTmp2 == 0) {
						UCDLData.mLastOpenBTFilePath = "/";
					} else if (posTmp2 > 0) {
						UCDLData.mLastOpenBTFilePath = filePath.substring(0,
								posTmp2);
					}
					
					Intent it = new Intent(
							"uc.ucdl.OPEN_BT_FILE");
					it.putExtra("path", filePath);
					it.putExtra("fromType", fromType);

					this.startActivityForResult(it,
							REQUEST_CODE_OPEN_BTSEED);
				} else if (ext.equalsIgnoreCase("ucdllink")) {
					int linkFromType = fromType;
							
					if (fromType == 5) {
						linkFromType = 0;
					}

					Intent it = new Intent(
							"uc.ucdl.OPEN_UCDLLINK_FILE");
					it.putExtra("path", filePath);
					it.putExtra("fromType", linkFromType);

					startActivityForResult(it,
							MainActivity.REQUEST_CODE_OPEN_UCDLLINK_FILE);
				} else {
					tmp = "输入的下载地址无效或不支持的下载协议";
					Toast.makeText(this, tmp, Toast.LENGTH_LONG)
							.show();
				}

				break;
			}
			
			// Any link of 12 characters or fewer is rejected, whatever its type.
			if (urlOrPath.length() <= 12) {
				Toast.makeText(this, "  下载地址无效  ", Toast.LENGTH_LONG)
						.show();
				break;
			}

			if (protocolType == 0) {
				if (!NetUtils.isValidHttpUrl(urlOrPath)) {
					Toast.makeText(this, "  下载地址无效  ", Toast.LENGTH_LONG)
							.show();
					break;
				}
			} else if (protocolType == 2
					|| protocolType == 6) {
				String tmpUrl = null;
				
				// For type 2 the unwrapped link is only checked for emptiness; the wrapped form
				// stays in urlOrPath.
				if (protocolType == 2) {
					tmpUrl = NetUtils.getUrlFromThunder(urlOrPath);
				} else {
					tmpUrl = NetUtils.getUrlFromFlashGet(urlOrPath, false);

					// For type 6, if the unwrapped link is type 0 and carries ucdl_ext_*
					// parameters, those parameters override cookie, referer and user agent. The
					// cleaned inner link then replaces urlOrPath and protocolType becomes 0.
					// Without such parameters the wrapped link is kept.
					int type = NetUtils.getProtocolType(tmpUrl);
					if (type == -1) {
						Toast.makeText(this, "输入的下载地址无效", Toast.LENGTH_LONG)
								.show();

						break;
					} else if (type == 0) {
						String[] result = getFlashgetExternalCallParam(tmpUrl);
						if (result != null) {
							if (result[0] != null) {
								cookie = result[0];
							}

							if (result[1] != null) {
								referer = result[1];
							}

							if (result[2] != null) {
								ua = result[2];
							}

							tmpUrl = result[3];
							protocolType = 0;
							urlOrPath = tmpUrl;
						}
					}
				}

				if (tmpUrl == null || tmpUrl.length() <= 0) {
					Toast.makeText(this,
							"添加下载任务失败:非法的URL链接",
							Toast.LENGTH_LONG).show();

					break;
				}
			} else if (protocolType == 4) {
				// Type-4 links state their size. The task is refused when that size is at least
				// the free space on the configured storage.
				long leftSize = CommonUtils.getSpace(UCDLData.mStorageType, CommonUtils.QUERY_LEFT);

				if (NetUtils.getFileSizeFromED2K(urlOrPath) >= leftSize) {
					Toast.makeText(this,
							"添加下载任务失败:存储空间不足",
							Toast.LENGTH_LONG).show();

					break;
				}
			}

			DownloadTask dt = mService.findTask(protocolType,
					urlOrPath);
			// Duplicate check: a task found for the same link is shown through jumpToTask, unless
			// it is a ucdllink file, in which case a new task is made.
			if (dt != null
					&& (TextUtils
							.isEmpty(dt.mFileFormat) || !dt.mFileFormat
						.equalsIgnoreCase("ucdllink"))) {
				jumpToTask(dt);
			} else {
				DownloadTask dt1 = new DownloadTask(urlOrPath);
				// New tasks store fromType as mRefererType, which later decides the failure
				// prompts and how finished link files are opened.
				dt1.mRefererType = fromType;
				dt1.mExternalUa = ua;
				if (!TextUtils.isEmpty(saveName)) {
					dt1.mFileName = saveName;

					// For dialog input, mIsDefFileName turns false when the typed name differs
					// from the name derived from the link, or when no name can be derived.
					if (fromType == 3) {
						String tmpName = NetUtils.getFileNameFromUrl(
								protocolType, urlOrPath, -1);
						if (tmpName == null || !saveName.equals(tmpName)) {
							dt1.mIsDefFileName = false;
						}
					}
				}

				if (cookie != null && cookie.length() > 0) {
					dt1.mCookie = cookie;
				}

				if (referer != null && referer.length() > 0) {
					dt1.mReferer = referer;
				}

				// 地址栏添加的任务及协议类型为1的任务直接添加,不弹出提示窗口
				if (fromType == 3
						|| protocolType == 1
						|| !UCDLData.mTipBeforeStartFlag) {
					mService.addDownloadTask(dt1);
					Toast.makeText(this,
							getString(R.string.addtask_ok), Toast.LENGTH_LONG)
							.show();

					added = true;
				} else {
					whetherTipBeforeStart(dt1);
				}
			}
		} while (false);

		return added;
	}

	@Override
	public void openURL(String url) {
		openURL(url, false);
	}

	/**
	 * Opens a page in the browser that CommonUtils.hasUCBrowser checks for. If it is missing,
	 * offers to fetch its download link; the answer arrives later as MSG_GET_UPGRADE_UCWEB_INFO
	 * and goes to doDownloadUCWEB. Otherwise one of two load-URL intents is sent. Only when that
	 * launch throws and useSystemIfNoUc is true does the system ACTION_VIEW handler get the URL.
	 */
	@Override
	public void openURL(String url, boolean useSystemIfNoUc) {
		int hasucbrowser = CommonUtils.hasUCBrowser(this);
		if (hasucbrowser == UCDLData.HAS_NO_UCBROWSER) {
			new UcDialog.UcDialogBuilder(this)
					.setTitle("UC浏览器未安装，是否现在下载安装？")
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Toast.makeText(
											MainActivity.this,
											"请稍候，正在获取UC浏览器下载地址...",
											Toast.LENGTH_LONG).show();
									mService.checkAppUpgrade(
											UpgradeHandler.UPD_BY_CLIENT,
											UpgradeHandler.TARGET_BROWSER,
											UCDLMessager.MSG_GET_UPGRADE_UCWEB_INFO);
								}
							}).setNegativeButton(R.string.dialog_btn_cancel, null)
					.show();
		} else {
			// Results 1 and 3 use the LOADURL action. Any other result reads the versionCode of
			// the installed package.
			if (hasucbrowser == 1
					|| hasucbrowser == 3) {
				Intent UcMobileIntent = null;
				try {
					UcMobileIntent = new Intent();
					// set intent action
					UcMobileIntent
							.setAction("com.UCMobile.intent.action.LOADURL");
					UcMobileIntent.putExtra("UC_LOADURL", url);

					UcMobileIntent.putExtra("time_stamp",
							System.currentTimeMillis());
					startActivity(UcMobileIntent);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				PackageInfo info = CommonUtils.getPackageInfo(this,
						UCDLData.UCWEB_PACKAGE_NAME);
				// Builds below 29 only get a notice, and the URL is not opened.
				if (info.versionCode < 29) {
					new UcDialog.UcDialogBuilder(this)
							.setTitle("温馨提示")
							.setMessage(
									"您的UC浏览器版本过低，无法正确打开网页，建议您升级到最新版本")
							.setPositiveButton(R.string.dialog_btn_ok,
									null).show();
					return;
				}

				try {

					Intent intent = new Intent(
							UCDLData.CALL_UCWEB_OPENURL_ACTION);
					if (info.versionCode < 27) {
						intent.putExtra("UC_LOADURL", url);
					} else {
						// From build 27 on, the URL is prefixed with ext:dt_page/.
						String loadUrl = "ext:dt_page/" + url;
						intent.putExtra("UC_LOADURL", loadUrl);
					}
					intent.putExtra("time_stamp",
							System.currentTimeMillis());
					startActivity(intent);
					return;
				} catch (Exception e) {
					String err = CommonUtils.getExceptionMsg(e);
					UCDLData.e("call ucweb failed:" + err);
				}
			}

			if (useSystemIfNoUc) {
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				this.startActivity(it);
			}
		}
	}

	public void requestCatalogSync(String catalog) {
		mService.requestCatalogSync(catalog);
	}

	/**
	 * Builds the top-bar handler once. MSG_UPDATE_MSG_FOR_TOPBAR sets or clears a notice. Every
	 * other message is read as a DownloadingManager.SpeedInfo and shown only while no notice is
	 * up; a total speed of 0 clears the text.
	 */
	private void createTopbarMsgHandler() {
		if (mTopBarMsghandler == null) {
			mTopBarMsghandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					if (msg.what == UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR) {
						UCDLData.v("topbar hanlder receive MSG_UPDATE_MSG_FOR_TOPBAR ... msg.arg1="
								+ msg.arg1
								+ ", mHasOtherMsgOnTopBar="
								+ mHasOtherMsgOnTopBar);
						if (msg.arg1 == 0) {
							if (mHasOtherMsgOnTopBar) {
								mHasOtherMsgOnTopBar = false;
								mTopBarMsgView.setText("");
							}
						} else {
							mHasOtherMsgOnTopBar = true;
							if (msg.obj != null) {
								String text = (String) msg.obj;
								mTopBarMsgView.setText(text);
							}
						}

						return;
					}

					if (!mHasOtherMsgOnTopBar) {
						DownloadingManager.SpeedInfo si = (DownloadingManager.SpeedInfo) msg.obj;
						if (si != null) {
							if (si.mTotalSpeed > 0) {
								String speedDesc = DownloadingManager
										.getSpeedDesc(si.mTotalSpeed);
								mTopBarMsgView.setText(speedDesc);
							} else {
								mTopBarMsgView.setText("");
							}
						}
					}
				}
			};
		}
	}

	/**
	 * Creates the handler if needed and registers it with the service class.
	 */
	private void setTopbarMsgHandler() {
		createTopbarMsgHandler();
		UCDLService.registerTopBarHandler(mTopBarMsghandler);
	}

	/**
	 * Until onServiceConnected runs, mService is null and no task can be created. That is why
	 * external links collected in onCreate are handled here.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			UCDLData.i(" ===== Service connected! =====");
			mService = ((UCDLService.UCDLServiceBinder) binder).getService();
			// The handler is registered before anything that can cause service replies.
			mService.registerMessageHandler(mHandler);

			// 先切换到正下载页面再切换回精品栏页面
			mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOADING);
			mTabHost.setCurrentTabByTag(TAB_TAG_RESOURCES);

			// 设置显示/隐藏浮窗的计时器
			mService.setShowOrHideFloatWindowTimer();

			// When mEnableRunUCDL is false, none of the lists, external tasks, top-bar handler or
			// upgrade timer are set up, and onResume later ends the process.
			if (UCDLData.mEnableRunUCDL) {
				// 更新已下载列表
				mDownloadedViewWrapper.updateList();

				// 初始化并显示正下载列表
				mDownloadingViewWrapper.setData();

				// 如果有自带的URL则添加下载任务并切换到正下载页面
				if (mHasExternalURL) {
					addSimpleTask(
							5,
							mExternalURL, null, null, null, null);
					mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOADING);
				}

				// 通过附加参数传入的外部调用
				if (mHasExternalCall) {
					addSimpleTask(mExternalCallUCDL);
					// Cleared so the call is not repeated.
					mHasExternalCall = false;
					mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOADING);
				}

				// 设置显示顶栏消息的消息句柄
				setTopbarMsgHandler();

				// 启动升级检查计时器
				StartUpgradeTimer();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Code that checks mService for null skips its service work after this.
			mService = null;
		}
	};

	/**
	 * Receives all service messages. It is created with the activity, so it runs on the main
	 * thread.
	 */
	private MessageHandler mHandler = new MessageHandler();

	/**
	 * Automatic upgrade check. With no network it offers the wireless settings. With no server
	 * URL, or after 3 failed checks, it asks the service for a new server URL, and that reply
	 * repeats the check. Type 1 never checks automatically; for other types the check runs once
	 * enough days have passed since the last one.
	 */
	void checkAppUpdate() {
		UCDLData.v("checkAppUpdate()...");
		
		if (mService == null) {
			return;
		}

		if (!UCDLData.mIsNetworkOK) {
			askCheckNetSetting("没有可用的网络服务，是否检测网络设置");
			return;
		}

		if (UCDLData.UCDL_UPGRADE_SERVER_URL == null
				|| UCDLData.UCDL_UPGRADE_SERVER_URL.length() <= 0
				|| UCDLData.mCheckUpradeFailCount >= 3) {
			mService.requestUpgradeUrl();

			return;
		}

		if (UCDLData.mAppUpradeType == 1) {
			return;
		}

		// 根据升级类型确定检查间隔天数
		int checkInterval = UCDLData.mAppAutoUpgradeInterVal;
		// Types 2 to 5 force 1, 2, 7 or 15 days. Other types use the interval loaded from settings
		// or sent by the server.
		if (UCDLData.mAppUpradeType == 2) {
			checkInterval = 1;
		} else if (UCDLData.mAppUpradeType == 3) {
			checkInterval = 2;
		} else if (UCDLData.mAppUpradeType == 4) {
			checkInterval = 7;
		} else if (UCDLData.mAppUpradeType == 5) {
			checkInterval = 15;
		}

		boolean needCheckFlag = true;

		long now = System.currentTimeMillis();
		// A last-check time in the future is reset to now, and the check goes ahead. Example: type
		// 4 with a last check 3 days ago gives 3 < 7, so nothing is requested.
		if (UCDLData.mCheckUpradeLastTime > now) {
			UCDLData.mCheckUpradeLastTime = now;
		} else if (UCDLData.mCheckUpradeLastTime > 0) {
			int interval;

			interval = CommonUtils.dateDiffer(now,
					UCDLData.mCheckUpradeLastTime);

			if (interval < checkInterval) {
				needCheckFlag = false;
			}
		}

		if (needCheckFlag) {
			UCDLData.mCheckUpradeLastTime = now;
			mService.checkAppUpgrade(UpgradeHandler.UPD_BY_CLIENT, UpgradeHandler.TARGET_UCDL, UCDLMessager.MSG_GET_UPGRADE_INFO);
		}
	}

	/**
	 * Acts on the browser download link from MSG_GET_UPGRADE_UCWEB_INFO. Results 0 and 2, or a
	 * missing link, count as failure. An existing task with that link is restarted if unfinished
	 * (mStatus not 0), installed if finished and its file exists, or downloaded again if the file
	 * is gone. Otherwise a new task of type 23 is added, which MSG_DOWNLOADDING_FINISH sends to
	 * whetherInstallUCWEB.
	 */
	private void doDownloadUCWEB(UpgradeHandler upgradeHandler) {
		if (upgradeHandler == null) {
			return;
		}

		if (upgradeHandler.mUpgRetInfo == null
				|| upgradeHandler.mUpgRetInfo.mResult == 0
				|| upgradeHandler.mUpgRetInfo.mResult == 2
				|| upgradeHandler.mUpgRetInfo.mUrl1 == null) {
			Toast.makeText(this, "获取UC浏览器下载地址失败 ", Toast.LENGTH_LONG)
					.show();
		} else {
			DownloadTask dt = mService.findTask(0,
					upgradeHandler.mUpgRetInfo.mUrl1);
			if (dt != null) {
				if (dt.mStatus != 0) {
					mService.getDownloadingManager().startTask(dt);
				} else {
					// The file path is built by joining mFilePath and mFileName directly.
					String filePath = dt.mFilePath + dt.mFileName;
					File file = new File(filePath);
					if (file.exists()) {
						whetherInstallUCWEB(dt);
					} else {
						Toast.makeText(this, "正在下载UC浏览器...", Toast.LENGTH_LONG)
								.show();
						mService.getDownloadingManager().restartFinishTask(
								dt, true);
					}
				}
			} else {
				Toast.makeText(this, "正在下载UC浏览器...", Toast.LENGTH_LONG)
						.show();
				DownloadTask dt1 = new DownloadTask(
						upgradeHandler.mUpgRetInfo.mUrl1);
				dt1.mTaskType = 23;
				mService.addDownloadTask(dt1);
			}
		}
	}

	/**
	 * Shows the result of an app version check. The failure and up-to-date toasts appear only when
	 * mUPDType is 0. Result 1 with a link asks whether to upgrade. The existing-task logic is the
	 * same as in doDownloadUCWEB, and new tasks get type 22 so the finish handler starts the
	 * install.
	 */
	private void doUpgrade(UpgradeHandler upgradeHandler) {
		if (upgradeHandler == null) {
			return;
		}
		
		if (upgradeHandler.mUpgRetInfo == null) {
			if (upgradeHandler.mUPDType == 0) {
				Toast.makeText(this, "获取版本升级信息失败", Toast.LENGTH_LONG)
						.show();
			}
		} else if (upgradeHandler.mUpgRetInfo.mResult == 0) {
			if (upgradeHandler.mUPDType == 0) {
				Toast.makeText(this, "获取版本升级信息失败", Toast.LENGTH_LONG)
						.show();
			}
		} else if (upgradeHandler.mUpgRetInfo.mResult == 2) {
			// 当前已经是最新版本,仅在升级类型为0时提示
			if (upgradeHandler.mUPDType == 0) {
				Toast.makeText(this, "当前已经是最新版本", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			String tipMsg = "是否升级";
			String updMsg = upgradeHandler.mUpgRetInfo.mUpdMsg;

			if (updMsg == null || updMsg.length() <= 0) {
				updMsg = "检测到有新版本，是否更新";
			}

			if (upgradeHandler.mUpgRetInfo.mResult == 1
					&& upgradeHandler.mUpgRetInfo.mUrl1 != null) {
				new UcDialog.UcDialogBuilder(this).setTitle(tipMsg)
						.setMessage(updMsg)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										DownloadTask dt = mService
												.findTask(
														0,
														upgradeHandler.mUpgRetInfo.mUrl1);
										if (dt != null) {
											if (dt.mStatus != 0) {
												mService.getDownloadingManager()
														.startTask(dt);
											} else {
												String filePath = dt.mFilePath
														+ dt.mFileName;
												File file = new File(filePath);
												if (file.exists()) {
													whetherInstallNewVersion(dt);
												} else {
													Toast.makeText(
															MainActivity.this,
															"正在下载新版本...",
															Toast.LENGTH_LONG)
															.show();
													mService.getDownloadingManager()
															.restartFinishTask(
																	dt, true);
												}
											}
										} else {
											DownloadTask dt1 = new DownloadTask(
													upgradeHandler.mUpgRetInfo.mUrl1);
											dt1.mTaskType = 22;
											mService.addDownloadTask(dt1);

											Toast.makeText(
													MainActivity.this,
													"正在下载新版本...",
													Toast.LENGTH_LONG)
													.show();
										}
									}
								}).setNegativeButton("否", null).show();
			}
		}
	}

	/**
	 * Pauses all downloads before opening the package file for installation.
	 */
	void whetherInstallNewVersion(final DownloadTask dt) {
		mService.getDownloadingManager().pauseAll();
		Toast.makeText(this, "准备安装新版本...", Toast.LENGTH_LONG)
				.show();

		String path = dt.mFilePath + dt.mFileName;
		CommonUtils.openFile(this, path);
	}

	void whetherInstallUCWEB(DownloadTask dt) {
		Toast.makeText(this, "准备安装UC浏览器...", Toast.LENGTH_LONG).show();

		String path = dt.mFilePath + dt.mFileName;
		CommonUtils.openFile(this, path);
	}

	/**
	 * Pre-start prompt: the user can edit the file name and save folder before the task is added.
	 * The default name is the title plus the format, or it is derived from the link (with the ED2K
	 * parser for protocol 4), passing 128 as the limit.
	 */
	public void whetherTipBeforeStart(final DownloadTask dt) {
		View view = getLayoutInflater().inflate(R.layout.changefilename_view_layout,
				null);
		final EditText fileNameEdit = (EditText) view.findViewById(R.id.fileNameEdit);
		final EditText savePathEdit = (EditText) view.findViewById(R.id.savepathEdit);

		String fileName;
		if (dt.mFileTitle != null) {
			if (dt.mFileFormat != null) {
				fileName = dt.mFileTitle + "." + dt.mFileFormat;
			} else {
				fileName = dt.mFileTitle;
			}
		} else {
			if (dt.mProtocolType == 4) {
				fileName = NetUtils.getFileNameFromED2K(dt.mUrl, 128);
			} else {
				fileName = NetUtils.getFileNameFromUrl(dt.mUrl,
						128);
			}
		}

		if (fileName != null) {
			fileNameEdit.setText(fileName);
		}
		savePathEdit.setText(UCDLData.mSavePath);

		fileNameEdit.setSelected(false);

		fileNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String sTmp = fileNameEdit.getText().toString();
					if (sTmp != null && sTmp.length() > 0) {
						int pos = sTmp.lastIndexOf('.');
						if (pos < 0) {
							pos = sTmp.length();
						}
						fileNameEdit.setSelection(0, pos);
					}
				} else {
					fileNameEdit.setSelection(0, 0);
				}
			}
		});

		// Kept to tell later whether the user changed the name. An unchanged name keeps
		// mIsDefFileName true; a changed name also replaces mFileTitle.
		final String defaultFileName = fileName;

		new UcDialog.UcDialogBuilder(this)
				.setView(view)
				.setSize(UCDLData.SCREEN_WIDTH - 16, -1)
				.setPositiveButton(getResources().getString(
						R.string.dialog_btn_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String tmp = fileNameEdit.getText().toString();
								if (tmp.equals(defaultFileName)) {
									dt.mIsDefFileName = true;
								} else {
									dt.mIsDefFileName = false;
								}

								dt.mFileName = tmp.trim();
								if (!dt.mIsDefFileName) {
									dt.mFileTitle = dt.mFileName;
								}
								// The folder typed here overrides UCDLData.mSavePath for this task
								// only.
								dt.mFilePath = savePathEdit.getText()
										.toString().trim();

								mService.addDownloadTask(dt);

								int num = mService.getDownloadingManager().mTaskList
										.size();

								mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOADING);

								Toast.makeText(MainActivity.this,
										getString(R.string.addtask_ok), Toast.LENGTH_LONG)
										.show();
							}
						})
				.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel),
						null).show();
	}

	public void updateResImage(List<UcdlSyncHandler.CatalogInfo> cis, boolean shouldDelFile) {
		mService.updateResImage(cis, shouldDelFile);
	}

	/**
	 * Sends each service message, chosen by what, to the matching view wrapper or flow of this
	 * activity. arg1, arg2 and obj carry data specific to each case.
	 */
	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case UCDLMessager.MSG_SYNC_RESULT: {
				mResourcesViewWrapper.onSyncResult(msg.arg1, msg.arg2,
						(UcdlSyncHandler.SyncResult) msg.obj);
				break;
			}

			case UCDLMessager.MSG_SYNC_ONE_CATA_RESULT: {
				mResourcesViewWrapper.onSyncOneCatalogResult(msg.arg1,
						msg.arg2, msg.obj);
				break;
			}

			case UCDLMessager.MSG_READ_CATALOG: {
				mResourcesViewWrapper.onGetCatalogResult(msg.arg1,
						(UcdlSyncHandler.SyncResult) msg.obj);
				break;
			}

			case UCDLMessager.MSG_UPDATE_LATEST_CATALOG: {
				mResourcesViewWrapper.updateLatestCatalog(msg.arg1, msg.obj);
				break;
			}

			case UCDLMessager.MSG_SEARCH_RESULT: {
				mSearchResultWrapper.onSearchResult((UcdlSearchHandler.SearchResult) msg.obj);
				break;
			}

			case UCDLMessager.MSG_GET_UPGRADE_INFO: {
				if (mUpdateDialog != null) {
					mUpdateDialog.dismiss();
					mUpdateDialog = null;
				}

				if (msg.obj != null) {
					// Any reply is stamped as a check. Only a missing result info counts as a
					// failure, and 3 failures in a row make checkAppUpdate fetch a new server URL.
					UCDLData.mCheckUpradeLastTime = System.currentTimeMillis();

					try {
						UpgradeHandler upgradeHandler = (UpgradeHandler) msg.obj;

						if (upgradeHandler.mUpgRetInfo == null) {
							UCDLData.mCheckUpradeFailCount++;
							UCDLData.v("检测版本信息失败");

							if (upgradeHandler.mUPDType == 0) {
								Toast.makeText(MainActivity.this, "获取版本信息失败",
										Toast.LENGTH_SHORT).show();
							}

							saveSettings();

							break;
						}

						UCDLData.mCheckUpradeFailCount = 0;
						saveSettings();

						doUpgrade(upgradeHandler);
					} catch (Exception e) {
						String err = CommonUtils.getExceptionMsg(e);
						UCDLData.e("handleMessage() error:" + err);
					}
				}

				break;
			}

			case UCDLMessager.MSG_GET_UPGRADE_SERVER_URL: {
				if (msg.obj != null) {
					AsynGetUpgradeUrl.UpgradeInfo upgradInfo = (AsynGetUpgradeUrl.UpgradeInfo) msg.obj;

					// A new server URL resets the failure count and takes the server's interval.
					// Both are saved, and the version check runs again at once.
					UCDLData.mCheckUpradeFailCount = 0;
					UCDLData.UCDL_UPGRADE_SERVER_URL = upgradInfo.mUPDServer;
					UCDLData.mAppAutoUpgradeInterVal = upgradInfo.mUPDInterval;
					saveSettings();

					mService.checkAppUpgrade(UpgradeHandler.UPD_BY_CLIENT, UpgradeHandler.TARGET_UCDL, UCDLMessager.MSG_GET_UPGRADE_INFO);
				}

				break;
			}

			case UCDLMessager.MSG_ADD_DOWNLOAD_TASK: {
				if (msg.obj != null) {
					DownloadTask dt = (DownloadTask) msg.obj;
					// Task additions posted here run on the main thread; arg1 is passed through to
					// addTask.
					mService.getDownloadingManager().addTask(dt, msg.arg1);
				}
				break;
			}

			case UCDLMessager.MSG_DOWNLOADDING_FAIL: {
				// A failure only adds a prompt. The case then falls through so a waiting task can
				// use the freed slot.
				DownloadTask dt = (DownloadTask) msg.obj;
				doDownloadFailed(dt);
			}
			// 继续执行下面的等待任务启动及任务显示更新

			case UCDLMessager.MSG_DOWNLOADDING_WAIT:
			case UCDLMessager.MSG_DOWNLOADDING_PAUSE: {
				// A slot is free when fewer tasks run than mMaxRunningTask; the manager then
				// starts waiting tasks.
				if (DownloadTask.mCurTaskNum < DownloadTask.mMaxRunningTask) {
					mService.getDownloadingManager().startWaitingTask();
				}

				// 更新任务显示
				mDownloadingViewWrapper.updateViewItem(msg.obj);

				break;
			}

			case UCDLMessager.MSG_DOWNLOADDING_STATUS: {
				// 在这里检查是否需要保持wifi连接
				checkWhetherNeedHoldWifi();

				// 更新任务显示
				mDownloadingViewWrapper.updateViewItem(msg.obj);

				break;
			}

			// 任务从正下载列表中移除后的处理
			case UCDLMessager.MSG_DOWNLOADDING_FINISH: {
				if (msg.obj != null) {
					mDownloadingViewWrapper.updateForRemoveTask(msg.obj);

					DownloadTask dt = (DownloadTask) msg.obj;

					// Type 0 is an ordinary download; 22 and 23 are the upgrade and browser tasks
					// created in doUpgrade and doDownloadUCWEB. A finished ucdllink file is opened
					// by OpenUCDLLinkActivity, with its catalog passed along, unless mRefererType
					// is 6.
					if (dt.mTaskType == 0) {
						if (!TextUtils.isEmpty(dt.mFileFormat)
								&& dt.mFileFormat.equalsIgnoreCase("ucdllink")
								&& dt.mRefererType != 6) {
							Intent it = new Intent(
									MainActivity.this,
									OpenUCDLLinkActivity.class);

							String filePath = dt.mFilePath + dt.mFileName;
							it.putExtra("path", filePath);
							it.putExtra("fromType", dt.mRefererType);
							if (!TextUtils.isEmpty(dt.mCatalog)) {
								it.putExtra("catalog", dt.mCatalog);
							}
							MainActivity.this.startActivityForResult(
									it,
									MainActivity.REQUEST_CODE_OPEN_UCDLLINK_FILE);
						} else {
							taskFinishTip(dt);
						}
					} else if (dt.mTaskType == 22) {
						whetherInstallNewVersion(dt);
					} else if (dt.mTaskType == 23) {
						whetherInstallUCWEB(dt);
					}
				}

				break;
			}

			case UCDLMessager.MSG_REMOVE_DOWNLOADING_TASK: {
				mDownloadingViewWrapper.updateForRemoveTask(msg.obj);

				break;
			}

			case UCDLMessager.MSG_REMOVE_DWONLOADED_TASK: {
				mDownloadedViewWrapper.updateForRemoveTask(msg.obj);
				break;
			}

			case UCDLMessager.MSG_UPDATE_DOWNLOAD: {
				mDownloadedViewWrapper.updateForTaskFinished(msg.obj);
				break;
			}

			case UCDLMessager.MSG_NET_CHANGE: {
				if (mDownloadingViewWrapper != null
						&& mDownloadingViewWrapper.isInit()) {
					mDownloadingViewWrapper.setStatusBarInfo();
				}

				// arg2 of 1 asks for the change prompt, with arg1 as the previous APN id. Being on
				// Wi-Fi also triggers the resource-update check.
				if (msg.arg2 == 1) {
					netChangeTip(msg.arg1);
				}

				if (UCDLData.mApnID == NetUtils.APN_WIFI) {
					checkForResourceUpdate();
				}

				break;
			}

			case UCDLMessager.MSG_TASK_READ_NOTIFY: {
				mDownloadedViewWrapper.updateList();
				break;
			}

			case UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR: {
				UCDLData.v("MSG_UPDATE_MSG_FOR_TOPBAR ... msg.arg1="
						+ msg.arg1 + ", mHasOtherMsgOnTopBar="
						+ mHasOtherMsgOnTopBar);
				// Same notice logic as the top-bar handler, for notices sent to this handler.
				if (msg.arg1 == 0) {
					if (mHasOtherMsgOnTopBar) {
						mHasOtherMsgOnTopBar = false;
						mTopBarMsgView.setText("");
					}
				} else {
					mHasOtherMsgOnTopBar = true;
					if (msg.obj != null) {
						String text = (String) msg.obj;
						mTopBarMsgView.setText(text);
					}
				}

				break;
			}

			case UCDLMessager.MSG_GET_UPGRADE_UCWEB_INFO: {
				if (msg.obj != null) {
					UpgradeHandler upgradeUcweb = (UpgradeHandler) msg.obj;
					doDownloadUCWEB(upgradeUcweb);
				}

				break;
			}

			case UCDLMessager.MSG_RES_IMG_DOWNLOAD_DONE: {
				mResourcesViewWrapper.onResImageDownloadDone();
				break;
			}

			case UCDLMessager.MSG_START_A_WAITING_TASK: {
				// MSG_START_A_WAITING_TASK starts exactly one task; MSG_START_WAITING_TASK leaves
				// the number to the manager.
				mService.getDownloadingManager().startWaitingTask(1);

				break;
			}

			case UCDLMessager.MSG_START_WAITING_TASK: {
				mService.getDownloadingManager().startWaitingTask();
				break;
			}

			case UCDLMessager.MSG_EXTERNAL_CALL: {
				onExternalCallMsg(msg.obj);
				break;
			}

			case UCDLMessager.MSG_SHOW_MAIN_ACTIVITY: {
				showMyselfActivity();

				break;
			}

			default:
				break;
			}
		}
	}

	/**
	 * Brings this activity to the front with a launcher-style MAIN intent. Failures are only
	 * logged.
	 */
	private void showMyselfActivity() {
		try {
			UCDLData.v("showMyselfActivity()....");
			
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(intent);
		} catch (Exception e) {
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("showMyselfActivity() error:" + err);
		}
	}

	/**
	 * Clears any top-bar notice so speed updates can use the bar again.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		UCDLData.v("main activity onPause()");

		mHasOtherMsgOnTopBar = false;
		mTopBarMsgView.setText("");
	}

	/**
	 * Once the activity is hidden, decides whether the float window should appear.
	 */
	@Override
	protected void onStop() {
		UCDLData.v("main activity onStop()");

		super.onStop();

		checkIfShowFloatWindow();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Marks the main screen as shown, hides the float window while this screen is in front, and
	 * shows pending dialogs again.
	 */
	@Override
	protected void onResume() {
		UCDLData.v("main activity onResume()");

		super.onResume();

		UCDLData.mWillToShowMainActivity = false;
		FloatWindow.mIsWaitingViewShow = false;

		// When running is not enabled, the toast is shown and a background thread ends the process
		// after 5 seconds.
		if (!UCDLData.mEnableRunUCDL) {
			Toast.makeText(this,
					"您的IMEI号未在测试范围中，请找测试人员增加您的IMEI, 程序将准备退出...",
					Toast.LENGTH_LONG).show();

			new Thread() {
				@Override
				public void run() {
					super.run();

					SystemClock.sleep(5 * 1000);

					System.exit(0);
				}
			}.start();
		}

		if (mService != null && UCDLData.mShowFloatWindow) {
			if (FloatWindow.mIsVisible) {
				mService.hideFloatWindow();
			}
		}

		// Pending prompts are shown again in order of priority. A jump dialog discards any finish
		// prompt, and a finish prompt discards any network-change prompt. The network prompt only
		// shows when no finish prompt is left.
		if (mLastUcDlg != null) {
			boolean isShow = mLastUcDlg.isShowing();

			if (!isShow) {
				mLastUcDlg.show();
			}

			if (mFinishTipDlg != null) {
				mFinishTipDlg.dismiss();
				mFinishTipDlg = null;
			}
		}

		if (mFinishTipDlg != null) {
			boolean isShow = mFinishTipDlg.isShowing();

			UCDLData.v("main activity onResume(), FinishTipDlg.isShow="
					+ isShow);

			if (!isShow) {
				mFinishTipDlg.show();
			}

			if (mNetChangeTipDlg != null) {
				mNetChangeTipDlg.dismiss();
				mNetChangeTipDlg = null;
			}
		} else {
			if (mNetChangeTipDlg != null) {
				boolean isShow = mNetChangeTipDlg.isShowing();

				UCDLData.v("main activity onResume(), mNetChangeTipDlg.isShow="
						+ isShow);

				if (!isShow) {
					mNetChangeTipDlg.show();
				}
			}
		}
	}

	/**
	 * Shows the float window if it is enabled and hidden, and either the home screen is on top or
	 * a task is running, unless this package is on top. Example: the top package
	 * com.android.launcher has .launcher at index 11, so it counts as the home screen.
	 */
	public void checkIfShowFloatWindow() {
		if (mService == null) {
			return;
		}

		boolean hasRunningTask = mService.getDownloadingManager()
				.hasRunningTask();

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first entry, the foreground task, is checked.
		List<ActivityManager.RunningTaskInfo> TaskList = activityManager.getRunningTasks(2);

		if (TaskList != null && !TaskList.isEmpty()) {
			ActivityManager.RunningTaskInfo rti = TaskList.get(0);
			String tmp = rti.topActivity.getPackageName();
			UCDLData.v("checkIfShowFloatWindow(), top packageName="
					+ tmp);

			tmp = tmp.toLowerCase();
			int pos = tmp.indexOf(".launcher");
			if (pos < 0) {
				// A second home-screen package suffix is also recognized. A match only counts when
				// it is past index 0.
				pos = tmp.indexOf(".motorola.blur.home");
			}

			if (pos > 0 || hasRunningTask) {
				if (!tmp.equals("uc.ucdl")) {
					UCDLData.v("checkIfShowFloatWindow()....0");
					if (mService != null && UCDLData.mShowFloatWindow) {
						if (!FloatWindow.mIsVisible) {

							mService.showFloatWindow();
						}
					}
				}
			}
		}
	}

	private void checkUrlByUCWebCall() {
		if (mExternalCallUCDL == null
				|| mExternalCallUCDL.mExternalURLorPath == null) {
			return;
		}

		int protocolType = NetUtils.getProtocolType(mExternalCallUCDL.mExternalURLorPath);

		if (protocolType == -1) {
			// do nothing
		} else if (protocolType == 2
				|| protocolType == 6) {
			UCDLData.v("PROTOCOL_FLASHGET or PROTOCOL_THUNDER...");
			mExternalCallUCDL.mExternalURLorPath = mExternalCallUCDL.mExternalURLorPath
					.replaceAll("[ \r\n]+", "");
		} else if (protocolType == 0) {
			if (mExternalCallUCDL.mExternalURLorPath.length() > 8) {
				String tmpUrl = mExternalCallUCDL.mExternalURLorPath
						.toLowerCase();
				int start = -1;

				// 截取嵌在地址中的其它协议链接
				if (tmpUrl.contains("thunder://")) {
					start = tmpUrl.indexOf("thunder://");
					if (start <= 0) {
						return;
					}
				} else if (tmpUrl.contains("flashget://")) {
					start = tmpUrl.indexOf("flashget://");
					if (start <= 0) {
						return;
					}
				} else if (tmpUrl.contains("ftp://")) {
					start = mExternalCallUCDL.mExternalURLorPath.indexOf("ftp://");
					
					if (start <= 0) {
						return;
					}
				} else if (tmpUrl.contains("ed2k://")) {
					start = mExternalCallUCDL.mExternalURLorPath
							.indexOf("ed2k://");
					if (start <= 0) {
						return;
					}
				} else {
					return;
				}
				
				String tmp = mExternalCallUCDL.mExternalURLorPath
						.substring(start);
				if (tmp != null) {
					mExternalCallUCDL.mExternalURLorPath = tmp;
				}
			}
		}
	}

	/**
	 * Pulls ucdl_ext_ck, ucdl_ext_ref and ucdl_ext_ua out of a URL and returns {cookie, referer,
	 * ua, url without them}. Keys that are not found stay null, and null is returned when none of
	 * them is present. Values are URL-decoded.
	 */
	private String[] getFlashgetExternalCallParam(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		UCDLData.d("getFlashgetExternalCallParam(), url=" + url);

		String[] result = new String[4];
		String[] keys = { "ucdl_ext_ck", "ucdl_ext_ref", "ucdl_ext_ua" };
		FuncParam funcParam = new FuncParam();
		StringBuffer tmpUrl = new StringBuffer(url);
		boolean hasParams = false;
		int i;

		for (i = 0; i < 3; i++) {
			String value = NetUtils.getValueByKeyFromUrl(
					tmpUrl.toString(), keys[i], funcParam);

			// For each key found, funcParam.mParam1 and mParam2 from getValueByKeyFromUrl mark the
			// span to delete. A preceding & is deleted with it so the rest of the query keeps its
			// separators.
			if (value != null) {
				UCDLData.d(keys[i] + " found");

				hasParams = true;
				String realVal = URLDecoder.decode(value);
				result[i] = realVal;

				// 从地址中删除该参数
				if (tmpUrl.charAt(funcParam.mParam1 - 1) == '&') {
					tmpUrl.delete(funcParam.mParam1 - 1, funcParam.mParam2);
				} else {
					tmpUrl.delete(funcParam.mParam1, funcParam.mParam2);
				}

				url = tmpUrl.toString();
			}
		}

		if (!hasParams) {
			return null;
		}

		int len = url.length();

		// If the removals emptied the query, the trailing ? is dropped, so a result ending in
		// f.apk? becomes f.apk.
		if (url.charAt(len - 1) == '?') {
			url = url.substring(0, len - 1);
		}

		UCDLData.v("url=" + url);
		result[3] = url;

		return result;
	}

	/**
	 * Replaces any pending network prompt with a new one naming the old and new access points (the
	 * old one is left out when preApnID is -1), and plays the failure ring. The OK button clears
	 * mNetChangeTipDlg.
	 */
	private void netChangeTip(int preApnID) {
		String apnName = UCDLData.mApnName;
		String preApnName = UCDLData.mPreApnName;
		String tipMsg;

		if (preApnID != -1) {
			tipMsg = "检测到当前联网接入点已经从" + preApnName + "切换到"
					+ apnName + "，下载任务已暂停，请手动开启";
		} else {
			tipMsg = "检测到当前联网接入点已经切换到" + apnName + "，下载任务已暂停，请手动开启";
		}

		if (mNetChangeTipDlg != null) {
			mNetChangeTipDlg.dismiss();
			mNetChangeTipDlg = null;
		}

		mService.getDownloadingManager().doPlayRing(R.raw.failed);

		mNetChangeTipDlg = new UcDialog.UcDialogBuilder(this)
				.setTitle("接入点改变提示")
				.setMessage(tipMsg)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mNetChangeTipDlg = null;
							}

						}).show();
	}

	/**
	 * Offers to open or install the file only when mFinishOpenTip is on and the format is one of
	 * the eight listed; other finished tasks get a short toast. While a finish prompt is already
	 * showing, a new finish that qualifies shows nothing.
	 */
	private void taskFinishTip(final DownloadTask dt) {
		String[] tipFormat = { "apk", "mp3", "mp4", "3gp", "rmvb",
				"jpg", "png", "txt" };
		boolean openTip = false;

		if (UCDLData.mFinishOpenTip
				&& !TextUtils.isEmpty(dt.mFileFormat)) {
			int len = tipFormat.length;

			for (int i = 0; i < len; i++) {
				if (tipFormat[i].equalsIgnoreCase(dt.mFileFormat)) {
					openTip = true;
					break;
				}
			}
		}

		if (!openTip) {
			Toast.makeText(this, "文件 \"" + dt.mFileName + "\" 下载完成",
					Toast.LENGTH_SHORT).show();
		} else if (mFinishTipDlg == null) {
			String tipMsg;

			// apk files get install wording; the action is the same openFile call.
			if (dt.mFileFormat.equalsIgnoreCase("apk")) {
				tipMsg = "\"" + dt.mFileName + "\" 已下载完成，是否现在安装此文件";
			} else {
				tipMsg = "\"" + dt.mFileName + "\" 已下载完成，是否现在打开此文件";
			}

			mFinishTipDlg = new UcDialog.UcDialogBuilder(this)
					.setTitle("下载完成提示")
					.setMessage(tipMsg)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String path = dt.mFilePath
											+ dt.mFileName;
									CommonUtils.openFile(
											MainActivity.this, path);
									mFinishTipDlg = null;
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mFinishTipDlg = null;
								}

							}).show();
		}
	}

	/**
	 * Prompts for three failure results. Results 12 (storage shortage) and 2 (size limit) offer an
	 * offline-download page that UCDLData.getUCLXURL builds from the source link, referer and
	 * cookie; tasks with mRefererType 2 or protocol 1 only get a toast. Result 9 says the task
	 * must be downloaded again. Other results and null tasks show nothing.
	 */
	private void doDownloadFailed(final DownloadTask dt) {
		if (dt != null) {
			if (dt.mResult == 12) {
				String msg;

				// The message naming the file is used only when the task has a title.
				if (dt.mFileTitle != null) {
					msg = dt.mFileName + "下载失败：存储空间不足";
				} else {
					msg = "任务下载失败：存储空间不足";
				}

				if (dt.mRefererType == 2
						|| dt.mProtocolType == 1) {
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				} else {
					new UcDialog.UcDialogBuilder(this)
							.setTitle("本地存储空间不足!")
							.setMessage("请清理后重试,或使用离线下载")
							.setPositiveButton("离线下载",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											String startUCLXURL = UCDLData
													.getUCLXURL(dt.mSrcUrl,
															dt.mReferer,
															dt.mCookie);
											Log.v("UC.UCDL", "uclx url : " + startUCLXURL);
											openURL(startUCLXURL);
										}
									})
							.setNegativeButton("取消", null).show();
				}
			} else if (dt.mResult == 2) {
				if (dt.mRefererType == 2
						|| dt.mProtocolType == 1) {
					String msg = "下载的文件大小超出系统限制";
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				} else {
					new UcDialog.UcDialogBuilder(this)
							.setTitle("文件大小超过限制(1G)!")
							.setMessage("建议您使用离线下载")
							.setPositiveButton("离线下载",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											String startUCLXURL = UCDLData
													.getUCLXURL(dt.mSrcUrl,
															dt.mReferer,
															dt.mCookie);
											Log.v("UC.UCDL", "uclx url : "	+ startUCLXURL);
											openURL(startUCLXURL);
										}
									})
							.setNegativeButton("取消", null).show();
				}
			} else if (dt.mResult == 9) {
				String msg = "任务无法继续下载，请重新下载";
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Asks whether to open the typed text as a web page. Yes calls openURL without the system
	 * fallback.
	 */
	private void whetherCallBrowser(String url) {
		final String tmp = url;

		new UcDialog.UcDialogBuilder(this)
				.setMessage("您输入的可能是网站地址，是否调用UC浏览器打开？")
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (dialog != null) {
									dialog.dismiss();
								}

								openURL(tmp);
							}

						}).setNegativeButton("否", null).show();
	}

	/**
	 * Offers to show an existing task. mStatus 0 counts as finished and leads to the downloaded
	 * tab; any other status leads to the downloading tab, and the task is selected. An earlier
	 * dialog of this kind is dismissed first, and both buttons clear mLastUcDlg.
	 */
	public void jumpToTask(final DownloadTask dt) {
		String tipMsg;

		if (dt.mStatus == 0) {
			tipMsg = "任务已下载完成，是否查看";
		} else {
			tipMsg = "任务已存在，是否查看";
		}

		if (mLastUcDlg != null) {
			mLastUcDlg.dismiss();
			mLastUcDlg = null;
		}

		mLastUcDlg = new UcDialog.UcDialogBuilder(this)
				.setMessage(tipMsg)
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mLastUcDlg = null;

								if (dialog != null) {
									dialog.dismiss();
								}

								if (dt.mStatus != 0) {
									mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOADING);
									mDownloadingViewWrapper.selectTask(dt);
								} else {
									mTabHost.setCurrentTabByTag(TAB_TAG_DOWNLOADED);
									mDownloadedViewWrapper.selectTask(dt);
								}
							}
						})
				.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mLastUcDlg = null;
							}
						}).show();
	}

	/**
	 * Broadcasts the launcher's uninstall-shortcut action with the same name and target that
	 * addShortCut uses, so the shortcut it made is the one matched.
	 */
	private void deleteShortCut() {
		Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		String appName = getString(R.string.app_name);

		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);

		Intent to = new Intent(this, EntranceActivity.class);
		to.setAction(Intent.ACTION_MAIN);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, to);

		sendBroadcast(intent);
	}

	/**
	 * Asks the launcher to place a shortcut to EntranceActivity with the app name and icon.
	 * duplicate set to false asks it not to add a second copy.
	 */
	private void addShortCut() {
		Intent i = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		Intent point = new Intent(this, EntranceActivity.class);
		i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, point);

		String appName = getString(R.string.app_name);
		i.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);

		Parcelable p = Intent.ShortcutIconResource.fromContext(this, R.drawable.app_icon);
		i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, p);

		i.putExtra("duplicate", false);

		sendBroadcast(i);
	}

	/**
	 * Called from initSettings on the first run only.
	 */
	private void whetherAddShortCut() {
		new UcDialog.UcDialogBuilder(this).setMessage("是否在桌面创建快捷方式")
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (dialog != null) {
									dialog.dismiss();
								}

								addShortCut();
							}

						}).setNegativeButton("否", null).show();
	}

	/**
	 * Puts a resource-update notice on the top bar, which blocks the speed display until
	 * MSG_UPDATE_MSG_FOR_TOPBAR with arg1 0 or onPause clears it. Then asks the wrapper to refresh
	 * all resources in the given mode.
	 */
	public void refreshRes(int mode) {
		mHasOtherMsgOnTopBar = true;
		mTopBarMsgView.setText("资源更新中...");

		String msg;
		msg = "正在根据您的机型自动更新资源，请稍候...";

		Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT)
				.show();
		mResourcesViewWrapper.refreshResAll(mode);
	}

	/**
	 * Requests an automatic resource sync once enough seconds have passed since
	 * mLastResUpdateTick. Type 4, or no earlier sync result file, skips it. An interval under
	 * 21600 seconds is raised to 21600, and on Wi-Fi it is always 21600. Example: 3600 becomes
	 * 21600, and a last sync 7 hours ago gives 25200 seconds, so a sync is requested.
	 */
	public void checkForResourceUpdate() {
		if (UCDLData.mResourceUpdateType == 4
				|| !UCDLSyncEngine.existsSyncResResultFile()) {
			return;
		}

		UCDLData.v("checkForResourceUpdate(), mResourceUpdateType="
				+ UCDLData.mResourceUpdateType);

		long interval = UCDLData.getResSyncInterval();

		if (interval < 24 * 60 * 60 / 4
				|| UCDLData.mApnID == NetUtils.APN_WIFI) {
			interval = 6 * 60 * 60;
		}

		UCDLData.v("last checkTick=" + UCDLData.mLastResUpdateTick);

		long intervalMS = System.currentTimeMillis()
				- UCDLData.mLastResUpdateTick;
		// A last tick in the future is reset to now. The negative difference still blocks a sync
		// this time.
		if (intervalMS < 0) {
			UCDLData.mLastResUpdateTick = System.currentTimeMillis();
		}

		int intervalSeconds = (int) (intervalMS / 1000);

		UCDLData.v("resource update interval=" + interval
				+ ", from last update interval=" + intervalSeconds);

		if (interval > 0 && intervalSeconds >= interval) {
			UCDLData.v("need to synchronize resource...");
			mService.requestResourceSync(UcdlSyncHandler.SYNC_AUTO_MODE);
		}
	}

	/**
	 * Called on every status update. It takes one Wi-Fi lock while on Wi-Fi and releases it as
	 * soon as another network is in use, so the lock follows the current network.
	 */
	private void checkWhetherNeedHoldWifi() {
		if (UCDLData.mApnID == NetUtils.APN_WIFI) {
			if (mWifiLock == null) {
				try {
					WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

					mWifiLock = wm.createWifiLock("UC.UCDL");
					mWifiLock.acquire();
				} catch (Exception e) {
					String errMsg = CommonUtils.getExceptionMsg(e);
					UCDLData.e("checkWhetherNeedHoldWifi(), error:"
							+ errMsg);
				}
			}
		} else {
			if (mWifiLock != null) {
				mWifiLock.release();
				mWifiLock = null;
			}
		}
	}

	/**
	 * Posts the call to mHandler so it runs on the main thread after any messages already queued.
	 * onExternalCallMsg does the work.
	 */
	public void invokeExternalCall(String url) {
		Message msg = mHandler.obtainMessage(
				UCDLMessager.MSG_EXTERNAL_CALL, url);
		mHandler.sendMessage(msg);
	}

	public void invokeExternalCall(UCDLData.ExternalCallUCDL data) {
		Message msg = mHandler.obtainMessage(
				UCDLMessager.MSG_EXTERNAL_CALL, data);
		mHandler.sendMessage(msg);
	}
}
