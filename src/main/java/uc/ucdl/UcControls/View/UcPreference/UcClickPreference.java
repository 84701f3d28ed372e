/*
 * Preference row that runs a caller callback after the base click handling and can show a tip
 * message in place of the summary.
 */
package uc.ucdl.UcControls.View.UcPreference;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import uc.ucdl.R;

public class UcClickPreference extends UcPreference {
	
	public interface UcClickSettingListener{
		public void onClick();
	}

	private UcClickSettingListener mClickSettingListener;
	
	private CharSequence mTipMsg;

	public UcClickPreference( Context context ) {
		super(context);
	}
	
	public void setClickSettingListener(UcClickSettingListener listener){
		mClickSettingListener = listener;
	}
	
	public void setTipMsg(CharSequence msg){
		mTipMsg = msg;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView summaryView = (TextView) view.findViewById(R.id.summary);
		// A non-empty tip replaces whatever summary the base bind wrote and forces the summary
		// line visible; with an empty tip the base result stands.
		if (!TextUtils.isEmpty(mTipMsg)) {
			summaryView.setText(mTipMsg);
			Log.v("UC.UCDL", "UcClickPreference set TipMsg:" + mTipMsg);
			summaryView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick() {
		super.onClick();
		if( mClickSettingListener != null ){
			mClickSettingListener.onClick();
		}
	}
}
