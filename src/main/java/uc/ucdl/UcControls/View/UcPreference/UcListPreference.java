/*
 * Preference whose dialog shows a single-choice list, keeps the chosen index in preferences and
 * shows the chosen item's text as its summary.
 */
package uc.ucdl.UcControls.View.UcPreference;

import android.content.Context;
import android.content.DialogInterface;

import uc.ucdl.UcControls.UcDialog;

public class UcListPreference extends UcDialogPreference {
	
	private String[] mItems;
	private int mValue;

	public UcListPreference( Context context ) {
		super( context );
	}
	
	public void setChoiceItems( String[] items ) {
		mItems = items;
	}
	
	@Override
	protected void onPrepareDialogBuilder( UcDialog.UcDialogBuilder builder ) {
		super.onPrepareDialogBuilder( builder );
		// On a pick, the dialog closes, the index is stored and its item text becomes the summary;
		// initValue indexes mItems the same way, so items must be set first.
		builder.setSingleChoiceItems( mItems, mValue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int position ) {
				dialog.dismiss();
				mValue = position;
				persistInt( mValue );
				setSummary( mItems[position] );
			}
		});
	}

	@Override
	public void initValue(){
		super.initValue();
		mValue = getPersistedInt( 0 );
		setSummary( mItems[mValue] );
	}
	
}
