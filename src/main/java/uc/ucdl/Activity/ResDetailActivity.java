/*
 * Shows the details of one resource from intent extras: title, source, rank, publish date, fee
 * type, size, format, description, a cover image and a second, larger image. Each image is first
 * looked up as a cached file under a key taken from its URL or built from the resource id. The
 * cover is fetched at once if it is not cached; the second image is fetched only after the user
 * taps its prompt. The service reports back through the ResImageReceiver callbacks, which post
 * messages to mHandler; the handler then reopens the cached file using mImgID or mImgID2. The
 * operate controls finish with RESULT_OK and the back label finishes with RESULT_CANCELED, with no
 * data in either case.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import uc.ucdl.MainActivity;
import uc.ucdl.R;
import uc.ucdl.Service.ResImageManager;
import uc.ucdl.UcControls.View.UcRankBar;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.UCDLData;

public class ResDetailActivity extends Activity implements ResImageManager.ResImageReceiver{

	private ImageView mImage;
	private ImageView mImage2;
	private TextView mFetchImg2;
	/**
	 * Resource id from the "ID" extra. A value of 0 skips the cover cache lookup, so mImgID stays
	 * null.
	 */
	private int mId;
	private String mImageUrl;
	private String mImage2Url;
	/**
	 * Cache key for the cover: the URL's imgID value, or the decimal id when that value is absent.
	 * The handler needs it to find the downloaded file.
	 */
	private String mImgID;
	/**
	 * Cache key for the second image, taken from bigimgID or built from the id with a suffix.
	 */
	private String mImgID2;
	
	/**
	 * Message codes for mHandler: what names the image, arg1 carries the success flag, and arg2 is
	 * always MSG_ARG2_RESERVED.
	 */
	private final int MSG_FETCH_IMG = 1;
	private final int MSG_FETCH_IMG2 = 2;
	private final int MSG_ARG1_SUCCEED = 1;
	private final int MSG_ARG1_FAILED = 0;
	private final int MSG_ARG2_RESERVED = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resource_detail_layout);
		Intent it = getIntent();
		
		mImage = (ImageView)findViewById(R.id.res_icon);
		//设置资源图片
		mImageUrl = it.getStringExtra("IMAGE");
		boolean iconSetted = false;
		mId = it.getIntExtra("ID", 0);
		// The cache is only checked with a real id; otherwise the icon falls through to the format
		// icon set below.
		if(mId != 0){
			mImgID = NetUtils.getValueByKeyFromUrl(mImageUrl, "imgID", null);
			String imgFullPath;
			// With no imgID in the URL the key falls back to the id, so id 42 uses the key "42"
			// through the int overload.
			if(mImgID == null || mImgID.length() <= 0){
				mImgID = "" + mId;
				imgFullPath = ResImageManager.getImageFilePath(mId);
			}else{
				imgFullPath = ResImageManager.getImageFilePath(mImgID);
			}
			File imgfileInfo = new File(imgFullPath);
			if(imgfileInfo.exists()){
				//立即加载本地已经存在的图片
				BitmapDrawable bitmapdr = new BitmapDrawable(imgFullPath);
				mImage.setImageDrawable(bitmapdr);
				iconSetted = true;
			}
		}
		
		boolean isWebRes = it.getBooleanExtra("ISWEBRES", false);
		String format = it.getStringExtra("FORMAT");
		if(!iconSetted){
			mImage.setImageResource(UCDLData.getFileTypeIconByFormat(format));
		}
		//设置标题
		String temp = it.getStringExtra("TITLE");
		TextView tvTitle = (TextView)findViewById(R.id.res_title);
		tvTitle.setText(temp);
		tvTitle.setSelected(true);
		
		// The fetch runs only for a non-empty URL with no cached cover; its result arrives later
		// through notifyImageDownloadFinish.
		if(!TextUtils.isEmpty(mImageUrl) && !iconSetted){
			MainActivity.mService.fetchImage(mId,mImageUrl, this);
		}
		//设置来源
		temp = ResDetailActivity.this.getString(R.string.res_detail_label_from);
		temp = temp + it.getStringExtra("FROM");
		TextView tvFrom = (TextView)findViewById(R.id.res_from);
		tvFrom.setText(temp);
		//设置评分
		int rank = it.getIntExtra("RANK", 0);
		UCDLData.i("get RANK = " + rank);
		UcRankBar ranKBar = (UcRankBar)findViewById(R.id.res_rank);
		ranKBar.setRank(rank);
		//发布时间
		temp = ResDetailActivity.this.getString(R.string.res_detail_label_pub_time);
		int pubtime = it.getIntExtra("PUBTIME", 0);
		// PUBTIME is in seconds. It is cast to long before multiplying, because 1,000,000,000 s
		// times 1000 overflows int (max 2,147,483,647). A missing value of 0 formats as
		// 1970-01-01.
		temp += DateFormat.format("yyyy-MM-dd", ((long)pubtime * 1000));
		TextView tvPubTime = (TextView)findViewById(R.id.res_pub_time);
		tvPubTime.setText(temp);
		//收费类型
		temp = ResDetailActivity.this.getString(R.string.res_detail_label_fee_type);
		String strFeetype = it.getStringExtra("FEETYPE");
		// A missing or empty fee type is shown with a fixed default label.
		if(strFeetype == null || strFeetype.length() <= 0){
			strFeetype = "免费";
		}
		temp = temp + strFeetype;
		TextView tvFeeTye = (TextView)findViewById(R.id.res_fee_type);
		tvFeeTye.setText(temp);
		//资源大小
		temp = ResDetailActivity.this.getString(R.string.res_detail_label_size);
		int size = it.getIntExtra("SIZE", 0);
		temp = temp + CommonUtils.getSizeString(size);
		TextView tvSize = (TextView)findViewById(R.id.res_size);
		tvSize.setText(temp);
		//资源格式
		temp = ResDetailActivity.this.getString(R.string.res_detail_label_format);
		// Web resources show the format label with no value after it.
		if(!isWebRes) temp += format;
		TextView tvFormat = (TextView)findViewById(R.id.res_format);
		tvFormat.setText(temp);
		//资源描述
		temp = it.getStringExtra("DESC");
		TextView tvDesc = (TextView)findViewById(R.id.res_desc);
		tvDesc.setText(temp);
		
		//资源详情图片2
		mImage2Url = it.getStringExtra("IMAGE2");
		mFetchImg2 = (TextView)findViewById(R.id.res_fetch_img2);
		mImage2 = (ImageView)findViewById(R.id.res_desc_image);
		if(!TextUtils.isEmpty(mImage2Url)){
			
			
			mImgID2 = NetUtils.getValueByKeyFromUrl(mImage2Url, "bigimgID", null);
			String imgFullPath2;
			// An empty bigimgID falls back to the id plus IMAGE_2_SUFFIX.
			if(mImgID2 == null || mImgID2.length() <= 0){
				// The fallback id for the second image gets the "_2" suffix, so id 42 caches as
				// "42_2" and never collides with the cover "42".
				mImgID2 = mId + ResImageManager.IMAGE_2_SUFFIX;
				imgFullPath2 = ResImageManager.getImageFilePath(mImgID2);
			}else{
				imgFullPath2 = ResImageManager.getImageFilePath(mImgID2);
			}
			
			File imgfileInfo = new File(imgFullPath2);
			boolean imageSetted = false;
			// A cached second image is shown right away and the download prompt is hidden.
			if(imgfileInfo.exists()){
				//立即加载本地已经存在的图片
				BitmapDrawable bitmapdr = new BitmapDrawable(imgFullPath2);
				mImage2.setImageDrawable(bitmapdr);
				imageSetted = true;
				mFetchImg2.setVisibility(View.GONE);
			}
			
			if(!imageSetted){
				mFetchImg2.setVisibility(View.VISIBLE);
				
				// The prompt shows the image size from IMG2SIZE, formatted into fetch_img2_text; a
				// missing size is 0.
				int size2 = it.getIntExtra("IMG2SIZE", 0);
				String strFormat = ResDetailActivity.this.getString(R.string.fetch_img2_text);
				String strText = String.format(strFormat, CommonUtils.getSizeString(size2));
				mFetchImg2.setText(strText);
				mFetchImg2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Hiding the prompt and removing its listener stops repeated taps from
						// starting a second download. The wait indicator stays until the handler
						// hides it.
						mFetchImg2.setVisibility(View.GONE);
						mFetchImg2.setOnClickListener(null);
						findViewById(R.id.res_img2_wait_indicator).setVisibility(View.VISIBLE);
						MainActivity.mService.fetchImage2(mId,mImage2Url, ResDetailActivity.this);
					}
				});
			}
		}
		
		// Shared by the label and the button, so both return the same plain RESULT_OK.
		View.OnClickListener opreationClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		};
		//设置操作按钮
		Button btnFunc = (Button)findViewById(R.id.btnFunc);
		TextView tv = (TextView)findViewById(R.id.tvText1);
		if(isWebRes){
			tv.setText(" 打开网址 ");
			btnFunc.setText("打开网址 ");
		}
		tv.setOnClickListener(opreationClickListener);
		btnFunc.setOnClickListener(opreationClickListener);
		//设置返回按钮
		tv = (TextView)findViewById(R.id.tvText3);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String fileName;
			File imgfileInfo;
			boolean ret = msg.arg1 == MSG_ARG1_SUCCEED;
			switch (msg.what) {
			case MSG_FETCH_IMG: {
				// The cover case ignores the success flag and only checks that the file exists; if
				// it does not, the format icon stays.
				fileName = ResImageManager.getImageFilePath(mImgID);
				imgfileInfo = new File(fileName);
				if(imgfileInfo.exists()){
					BitmapDrawable bitmapdr = new BitmapDrawable(fileName);
					mImage.setImageDrawable(bitmapdr);
				}
				break;
			}
			case MSG_FETCH_IMG2: {
				// The indicator is hidden for either outcome. A reported success with no file on
				// disk is shown as a failure.
				ResDetailActivity.this.findViewById(R.id.res_img2_wait_indicator).setVisibility(View.GONE);
				if(ret){
					fileName = ResImageManager.getImageFilePath(mImgID2);
					imgfileInfo = new File(fileName);
					if(imgfileInfo.exists()){
						BitmapDrawable bitmapdr = new BitmapDrawable(fileName);
						mImage2.setImageDrawable(bitmapdr);
					} else {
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
		// Called by the image service. The result travels in arg1 so the handler can touch the
		// views on the thread that created the activity.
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
