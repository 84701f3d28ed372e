/*
 * Holds the downloader's process-wide settings as static fields and gives helpers that read and
 * use them. init(Context) must run once before most helpers: it stores the context, applies
 * overrides from ucdlconfig.xml on the external storage root, opens the optional log file, then
 * reads phone ids, network state and screen size, and builds the user agent from them. The
 * v/d/i/w/e methods send every message through writeLog, which appends it to the log file when
 * file logging is on and passes it to logcat only when mEnableLogOut is true. The Bluetooth
 * helpers, icon lookups and getUCLXURL read this shared state without changing the init flag.
 */
package uc.ucdl.Utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uc.bluetooth.BluetoothManager;
import uc.ucdl.R;

public final class UCDLData{
	//************** public static const values***********************//
	
	
	
	//define UCDL constant string	
	public static final String UCDL_LOG_TAG = "UC.UCDL";     //ucdl的Log tag
	public  static String UC_LXXZ_URL_CONF_PARAS = "?uc_param_str=frpfvesscpmilaprnisieint&command=ucxunlei&channal_id=10&";  //快下访问服务器 配置表的url后面接的参数
	public  static final String CLIENT_FR = "android";
	public  static final String CLIENT_PVER = "3.1";
	public  static final String CLIENT_PRD = "ucxunlei";
	public  static final String CLIENT_BID = "999";
	public  static final String CLIENT_BSEQ = "2012040614";
	public  static final String CLIENT_VER = "1.4.0.5";
	public  static final String CLIENT_LANG = "zh-cn";
	public  static final String CLIENT_PFID = "145";
	public  static final String UCDL_PROTOCOL_CONTENT_TYPE = "application/octet-stream";
	public static final String READABLE_TIME_FORMAT = "MM-dd HH:mm:ss"; 
	
	
	
	
	//external service access url
	public  static String UC_LXXZ_URL_CONF = "http://disk.example/index.php/dispatcher";
	/**
	 * Built once when the class loads, so a later change to UC_LXXZ_URL_CONF or
	 * UC_LXXZ_URL_CONF_PARAS does not reach it unless it is rebuilt; readConfig rebuilds it when
	 * the config file overrides the base URL.
	 */
	public  static String UC_LXXZ_URL_PREFIX = UC_LXXZ_URL_CONF + UC_LXXZ_URL_CONF_PARAS;     
	public  static String UCDL_SYNC_SERVER_URL = "http://sync.example/sync";
	public  static String UCDL_INDEX_SERVER_URL = "http://index.example/";
	public  static String UCDL_SEARCH_SERVER_URL = "http://search.example/";
	public  static String UCDL_STAT_SERVER_URL = "http://index.example/";
	public  static String UCDL_DISPATCHER_SERVER_URL = "http://dispatcher.example/";
	public  static String UCDL_UPGRADE_SERVER_URL = "";
	
	
	//define network const value
	public  static final int HAS_NO_UCBROWSER = 0;
	public  static final int HAS_UCMOBILE = 0x01;
	public  static final int HAS_UCWEB = 0x02;
	/**
	 * Bit flags that can be combined: 0x01 | 0x02 gives 3, and a test such as (value & HAS_UCWEB)
	 * != 0 picks out one browser.
	 */
	public  static final int HAS_UCMOBILE_AND_UCWEB = HAS_UCMOBILE | HAS_UCWEB;
	public  static int mApnNetType = 0;
	public  static int mApnID = 1;
	public  static String mApnName;
	public  static String mPreApnName;
	  
	//device and user info
	public  static String  mClientIMEI = "";
	public  static String mClientIMSI = "";
	public  static String mUserAgent = "Emulator-UCDL Client/Android/"; 

	//Device screen size
	public  static int SCREEN_WIDTH;
	public  static int SCREEN_HEIGHT;
	
	//check update info
	public  static String mUpradeUrl;
	public  static int mCheckUpradeFailCount=0;
	public  static long mCheckUpradeLastTime=0;


	//File Types
	public  static final int FILE_TYPE_LATEST = -1;
	public  static final int FILE_TYPE_SOFTWARE = 0;
	public  static final int FILE_TYPE_MUSIC = 1;
	public  static final int FILE_TYPE_VIDEO = 2;
	public  static final int FILE_TYPE_NOVEL = 3;
	public  static final int FILE_TYPE_IMG = 4;
	public  static final int FILE_TYPE_END = 5;
	public  static final int FILE_TYPE_OTHER = 999;		
	public  static final String FILE_TYPE_STR_LATEST = "\u6700\u65b0\u4e0b\u8f7d";
	public  static final String FILE_TYPE_STR_SOFTWARE = "\u8f6f\u4ef6";
	public  static final String FILE_TYPE_STR_MUSIC = "\u97f3\u4e50";
	public  static final String FILE_TYPE_STR_VIDEO = "\u89c6\u9891";
	public  static final String FILE_TYPE_STR_NOVEL = "\u5c0f\u8bf4";
	public  static final String FILE_TYPE_STR_IMG = "\u56fe\u7247";
	public  static final String FILE_TYPE_STR_OTHER = "\u5176\u4ed6";
	
	
	//UCDL package name
	public  static final String UCMOBILE_PACKAGE_NAME = "com.UCMobile";
	public  static final String UCWEB_PACKAGE_NAME = "com.uc.browser";
	//file info
	public  static final int FILENAME_MAX_LEN = 128;
	public  static final int FILENAME_MAX_LEN_FOR_SHOW = 12;
   	public  static final int FILE_SUFFIX_MAX_LEN = 8;
	public  static final int KB_SIZE = 1024;
	/**
	 * 1024 * 1024 bytes; GB_SIZE is 1024 * 1024 * 1024 = 1073741824 and is a long, so sums built
	 * from it are done in long arithmetic.
	 */
	public  static final int MB_SIZE = 1048576;
	public  static final long GB_SIZE = 1073741824;
	
	//time info
	public  static final int SECONDS_1_HOUR = 3600;
	public  static final int SECONDS_1_DAY = 86400;
	
	//http retry count and timeout
	public  static int mErrRetry_Common = 5;
	public  static int mErrRetry_Cache = 12;
	public  static int mTimeout_Conn = 30 * 1000; //in ms
	public  static int mTimeout_Socket = 45 * 1000; //in ms
	
	//network state
	public  static boolean mIsNetworkOK = true;
	
	//call UCWEB download 
	public  static final String CALL_UCWEB_OPENURL_ACTION = "com.uc.browser.intent.action.LOADURL";
	
	//默认文件保存目录
	public static String mSavePath = "/sdcard/UCDLFiles/";
	
	//tip type
	public  static final int FINISH_TIP_RING = 0;
	public  static final int FINISH_TIP_VIBRATE = 1;
	public  static final int FINISH_TIP_RING_VIBRATE = 2;
	public  static final int FINISH_NO_TIP = 3;
	
	//online res refresh frequency
	public  static final int RES_REFRESH_FREQUENCY_DEFAULT = 0;
	public  static final int RES_REFRESH_FREQUENCY_1_DAY = 1;
	public  static final int RES_REFRESH_FREQUENCY_2_DAYS = 2;
	public  static final int RES_REFRESH_FREQUENCY_5_DAYS = 3;
	public  static final int RES_REFRESH_FREQUENCY_NEVER = 4;
	
	//auto ungrade frequency
	public  static final int UPGRADE_BY_DEFAULT = 0;
	public  static final int UPGRADE_NO_CHECK = 1;
	public  static final int UPGRADE_BY_1_DAY = 2;
	public  static final int UPGRADE_BY_2_DAYS = 3;
	public  static final int UPGRADE_BY_7_DAYS = 4;
	public  static final int UPGRADE_BY_15_DAYS = 5;
	
	//file show style
	public  static final int FILE_SHOW_LIST = 0;
	public  static final int FILE_SHOW_ICON = 1;
	
	//called by other app write
	public  static final String EXTERNAL_CALL_ACTION = "uc.ucdl.intent.action.NEW_TASK";
	
	//tip type in activity of "input keyword"
	public static final int WORD_FROM_INPUT = 0;
	public static final int WORD_FROM_HOTKEY = 1;
	public static final int WORD_FROM_RES = 2;

	//************** public static values***********************//
		
	//tip
	public static boolean mTipBeforeStartFlag = false;
	public static int mFinishTipType = FINISH_TIP_RING;
	public static boolean mFinishOpenTip = true;
	
	//store type
	public static final int STORAGE_ROM = 0;
	public static final int STORAGE_EXTERNAL = 1;
	//file save dir type: default storage or external storage
	public static int mStorageType = STORAGE_EXTERNAL;
	
	//sync uc server frequency
	public static int mResourceUpdateType = RES_REFRESH_FREQUENCY_DEFAULT;
	/**
	 * Used by getResSyncInterval for the default choice; it is cast to int seconds there.
	 */
	public static long mResUpdateDefaultInterval = 0;
	public static long mLastResUpdateTick = 0;
	
	//whether to delete ucdl task file when delete task
	public static boolean mDelTaskFileFlag = false;
	
	//search web return pagesize
	public static int mSearchPageSize = 10;
	
	//app upgrade frequency
	public static int mAppUpradeType = UPGRADE_BY_DEFAULT;
	public static int mAppAutoUpgradeInterVal = 7;
	
	//whether the main activity is about to be shown
	public static boolean mWillToShowMainActivity = false;
	
	//file show style
	public static int mFileManagerShowType = FILE_SHOW_LIST;
	
	//external storage root path
	public static String mSdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	//Dialog max height
	public static int mDialogMaxHeight = -1;
	
	// used for test, set when parse ucdlconfig.xml
	public static int mTestLastInvalidSvrTime = 0;
	
	//whether to show the floating window
    public static boolean mShowFloatWindow = false;
    
    //bluetooth init state
    public static boolean mIsBluetoothInit = false;
    public static String mFileSendByBluetooth;
    public static String mTargetBluetoothDevMac;
    public static String mLastOpenBTFilePath;
    //to show send progress of bluetooth
    public static long mFileSizeSendByBluetooth = 0;
    public static long mBytesSendedByBluetooth = 0;
    
    
    //function switch,output log or not
    public static boolean mEnableLogOut =  false ; 
    public static boolean mWriteLogToFile = false;
    /**
     * Opened only by initLogFile and closed by unInit; while it is null, writeLog skips the file
     * branch even when mWriteLogToFile is true.
     */
    private static OutputStream mLogOutPutStream = null;
    
    //function switch,enable or disable the ucdl load and init
    //使用UCDL需打开此开关，关闭代表当前版本不需要使用UCDl
    public static boolean mEnableRunUCDL = true;
    
   //external download url, cookie,referer
    public static class ExternalCallUCDL
    {
    	public int mFromType = 0;
    	public String mExternalURLorPath = "";
    	public String mExternalCookie = "";
    	public String mExternalReferer = "";
	    public String mExternalUa = null;
    }
	
	//************** public static Methods ***********************//
    //是否初始化完成
    public static boolean isInit(){
    	// True only after init has run to its end, so a call to init that threw partway leaves it
    	// false and a later call runs every step again.
    	return mInitFlag;
    }
    //初始化所有的变量
    public static void init(Context context)
	{
    	// Runs the body only on the first call; later calls keep the first context and all values
    	// they read.
    	if(mInitFlag == false){    		
        	mContext = context;        	
        	String ucdlConfPath = mSdcardPath+"/ucdlconfig.xml";
        	// Must come before initLogFile, because the writelog switch that decides whether a log
        	// file is opened comes from this file; errors logged while reading it can only reach
        	// logcat, as no log file is open yet.
        	readConfig(ucdlConfPath);
        	if(mWriteLogToFile == true && mLogOutPutStream == null){
        		initLogFile();
        	}
        	
    		//获得IMEI和IMSI,获取为null时使用默认值
        	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        	// When the phone gives no id, a string of fifteen zeros is stored instead, so later
        	// code can rely on a non-null value.
        	mClientIMEI = tm.getDeviceId();
        	if (mClientIMEI == null)
        		mClientIMEI = "000000000000000";

        	mClientIMSI = tm.getSubscriberId();
        	if (mClientIMSI == null)
        		mClientIMSI = "000000000000000";
        	
    		//网络是否可用
    		mIsNetworkOK = NetUtils.isNetworkOk(context);
    		if (!mIsNetworkOK)
    			w("Newwork is not connected...");
        	mApnName = NetUtils.getApnName(context);
    		mApnID = NetUtils.getApnID(context);
    		//获得接入方式
    		mApnNetType = NetUtils.getApnNetType(mApnID);
    		v("apn=" + mApnName + ", NetType=" + mApnNetType);
    		//获取手机屏幕的宽和高
        	DisplayMetrics dm = new DisplayMetrics();    
         	dm = context.getApplicationContext().getResources().getDisplayMetrics();
    		SCREEN_WIDTH = dm.widthPixels;
    		SCREEN_HEIGHT = dm.heightPixels;
    		// Screen size is set before getUserAgent runs, because the user agent ends with
    		// width-height; called earlier it would end in 0-0.
    		mDialogMaxHeight = SCREEN_HEIGHT - 100;
    		//查询到UA
    		mUserAgent = getUserAgent();
    		
    		mInitFlag = true;
    		v("ua=" + mUserAgent);
    		
    	}

	}
    
    /**
     * Flushes and closes the log file so the next init can reopen it; on an IOException the stream
     * field keeps its old value and only logcat gets the error.
     */
    public static void unInit(){
		Log.v(UCDL_LOG_TAG,  "unInit()...");
		if(mLogOutPutStream != null){
			try {
				mLogOutPutStream.flush();
				mLogOutPutStream.close();
				mLogOutPutStream = null;
			} catch (IOException e) {
				String err = CommonUtils.getExceptionMsg(e);
				Log.e(UCDLData.UCDL_LOG_TAG,  "unInit error:" + err);
			}
		}
		
		
	}

    /**
     * Applies optional overrides from an XML file at the given path; a missing file leaves every
     * default unchanged. The top element of the file must contain a nested element named root,
     * since the DOM search looks only at descendants, and for each known tag only its first match
     * inside the first root counts. Tags that are absent or empty keep their current values.
     * IOException, SAXException and ParserConfigurationException are logged through e() and end
     * the read, so values set before the failure stay applied.
     */
    public static void readConfig(String url) {
		
		File configFile = new File(url);
		if (configFile.exists()) {
			
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document dom = db.parse(configFile);
				// find root
				Element root = dom.getDocumentElement();
				// only the first root entry is read
				NodeList roots = root.getElementsByTagName("root");
				if (roots.getLength() > 0) {
					Element eRoot = (Element) roots.item(0);
					// get uclx service dispatch url info
					Element e = (Element) eRoot.getElementsByTagName("uclx_url_conf").item(0);
					if(e != null){
						String tmp = e.getTextContent();
						if ((tmp != null) && (tmp.length() > 0)){
							UC_LXXZ_URL_CONF = tmp;
							// The prefix is rebuilt here because it was joined from the old base
							// when the class loaded.
							UC_LXXZ_URL_PREFIX = UC_LXXZ_URL_CONF + UC_LXXZ_URL_CONF_PARAS;
						}				
					}
				
					// get index service url info
					Element e2 = (Element) eRoot.getElementsByTagName("index_url").item(0);
					if(e2 != null){
						String tmp = e2.getTextContent();
						if ((tmp != null) && (tmp.length() > 0)){
							UCDL_INDEX_SERVER_URL = tmp;
						}		
					}
		
					// get sync service url info
					Element e3 = (Element) eRoot.getElementsByTagName("sync_url").item(0);
					if(e3 != null){
						String tmp = e3.getTextContent();
						if ((tmp != null) && (tmp.length() > 0)){
							UCDL_SYNC_SERVER_URL = tmp;
						}				
					}
					
					// get search service url info
					Element eSearch = (Element) eRoot.getElementsByTagName("search_url").item(0);
					if(eSearch != null){
						String tmp = eSearch.getTextContent();
						if ((tmp != null) && (tmp.length() > 0)){
							UCDL_SEARCH_SERVER_URL = tmp;
						}
					}
					// get stat service url info
					Element eStat = (Element) eRoot.getElementsByTagName("stat_url").item(0);
					if(eStat != null){
						String tmp = eStat.getTextContent();
						if ((tmp != null) && (tmp.length() > 0)){
							UCDL_STAT_SERVER_URL = tmp;
						}
					}					
					// get Dispatcher service url info
					Element eDispatcher = (Element) eRoot.getElementsByTagName("dispatcher_url").item(0);
					if(eDispatcher != null){
						String tmp = eDispatcher.getTextContent();
						if ((tmp != null) && (tmp.length() > 0)){
							UCDL_DISPATCHER_SERVER_URL = tmp;
						}
					}
					
					
					// get sync last invalid server time for test
					Element eSyncLastInvalidTime = (Element) eRoot.getElementsByTagName("sync_last_invalid_svrtime").item(0);
					if(eSyncLastInvalidTime != null){
						String tmp = eSyncLastInvalidTime.getTextContent();
						if ((tmp != null) && (tmp.length() > 0)){
							mTestLastInvalidSvrTime = Integer.parseInt(tmp);
						}				
					}
					
					// get write log to file switch
					Element eWriteLog = (Element) eRoot.getElementsByTagName("writelog").item(0);
					if(eWriteLog != null){
						String tmp = eWriteLog.getTextContent();
						if ((tmp != null) && (tmp.length() > 0)){
							try{
								// Any integer other than 0 turns file logging on, for example 1 or
								// 2; text that is not a number turns it off.
								mWriteLogToFile = (Integer.parseInt(tmp) == 0) ? false : true;
							}catch(Exception e1){
								mWriteLogToFile = false;
							}
						}				
					}
				}		
			
			} catch (IOException e) {
				String err = CommonUtils.getExceptionMsg(e);
				e("readConfig() error:"+ err);
			} catch (SAXException e) {
				String err = CommonUtils.getExceptionMsg(e);
				e("readConfig() error:"+ err);
			} catch (ParserConfigurationException e) {
				String err = CommonUtils.getExceptionMsg(e);
				e("readConfig() error:"+ err);
			}
		}
	
	}
    
    /**
     * Joins device model, device name, OS release, locale and screen size with slashes. For
     * example model M, device d, release 4.0, locale zh_CN and a 480 by 800 screen give
     * M-d/Android 4.0/zh-cn/480-800. An empty device name drops the dash and name, and an empty
     * release is written as 1.0.
     */
    public static String getUserAgent() {
    	StringBuffer sb = new StringBuffer();
    	sb.append(Build.MODEL);
    	String device = Build.DEVICE;
    	if (device.length() > 0) {
    		sb.append("-");
    		sb.append(device);
    	}
    	sb.append("/Android ");
    	String osRelease = Build.VERSION.RELEASE;
    	if (osRelease.length() > 0) {
    		sb.append(osRelease);	
    	} else {
    		sb.append("1.0");
    	}
    	
    	sb.append("/");

    	Locale locale = Locale.getDefault();
    	String language = locale.getLanguage();
    	if (language != null) {
    		sb.append(language.toLowerCase());
    		String country = locale.getCountry();
    		if (country != null) {
    			sb.append("-");
    			sb.append(country.toLowerCase());
    		}
    	} else {
    		sb.append("en-us");
    	}
    	sb.append("/" + SCREEN_WIDTH + "-" + SCREEN_HEIGHT);
    	return sb.toString();
	}
    

    
  //获取在线资源的刷新时间
  	public static int getResSyncInterval() {
  		// Returns the refresh interval in seconds, where 0 means no periodic refresh. For example
  		// code 2 gives 2 * 86400 = 172800 and code 3 gives 5 * 86400 = 432000; the never code and
  		// any unknown code both return 0.
  		int ret = 0;

  		if (mResourceUpdateType == UCDLData.RES_REFRESH_FREQUENCY_NEVER) {
  			ret = 0;
  		} else {
  			UCDLData.v("getResSyncInterval(), mResourceUpdateType="
  					+ mResourceUpdateType);
  			switch (mResourceUpdateType) {
  			case UCDLData.RES_REFRESH_FREQUENCY_DEFAULT:
  				// The long default is cast to int, so a value above Integer.MAX_VALUE would wrap.
  				ret = (int) UCDLData.mResUpdateDefaultInterval;
  				break;

  			case UCDLData.RES_REFRESH_FREQUENCY_1_DAY:
  				ret = 24 * 60 * 60;
  				break;

  			case UCDLData.RES_REFRESH_FREQUENCY_2_DAYS:
  				ret = 2 * 24 * 60 * 60;
  				break;

  			case UCDLData.RES_REFRESH_FREQUENCY_5_DAYS:
  				ret = 5 * 24 * 60 * 60;
  				break;

  			default:

  				break;

  			}
  		}

  		return ret;
  	}
    
  //根据文件格式返回系统内置的资源图标
  	public static int getFileTypeIconByFormat(String fileFormat) {
  		// Null or empty format text skips the lookup and gives the default icon; otherwise
  		// CommonUtils turns the format into a category id, and getFileTypeIconByTypeID picks the
  		// icon for it.
  		int icon = R.drawable.icon_default;
  		
  		if (!TextUtils.isEmpty(fileFormat)) {
  			int fileType = CommonUtils.getFileCatalogID(fileFormat);
  			icon = getFileTypeIconByTypeID(fileType);
  		}
  		
  		return icon;
  	}
  	  	
  	//根据文件的类型返回系统内置的资源图标
  	public static int getFileTypeIconByTypeID(int fileType)
  	{
  		int icon = R.drawable.icon_default;
  		switch (fileType) {
  		case UCDLData.FILE_TYPE_SOFTWARE:
  			icon = R.drawable.icon_executable;			
  			break;
  		case UCDLData.FILE_TYPE_IMG:
  			icon = R.drawable.icon_img;			
  			break;
  		case UCDLData.FILE_TYPE_MUSIC:
  			icon = R.drawable.icon_audio;				
  			break;
  		case UCDLData.FILE_TYPE_NOVEL:
  			icon = R.drawable.icon_book;
  			break;
  		case UCDLData.FILE_TYPE_VIDEO:
  			icon = R.drawable.icon_video;
  			break;

  		default:
  			icon = R.drawable.icon_default;
  			break;
  		}
  		
  		return icon;
  	}
    
    //输出日志
  	public static final int v(String msg){
  		// Each of these wrappers logs under UCDL_LOG_TAG at a fixed level and returns what
  		// writeLog returns.
  		return writeLog(Log.VERBOSE, UCDLData.UCDL_LOG_TAG, msg);
  	}
  	
  	public static final int d(String msg){
  		return writeLog(Log.DEBUG, UCDLData.UCDL_LOG_TAG, msg);
  	}
  	public static final int i(String msg){
  		return writeLog(Log.INFO, UCDLData.UCDL_LOG_TAG, msg);
  	}
  	public static final int w(String msg){
  		return writeLog(Log.WARN, UCDLData.UCDL_LOG_TAG, msg);
  	}
  	public static final int e(String msg){
  		return writeLog(Log.ERROR, UCDLData.UCDL_LOG_TAG, msg);
  	}
  	
  	
  	/**
  	 * Writes to two outputs that are switched on and off separately: the log file line is written
  	 * whenever file logging is on and the stream is open, even when logcat output is off. Returns
  	 * 0 for a null message, when logcat output is off, or for a level not handled below; otherwise
  	 * returns what the matching Log method returns.
  	 */
  	public static final int writeLog(int leval, String tag, String msg)
  	{
  		if(msg == null){
  			return 0;
  		}
  		
  		if(mWriteLogToFile == true && mLogOutPutStream != null){
			String readableTime = 
	  	    		DateFormat.format("yyyy-MM-dd kk:mm:ss-->", System.currentTimeMillis())  
	  	            .toString();		            
			try {
				// Each line starts with a timestamp, ends in CR LF, and is encoded with the
				// platform default charset; write errors are sent straight to Log.e rather than
				// through writeLog, so a failing file write does not call itself again.
				String tempMsg = readableTime+msg+"\r\n";
				byte[] tempInfo = tempMsg.getBytes();
				mLogOutPutStream.write(tempInfo);
			} catch (Exception e) {
				String errMsg = CommonUtils.getExceptionMsg(e);
				Log.e(UCDLData.UCDL_LOG_TAG,  "writeLog() error:"+errMsg);
			}	
			
		}
		
  		if(mEnableLogOut == false){
  			return 0;
  		}
  		
  		switch (leval)
  		{
  		case Log.VERBOSE:
  			return Log.v(tag, msg);
  		case Log.DEBUG:
  			return Log.d(tag, msg);
  		case Log.INFO:
  			return Log.i(tag, msg);
  		case Log.WARN:
  			return Log.w(tag, msg);
  		case Log.ERROR:
  			return Log.e(tag, msg);
  		}
  		
  		return 0;
  	}
  	
  	/**
  	 * Starts a new log file on each run by deleting any old one first; if opening fails, file
  	 * logging is turned off so writeLog stops trying the file.
  	 */
  	private static void initLogFile(){
  		try{
	  		if(mLogOutPutStream == null){
	  			File logFile = new File(mSdcardPath+"/ucdl.log");
	  			if(logFile.exists()){
	  				logFile.delete();
	  				logFile.createNewFile();
	  			}else{
	  				logFile.createNewFile();
	  			}
	  			mLogOutPutStream = new FileOutputStream(logFile);
	  		}
  		}catch(Exception e){
  			mWriteLogToFile = false;
  			String errMsg = CommonUtils.getExceptionMsg(e);
  			Log.e(UCDLData.UCDL_LOG_TAG,  "intitLogFile() error:"+errMsg);
  		}
  	}
  	
	 /**
	  * Uses the context stored by init, so init has to run first. The init flag is set only after
	  * every step succeeds, so after a failure the method returns false and a later call tries
	  * again.
	  */
	 public static boolean initBluetooth()
	 {
		 if(mIsBluetoothInit == true){
			 return true;
		 }
		 
		 try{
			 //开启蓝牙
			BluetoothManager.initialize(mContext);
			if(!BluetoothManager.isBluetoothOn()){
				BluetoothManager.enableBluetooth(true);
			}
			
			mIsBluetoothInit = true;
		}catch(Exception e){
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("open bluetooth error:"+err);
			return false;
		}
		
		return true;
	 }
	 public static void uninitBluetooth()
	 {
		 // Nothing is torn down when Bluetooth was never set up.
		 if(mIsBluetoothInit == false || mIsBluetoothInit == false){
			 return;
		 }
		 
		 try{
			 UCDLData.v("prepare to deinitialize bluetooth...");
			if(mIsBluetoothInit == true){
				BluetoothManager.cancelDiscoverDevice();
				BluetoothManager.deinitialize();
				// Cleared only after both calls return; if either throws, the flag stays true and
				// the error is only logged.
				mIsBluetoothInit = false;
			}
		}catch(Exception e){
			String msg = CommonUtils.getExceptionMsg(e);
			UCDLData.e("call BluetoothManager.deinitialize() erorr:"+msg);
		}

	 }
	 
     /**
      * Appends link_url, link_referer and link_cookie to UC_LXXZ_URL_PREFIX, which already ends
      * with an ampersand. Each value is UTF-8 form-encoded, and a null argument leaves its name
      * with an empty value. For example ("a/b c", null, null) gives the prefix followed by
      * link_url=a%2Fb+c&link_referer=&link_cookie=. If the encoding is not supported, the raw
      * value is used.
      */
     public static String getUCLXURL(String urlOnWeb,String referer,String cookie)
	 {
		 String linkUrl = "link_url=";
		 String linkRefer = "link_referer=";
		 String linkCookie = "link_cookie=";
		 
		 String tempStr ;
		 if(urlOnWeb != null){
			try {
				tempStr = URLEncoder.encode(urlOnWeb, "utf-8");
				linkUrl += tempStr;
			} catch (UnsupportedEncodingException e) {
				linkUrl += urlOnWeb;
			}
		 }
		 
		 if(referer != null){
			try {
				tempStr = URLEncoder.encode(referer, "utf-8");
				linkRefer += tempStr;
			} catch (UnsupportedEncodingException e) {
				linkRefer += referer;
			}
		 }
		 
		 if(cookie != null){
			try {
				tempStr = URLEncoder.encode(cookie, "utf-8");
				linkCookie += tempStr;
			} catch (UnsupportedEncodingException e) {
				linkCookie += cookie;
			}
		 }
		 
		 String url = UCDLData.UC_LXXZ_URL_PREFIX + linkUrl+"&"+linkRefer+"&"+linkCookie;	
		 return url;
	 }

    /**
     * Set only at the end of init and read by isInit.
     */
    private static boolean mInitFlag = false;
    /**
     * Stored by the first init call and used later by initBluetooth.
     */
    public static Context mContext = null;

}
