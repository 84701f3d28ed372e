/*
 * Lets the user pick a Bluetooth device and send it the file named by the launching intent's
 * "path" extra. onCreate checks that the file exists and then calls init, which builds the message
 * handlers, the device list adapter and its item-click callback, turns Bluetooth on and wires the
 * search buttons. Adapter state changes, discovered devices and transfer results arrive as
 * messages on mHandler, which is registered with UCDLService; top-bar text arrives on
 * mTopBarHanlder. Transfer details are kept in static UCDLData fields, and the item click reads
 * them to tell a repeat send of the same file to the same device apart from a clash with another
 * transfer.
 */
package uc.ucdl.Activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import uc.bluetooth.BluetoothManager;
import uc.bluetooth.BluetoothManager.BluetoothDeviceInfo;
import uc.ucdl.R;
import uc.ucdl.Activity.BluetoothViewAdapter.ItemButtonClickCallback;
import uc.ucdl.Activity.BluetoothViewAdapter.ItemInfo;
import uc.ucdl.Service.UCDLMessager;
import uc.ucdl.Service.UCDLService;
import uc.ucdl.UcControls.UcDialog.UcDialogBuilder;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;

public class BluetoothSendActivity extends Activity{
	
	private Handler mHandler;
	private Handler mTopBarHanlder;
	private ListView mListView;
	private TextView mTextView1;
	private TextView mTextView3;
	private TextView mTopBarMsgView;
	private TextView mTipMsgView;
	private Button mBtnSearchDev;
	private Button mBtnStopSearch;
	private View mWaitView;
	
	/**
	 * MACs already listed from discovery; a repeat EVENT_DEV_FOUND for a known MAC only refreshes
	 * its row, and only when the report now carries a name. Cleared together with the list when a
	 * new search starts.
	 */
	private HashSet<String> mMacSet = new HashSet<String>();
	/**
	 * File path from the intent; the item-click callback uses it both for the send and for the
	 * same-file comparison against UCDLData.
	 */
	private String mPath;
	
	private BluetoothViewAdapter mAdapter;
	private List<BluetoothViewAdapter.ItemInfo> mListData;
	private ItemButtonClickCallback mItemButtonClickCallback;
	
	/**
	 * Set when the user stops a running transfer from the dialog, so the failure result that
	 * follows is only logged and not shown; reset to false before each new send.
	 */
	private boolean mSendIsCancel = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.bluetooth_send_layout);
	    mTopBarMsgView = (TextView)findViewById(R.id.top_bar_msg);
	    mWaitView = findViewById(R.id.wait_indicator);
	    mTipMsgView = (TextView)findViewById(R.id.tip_msg);
	    mBtnSearchDev = (Button)findViewById(R.id.btnSearchMore);
	    mBtnStopSearch = (Button)findViewById(R.id.btnStopSearch);
	    mListView = (ListView) findViewById(R.id.list);
	    mListView.setCacheColorHint(0xFFFFFFFF);
	    
	    mTextView1 = (TextView)findViewById(R.id.tvText1);
	    mTextView1.setVisibility(View.INVISIBLE);
	    mTextView3 = (TextView)findViewById(R.id.tvText3);
	    mListView.setSelector(R.drawable.transparent);
	    mTextView3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				BluetoothSendActivity.this.setResult(RESULT_CANCELED);
		        BluetoothSendActivity.this.finish();
            }
        });
	    
	    Intent intent = getIntent();
	    this.mPath = intent.getStringExtra("path");
	    // With an empty path or a missing file, init never runs, so no handler, adapter or button
	    // listener is set up and only the back text works.
	    if (TextUtils.isEmpty(this.mPath)) {
	        Toast.makeText(this, "没有要发送的文件", Toast.LENGTH_LONG).show();
	    } else {
	        File file = new File(this.mPath);
	        if (!file.exists())
	            Toast.makeText(this, "指定的文件不存在", Toast.LENGTH_LONG).show();
	        else {
	            init();
	            mListView.setVisibility(View.VISIBLE);
	            
	            mListView.setCacheColorHint(0xFFFFFFFF);
	            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	            mListView.setSelector(R.drawable. expandable_listview_child_bg_selected);
	            mListView.setDivider(getResources().getDrawable(R.drawable.listview_divider));
	        }
	    }
	}
	
	@Override
    protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Builds two handlers. mHandler switches on msg.what for Bluetooth events and transfer
	 * results, and mTopBarHanlder sets or clears the top-bar text. Only mTopBarHanlder is
	 * registered here; openBluetooth registers mHandler.
	 */
	void initHandler() {
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BluetoothAdapter.STATE_OFF:
			        {
			            UCDLData.v("msg.what=STATE_OFF, msgid=" + msg.what);
			        }
			        break;
					
				case 1 : // EVENT_STATE_CHANGED
					{
						UCDLData.v("msg.what=EVENT_STATE_CHANGED, msgid=" + msg.what);
	                    // arg1 carries the new BluetoothAdapter state; only STATE_ON does anything
	                    // beyond logging, and it fills the list with paired devices.
	                    if (msg.arg1 == BluetoothAdapter.STATE_TURNING_ON) {
	                    	UCDLData.v("bluetooth is opening...");
	                    }
	                    else if (msg.arg1 == BluetoothAdapter.STATE_TURNING_OFF) {
	                    	UCDLData.v("bluetooth is closing...");
	                    }
	                    else if (msg.arg1 == BluetoothAdapter.STATE_ON) {
	                    	UCDLData.v("bluetooth is opened");
	                        showLastBlueDevList();
	                    } else if (msg.arg1 == BluetoothAdapter.STATE_OFF) {
	                    	UCDLData.v("bluetooth is closed");
	                    }
					}
					break;
				case 4 : // EVENT_DEV_FOUND
					{
						// Example: a device first reported without a name gets a new row and its
						// MAC goes into mMacSet; when it is reported again with a name,
						// checkDevicInfo updates the existing row instead of adding a second one.
						if (msg.obj != null) {
							BluetoothDeviceInfo devInfo = (BluetoothDeviceInfo)msg.obj;
							if (mMacSet.contains(devInfo.MAC)) {
								if (!TextUtils.isEmpty(devInfo.NAME))
									mAdapter.checkDevicInfo(devInfo);
							}
							else {
								Log.v("UC.UCDL", "msg.what=EVENT_DEV_FOUND, msgid=" + msg.what);
								mMacSet.add(devInfo.MAC);
								String devMsg = "";
								if (devInfo.NAME != null)
									devMsg += (devInfo.NAME + ", ");
								
								if (devInfo.TYPE == BluetoothClass.Device.Major.COMPUTER)
									devMsg += "type is PC, ";
								else if (devInfo.TYPE == BluetoothClass.Device.Major.PHONE)
									devMsg += "type is Phone, ";
								else
									devMsg += "type is Other(unknowned), ";
								if (devInfo.MAC != null)
									devMsg += "mac=" + devInfo.MAC;
								
								Log.v("UC.UCDL", "fount dev:" + devMsg);
								
								ItemInfo itemInfo = new BluetoothViewAdapter.ItemInfo();
								itemInfo.mData = devInfo;
								mListData.add(itemInfo);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Discovery is over, so the spinner is hidden and the tip goes back to the
				// found-devices text, the same as pressing the stop button.
				case 5 : // EVENT_DISCOVERY_FINISHED
					{
						UCDLData.v("msg.what=EVENT_DISCOVERY_FINISHED, msgid=" + msg.what);
						mWaitView.setVisibility(View.GONE);
						mTipMsgView.setText("搜索到下列设备");
					}
					break;
				// arg1 codes 1 to 6 are failures, and each one opens a dialog through
				// transferFailedTip. Any arg1 other than 32 and 33 then posts a top-bar update
				// with arg1 0, the value mTopBarHanlder treats as clear.
				case 6: // file transfer result
				{
					if (msg.arg1 == 1){
						UCDLData.v("file is not found");
						transferFailedTip("指定发送的文件不存在");
					}
					else if (msg.arg1 == 2){
						UCDLData.v("can't connect target device");
						String tipMsg = "发送失败，请检查目标设备的蓝牙是否在允许的传输距离内或已经打开,并同意接收";
						transferFailedTip(tipMsg);
					}
					else if (msg.arg1 == 3){
						UCDLData.v("occur an error when sending file");
						transferFailedTip("发送文件失败");
					}
					else if (msg.arg1 == 4){
						UCDLData.v("target devcie reponse error");
						transferFailedTip("发送文件失败");
					}
					else if (msg.arg1 == 5){
						UCDLData.v("target device abort sending");
						transferFailedTip("目标设备已经取消接收");
					}
					else if (msg.arg1 == 6){
						UCDLData.v("having other file sending");
						transferFailedTip("发送失败，有其他文件正在传输");
					}
					else if (msg.arg1 == 32){
						UCDLData.v("prepare to transfer file...");
						mTopBarMsgView.setText("成功连接目标设备，准备发送文件...");
						// This break leaves the whole switch, so codes 32 and 33 skip the top-bar
						// update and keep the current text.
						break;
					}
					else if (msg.arg1 == 33){
						break;
					}
					UCDLService.sendMsgToTopBar(UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR, 0, 0, null);
					
				}
				break;
				default:
					break;
				}
			}
		};
		
		// arg1 1 with a String obj shows that text, and arg1 0 clears it; every other arg1 is
		// ignored.
		mTopBarHanlder = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR) {
					if (msg.arg1 == 1 && msg.obj != null){
						String text = (String)msg.obj;
						mTopBarMsgView.setText(text);
					}
					else if (msg.arg1 == 0){
						mTopBarMsgView.setText("");
					}
				}
			}
			
		};
		
		UCDLService.registerTopBarHandler(mTopBarHanlder);
	}
	
	private void openBluetooth() {
        // The UCDLData flag makes the init call happen only while Bluetooth is not yet
        // initialised. mHandler is registered before Bluetooth is enabled so that the later
        // STATE_ON event fills the list; if Bluetooth is already on, the list is filled directly.
        if (!UCDLData.mIsBluetoothInit && !UCDLData.initBluetooth()) {
            String msg = "初始化蓝牙设备失败";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        else {
            try {
            	UCDLService.setBluetoothHandler();
            	UCDLService.registerBluetoothMsgHandler(mHandler);
            	if (!BluetoothManager.isBluetoothOn())
					BluetoothManager.enableBluetooth(true);
				else {
                    showLastBlueDevList();
				}
            } catch (Exception e) {
            	String msg = CommonUtils.getExceptionMsg(e);
            	UCDLData.e("open bluetooth error:" + msg);
			}
        }
    }
	
	/**
	 * Does nothing while another transfer is running. Before starting, it stores the file size, a
	 * zero byte count, the file path and the target MAC in UCDLData for progress and for the item
	 * click's same-transfer check. It also cancels discovery first. Any exception clears the top
	 * bar and shows the generic failure dialog.
	 */
	private void transferFile(BluetoothDeviceInfo targetDev, String path) {
		if (!UCDLData.mIsBluetoothInit || TextUtils.isEmpty(path))
			return;
		try {
			if (!BluetoothManager.isTransfering()) {
				File file = new File(path);
				if (!file.exists()) {
					transferFailedTip("文件不存在");
				}
				else {
					UCDLData.mFileSizeSendByBluetooth = file.length();
					UCDLData.mBytesSendedByBluetooth = 0;
					UCDLData.v("prepare to send file to [" + targetDev.MAC + "]");
					UCDLData.mFileSendByBluetooth = mPath;
					UCDLData.mTargetBluetoothDevMac = targetDev.MAC;
					mTopBarMsgView.setText("正在连接目标设备...");
					BluetoothManager.cancelDiscoverDevice();
					BluetoothManager.transferFile(targetDev, path);
				}
			}
		} catch (Exception e) {
			String msg = CommonUtils.getExceptionMsg(e);
			UCDLData.e("transferFile() error:" + msg);
			mTopBarMsgView.setText("");
			transferFailedTip(null);
		}
	
	}

	/**
	 * Aborts only if a transfer is running; errors are logged and go no further.
	 */
	private void stopTransfering() {
		if (!UCDLData.mIsBluetoothInit)
			return ;
		
		try {
			if (BluetoothManager.isTransfering())
				BluetoothManager.abortTransfer();
		} catch (Exception e) {
			String msg = CommonUtils.getExceptionMsg(e);
			UCDLData.e("stopTransfering() error:" + msg);
		}
	}
	
	/**
	 * The dialog is built with setAutoDismissByPositive(false), so the Stop handler dismisses it
	 * itself after aborting the transfer and setting mSendIsCancel.
	 */
	private void havingFileTransferingTip(final BluetoothDeviceInfo devInfo) {
		new UcDialogBuilder(this).setTitle("温馨提示")
		.setMessage("当前有文件正在使用蓝牙传输，必须等待传送完毕，是否要停止发送正在传输的文件")
		.setAutoDismissByPositive(false)
		.setPositiveButton("停止", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopTransfering();
				mSendIsCancel = true;
				if (dialog != null)
					dialog.dismiss();
			}
		}).setNegativeButton("否", null).show();
	}
	
	/**
	 * A null or empty tipMsg falls back to the generic check-the-target-device message; when the
	 * send was cancelled, no dialog is shown.
	 */
	private void transferFailedTip(String tipMsg) {
		if (this.mSendIsCancel) {
			UCDLData.v("Sending has been cancel");
		}
		else{
			String s = TextUtils.isEmpty(tipMsg) ? "请检查目标设备的蓝牙是否已经打开或在允许的传输距离内" : tipMsg; 
	        new UcDialogBuilder(this).setTitle("系统提示")
	        .setMessage(s).setAutoDismissByPositive(false)
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                if (dialog != null)
	                    dialog.dismiss();
	            }
	        }).show();
		}
	}
	
	/**
	 * Replaces the rows with the currently paired devices and saves that list for isInPairList. A
	 * null or empty paired list leaves the current rows unchanged. mMacSet is not touched, so a
	 * paired device found later by discovery is added as a new row.
	 */
	private void showLastBlueDevList(){
		if (UCDLData.mIsBluetoothInit) {
            List<BluetoothDeviceInfo> devList = BluetoothManager.getPairedDevices();
            mLastPairedDevList = devList;
            if (devList != null && !devList.isEmpty()) {
                mListData.clear();

                BluetoothDeviceInfo devInfo;
                int size = devList.size();
                for (int i = 0; i < size; i++) {
                    devInfo = devList.get(i);
                    ItemInfo itemInfo = new BluetoothViewAdapter.ItemInfo();
    				itemInfo.mData = devInfo;
    				mListData.add(itemInfo);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
	}
	
	/**
	 * Matches MACs without regard to case against the last saved paired list; with no saved list,
	 * or a null device, it returns false.
	 */
	private boolean isInPairList(BluetoothDeviceInfo devInfo){
		if (this.mLastPairedDevList == null 
				|| this.mLastPairedDevList.isEmpty() || devInfo == null)
			return false;
		
		int size = mLastPairedDevList.size();
		for (int i = 0; i < size; i ++) {
			BluetoothDeviceInfo tmpDevInfo = mLastPairedDevList.get(i);
			if (devInfo.MAC.equalsIgnoreCase(tmpDevInfo.MAC))
				return true;
		}
		
		return false; 
	}
	
	List<BluetoothDeviceInfo> mLastPairedDevList;
	
	/**
	 * The search button clears mMacSet and the rows so every device shows up again, then starts
	 * discovery; the stop button cancels discovery and restores the idle tip.
	 */
	private void setButtonClickListener(){
		mBtnSearchDev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UCDLData.mIsBluetoothInit){
					Toast.makeText(BluetoothSendActivity.this, "打开蓝牙设备失败", Toast.LENGTH_LONG).show();
				}
				else {
					try {
						mMacSet.clear();
						mListData.clear();
						if (mAdapter != null)
							mAdapter.notifyDataSetChanged();
						
						mTipMsgView.setText("正在搜索设备...");
						mWaitView.setVisibility(View.VISIBLE);
						BluetoothManager.startDiscoverDevice(false);
					} catch (Exception e) {
						String msg = CommonUtils.getExceptionMsg(e);
						UCDLData.e("search more bluetooth device occured an error:" + msg);
					}
				}
			}
		});
		
		mBtnStopSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BluetoothManager.cancelDiscoverDevice();
				mWaitView.setVisibility(View.GONE);
				mTipMsgView.setText("搜索到下列设备");
			}
		});
	}
	
	/**
	 * The clicked view's tag holds the device. While a transfer is running, the same file to the
	 * same MAC (both compared without regard to case) only gets a toast, and anything else gets
	 * the stop dialog. With nothing running, an unpaired device gets a pairing hint but the send
	 * still goes ahead.
	 */
	private void initItemClickCallback(){
		mItemButtonClickCallback = new ItemButtonClickCallback() {
			@Override
			public void onClick(View view) {
				if (UCDLData.mIsBluetoothInit && view != null) {
					BluetoothDeviceInfo devInfo = (BluetoothDeviceInfo)view.getTag();
					if (devInfo != null) {
			            if (BluetoothManager.isTransfering()) {
							if (!TextUtils.isEmpty(UCDLData.mFileSendByBluetooth) && 
									mPath.equalsIgnoreCase(UCDLData.mFileSendByBluetooth) &&
									!TextUtils.isEmpty(UCDLData.mTargetBluetoothDevMac) && devInfo.MAC.equalsIgnoreCase(UCDLData.mTargetBluetoothDevMac)) {
								Toast.makeText(BluetoothSendActivity.this, "该文件正在传输当中", Toast.LENGTH_SHORT).show();
							}
							else {
								havingFileTransferingTip(devInfo);
								UCDLData.v("target device is null");
							}
			            }
			            else {
							if (!isInPairList(devInfo)) {
								Toast.makeText(BluetoothSendActivity.this, "尚未和目标进行配对，如果未看到配对提示，请下拉通知栏查看配对提示信息", Toast.LENGTH_LONG).show();
							}
							mSendIsCancel = false;
			            	transferFile(devInfo, mPath);
			            }
		            }
				}
			}
		};
	}
	
	/**
	 * Order matters: openBluetooth registers mHandler and may call showLastBlueDevList, so both
	 * handlers and mListData with its adapter must exist before it runs.
	 */
	private void init(){
		initHandler();
		mListData = new ArrayList<BluetoothViewAdapter.ItemInfo>();
		mAdapter = new BluetoothViewAdapter(BluetoothSendActivity.this, mListData);
		initItemClickCallback();
		mAdapter.setItemButtonClickCallBack(mItemButtonClickCallback);
		mListView.setAdapter(mAdapter);
		openBluetooth();
		setButtonClickListener();
	}
	
	/**
	 * Removes both handlers from the service's arrays so that later Bluetooth and top-bar messages
	 * are no longer delivered to this finished activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UCDLService.unregisterHandler(UCDLService.mTopBarHandlerArray, mTopBarHanlder);
		UCDLService.unregisterHandler(UCDLService.mBluetoothHandlerArray, mHandler);
	}
}
