/*
 * Shows the details of one download task, chosen by the "tid" and "task_type" intent extras.
 * setData looks the task up in UCDLService.gDownloadMgr, in either the running or the finished
 * list, and fills the layout's views from its fields. If the manager or the task is missing, it
 * returns at once and the layout keeps its default content. The copy and offline download buttons
 * are set up only when the task's referer type is not 2 and its protocol type is not 1. When rows
 * are hidden, RelativeLayout rules are changed to re-anchor the rows below them.
 */
package uc.ucdl.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import uc.ucdl.MainActivity;
import uc.ucdl.R;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Service.UCDLService;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.UCDLData;

public class TaskDetailActivity extends Activity {
	/**
	 * Values of the task_type extra: they pick which list setData searches and whether the status
	 * row or the end time row is shown.
	 */
	public static final int TASK_DOWNLOADING = 0;
	public static final int TASK_DOWNLOADWED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.task_detail_layout);
		Intent it = getIntent();
		// A missing tid becomes 0, and a missing type is treated as a finished task.
		long tid = it.getLongExtra("tid", 0);
		int type = it.getIntExtra("task_type", TASK_DOWNLOADWED);
		setData(tid, type);
		findViewById(R.id.tvText3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing reports RESULT_CANCELED, while the offline download action reports
				// RESULT_OK.
				TaskDetailActivity.this.setResult(Activity.RESULT_CANCELED);
				TaskDetailActivity.this.finish();
			}
		});
	}

	private void copyUrl2ClipBoard(String url) {
		// A null URL is ignored; otherwise it goes to the clipboard and a short toast confirms the
		// copy.
		if (url == null)
			return;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(url);
		Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
	}

	public void setData(long tid, int type) {
		// With no manager, nothing is filled in and the layout defaults stay visible.
		if (UCDLService.gDownloadMgr == null) {
			return;
		}
		DownloadTask dt;
		if (type == TASK_DOWNLOADING) {
			dt = UCDLService.gDownloadMgr.findTask(tid);
		} else {
			dt = UCDLService.gDownloadMgr.findFinishTask(tid);
		}
		if (dt == null) {
			return;
		}

		// The title, save path and URL views share this listener, which only sets the tapped view
		// as selected.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
			}
		};

		// 生成复制按钮
		TextView viewCopyUrl = (TextView) findViewById(R.id.tvText1);
		// Becomes true when the copy button is hidden; the offline download button is then left
		// unset as well.
		boolean isNodisplay = false;
		if (dt.mRefererType == 2) {
			viewCopyUrl.setVisibility(View.INVISIBLE);// 隐藏
			isNodisplay = true;
		} else {
			final String url = dt.mSrcUrl;
			if (dt.mProtocolType == 1) {
				viewCopyUrl.setVisibility(View.INVISIBLE);// 隐藏
				isNodisplay = true;
			} else {
				viewCopyUrl.setText(" 复制网址 ");
				viewCopyUrl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						copyUrl2ClipBoard(url);
					}
				});
			}
		}

		// tvText2 gets its text and click action only when the copy button is shown.
		if (isNodisplay == false) {
			// 生成离线下载按钮
			TextView viewLXXZ = (TextView) findViewById(R.id.tvText2);
			final String dtSrcUrl = dt.mSrcUrl;
			final String dtSrcReferer = dt.mReferer;
			final String dtSrcCookie = dt.mCookie;
			viewLXXZ.setText(" 离线下载 ");
			viewLXXZ.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The link is built from the source URL, referer and cookie; this activity
					// finishes before MainActivity.mActivity opens it, so that static reference
					// must be set.
					String startUCLXURL = UCDLData.getUCLXURL(dtSrcUrl, dtSrcReferer, dtSrcCookie);
					Log.v("UC.UCDL", "uclx url : " + startUCLXURL);
					TaskDetailActivity.this.setResult(Activity.RESULT_OK);
					TaskDetailActivity.this.finish();
					MainActivity.mActivity.openURL(startUCLXURL);
				}
			});
		}
		
		if (dt.mFileTitle != null) {
			TextView view = (TextView) findViewById(R.id.task_title);
			view.setText(dt.mFileTitle);
			view.setOnClickListener(clickListener);
		}

		// 资源图标
		int resTypeIconID = UCDLData.getFileTypeIconByFormat(dt.mFileFormat);
		ImageView resType = (ImageView) findViewById(R.id.res_type_icon);
		// The default icon id is not applied, so the layout's own image stays.
		if (resTypeIconID != R.drawable.icon_default) {
			resType.setImageResource(resTypeIconID);
		}
		String tmp = CommonUtils.getSizeString(dt.mFileLen);
		((TextView) findViewById(R.id.file_size)).setText(tmp);

		if (dt.mFileFormat != null) {
			((TextView) findViewById(R.id.file_format)).setText(dt.mFileFormat);
		}

		// 下载类型
		tmp = NetUtils.getProtocolTypeDesc(dt.mProtocolType);
		((TextView) findViewById(R.id.downloadtype)).setText(tmp);

		// 保存路径
		tmp = dt.mFilePath + dt.mFileName;
		// The path and the name are joined directly, so mFilePath must end with a separator, e.g.
		// "/sdcard/" + "a.apk".
		TextView view = (TextView) findViewById(R.id.file_savepath);
		view.setText(tmp);
		view.setOnClickListener(clickListener);

		// 源地址
		boolean urlLableHide = false;
		if (dt.mRefererType == 2) {
			TextView view1 = (TextView) findViewById(R.id.task_url);
			view1.setVisibility(View.GONE);
			TextView view2 = (TextView) findViewById(R.id.task_url_tip);
			view2.setVisibility(View.GONE);
			urlLableHide = true;
		} else {
			TextView view1 = (TextView) findViewById(R.id.task_url);
			// URLs over 1024 characters are cut to their first 125 plus "...". A 2000-character
			// URL shows 128 characters, while one of exactly 1024 is shown whole.
			if (dt.mSrcUrl.length() > 1024) {
				tmp = dt.mSrcUrl.substring(0, 125) + "...";
				view1.setText(tmp);
			} else {
				view1.setText(dt.mSrcUrl);
			}
			view1.setOnClickListener(clickListener);
		}

		// 任务开始时间
		TextView tvStartTimeTip = (TextView) findViewById(R.id.starttime_tip);
		TextView tvStartTime = (TextView) findViewById(R.id.starttime);

		// With the URL rows gone, the start time rows are anchored below the save path tip.
		if (urlLableHide == true) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvStartTimeTip.getLayoutParams();
			layoutParams.addRule(RelativeLayout.BELOW, R.id.file_savepath_tip);
			RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) tvStartTime.getLayoutParams();
			layoutParams1.addRule(RelativeLayout.BELOW, R.id.file_savepath_tip);
		}

		// Appending "" turns the formatted CharSequence into a String.
		tmp = DateFormat.format("yyyy-MM-dd kk:mm:ss", dt.mStartTime) + "";
		tvStartTime.setText(tmp);

		if (type == TASK_DOWNLOADING) {
			// 任务结束时间所在布局隐藏
			findViewById(R.id.endtime_tip).setVisibility(View.GONE);
			findViewById(R.id.endtime).setVisibility(View.GONE);
			// 任务状态
			tmp = dt.getStatusDesc();
			// 任务状态详细信息
			if (dt.mStatus == 5) {
				tmp += "[" + dt.mResult + "]";
			}
			TextView tvSatusTip = (TextView) findViewById(R.id.status_tip);
			TextView tvSatus = (TextView) findViewById(R.id.status);
			// The end time rows are GONE here, so the status rows are anchored directly below the
			// start time tip.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvSatusTip.getLayoutParams();
			layoutParams.addRule(RelativeLayout.BELOW, R.id.starttime_tip);
			RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) tvSatus.getLayoutParams();
			layoutParams1.addRule(RelativeLayout.BELOW, R.id.starttime_tip);
			tvSatus.setText(tmp);
		} else {
			// 任务结束时间
			tmp = DateFormat.format("yyyy-MM-dd kk:mm:ss", dt.mEndTime) + "";
			((TextView) findViewById(R.id.endtime)).setText(tmp);
			// Finished tasks show their end time in place of a status.
			findViewById(R.id.status_tip).setVisibility(View.GONE);
			findViewById(R.id.status).setVisibility(View.GONE);
		}
	}
}
