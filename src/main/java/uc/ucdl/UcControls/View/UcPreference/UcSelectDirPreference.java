/*
 * Preference whose dialog lists directories so the user can pick a save path. initValue reads the
 * stored path, falling back to the shared SD card path, and shows it as the summary. Binding the
 * dialog fills the list starting from that path. Confirming stores the adapter's selected path and
 * shows it as the summary, while cancelling leaves the stored value untouched.
 */
package uc.ucdl.UcControls.View.UcPreference;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import uc.ucdl.R;
import uc.ucdl.UcControls.OpenFileDialog.OpenFileListAdapter;
import uc.ucdl.UcControls.UcDialog;
import uc.ucdl.Utils.UCDLData;

public class UcSelectDirPreference extends UcDialogPreference {
	private String mValue;
	private OpenFileListAdapter mAdapter;
	private Context mContext;
	public UcSelectDirPreference( Context context ) {
		super( context );
		mContext = context;
		setDialogLayoutResource( R.layout.open_file_dialog_layout );
		setPositiveButtonText( R.string.dialog_btn_ok );
		setNegativeButtonText( R.string.dialog_btn_cancel );
	}

	@Override
	protected void onBindDialogView( View view ) {
		super.onBindDialogView( view );
		// The adapter is built once per preference and seeded from mValue only then; later binds
		// reuse it and keep its last selected path.
		if ( mAdapter == null ) {
			mAdapter = new OpenFileListAdapter( getContext() );
			mAdapter.mSelectedPath = mValue;
			mAdapter.setShowDirectoryOnly( true );
		}
		File file = new File( mValue );
		// A stored path that no longer exists falls back to /sdcard as the list root.
		if(!file.exists()){
			file = new File( "/sdcard" );
		}
		mAdapter.setRoot( file );
		ListView lv = (ListView) view.findViewById( R.id.file_list );
		lv.setAdapter( mAdapter );
		lv.setDivider(mContext.getResources().getDrawable(R.drawable.ucdl_dialog_divider));
		lv.setSelector(R.drawable.history_item_selector);
		lv.setCacheColorHint(0);
		final TextView tv = (TextView)view.findViewById( R.id.path_name );
		tv.setText(mAdapter.mSelectedPath);
		// The adapter's own item handling runs first through super, and the label then shows the
		// adapter's selected path as it stands afterwards.
		lv.setOnItemClickListener(mAdapter.new OnFileItemClickListener(){
			@Override
			public void onItemClick( AdapterView<?> parent, View view,
					int position, long id ) {
				super.onItemClick( parent, view, position, id );
				tv.setText( mAdapter.mSelectedPath );
			}
		});
	}
	
	@Override
	protected void onPrepareDialogBuilder( UcDialog.UcDialogBuilder builder ) {
		super.onPrepareDialogBuilder( builder );
		builder.setTitle( R.string.select_save_path_dlg_title );
		builder.setTitleBackground( R.drawable.open_file_dialog_title_bg );
		// The dialog height is the shared maximum dialog height minus this dimension, and its
		// width fills the parent.
		int width = (int)mContext.getResources().getDimension( R.dimen.Open_File_Dlg_Height_Adjust);
		Log.v( "UC.UCDL", "-----------width=" + width);
		builder.setSize( ViewGroup.LayoutParams.FILL_PARENT, UCDLData.mDialogMaxHeight - width );
	}
	
	@Override
	protected void onDialogClosed( boolean positiveResult ) {
		super.onDialogClosed( positiveResult );
		if ( positiveResult ) {
			String path = mAdapter.mSelectedPath;
			setSummary( path );
			persistString( path );
		}
	}

	@Override
	public void initValue() {
		super.initValue();
		mValue = getPersistedString( UCDLData.mSdcardPath );
		setSummary( mValue );
	}

}
