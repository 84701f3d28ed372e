/*
 * Builds a settings screen from preference rows that are registered in a UcPreferenceManager,
 * which then serves as both the ListView's adapter source and its item click listener. onCreate
 * fills the manager in initPreferences before initUIControls binds it to the list. The network row
 * is kept in mNetSetting so that onResume can rewrite its tip from UCDLData's network state and
 * redraw the list. The back key and the tvText3 view both close the screen with RESULT_OK.
 */
package uc.ucdl.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;

import uc.ucdl.R;
import uc.ucdl.UcControls.View.UcPreference.UcCheckBoxPreference;
import uc.ucdl.UcControls.View.UcPreference.UcClickPreference;
import uc.ucdl.UcControls.View.UcPreference.UcListPreference;
import uc.ucdl.UcControls.View.UcPreference.UcPreferenceManager;
import uc.ucdl.UcControls.View.UcPreference.UcSelectDirPreference;
import uc.ucdl.UcControls.View.UcPreference.UcSliderPreference;
import uc.ucdl.Utils.UCDLData;

public class SettingActivity extends Activity {

	/**
	 * Holds every preference row and also handles item clicks for the list, so it must be filled
	 * before initUIControls runs.
	 */
	private UcPreferenceManager mPreferences;
	/**
	 * Kept so onResume can change the network row's tip after the user returns from the system
	 * wireless settings.
	 */
	private UcClickPreference mNetSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_activity_layout);
		// mPreferences stays null until initPreferences runs, so swapping these two calls would
		// make initUIControls fail at getAdapter.
		initPreferences();
		initUIControls();
	}

	private void initPreferences() {
		mPreferences = new UcPreferenceManager();
		// 初始化「网络设置」
		UcClickPreference netSetting = new UcClickPreference(this);
		netSetting.setTitle("网络设置");
		// The tip stays empty when no access point name is known; onResume replaces this text
		// anyway.
		String msg = "";
		if (UCDLData.mApnName != null) {
			msg = "当前接入点:" + UCDLData.mApnName;
		}
		// A click opens the system wireless settings; coming back to this activity triggers
		// onResume, which refreshes the tip.
		UcClickPreference.UcClickSettingListener mClickSettingListener = new UcClickPreference.UcClickSettingListener() {

			@Override
			public void onClick() {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				SettingActivity.this.startActivity(intent);
			}
		};
		netSetting.setTipMsg(msg);
		netSetting.setKey("net_setting");
		netSetting.setClickSettingListener(mClickSettingListener);
		mPreferences.addPreference(netSetting);
		// Only this row is kept in a field, because it is the only one whose text changes while
		// the screen is open.
		mNetSetting = netSetting;

		// 下载设置-选择保存路径
		UcSelectDirPreference savePath = new UcSelectDirPreference(this);
		savePath.setDialogTitle(R.string.setting_title_save_path);
		savePath.setTitle(R.string.setting_title_save_path);
		savePath.setKey(getString(R.string.setting_key_save_path));
		mPreferences.addPreference(savePath);

		// 下载设置-最大同时下载任务数
		UcSliderPreference maxTaskNum = new UcSliderPreference(this);
		maxTaskNum.setTitle(R.string.setting_title_max_task_num);
		maxTaskNum.setDialogTitle(R.string.setting_title_max_task_num);
		maxTaskNum.setKey(getString(R.string.setting_key_max_task_num));
		// Range 1 to 5 in steps of 1 gives five slider positions.
		maxTaskNum.setMaxValue(5);
		maxTaskNum.setMinValue(1);
		maxTaskNum.setValuePerGrid(1);
		mPreferences.addPreference(maxTaskNum);

		// 是否显示悬浮窗
		UcCheckBoxPreference showFloatWindow = new UcCheckBoxPreference(this);
		showFloatWindow.setTitle(R.string.setting_title_show_floatwindow);
		showFloatWindow.setKey(getString(R.string.setting_key_show_floatwindow));
		showFloatWindow.setSummaryOn("显示");
		showFloatWindow.setSummaryOff("不显示");
		mPreferences.addPreference(showFloatWindow);

		// 下载前是否需要提示
		UcCheckBoxPreference promptBeforeDownload = new UcCheckBoxPreference(this);
		promptBeforeDownload.setTitle(R.string.setting_title_prompt_before_download);
		promptBeforeDownload.setKey(getString(R.string.setting_key_prompt_before_download));
		promptBeforeDownload.setSummaryOn("提示");
		promptBeforeDownload.setSummaryOff("不提示");
		mPreferences.addPreference(promptBeforeDownload);

		// 任务分片大小设置
		UcSliderPreference blockSize = new UcSliderPreference(this);
		blockSize.setTitle(R.string.setting_title_block_size);
		blockSize.setDialogTitle(R.string.setting_title_block_size);
		blockSize.setKey(getString(R.string.setting_key_block_size));
		// Range 100 to 1000 in steps of 100 gives ten positions, shown with a unit carry of 1000
		// and the unit labels K then M.
		blockSize.setMaxValue(1000);
		blockSize.setMinValue(100);
		blockSize.setValuePerGrid(100);
		blockSize.setUnitCarry(1000);
		blockSize.setUnit(new CharSequence[] { "K", "M" });
		mPreferences.addPreference(blockSize);

		// 任务重试次数
		UcSliderPreference retryTimes = new UcSliderPreference(this);
		retryTimes.setTitle(R.string.setting_title_retry_times);
		retryTimes.setDialogTitle(R.string.setting_title_retry_times);
		retryTimes.setKey(getString(R.string.setting_key_retry_times));
		// Same five-position range as the task count slider.
		retryTimes.setMaxValue(5);
		retryTimes.setMinValue(1);
		retryTimes.setValuePerGrid(1);
		mPreferences.addPreference(retryTimes);

		// 资源更新频率设置
		UcListPreference resRefreshFreq = new UcListPreference(this);
		resRefreshFreq.setTitle(R.string.setting_title_res_refresh_frequency);
		resRefreshFreq.setDialogTitle(R.string.setting_title_res_refresh_frequency);
		resRefreshFreq.setKey(getString(R.string.setting_key_res_refresh_frequency));
		// The choices come from a string array resource, so options are edited there, not here.
		resRefreshFreq.setChoiceItems(getResources().getStringArray(R.array.setting_res_refresh_frequency));
		mPreferences.addPreference(resRefreshFreq);

		// 下载结束提醒设置
		UcListPreference finishPrompt = new UcListPreference(this);
		finishPrompt.setTitle(R.string.setting_title_finish_prompt);
		finishPrompt.setDialogTitle(R.string.setting_title_finish_prompt);
		finishPrompt.setKey(getString(R.string.setting_key_finish_prompt));
		finishPrompt.setChoiceItems(getResources().getStringArray(R.array.setting_finish_prompt));
		mPreferences.addPreference(finishPrompt);

		// 下载结束是否提示打开
		UcCheckBoxPreference promptOpenforFinish = new UcCheckBoxPreference(this);
		promptOpenforFinish.setTitle(R.string.setting_title_finish_open_tip);
		promptOpenforFinish.setKey(getString(R.string.setting_key_finish_open_tip));
		promptOpenforFinish.setSummaryOn("提示");
		promptOpenforFinish.setSummaryOff("不提示");
		mPreferences.addPreference(promptOpenforFinish);
	}

	private void initUIControls() {
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(mPreferences.getAdapter());
		lv.setOnItemClickListener(mPreferences);
		// An opaque white cache hint is set.
		lv.setCacheColorHint(0xFFFFFFFF);
		lv.setDivider(getResources().getDrawable(R.drawable.listview_divider));
		lv.setSelector(R.drawable.expandable_listview_child_bg_selected);
		lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// INVISIBLE keeps the hidden view's space in the layout, unlike GONE.
		findViewById(R.id.tvText1).setVisibility(View.INVISIBLE);// 隐藏
		// tvText3 acts as a close button with the same RESULT_OK as the back key.
		findViewById(R.id.tvText3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.setResult(Activity.RESULT_OK); 
				SettingActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and finishes with RESULT_OK, instead of the default back
		// handling, which would leave the result cancelled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SettingActivity.this.setResult(Activity.RESULT_OK); 
			SettingActivity.this.finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		UCDLData.v("SettingActivity onRestart()...");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mNetSetting is assigned in onCreate, so the refresh runs only once the rows exist.
		if (mNetSetting != null) {
			UCDLData.v("SettingActivity onResume()...");
			String msg = "";
			// The tip shows the access point while the network is up and a disconnected message
			// otherwise.
			if (UCDLData.mIsNetworkOK) {
				msg = "接入点：" + UCDLData.mApnName;
			} else {
				msg = "网络连接断开";
			}
			mNetSetting.setTipMsg(msg);
			// The cast assumes the manager's adapter is a BaseAdapter; notifyDataSetChanged makes
			// the list redraw the network row with its new tip.
			BaseAdapter adapter = (BaseAdapter) mPreferences.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
