/*
 * A configurable dialog and its builder: UcDialogBuilder collects title, icon, list items, message
 * or custom view, up to three buttons and size, then create() inflates R.layout.uc_dialog into a
 * fresh UcDialog and hides the parts that were not set. Button clicks go through the shared
 * mButtonHandler, which posts prebuilt listener messages and a dismiss message to a ButtonHandler
 * on the dialog. The dialog takes its content views off at dismiss and puts them back at show, so
 * a caller-supplied view can be placed in another dialog while this one is hidden.
 */
package uc.ucdl.UcControls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import uc.ucdl.R;

public class UcDialog extends Dialog implements DialogInterface {
	
	/**
	 * Set by the builder to the inflated button1, button2 and button3 only when at least one
	 * button text was given; otherwise they stay null and no click can match them.
	 */
	private Button mButtonPositive;
	private Button mButtonNegative;
	private Button mButtonNeutral;
	/**
	 * Template messages, built once in create() with the button constant as what and the listener
	 * as obj, targeted at mHandler. Each click sends a copy, so the template survives being sent.
	 */
	private Message mButtonPositiveMessage;
	private Message mButtonNegativeMessage;
	private Message mButtonNeutralMessage;
	/**
	 * When false, the positive button runs its listener but leaves the dialog open. Negative and
	 * neutral buttons always dismiss.
	 */
	private boolean mAutoDismissByPositive = true;
	private boolean mAutoDismissByTouch = false;
	
	/**
	 * A theme of 0 falls back to R.style.UCDialog, so the builder's default theme of 0 never
	 * reaches Dialog as a literal zero.
	 */
	protected UcDialog(Context context, int theme) {
		super(context, theme == 0 ? R.style.UCDialog : theme);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Only the press, not the move or release, triggers the dismiss, and the event is still
	    // passed to Dialog afterwards.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	if(mAutoDismissByTouch)
	    		dismiss();
	    }
	    return super.onTouchEvent(event);
	}
	
	protected UcDialog(Context context) {
		this(context, 0);
	}
	
	protected UcDialog(Context context, boolean cancelable,
                OnCancelListener cancelListener) {
        // Delegates with theme 0, so this form always uses R.style.UCDialog.
        this(context, 0);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    // The content views taken off at dismiss, put back if this dialog is shown again.
    private View[] mDetachedViews;

    @Override
    public void dismiss() {
    	// contentPanel comes from the layout that create() adds, so dismiss() assumes the dialog
    	// was built by UcDialogBuilder.
    	LinearLayout contentPanel = (LinearLayout) this.findViewById(R.id.contentPanel);
    	// With zero children the saved array is left as it was, so a second dismiss without a show
    	// in between keeps the views saved by the first. In a message dialog the only child is the
    	// layout's ScrollView, which is saved and restored the same way.
    	if (contentPanel.getChildCount() > 0) {
    		mDetachedViews = new View[contentPanel.getChildCount()];
    		for (int i = 0; i < mDetachedViews.length; i++) {
    			mDetachedViews[i] = contentPanel.getChildAt(i);
    		}
    	}
    	// Removing the children leaves them with no parent, which lets a caller add the same
    	// content view to another layout while this dialog is hidden.
    	contentPanel.removeAllViews();
       super.dismiss();
    }

    @Override
    public void show() {
    	// A view that went on to another dialog meanwhile stays there.
    	if (mDetachedViews != null) {
    		LinearLayout contentPanel = (LinearLayout) this.findViewById(R.id.contentPanel);
    		for (View v : mDetachedViews) {
    			// Adding a view that already has a parent would throw, so such a view is skipped
    			// and lost to this dialog. Views are re-added in their saved order at the end of
    			// the panel.
    			if (v.getParent() == null) {
    				contentPanel.addView(v);
    			}
    		}
    		// Cleared so that a later dismiss with an empty panel does not restore these views
    		// twice.
    		mDetachedViews = null;
    	}
    	super.show();
    }
    
    View.OnClickListener mButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            Message m = null;
            if (v == mButtonPositive) {
                if (mButtonPositiveMessage != null) {
                    // Message.obtain(Message) returns a new message copied from the template;
                    // sending the template itself would hand it back to the pool after dispatch
                    // and break the next click.
                    m = Message.obtain(mButtonPositiveMessage);
                    if(m != null) m.sendToTarget();
                }
                // The dismiss is queued on the same handler after the listener message, so the
                // listener runs before the dialog closes.
                if(mAutoDismissByPositive)
                	mHandler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, UcDialog.this).sendToTarget();

            } else {
                // When a button has no listener its template is null, m stays null, and the click
                // only dismisses.
                if (v == mButtonNegative && mButtonNegativeMessage != null) {
                    m = Message.obtain(mButtonNegativeMessage);

                } else if (v == mButtonNeutral && mButtonNeutralMessage != null) {
                    m = Message.obtain(mButtonNeutralMessage);

                }
                
                if (m != null) {
                    m.sendToTarget();
                }

            	// Negative and neutral clicks dismiss regardless of mAutoDismissByPositive.
            	mHandler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, UcDialog.this).sendToTarget();
            }
        }
    };
    
    /**
     * Runs on the looper of the thread that created the dialog, and routes by msg.what: the three
     * DialogInterface button constants call the listener in obj, and MSG_DISMISS_DIALOG dismisses
     * the dialog in obj.
     */
    private static final class ButtonHandler extends Handler {

        /**
         * Value 1 does not clash with the button constants, which are all negative in
         * DialogInterface.
         */
        private static final int MSG_DISMISS_DIALOG = 1;

        /**
         * Held weakly so the handler alone does not keep the dialog reachable; get() returns null
         * once the dialog is collected, and the listener then receives null.
         */
        private WeakReference<DialogInterface> mDialog;

        public ButtonHandler(DialogInterface dialog) {
        	mDialog = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
                    break;

                case MSG_DISMISS_DIALOG:
                    ((DialogInterface) msg.obj).dismiss();
            }
        }
    }
    
    /**
     * Created during construction, before create() uses it to build the button templates.
     */
    private Handler mHandler = new ButtonHandler(this);
    
    /**
     * Collects settings through chained setters and applies them in create(). Content is chosen in
     * one order: single-choice list first, then a custom view, then a message; with none of these
     * the content panel is hidden.
     */
    public static class UcDialogBuilder {
    	private Context mContext;
    	private Drawable mIcon;
    	private int mIconId;
    	private CharSequence mTitle;
    	private int mTitleBackground;
    	/**
    	 * Copied onto each dialog in create(); the defaults match the dialog's own field defaults.
    	 */
    	private boolean mAutoDismissByPositive = true;
    	private boolean mAutoDismissByTouch = false;
    	
    	private boolean mIsSingleChoice;
    	private CharSequence[] mItems;
    	private CharSequence mMessage;

    	DialogInterface.OnClickListener mListItemClickListener;
    	
    	private CharSequence mPositiveButtonText;
        private DialogInterface.OnClickListener mPositiveButtonListener;
        private CharSequence mNegativeButtonText;
        private DialogInterface.OnClickListener mNegativeButtonListener;
        private CharSequence mNeutralButtonText;
        private DialogInterface.OnClickListener mNeutralButtonListener;
        
    	private int mCheckedItem;
    	private int mWidth;
    	private int mHeight;
    	private int mTheme;
    	private View mContentView;
    	private boolean mIsListIndicatorVisible;
    	
    	private boolean mHasTitle;
    	private boolean mHasList;
    	private boolean mHasMessage;
    	private boolean mHasContent;
    	private boolean mHasButtons;
    	
    	private boolean mHasCustomSize;
    	
    	public UcDialogBuilder(Context context, int theme) {
    		mContext = context;
    		mTheme = theme;
    		mIsListIndicatorVisible = true;
    		mHasTitle = false;
    		mHasList = false;
    		mHasMessage = false;
    		mHasContent = false;
    		mHasButtons = false;
    	}
    	
    	public UcDialogBuilder(Context context) {
    		this(context, 0);
    	}
    	
    	public UcDialogBuilder setTitleBackground(int resId)
    	{
    		mTitleBackground = resId;
    		return this;
    	}
    	
    	public UcDialogBuilder setAutoDismissByTouch(boolean dimissFlag)
    	{
    		mAutoDismissByTouch = dimissFlag;
    		return this;
    	}
    	
    	public UcDialogBuilder setAutoDismissByPositive(boolean dimissFlag)
    	{
    		mAutoDismissByPositive = dimissFlag;
    		return this;
    	}
    	
    	public UcDialogBuilder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
            // The resource is resolved at once through the builder's context, so a later locale
            // change does not alter text already stored.
            mPositiveButtonText = mContext.getText(textId);
            mPositiveButtonListener = listener;
            return this;
        }

        public UcDialogBuilder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            mPositiveButtonText = text;
            mPositiveButtonListener = listener;
            return this;
        }
        
        public UcDialogBuilder setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
            mNeutralButtonText = mContext.getText(textId);
            mNeutralButtonListener = listener;
            return this;
        }

        public UcDialogBuilder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            mNeutralButtonText = text;
            mNeutralButtonListener = listener;
            return this;
        }
        
        public UcDialogBuilder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
            mNegativeButtonText = mContext.getText(textId);
            mNegativeButtonListener = listener;
            return this;
        }

        public UcDialogBuilder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            mNegativeButtonText = text;
            mNegativeButtonListener = listener;
            return this;
        }
        
    	public UcDialogBuilder setTitle(int titleId) {
    		// A resource id of 0 leaves any earlier title in place rather than clearing it.
    		if(titleId != 0 )
    			mTitle = mContext.getText(titleId);
    		return this;
    	}
    	
    	public UcDialogBuilder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }
    	
    	/**
    	 * Ids above 0 win over a Drawable set with setIcon(Drawable).
    	 */
    	public UcDialogBuilder setIcon(int iconId) {
            mIconId = iconId;
            return this;
        }

        public UcDialogBuilder setIcon(Drawable icon) {
            mIcon = icon;
            return this;
        }
        
        /**
         * Without this call the dialog content is FILL_PARENT wide and WRAP_CONTENT high.
         */
        public UcDialogBuilder setSize(int width, int height) {
        	mHasCustomSize = true;
            mWidth = width;
            mHeight = height;
            return this;
        }

        /**
         * checkedItem is passed to ListView.setItemChecked and setSelection in create(), so it is
         * an index into the items array.
         */
        public UcDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem, OnClickListener listener) {
			mItems = mContext.getResources().getTextArray(itemsId);
			mListItemClickListener = listener;
			mCheckedItem = checkedItem;
			mIsSingleChoice = true;
			mHasList = true;
        	return this;
        }
        
        public UcDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
			mItems = items;
			mListItemClickListener = listener;
			mCheckedItem = checkedItem;
			mIsSingleChoice = true;
			mHasList = true;
        	return this;
        }

        /**
         * Builds a new dialog on each call. mHasTitle, mHasContent and mHasButtons are recomputed
         * from the stored values every time, while mHasList and mHasMessage stay set once their
         * setters have been called.
         */
        public UcDialog create() {
        	final UcDialog dlg = new UcDialog(mContext, mTheme);
        	dlg.mAutoDismissByPositive = mAutoDismissByPositive;
        	dlg.mAutoDismissByTouch = mAutoDismissByTouch;
        	LayoutInflater inf = dlg.getWindow().getLayoutInflater();  
        	// Must come before addContentView below, because Android rejects window feature
        	// requests once content has been added.
        	dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	View v = inf.inflate(R.layout.uc_dialog, null);
        	ViewGroup.LayoutParams lp;
        	if(mHasCustomSize)
        	{
        		lp = new ViewGroup.LayoutParams(mWidth, mHeight); 
        	} else {
        		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
        	}
            dlg.addContentView(v, lp);
            
            // A title bar is shown if any of title text, icon drawable or positive icon id is
            // present; with only an icon, the title text keeps the layout's default.
            mHasTitle = ((mTitle != null) || (mIcon != null) || (mIconId > 0));
            if(mHasTitle)
            {
	            ImageView ivIcon = (ImageView) dlg.findViewById(R.id.icon);
	            TextView tvTitle = (TextView) dlg.findViewById(R.id.title);
	            // Resource id is checked first, so with both icon kinds set the drawable is
	            // ignored; with neither, the icon view is hidden and only the text remains.
	            if( mIconId > 0)
	            	ivIcon.setImageResource(mIconId);
	            else if (mIcon != null)
	            	ivIcon.setImageDrawable(mIcon);
	            else
	            	ivIcon.setVisibility(View.GONE);
	            if(mTitle != null)
	            	tvTitle.setText(mTitle);
	            
	            if(mTitleBackground != 0)
	            {
	            	View vTitle = dlg.findViewById(R.id.ucdialog_title);
	            	vTitle.setBackgroundResource(mTitleBackground);
	            }
            }
            else
            {
            	View vTitle = dlg.findViewById(R.id.ucdialog_title);
            	vTitle.setVisibility(View.GONE);
            }
            
            LinearLayout contentPanel = (LinearLayout) dlg.findViewById(R.id.contentPanel);
            ScrollView scrollView = (ScrollView) dlg.findViewById(R.id.scrollView);
            // The list replaces the layout's ScrollView, so a message or custom view set on the
            // same builder is not shown.
            if(mHasList)
            {
            	contentPanel.removeView(scrollView);
            	
            	int layoutId;
            	ListAdapter adapter = null;
            	
                layoutId = android.R.layout.simple_list_item_1;
                ListView lv = new ListView(mContext);

                if (mIsSingleChoice)
                    adapter = new ArrayAdapter<CharSequence>(mContext, layoutId, android.R.id.text1, mItems);

                // Single choice is the only mode the builder's setters enable.
                lv.setChoiceMode(mIsSingleChoice ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
                lv.setAdapter(adapter);
                lv.setItemChecked(mCheckedItem, true);
                lv.setSelection(mCheckedItem);
                // Item clicks pass the dialog and the clicked position to the listener and do not
                // dismiss; closing is left to the listener or a button.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                		if(mListItemClickListener != null)
            				mListItemClickListener.onClick(dlg, position);
                	}
                });
                // The list fills the content panel; with a custom size, the panel's size bounds
                // it.
                contentPanel.addView(lv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
            else{
            	mHasContent = (mContentView != null);
            	if(mHasContent)
            	{
            		contentPanel.removeView(scrollView);
            		// The caller's view takes the ScrollView's place. Because dismiss() detaches
            		// it, the same view can go on a new dialog built later.
            		contentPanel.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            	}
            	else if(mHasMessage)
            	{
            		// The message is set on the TextView inside the layout's ScrollView, which
            		// stays in place for long text.
            		TextView tv = (TextView) contentPanel.findViewById(R.id.message);
            		tv.setText(mMessage);
            	}
            	else
            	{
            		// Hiding the panel leaves only the title and buttons visible.
            		contentPanel.setVisibility(View.GONE);
            	}
            	
            }
            
            // A button appears only when its text is set; a listener without text is never wired.
            mHasButtons = ((mPositiveButtonText != null) 
			        		|| (mNegativeButtonText != null) 
			        		|| (mNeutralButtonText != null));
            
            LinearLayout buttonPanel = (LinearLayout) dlg.findViewById(R.id.buttonPanel); 
            if(mHasButtons)
            {
            	Button btnPositive = (Button) dlg.findViewById(R.id.button1);
            	dlg.mButtonPositive = btnPositive;
            	Button btnNegative = (Button) dlg.findViewById(R.id.button2);
            	dlg.mButtonNegative = btnNegative;
            	Button btnNeutral = (Button) dlg.findViewById(R.id.button3);
            	dlg.mButtonNeutral = btnNeutral;
            	
            	LinearLayout layout1 = (LinearLayout) dlg.findViewById(R.id.leftSpacer);
            	LinearLayout spacer2 = (LinearLayout) dlg.findViewById(R.id.middleLeftSpacer);
            	LinearLayout spacer3 = (LinearLayout) dlg.findViewById(R.id.middleRightSpacer);
            	LinearLayout layout2 = (LinearLayout) dlg.findViewById(R.id.rightSpacer);
            	// A null listener still wires the click handler, so the button dismisses without a
            	// callback.
            	if(mPositiveButtonText != null)
            	{
            		btnPositive.setText(mPositiveButtonText);
            		btnPositive.setOnClickListener(dlg.mButtonHandler);
            		if(mPositiveButtonListener != null)
            			dlg.mButtonPositiveMessage = dlg.mHandler.obtainMessage(DialogInterface.BUTTON_POSITIVE, mPositiveButtonListener);
            	}
            	else
            	{
            		btnPositive.setVisibility(View.GONE);
            	}
            	if(mNegativeButtonText != null)
            	{
            		btnNegative.setText(mNegativeButtonText);
            		btnNegative.setOnClickListener(dlg.mButtonHandler);
            		if(mNegativeButtonListener != null)
            			dlg.mButtonNegativeMessage = dlg.mHandler.obtainMessage(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonListener);
            	}
            	else
            	{
            		btnNegative.setVisibility(View.GONE);
            	}
            	if(mNeutralButtonText != null)
            	{
            		btnNeutral.setText(mNeutralButtonText);
            		btnNeutral.setOnClickListener(dlg.mButtonHandler);
            		if(mNeutralButtonListener != null)
            			dlg.mButtonNeutralMessage = dlg.mHandler.obtainMessage(DialogInterface.BUTTON_NEUTRAL, mNeutralButtonListener);
            	}
            	else
            	{
            		btnNeutral.setVisibility(View.GONE);
            	}
            	
            	// The spacers around the visible buttons are trimmed by case. Example: neutral
            	// plus positive hides middleRightSpacer; neutral plus negative hides
            	// middleLeftSpacer; neutral alone hides both middle spacers. Without neutral,
            	// exactly one of positive or negative hides both middle spacers, while both
            	// together keep all four spacers.
            	if(mNeutralButtonText != null)
            	{
            		
            		if(mPositiveButtonText == null && mNegativeButtonText == null)
            		{
            			spacer2.setVisibility(View.GONE);
            			spacer3.setVisibility(View.GONE);
            		}
            		else if(mPositiveButtonText == null && mNegativeButtonText != null)
            		{
            			spacer2.setVisibility(View.GONE);
            		}
            		else if(mPositiveButtonText != null && mNegativeButtonText == null)
            		{
            			spacer3.setVisibility(View.GONE);
            		}
            	}
            	else if (mPositiveButtonText == null || mNegativeButtonText == null)
            	{
            		spacer2.setVisibility(View.GONE);
            		spacer3.setVisibility(View.GONE);
            	}
            } else {
            	// With no button text at all the whole panel is hidden and mButtonHandler is never
            	// attached.
            	buttonPanel.setVisibility(View.GONE);
            }
            return dlg;
        }
        
        /**
         * Convenience that builds a new dialog and shows it; each call yields a separate dialog.
         */
        public UcDialog show()
        {
        	UcDialog dlg = create();
        	dlg.show();
        	return dlg;
        }

		/**
		 * Ignored whenever single-choice items are set, since create() checks the list first.
		 */
		public UcDialogBuilder setView(View contentView) {
			mContentView = contentView;
			return this;
		}

		public UcDialogBuilder setListIndicatorVisible(boolean visible) {
			mIsListIndicatorVisible = visible;
			return this;
		}
		
		/**
		 * Sets the message flag even for a null message; create() then shows an empty message area
		 * rather than hiding the panel.
		 */
		public UcDialogBuilder setMessage(CharSequence msg) {
			mMessage = msg;
			mHasMessage = true;
			return this;
		}
    }

}
