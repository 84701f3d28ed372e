/*
 * On/off setting that reads its stored boolean when initialised, flips and stores it on each
 * click, and shows the matching on or off summary and checkbox state.
 */
package uc.ucdl.UcControls.View.UcPreference;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import uc.ucdl.R;

/**
 * 开关设置项, 值以boolean保存在它的key下
 */
public class UcCheckBoxPreference extends UcPreference {
	private boolean mChecked;
	private CharSequence mSummaryOn;
	private CharSequence mSummaryOff;

	public UcCheckBoxPreference(Context context) {
		super(context);
		setWidgetLayoutResId(R.layout.uc_preference_widget_checkbox);
	}

	public void setSummaryOn(CharSequence summary) {
		mSummaryOn = summary;
	}

	public void setSummaryOff(CharSequence summary) {
		mSummaryOff = summary;
	}

	/**
	 * The summary follows the state; a summary that was never set for that state gives null, and
	 * setting one later takes effect at the next toggle.
	 */
	private void setChecked(boolean checked) {
		mChecked = checked;
		setSummary(mChecked ? mSummaryOn : mSummaryOff);
	}

	@Override
	public void initValue() {
		super.initValue();
		// Defaults to false when nothing is stored yet.
		setChecked(getPersistedBoolean(false));
	}

	@Override
	public void onClick() {
		super.onClick();
		setChecked(!mChecked);
		// Stored after the in-memory flip, so the saved value always matches the one just shown.
		persistBoolean(mChecked);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		if (checkBox != null) {
			// A row view without a checkbox is skipped.
			checkBox.setChecked(mChecked);
		}
	}
}
