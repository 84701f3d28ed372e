/*
 * Settings item that builds and shows a new dialog on every click, using the stored title, layout
 * and button resources and leaving out any that are zero. Subclasses hook in at three points.
 * onBindDialogView fills the freshly inflated layout. onPrepareDialogBuilder gets the builder
 * last, just before show. onDialogClosed receives true from the positive button or false from the
 * negative one.
 */
package uc.ucdl.UcControls.View.UcPreference;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import uc.ucdl.UcControls.UcDialog;

/**
 * 点击后弹出对话框的设置项, 子类通过onPrepareDialogBuilder, onBindDialogView和onDialogClosed定制对话框
 */
public class UcDialogPreference extends UcPreference {
	private int mDialogTitleResId;
	private int mDialogLayoutResId;
	private int mPositiveButtonTextResId;
	private int mNegativeButtonTextResId;

	public UcDialogPreference(Context context) {
		super(context);
	}

	public void setDialogTitle(int titleResId) {
		mDialogTitleResId = titleResId;
	}

	public void setDialogLayoutResource(int layoutResId) {
		mDialogLayoutResId = layoutResId;
	}

	public void setPositiveButtonText(int textResId) {
		mPositiveButtonTextResId = textResId;
	}

	public void setNegativeButtonText(int textResId) {
		mNegativeButtonTextResId = textResId;
	}

	@Override
	public void onClick() {
		super.onClick();
		UcDialog.UcDialogBuilder builder = new UcDialog.UcDialogBuilder(getContext());
		// 0 means unset for each of the four resources, so that part of the dialog is simply not
		// added.
		if (mDialogTitleResId != 0) {
			builder.setTitle(mDialogTitleResId);
		}
		if (mDialogLayoutResId != 0) {
			// Inflated anew on each click and bound before being handed to the builder, so
			// onBindDialogView always sees a fresh view.
			View view = LayoutInflater.from(getContext()).inflate(mDialogLayoutResId, null);
			onBindDialogView(view);
			builder.setView(view);
		}
		if (mPositiveButtonTextResId != 0) {
			builder.setPositiveButton(mPositiveButtonTextResId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onDialogClosed(true);
				}
			});
		}
		if (mNegativeButtonTextResId != 0) {
			builder.setNegativeButton(mNegativeButtonTextResId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onDialogClosed(false);
				}
			});
		}
		// Runs after the defaults are applied, so a subclass can replace the title, view or
		// buttons.
		onPrepareDialogBuilder(builder);
		builder.show();
	}

	protected void onPrepareDialogBuilder(UcDialog.UcDialogBuilder builder) {
	}

	protected void onBindDialogView(View view) {
	}

	/**
	 * Called only from the two button listeners above.
	 */
	protected void onDialogClosed(boolean positiveResult) {
	}
}
