/*
 * Shows one search result from intent extras: title, size, format, optional resolution, publish
 * date, type, description and a type icon. The open label returns RESULT_OK together with the
 * POSITION extra it received, so the caller knows which result was chosen; the back label returns
 * RESULT_CANCELED. When there is no resolution, the format views are moved into the resolution's
 * place in the RelativeLayout. The ResImageReceiver callbacks post to mHandler, which acts only on
 * second-image messages and looks up the file through mFileName. Cover-image messages fall to the
 * default branch.
 */
package uc.ucdl.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import uc.ucdl.R;
import uc.ucdl.Service.ResImageManager;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;

public class SearchResultDetailActivity extends Activity implements ResImageManager.ResImageReceiver {

	private ImageView mImage;
	private ImageView mImage2;
	private TextView mFetchImg2;
	/**
	 * Cache key the handler uses to find the downloaded second image.
	 */
	private String mFileName;
	private final int MSG_FETCH_IMG = 1;
	private final int MSG_FETCH_IMG2 = 2;
	private final int MSG_ARG1_SUCCEED = 1;
	private final int MSG_ARG1_FAILED = 0;
	private final int MSG_ARG2_RESERVED = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_result_detail_layout);
		final Intent it = getIntent();
		// The position is -1 when the extra is missing and is passed back unchanged.
		final int position = it.getIntExtra("POSITION", -1);
		String temp = it.getStringExtra("TITLE");
		TextView tvTitle = (TextView)findViewById(R.id.res_title);
		tvTitle.setText(temp);
		// The title is only marked selected after it is tapped.
		tvTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setSelected(true);
			}
		});
		
		int size = it.getIntExtra("SIZE", 0);
		temp = CommonUtils.getSizeString(size);
		TextView tvSize = (TextView)findViewById(R.id.res_size);
		tvSize.setText(temp);
		((TextView)findViewById(R.id.tvText1)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//将所选结果的位置返回给调用者
				Intent data = new Intent();
				data.putExtra("POSITION", position);
				SearchResultDetailActivity.this.setResult(RESULT_OK, data);
				finish();
			}
		});
		
		
		temp = it.getStringExtra("FORMAT");
		int resTypeIconID = UCDLData.getFileTypeIconByFormat(temp);
		
		//设置格式显示，若有分辨率，则在把格式显示在分辨率的左边
		TextView tvFormatTip = (TextView) findViewById(R.id.res_format_tip);
		TextView tvFormat = (TextView)findViewById(R.id.res_format);
		TextView tvResolutionTip = (TextView) findViewById(R.id.resolution_tip);
		TextView tvResolution = (TextView) findViewById(R.id.resolution);
		tvFormat.setText(temp);
		
		//设置分辨率
		temp = it.getStringExtra("RESOLUTION");
		// With no resolution, the resolution tip is hidden, the format text is pinned to the
		// parent's right edge, and the format tip is placed to its left.
		if(TextUtils.isEmpty(temp)) {
			//若无分辨率显示,则隐藏‘分辨率’标签,格式显示在其位置
			tvResolutionTip.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams)tvFormat.getLayoutParams();
			slp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			slp.addRule(RelativeLayout.RIGHT_OF, RelativeLayout.TRUE);
			tvFormat.setLayoutParams(slp);
			
			RelativeLayout.LayoutParams slp1 = (RelativeLayout.LayoutParams)tvFormatTip.getLayoutParams();
			slp1.addRule(RelativeLayout.LEFT_OF, R.id.res_format);
		} else {
			//设置分辨率显示
			tvResolution.setText(temp);
		}
		
		int pubtime = it.getIntExtra("PUBTIME", 0);
		// PUBTIME is in seconds and is cast to long before multiplying, so the product cannot
		// overflow int. Zero or negative values show a fixed unknown text instead of 1970-01-01.
		if(pubtime > 0) {
			temp = DateFormat.format("yyyy-MM-dd", ((long)pubtime * 1000)).toString();
			((TextView)findViewById(R.id.res_pub_time)).setText(temp);
		} else {
			((TextView)findViewById(R.id.res_pub_time)).setText("未知");
		}
		
		// OPENTAG 2 relabels the open control; any other value keeps the layout's text.
		if(it.getIntExtra("OPENTAG", 0) == 2) {
			((TextView)findViewById(R.id.tvText1)).setText(" 打开网址 ");
		}
		temp = it.getStringExtra("TYPE");
		((TextView)findViewById(R.id.res_type)).setText(temp);
		
		temp = it.getStringExtra("DESC");
		// With an empty description the tip label gets that same empty value, so neither label
		// shows text.
		if(!TextUtils.isEmpty(temp)) {
			((TextView)findViewById(R.id.res_desc)).setText(temp);
		} else {
			((TextView)findViewById(R.id.res_desc_tip)).setText(temp);
		}
		//设置资源图片
		mImage = (ImageView)findViewById(R.id.res_type_icon);
		// The default icon is never applied here, so the layout's own image stays for unknown
		// formats.
		if(resTypeIconID != R.drawable.icon_default){
			mImage.setImageResource(resTypeIconID);
		}
		
		//默认隐藏“点击下载高清封面”
		mImage2 = (ImageView)findViewById(R.id.res_desc_image);
		mFetchImg2 = (TextView)findViewById(R.id.res_fetch_img2);
		// The prompt starts hidden and no click listener is set on it in this class; it only
		// reappears when the handler reports a failure.
		mFetchImg2.setVisibility(View.GONE);
		
		findViewById(R.id.tvText3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//返回
				SearchResultDetailActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			File imgfileInfo;
			String fileName;
			boolean ret = msg.arg1 == MSG_ARG1_SUCCEED;
			switch(msg.what) {
			case MSG_FETCH_IMG2: {
				// The indicator is hidden for either outcome. A reported success with no file on
				// disk shows the failure text.
				SearchResultDetailActivity.this.findViewById(R.id.res_img2_wait_indicator).setVisibility(View.GONE);
				if(ret){
					fileName = ResImageManager.getImageFilePath(mFileName);
					imgfileInfo = new File(fileName);
					if(imgfileInfo.exists()){
						BitmapDrawable bitmapdr = new BitmapDrawable(fileName);
						mImage2.setImageDrawable(bitmapdr);
					} else { //如果load失败，显示失败提示
						mFetchImg2.setVisibility(View.VISIBLE);
						mFetchImg2.setText(R.string.fetch_img_failed);
					}
				}else{
					mFetchImg2.setVisibility(View.VISIBLE);
					mFetchImg2.setText(R.string.fetch_img_failed);
				}
				break;
			}
			
			default:
				break;
			}
		}
		
	};
	
	public void notifyImage2DownloadFinish(boolean ret) {
		// Called by the image service. The success flag travels in arg1 so the handler can update
		// the views on the activity's thread.
		Message msg = ret ? mHandler.obtainMessage(MSG_FETCH_IMG2, MSG_ARG1_SUCCEED, MSG_ARG2_RESERVED) : 
							mHandler.obtainMessage(MSG_FETCH_IMG2, MSG_ARG1_FAILED, MSG_ARG2_RESERVED);
		mHandler.sendMessage(msg);
	}

	public void notifyImageDownloadFinish(boolean ret) {
		Message msg = ret ? mHandler.obtainMessage(MSG_FETCH_IMG, MSG_ARG1_SUCCEED, MSG_ARG2_RESERVED) : 
							mHandler.obtainMessage(MSG_FETCH_IMG, MSG_ARG1_FAILED, MSG_ARG2_RESERVED);
		mHandler.sendMessage(msg);
	}

}
