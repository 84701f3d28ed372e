/*
 * Holds an integer preference kept between a minimum and a maximum, edited in a dialog through a
 * SeekBar. Each bar position is one step of mValuePerGrid above the minimum. Binding the dialog
 * turns the stored value into a bar position and builds the min and max labels, using a larger
 * unit when a carry size is set. The bar listener records the position in mProgress, and closing
 * with OK turns it back into a value, which setValue clamps and persists. mValuePerGrid must be
 * nonzero before setValue or dialog binding, because both divide by it.
 */
package uc.ucdl.UcControls.View.UcPreference;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import uc.ucdl.R;

public class UcSliderPreference extends UcDialogPreference {

	// The Maximum number that this preference is allowed to be.
	private int mMaxValue;
	private String mMaxValueString;

	public void setMaxValue(int value) {
		mMaxValue = value;
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	// The Minimum number that this preference is allowed to be.
	private int mMinValue;
	private String mMinValueString;

	public void setMinValue(int value) {
		mMinValue = value;
	}

	public int getMinValue() {
		return mMinValue;
	}

	private int mValue;

	public void setValue(int value) {
		mValue = value;
		// The value is clamped to the maximum first and then to the minimum, so the minimum wins
		// if the two cross. For example, with min 10 and max 100, a value of 150 becomes 100.
		mValue = mValue > mMaxValue ? mMaxValue : mValue;
		mValue = mValue < mMinValue ? mMinValue : mValue;

		// Integer division drops any remainder. For example, with min 10, step 5 and value 37, the
		// progress is 27 / 5 = 5, and position 5 maps back to 35.
		mProgress = (mValue - mMinValue) / mValuePerGrid;

		persistInt(mValue);
	}

	public int getValue() {
		return mValue;
	}

	private int mValuePerGrid;

	public void setValuePerGrid(int value) {
		mValuePerGrid = value;
	}

	public int getValuePerGrid() {
		return mValuePerGrid;
	}

	private CharSequence[] mUnit;

	public void setUnit(CharSequence[] unit) {
		mUnit = unit;
	}

	public CharSequence[] getUnit() {
		return mUnit;
	}

	// 单位进位大小
	private int mUnitCarry;

	public void setUnitCarry(int value) {
		mUnitCarry = value;
	}

	public int getUnitCarry() {
		return mUnitCarry;
	}

	public UcSliderPreference(Context context) {
		super(context);

		setDialogLayoutResource(R.layout.slider_dialog_layout);

		setPositiveButtonText(R.string.dialog_btn_ok);
		setNegativeButtonText(R.string.dialog_btn_cancel);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		super.onDialogClosed(positiveResult);

		if (positiveResult) {

			// This reverses the progress mapping. For example, with min 10, step 5 and position 4,
			// the value is 30. setValue then clamps and persists it.
			int value = mMinValue + mProgress * mValuePerGrid;

			setValue(value);
		}

		// The summary is rewritten even when the dialog is cancelled, and then shows the unchanged
		// mValue.
		String text = String.format("%d", mValue);
		setSummary(text);
	}

	private int mProgress;

	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);

		// This is the number of steps between min and max. For example, min 0, max 100 and step 10
		// give a bar range of 0 to 10.
		int max = (mMaxValue - mMinValue) / mValuePerGrid;
		int progress = (mValue - mMinValue) / mValuePerGrid;
		// OK without moving the bar keeps the shown value.
		mProgress = progress;

		// TextView showing the current value
		final TextView tvNowValue = (TextView) view.findViewById(R.id.slider_now_value);

		String strToShow = String.format("%d", mValue);
		tvNowValue.setText(strToShow);

		SeekBar sb = (SeekBar) view.findViewById(R.id.slider);
		sb.setMax(max);
		sb.setProgress(progress);

		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change updates mProgress, but the label only follows user drags. The
				// listener is attached after setProgress, so the initial position set above does
				// not reach it.
				mProgress = progress;
				if (fromUser) {
					String text = String.format("%d", mMinValue + mValuePerGrid * progress);
					tvNowValue.setText(text);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		if (mUnit != null && mUnit.length > 0) {
			if (mUnitCarry > 0 && mUnit.length > 1) {

				// 进制位数
				// '0'表示整数
				// '1'表示1位小数
				// '2'表示2位小数
				// '3'表示3位小数
				int precision = mUnitCarry / mValuePerGrid;
				if (precision >= 100) {
					if (precision % 100 == 0) {
						precision = 2;
					} else {
						precision = 3;
					}
				} else if (precision >= 10) {
					if (precision % 10 == 0) {
						precision = 1;
					} else {
						precision = 2;
					}
				} else {
					precision = 0;
				}

				// Values at or above the carry are shown in mUnit[1], and an exact multiple is
				// shown as a whole number. For example, 2048 with carry 1024 gives "2" plus
				// mUnit[1]. 1500 with carry 1024 and 3 decimals gives "1.465" plus mUnit[1].
				if (mMaxValue >= mUnitCarry) {
					int p = precision;
					if (mMaxValue % mUnitCarry == 0) {
						p = 0;
					}

					if (p == 0) {
						mMaxValueString = new StringBuilder(String.valueOf(mMaxValue / mUnitCarry)).append(mUnit[1]
								.toString()).toString();
					} else if (p == 1) {
						mMaxValueString = String.format("%.1f%s", (float) mMaxValue / mUnitCarry, mUnit[1]);
					} else if (p == 2) {
						mMaxValueString = String.format("%.2f%s", (float) mMaxValue / mUnitCarry, mUnit[1]);
					} else {
						mMaxValueString = String.format("%.3f%s", (float) mMaxValue / mUnitCarry, mUnit[1]);
					}
				} else {
					// A maximum below the carry keeps its raw number with the base unit mUnit[0].
					mMaxValueString = new StringBuilder(String.valueOf(mMaxValue)).append(mUnit[0].toString())
							.toString();
				}

				if (mMinValue >= mUnitCarry) {
					int p = precision;
					if (mMinValue % mUnitCarry == 0) {
						p = 0;
					}

					if (p == 0) {
						mMinValueString = new StringBuilder(String.valueOf(mMinValue / mUnitCarry)).append(mUnit[1]
								.toString()).toString();
					} else if (p == 1) {
						mMinValueString = String.format("%.1f%s", (float) mMinValue / mUnitCarry, mUnit[1]);
					} else if (p == 2) {
						mMinValueString = String.format("%.2f%s", (float) mMinValue / mUnitCarry, mUnit[1]);
					} else {
						mMinValueString = String.format("%.3f%s", (float) mMinValue / mUnitCarry, mUnit[1]);
					}
				} else {
					mMinValueString = new StringBuilder(String.valueOf(mMinValue)).append(mUnit[0].toString())
							.toString();
				}
			} else {
				// With no carry, or only one unit, both bounds keep their raw numbers with the
				// base unit.
				mMaxValueString = new StringBuilder(String.valueOf(mMaxValue)).append(mUnit[0].toString()).toString();
				mMinValueString = new StringBuilder(String.valueOf(mMinValue)).append(mUnit[0].toString()).toString();
			}
		} else {
			// With no unit array, or an empty one, the labels are the bare numbers.
			mMaxValueString = new StringBuilder(String.valueOf(mMaxValue)).toString();
			mMinValueString = new StringBuilder(String.valueOf(mMinValue)).toString();
		}

		TextView tv = (TextView) view.findViewById(R.id.slider_min_value);
		tv.setText(mMinValueString);

		tv = (TextView) view.findViewById(R.id.slider_max_value);
		tv.setText(mMaxValueString);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		String text = String.format("%d", mValue);
		// The summary always uses the base unit mUnit[0] and never the carried unit. For example,
		// 2048 stays "2048" plus mUnit[0].
		if (mUnit != null) {
			text += mUnit[0];
		}

		setSummary(" " + text);
	}

	@Override
	public void initValue() {
		super.initValue();

		// When nothing is stored yet, the value starts at the minimum.
		mValue = getPersistedInt(mMinValue);
	}
}
