/*
 * Broadcast receiver for connectivity changes and SD card unmount events. It exits the process if
 * the download service and shared data are not initialized. A usable network refreshes the stored
 * APN name, ID and net type and tells the service which APN was in use before. A lost network is
 * recorded and passed on with the current APN ID.
 */
package uc.ucdl.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.UCDLData;

public final class SysReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// All four checks must pass. Otherwise the whole process exits instead of handling the
		// broadcast.
		if (UCDLService.gDownloadMgr == null || !UCDLService.gDownloadMgr.isInit() || UCDLService.gCurService == null || !UCDLData.isInit()) {
			UCDLData.v("System is not initialized, exit...");
			System.exit(0);
			return;
		}
		
		String action = intent.getAction();
		if (action == null)
			return;
		
		UCDLData.v("onReceive()... action=" + action);
		
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			onNetChange(context, intent, action);
		}
		else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			onSDCardUnmount(context);
		}
	}
	
	private void onNetChange(Context context, Intent intent, String action) {
		try {
			if (NetUtils.isNetworkOk(context)) {
				UCDLData.mIsNetworkOK = true;
			}
			else {				
				if (!UCDLData.isInit()) {
					UCDLData.v("system is not initialized, exit...");
					System.exit(0);
					return;
				}

				// 判断网络是否可用
				if (!NetUtils.isNetworkAvailable(context)) {
					// The toast appears only when the state moves from OK to unavailable, so
					// repeated broadcasts do not repeat it.
					if (UCDLData.mIsNetworkOK) {
						Toast.makeText(context, "没有可用的网络服务", Toast.LENGTH_SHORT).show();
					}
					UCDLData.mIsNetworkOK = false;
					UCDLData.v("NetWork changed, no available network...");
					UCDLService.onNetApnChange(context, UCDLData.mApnID);
				}
				return;
			}
			
			// 更新网络类型名称
			int preApnID = UCDLData.mApnID;
			int preApnNetType = UCDLData.mApnNetType;
			UCDLData.v("pre apn=" + preApnID + ", pre net type=" + preApnNetType);

			UCDLData.mPreApnName = UCDLData.mApnName;
			UCDLData.mApnName = NetUtils.getApnName(context);
			int apnID = NetUtils.getApnID(context);
			UCDLData.mApnID = apnID;
			UCDLData.mApnNetType = NetUtils.getApnNetType(apnID);
			UCDLData.v("apn changed to:" + UCDLData.mApnName);
			UCDLData.v("apn=" + UCDLData.mApnName + ", NetType=" + UCDLData.mApnNetType);
			// A network that is not OK but still available falls into neither branch and returns
			// without any update.
			UCDLService.onNetApnChange(context, preApnID);
		} catch (Exception e) {
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("onNetChange(), exception:" + err);
		}
	}
	
	private void onSDCardUnmount(Context context) {	
		UCDLData.v("SD Card is unavailable");
		UCDLService.onSDCardUnmount(context);
	}

}
