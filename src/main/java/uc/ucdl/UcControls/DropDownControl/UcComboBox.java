/*
 * A horizontal combo box: a text view shows the selected string beside an arrow image, and a click
 * toggles a PopupWindow anchored below it. The popup holds an arrow strip above a horizontal
 * scrolling row with one text view per string except the selected one. The strings live in
 * mStringList and the choice in mStringSelected. showDropDown builds the row children and
 * dismissDropDown removes them, so the row is filled only while the popup is open. Touch or D-pad
 * center/enter on a row item calls setSelection and closes the popup, as do focus loss, detaching,
 * the back key and outside touches.
 */
package uc.ucdl.UcControls.DropDownControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uc.ucdl.R;

public class UcComboBox extends LinearLayout {
	/**
	 * Click handler for a row item; onKeyUp calls it with the focused row child when center or
	 * enter is released, so it does the same work as a touch release.
	 */
	private View.OnClickListener mDropdownViewClickListener;
	/**
	 * Shared by every row TextView built in addDropDownChildView, so it must exist before the
	 * first showDropDown; the constructor creates it first for that reason.
	 */
	private View.OnTouchListener mDropdownViewTouchListener;
	
	private PopupWindow mPopup;
	private LayoutInflater mInflater;
	
	private LinearLayout mContainer;
	private TextView mTextView;
	private ImageView mImageView;
	private ArrowView mArrowView;
	private HorizontalScrollView mDropDownScrollView;
	private LinearLayout mDropDownList;
	
	/**
	 * Keeps the order and duplicates of the array given to setDropDownListStrings; the popup row
	 * shows the strings in this order.
	 */
	private List<String> mStringList = new ArrayList<String>();
	/**
	 * Starts empty and is changed only by setSelection, which accepts only a string found in
	 * mStringList.
	 */
	private String mStringSelected = "";
	private AdapterView.OnItemClickListener mItemClickListener;
	private ComboBoxDropDownListAdapter mAdapter;
	private AdapterView.OnItemSelectedListener mItemSelectedListener;
	private static final String   TAG = "UcComboBox";
	private boolean				  mBlockCompletion;
	
	public UcComboBox(Context context) {
		this(context,null);
	}

	public UcComboBox(Context context,AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public UcComboBox(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs);
		
		//init the listener
		initListener();
		//get the ucdl inflater
		mInflater = LayoutInflater.from(context);		
		//inflate the drop-down listview layout
		View view = mInflater.inflate(R.layout.uccombox_dropdown_content_view_layout, null);
		// The inflated layout must contain these two ids; mDropDownList is the row that
		// showDropDown fills and dismissDropDown empties.
		mDropDownScrollView = (HorizontalScrollView)view.findViewById(R.id.dropdown_scrollview);
		mDropDownList = (LinearLayout)view.findViewById(R.id.dropdown_view);
		mDropDownScrollView.setHorizontalScrollBarEnabled(false);
		//define the drop-down arrow
		mArrowView = new ArrowView(context);
		//define the popup window.
		mPopup = new PopupWindow(context);
		
		//show cursor to indicate which item is selected
	    view.setFocusable(true);
	    view.setFocusableInTouchMode(true);
	    view.setClickable(true);
	    
	    //the bottom line color of drop-down listview
		mArrowView.setColor(getResources().getColor(R.color.dropdown_listview_bg_color));
		mArrowView.setHeight(6);
		
		this.setOrientation(HORIZONTAL);
		
		//definte the layout of the drop down list
		mContainer = new LinearLayout(context){
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				
				// ACTION_OUTSIDE arrives because showDropDown calls setOutsideTouchable(true). Raw
				// screen coordinates are compared with the combo box's on-screen rectangle. For
				// example, a box at (100,200) of size 300x50 gives the rectangle
				// (100,200)-(400,250), so a touch at (120,230) does not dismiss here, while one at
				// (50,600) does. The event is consumed in both cases.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					//dismiss the drop-down when the touch is outside the combo box itself
					boolean isOutside = false;
					View v= UcComboBox.this;
					
					
					int x = (int)event.getRawX();
					int y = (int)event.getRawY();
					int[] location = new int[2];
					int width = v.getWidth();
					int height = v.getHeight();
					v.getLocationOnScreen(location);
					
					Rect rt = new Rect(location[0],location[1],location[0]+width,location[1]+height);
					if (!rt.contains( x, y)) {	
						isOutside = true;
					}	
					if(isOutside){
						dismissDropDown();
					}
					
					
					return true;
				}
				
				return super.dispatchTouchEvent(event);
			}
		};
		
		
		
		//text of the selected item
		mTextView = new TextView(context);
		//drop-down arrow button
		mImageView = new ImageView(context);		
		
		//must duplicate the parent state, when drop down button retrieve the focus, 
		//you still can let the parent view change the color of background.
		mTextView.setDuplicateParentStateEnabled(true);
		mImageView.setDuplicateParentStateEnabled(true);
		
		mTextView.setTextSize(16F);
		mTextView.setTextColor(0xFF575757);
		mTextView.setPadding(4, 1, 6, 1);
		mImageView.setImageResource(R.drawable.drop_down_arrow);
		
		// Weight 1 gives the text view all width left over after the arrow image, which keeps its
		// natural width.
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 1.0f);
		mTextView.setGravity(Gravity.CENTER);
		addView(mTextView,lp);
		LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
		addView(mImageView,lp2);
		
		mContainer.setOrientation(LinearLayout.VERTICAL);
		
		// The arrow strip spans the full popup width with a fixed height of 8 and sits above the
		// scroll view.
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,8);
		mContainer.addView(mArrowView,lp);
		mContainer.addView(view);
		
		//For those attain focus.		
		this.setFocusable(true);
		this.setBackgroundResource(R.drawable.combo_box_bg);//set the background.
		
		
	    this.setOnClickListener(mOnClickListener);
	
	}
	
	/**
	 * Toggles the popup. Opening requests focus so that key and focus callbacks reach this view.
	 * Closing turns off touch-mode focusability so later taps register as clicks rather than only
	 * moving focus.
	 */
	private android.view.View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
		
		if( !mPopup.isShowing() ){
			showDropDown();
			UcComboBox.this.requestFocus();
			UcComboBox.this.requestFocusFromTouch();
			UcComboBox.this.setFocusableInTouchMode(true);
		}
		else{
			dismissDropDown();
			UcComboBox.this.setFocusableInTouchMode(false);
		}
		
	
	    }
	};
	
	
   @Override
	protected void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		
	
	}



	@Override
	protected void onDetachedFromWindow() {
		
		// Closes the popup before the view leaves its window, so the popup does not outlive its
		// anchor.
		dismissDropDown();
		
		super.onDetachedFromWindow();
	}


	
	/**
	 * The list is cleared before validation, so an invalid array throws and leaves the list empty.
	 * A valid array replaces the list, closes any open popup and selects the first element. For
	 * example, {"A","B"} makes the box show "A".
	 */
	public void setDropDownListStrings(String[] textArray){
		mStringList.clear();
		
		if(textArray == null || textArray.length < 1){
			throw new RuntimeException("The textArray you set to the UcComboBox must not be null "
					+ "and the size of it must be more than 2.");
		}
		
		dismissDropDown();
		mDropDownList.removeAllViews();
		
		int length = textArray.length;
		for(int i=0;i<length;i++){
			mStringList.add(textArray[i]);
		}
		
		//initially select the first item
		setSelection(textArray[0]);
    }
	
	/**
	 * Text not in the list is ignored, so the shown text never changes to an unknown value. With
	 * duplicates, indexOf only checks that the string is present.
	 */
	public void setSelection(String text){
		int index = mStringList.indexOf(text);
		if(index!=-1){
			mStringSelected = text;
			mTextView.setText(mStringSelected);
		}
	}
	
	public String getText(){
		return mStringSelected;
	}
	
	
	/**
	 * Builds one row item with 20 px side margins. It is focusable and clickable, so it can hold
	 * focus for D-pad navigation and getSelectedItemIndex.
	 */
	private void addDropDownChildView(String text){
		
		TextView tv = new TextView(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = 20;
		layoutParams.rightMargin = 20;
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		tv.setLayoutParams(layoutParams);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(R.drawable.combo_box_drop_down_list_grid_bg);
		tv.setPadding(8, 6, 8, 6);
		tv.setTextSize(16f);
		tv.setTextColor(Color.WHITE);
		tv.setText(text);
		
		
		tv.setFocusable(true);
		tv.setClickable(true);
		tv.setOnTouchListener(mDropdownViewTouchListener);
		
		mDropDownList.addView(tv);
	}
	
	
	/**
	 * Also called while nothing is showing, for example from setDropDownListStrings and focus
	 * loss. Clearing the content view and the row children means the next showDropDown rebuilds
	 * from the current list.
	 */
	public void dismissDropDown(){
		mPopup.dismiss();		
		mPopup.setContentView(null);		
		mDropDownList.removeAllViews();
		
	}	
	
	/**
	 * Opens only when there are at least two strings, because the selected one is left out. For
	 * example, with [A,B,C] and B selected the row shows A and C. If mStringSelected is not in the
	 * list, indexOf gives -1 and every string is shown.
	 */
	public void showDropDown(){
		int length = mStringList.size();
		
		if(length>1){
			int selectedIndex = mStringList.indexOf(mStringSelected);
			
			
			for(int i=0;i<length;i++){
				if(i != selectedIndex){
					this.addDropDownChildView(mStringList.get(i));
				}
			}
			
			//just for visual effect
			View initiallySelectedView = mDropDownList.getChildAt(0);
			if(initiallySelectedView != null ){
				initiallySelectedView.requestFocus();
			}
			
			//Get the screen coordinate of the image view
			int[] loc = new int[2];			
			mImageView.getLocationInWindow(loc);
			//Here shall also add the scroll value scrollView.getScrollX()
			int additionalScrollValueX = 0;
			// Places the arrow vertex under the centre of the arrow image, in window coordinates.
			// For example, an image at x=400 that is 40 wide gives an offset of 420.
			int xOffSet = loc[0] + mImageView.getWidth()/2 - additionalScrollValueX;
			
			mArrowView.setVertexHorizontalOffset(xOffSet);

			mPopup.setContentView(mContainer);
			// The popup is full width and wraps its height. A null background leaves the drawing
			// to the container.
			mPopup.setWindowLayoutMode(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			mPopup.setBackgroundDrawable(null);
			mPopup.setOutsideTouchable(true);
			       
			// The negative y offset pulls the popup up 6 px so it overlaps the bottom of the box.
			mPopup.showAsDropDown(this, 0, -6);
			mPopup.update();
		}
		
	}
	/**
	 * Each listener is created only once; later calls keep the existing instances.
	 */
	private void initListener(){	
		
		//Get called when you touch the item
		if(mDropdownViewTouchListener == null){
		mDropdownViewTouchListener = new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				  final int action = event.getAction();
	                switch (action) {
	            
	                case MotionEvent.ACTION_DOWN:
	                     // Focus on press lets the row show which item the finger is on before
	                     // release.
	                     if (v != null) v.requestFocus();
	                    break;
	                case MotionEvent.ACTION_UP:
	                    if (v != null) {
	                    	
	                    	TextView tv = (TextView)v;
	                    	String text = tv.getText().toString();
	                    	setSelection(text);	                    	
	                    	dismissDropDown();
	                    }
	                    break;
	                
					}
				// Returning false leaves the view's own touch handling, such as click and pressed
				// state, in place.
				return false;
				}				
			};
		}
		
		
		if(mDropdownViewClickListener == null){
			mDropdownViewClickListener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {		
					// A failed cast or lookup is logged instead of thrown out of the click
					// callback.
					if(v != null){
						try{
						TextView tv = (TextView)v;
						String text = tv.getText().toString();
						setSelection(text);	                    	
						dismissDropDown();
						}catch(Exception e){
							Log.e("Exception:",e.getMessage());
						}
					}
				}
			};
		}
	}
	
	/**
	 * Returns the index of the currently selected item, or -1 if there is no
	 * selection.
	 * 
	 * @return the index of the current selection
	 */
	public int getSelectedItemIndex() {
		// This is a position in the popup row, which leaves out the selected string, not an index
		// into mStringList. With [A,B,C] and A selected, focus on C gives 1 although C is at 2 in
		// the list.
		View selectedView =  mDropDownList.getFocusedChild();
	    return selectedView == null ? -1:mDropDownList.indexOfChild(selectedView);
	}
	
    /**
     * Returns whether the drop-down popup is currently showing.
     */
    private boolean isPopupShowing() {
        return mPopup.isShowing();
    }
    
    /**
     * Completes the selection with no selected item and dismisses the drop-down.
     */
    public void performCompletion() {
        performCompletion(null, -1, -1);
    }

    private void performCompletion(View selectedView, int position, long id) {
        if (isPopupShowing()) {
            Object selectedItem;
            // A negative position means no item. So the no-argument form logs and returns while
            // the popup is open, and only dismisses when it is already closed.
            if (position < 0) {
                selectedItem = null;
            } else {
                selectedItem = mAdapter.getItem(position);
            }
            if (selectedItem == null) {
                Log.w(TAG, "performCompletion: no selected item");
                return;
            }

            mBlockCompletion = true;
            setSelection(selectedItem.toString());
            mBlockCompletion = false;
        }
        
        dismissDropDown();
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs before the input method sees the key, so back first closes an open popup and is
        // consumed.
        if (isPopupShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
            dismissDropDown();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        if (isPopupShowing()) {
        		// At the ends of the row, left and right are swallowed. With three children, RIGHT
        		// at index 2 returns true, and LEFT with no focused child (-1) also returns true.
        		int currentSelectedIndex = this.getSelectedItemIndex();
            // when the drop down is shown, we drive it directly
            if(	(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && currentSelectedIndex <= 0) 
            || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && currentSelectedIndex >= mDropDownList.getChildCount() - 1)){
              // already at the edge of the list, swallow the key
              return true;
            }
            // Forwards the key to the row. If the row reports it handled the key, navigation and
            // select keys stop here; other keys fall through to the normal handling.
            consumed = mDropDownList.onKeyDown(keyCode, event);
            if (consumed) {
            		mDropDownList.requestFocusFromTouch();
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    return true;
                }
            }
        }
        
        // normal key events in Combox context and input fallback
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed;
        // Acts only while a row child holds focus, so center or enter always has a child to
        // commit.
        if (isPopupShowing() && getSelectedItemIndex() >= 0) {
            // when the drop down is shown, we drive it directly
            consumed = mDropDownList.onKeyUp(keyCode, event);
            if (consumed) {
                switch (keyCode) {
                // if the list accepts the key events and the key event was a click, the text view gets the selected item
                // from the drop down as its text
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Commits the focused child's text through the same path as a click:
                        // setSelection, then dismissDropDown.
                        mDropdownViewClickListener.onClick(mDropDownList.getFocusedChild());
                        return true;
                }
            }
        }

        //normal key events in Combox context and input fallback
        return super.onKeyUp(keyCode, event);
    }
	
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus closes the popup and drops touch-mode focusability, as the click
        // handler does on close.
        if (!hasWindowFocus) {
            Log.w(TAG,"onWindowFocusChanged losing focus");
            this.dismissDropDown();
            this.setFocusableInTouchMode(false);
        } else {
            Log.w(TAG,"onWindowFocusChanged getting focus");
        }
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing view focus closes the popup, so it never stays open while another view has focus.
        if (!focused) {
            Log.w(TAG,"onFocusChanged losing focus");
            this.dismissDropDown();
            this.setFocusableInTouchMode(false);
        } else {
            Log.w(TAG,"onFocusChanged getting focus");
        }
    }
    
	/**
	 * A list adapter whose padding values are read from dimension resources at construction.
	 * getView inflates the item layout only when no recycled view is given, then sets the string
	 * at that position into its item_text view.
	 */
	private class ComboBoxDropDownListAdapter extends BaseAdapter{
		private List<String> mStrings = null;
		int mPaddingLeft;
		int mPaddingTop;
		int mPaddingRight; 
		int mPaddingBottom;
		
		public ComboBoxDropDownListAdapter(){
			mStrings = new ArrayList<String>(2);
			mPaddingLeft = (int)UcComboBox.this.getResources().getDimension(R.dimen.UcComboBox_paddingLeft);
			mPaddingTop = (int)UcComboBox.this.getResources().getDimension(R.dimen.UcComboBox_paddingTop);
			mPaddingRight = (int)UcComboBox.this.getResources().getDimension(R.dimen.UcComboBox_paddingRight);
			mPaddingBottom = (int)UcComboBox.this.getResources().getDimension(R.dimen.UcComboBox_paddingBottom);
		}
		
		@Override
		public int getCount() {
			return mStrings.size();
		}

		@Override
		public Object getItem(int position) {
			return mStrings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.uccombobox_dropdown_item_layout, null);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.getLayoutParams();
				if(params!=null){
					Log.v("UC.UCDL","params is not null");
				}else{
					Log.v("UC.UCDL","params is null");
				}
			}
			
			//set the text to the list items.
			TextView textView = (TextView)convertView.findViewById(R.id.item_text);
			textView.setText(getItem(position).toString());
			
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(16f);
			textView.setTextColor(Color.WHITE);
			
			return convertView;
		}
		
	}

	private class DropDownItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Passes the clicked position on to performCompletion, which reads the item through
         * mAdapter.
         */
        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            	UcComboBox.this.performCompletion(view, position, id);
        }
}

    /**
     * Grid view that always reports having window focus and being focused.
     */
    private class ComboBoxDropDownList extends GridView {

        public ComboBoxDropDownList(Context context) {
            super(context);

            this.setBackgroundResource(R.drawable.dropdown_listview_bg);
        }

        /**
         * These three overrides always report focus, so the grid behaves as focused whatever the
         * real focus state is.
         */
        @Override
        public boolean hasWindowFocus() {
            return true;
        }

        @Override
        public boolean isFocused() {
            return true;
        }

        @Override
        public boolean hasFocus() {
            return true;
        }
    }

    /**
     * On a press, switches the popup to not needing the input method and applies it with update().
     * Returning false lets the touch carry on to its normal handling.
     */
    private class PopupTouchIntercepter implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
            
            if (action == MotionEvent.ACTION_DOWN) {
                mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                mPopup.update();
            }
            return false;
        }
    }

    private class ListSelectorHider implements Runnable {
        @Override
        public void run() {
            // Asks the row to lay itself out again, if it exists.
            if (mDropDownList != null) {
                mDropDownList.requestLayout();
            }
        }
    }
}
