package uc.ucdl.UcControls.View.UcPreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uc.ucdl.R;

/**
 * It is the base class of all preference items. The user can use it directly to customize an item.
 * A custom widget can be added to an item through {@link #setWidgetLayoutResId(int)}.
 */
public class UcPreference {
	/**
	 * Every preference shares this one private file, so mKey is what keeps their values apart.
	 */
	public static String PREFERENCE_NAME = "uc.ucdl_preference";

	private CharSequence mTitle;
	private CharSequence mSummary;
	private Context mContext;
	private String mKey;
	private SharedPreferences mPreference;
	protected int mLayoutResId = 0;
	protected int mWidgetLayoutResId = 0;

	
	/**
	 * Used internally.
	 */
	private OnPreferenceChangeInternalListener mListener;

	public UcPreference( Context context ) {
		super();
		mContext = context;
		mPreference = mContext.getSharedPreferences( PREFERENCE_NAME, Context.MODE_PRIVATE );
	}

	public Context getContext() {
		return mContext;
	}

	public void setLayoutResId( int id ) {
		mLayoutResId = id;
	}

	public void setWidgetLayoutResId( int id ) {
		mWidgetLayoutResId = id;
	}

	public void setTitle( CharSequence title ) {
		// Listeners are notified only on a real change. Null to non-null and non-null to null both
		// count as changes.
		if (title == null && mTitle != null || title != null && !title.equals(mTitle)) {
			mTitle = title;
			notifyChanged();
		}
	}

	public void setTitle( int titleResId ) {
		setTitle( mContext.getString( titleResId ) );
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public void setKey( String key ) {
		mKey = key;
	}

	public String getKey() {
		return mKey;
	}

	public void setSummary( CharSequence summary ) {
		if (summary == null && mSummary != null || summary != null && !summary.equals(mSummary)) {
			mSummary = summary;
			notifyChanged();
		}
	}

	protected CharSequence getSummary() {
		return mSummary;
	}

	/**
	 * Inflation happens only when there is no view to recycle, but binding runs every time, so
	 * recycled rows show current values.
	 */
	public View getView( View convertView, ViewGroup parent ) {
		if ( convertView == null ) {
			convertView = onCreateView( parent );
		}
		onBindView( convertView );
		return convertView;
	}

	protected View onCreateView( ViewGroup parent ) {
		final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE );
		// A non-positive id falls back to the default layout and is stored back into the field.
		mLayoutResId = ( mLayoutResId <= 0 ? R.layout.uc_preference : mLayoutResId );
		View layout = layoutInflater.inflate( mLayoutResId, parent, false );

		// The widget layout is inflated into widget_frame and attached there. The base layout must
		// contain that id.
		if (mWidgetLayoutResId != 0) {
			final ViewGroup widgetFrame = (ViewGroup) layout.findViewById( R.id.widget_frame );
			layoutInflater.inflate( mWidgetLayoutResId, widgetFrame );
		}

		return layout;
	}

	protected void onBindView( View view ) {
		TextView textView = (TextView) view.findViewById(R.id.title);
		if (textView != null) {
			textView.setText( getTitle() );
		}

		TextView summaryView = (TextView) view.findViewById(R.id.summary);
		if (summaryView != null) {
			final CharSequence summary = getSummary();
			if ( !TextUtils.isEmpty( summary ) ) {
				// Visibility is only set when it differs, which avoids needless layout requests.
				if ( summaryView.getVisibility() != View.VISIBLE ) {
					summaryView.setVisibility( View.VISIBLE );
				}
				summaryView.setText( getSummary() );
			} else {
				if ( summaryView.getVisibility() != View.GONE ) {
					summaryView.setVisibility( View.GONE );
				}
			}
		}
	}

	public void onClick() {
	}

	// ---------- Routines to access preference items.  --------//

	protected boolean persistString( String value ) {
		if ( value == getPersistedString( null ) ) {
			return true;
		}
		boolean result = false;
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString( mKey, value );
		// commit writes synchronously and reports whether the write succeeded.
		result = editor.commit();
		return result;
	}

	protected String getPersistedString( String defaultReturnValue ) {
		return mPreference.getString( mKey, defaultReturnValue );
	}

	protected boolean persistInt( int value ) {
		// The default ~value always differs from value, so a missing key never looks equal. For
		// example, value 5 reads with default -6.
		if ( value == getPersistedInt( ~value ) ) {
			return true;
		}
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt( mKey, value );
		return editor.commit();
	}

	protected int getPersistedInt( int defaultReturnValue ) {
		return mPreference.getInt( mKey, defaultReturnValue );
	}

	protected boolean persistFloat( float value ) {
		// NaN equals nothing, so a missing key always leads to a write. A stored NaN is also
		// rewritten every time.
		if ( value == getPersistedFloat( Float.NaN ) ) {
			return true;
		}
		boolean result = false;
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putFloat( mKey, value );
		result = editor.commit();
		return result;
	}

	protected float getPersistedFloat( float defaultReturnValue ) {
		return mPreference.getFloat( mKey, defaultReturnValue );
	}

	protected boolean persistLong( long value ) {
		// The same ~value trick as persistInt, for long values.
		if ( value == getPersistedLong( ~value ) ) {
			return true;
		}
		boolean result = false;
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putLong( mKey, value );
		result = editor.commit();
		return result;
	}

	protected long getPersistedLong( long defaultReturnValue ) {
		return mPreference.getLong( mKey, defaultReturnValue );
	}

	protected boolean persistBoolean( boolean value ) {
		// !value can never match value, so a missing key always leads to a write.
		if ( value == getPersistedBoolean( !value ) ) {
			return true;
		}
		boolean result = false;
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean( mKey, value );
		result = editor.commit();
		return result;
	}

	protected boolean getPersistedBoolean( boolean defaultReturnValue ) {
		return mPreference.getBoolean( mKey, defaultReturnValue );
	}
	// ----------- End. --------------------------//

	/**
	 * Interface definition for a callback to be invoked when a change event is dispatched to this Preference.
	 */
	interface OnPreferenceChangeInternalListener
	{
		/**
		 * Called when the title or summary of this Preference has changed, so that
		 * the preference can update its state in the list.
		 * 
		 * @param preference The changed Preference.
		 */
		public void onPreferenceChanged( UcPreference preference );
	}
	
	/**
	 * Sets the callback to be invoked after the title or summary of this Preference has changed.
	 * @param listener The callback to be invoked.
	 */
	final void setOnPreferenceChangeInternalListener( OnPreferenceChangeInternalListener listener ) {
		mListener = listener;
	}

	/**
	 * Should be called when the data of this {@link UcPreference} has changed.
	 */
	protected void notifyChanged() {
		// The listener is optional. Title and summary changes just skip notification without one.
		if ( mListener != null ) {
			mListener.onPreferenceChanged( this );
		}
	}

	/**
	 * Checks that a key string is set; subclasses load their persisted values here.
	 */
	public void initValue() {
		// Throws on a null or empty key. Subclasses call this first and then load their persisted
		// value.
		if ( TextUtils.isEmpty( mKey ) ) {
			throw new RuntimeException( "Preference must specify a key string." );
		}
	}
}
