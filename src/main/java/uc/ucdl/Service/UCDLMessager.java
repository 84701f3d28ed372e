/*
 * Sends numbered messages to an Android Handler that the messager holds only weakly. Every
 * sendMessage overload passes through the four-argument form, which builds the message with
 * obtainMessage. The MSG_ codes are distinct from one another, so a handler can switch on what.
 */
package uc.ucdl.Service;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class UCDLMessager {
	public static final int SUCCESS 					= 0;
	public static final int ERROR_GENERAL				= 1;
	
	public static final int MSG_EXTERNAL_CALL 			= 256;	 
	public static final int MSG_SYNC_RESULT   			= 1;
	public static final int MSG_READ_CATALOG  			= 2;			
	public static final int MSG_SYNC_ONE_CATA_RESULT	= 3;
	public static final int MSG_UPDATE_LATEST_CATALOG	= 4;
	public static final int MSG_UPDATE_MSG_FOR_TOPBAR 	= 5;			// 状态栏信息
	public static final int MSG_RES_IMG_DOWNLOAD_DONE	= 64;
	
	public static final int MSG_NET_CHANGE				= 80;			// 网络改变
	public static final int MSG_ADD_DOWNLOAD_TASK		= 32;			// 添加下载任务
	public static final int MSG_DOWNLOADDING_WAIT		= 33;			// 下载更新-等待
	public static final int MSG_DOWNLOADDING_STATUS		= 34;			// 下载更新中
	public static final int MSG_DOWNLOADDING_FINISH		= 35;			// 下载更新完毕
	public static final int MSG_DOWNLOADDING_FAIL		= 36;			// 下载更新失败
	public static final int MSG_DOWNLOADDING_PAUSE		= 37;			// 下载更新暂停
	public static final int MSG_UPDATE_DOWNLOAD			= 38;			// 刷新下载列表
	public static final int MSG_REMOVE_DOWNLOADING_TASK	= 39;			// 删除正在下载的任务
	public static final int MSG_REMOVE_DWONLOADED_TASK	= 40;			// 删除已经下载的任务
	public static final int MSG_SPEED_TELLER			= 41;			// 读取下载速度信息
	public static final int MSG_START_A_WAITING_TASK	= 97;
	public static final int MSG_START_WAITING_TASK		= 98;
	
	public static final int MSG_TASK_READ_NOTIFY		= 48;
	public static final int MSG_GET_UPGRADE_SERVER_URL	= 49;
	public static final int MSG_GET_UPGRADE_INFO		= 50;
	public static final int MSG_GET_UPGRADE_UCWEB_INFO	= 51;
	public static final int MSG_SHOW_MAIN_ACTIVITY		= 18;
	public static final int MSG_SEARCH_RESULT			= 17;

	/**
	 * A weak reference, so the messager does not keep a registered Handler, or whatever owns it,
	 * in memory.
	 */
	private WeakReference<Handler> mHandler;
	
	public void registerHandler(Handler handler) { mHandler	= new WeakReference<Handler>(handler); }
	
	public final void sendMessage(int what) {
		sendMessage(what, 0, 0, null);
	}
	
	public final void sendMessage(int what, int arg1) {
		sendMessage(what, arg1, 0, null);
	}
	
	public final void sendMessage(int what, Object obj) {
		sendMessage(what, 0, 0, obj);
	}
	
	public final void sendMessage(int what, int arg1, Object obj) {
		sendMessage(what, arg1, 0, obj);
	}
	
	/**
	 * A message is dropped silently when no handler was registered or the handler has been
	 * collected.
	 */
	public final void sendMessage(int what, int arg1, int arg2, Object obj) {
		if (mHandler == null)
			return;
		
		Handler handler = mHandler.get();
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
	}

	/**
	 * Returns null once the handler has been collected.
	 */
	public final Handler getHanlder() {
		return mHandler.get();
	}
}
