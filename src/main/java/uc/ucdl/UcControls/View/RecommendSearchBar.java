/*
 * Builds a horizontal row of single-line, clickable text entries, each carrying a caller-supplied
 * object as its view tag. addItem appends an entry and adds its natural width to a running total,
 * which clear resets. Every entry's click goes to one shared listener, which receives the clicked
 * view so the attached object can be read back with getTag.
 */
package uc.ucdl.UcControls.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import uc.ucdl.R;

public class RecommendSearchBar extends LinearLayout{
	// 总宽度
	private int mWidthCounter = 0;
	// 控件的最大宽度
	private int mMaxWidth = 0;
	
	private Context mContext;
	private OnRecommendItemClickListener mRecommendItemClickListener;
	
	public RecommendSearchBar( Context context, AttributeSet attrs ) {
		super( context, attrs );
		mContext = context;
		setOrientation( HORIZONTAL );
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	public RecommendSearchBar( Context context ) {
		this( context, null );
	}
	
	public void setOnItemClickListener( OnRecommendItemClickListener listener ) {
		mRecommendItemClickListener = listener;
	}
	
	/**
	 * 添加一项词条
	 */
	public void addItem( CharSequence tag, Object obj ) {
		TextView tv = new TextView(mContext);
		tv.setText( tag );
		tv.setTag( obj );
		tv.setTextColor( 0xFF085DC5 );
		tv.setTextSize( 16 );
		tv.setSingleLine();
		tv.setBackgroundResource( R.drawable.recommend_search_bg );
		tv.setFocusable(true);
		tv.setClickable(true);
		
		ViewGroup.LayoutParams lp = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT );
		// Measuring with two zero specs (UNSPECIFIED mode) gives the text's natural width before
		// it has a parent, and that width is what the running total adds.
		tv.measure( 0, 0 ); // 测量宽度
		int width = tv.getMeasuredWidth();
		mWidthCounter += width;
		
		// The listener field is read at click time, so a listener set after items were added still
		// gets their clicks; with none set, clicks are dropped.
		tv.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( mRecommendItemClickListener != null ) {
					mRecommendItemClickListener.onRecommendItemClick( v );
				}
			}
		});
		addView( tv, lp );
	}
	
	/**
	 * 清除所有子项
	 */
	public void clear() {
		removeAllViews();
		mWidthCounter = 0;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		mMaxWidth = getMeasuredWidth();
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		super.onSizeChanged( w, h, oldw, oldh );
	}

	
	public interface OnRecommendItemClickListener {
		public void onRecommendItemClick( View v );
	}
}
