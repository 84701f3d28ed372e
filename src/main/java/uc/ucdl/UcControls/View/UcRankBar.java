/*
 * Row of up to five star images showing a rank. The constructor adds all five grey stars with
 * equal weight. setStarNum shows the first num stars, hides the rest and pulls the rank down to
 * fit, and setRank lights the first rank stars and greys the other visible ones.
 */
package uc.ucdl.UcControls.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import uc.ucdl.R;

public class UcRankBar extends LinearLayout {
	final static int MAX_STAR_NUM = 5;
	
	// 星星总个数，从5个星开始算
	private int mStarNum = MAX_STAR_NUM;
	private int mRank = 0;
	private ImageView[] mStars = new ImageView[ MAX_STAR_NUM ];
	
	public UcRankBar( Context context, AttributeSet attrs ) {
		super( context, attrs );
		int starWidth = (int)context.getResources().getDimension( R.dimen.UcRankBar_Star_Width );
		int starHeight = (int)context.getResources().getDimension( R.dimen.UcRankBar_Star_Height );
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams( starWidth, starHeight, 1f );
		for ( int i = 0; i < MAX_STAR_NUM; i++ ) {
			ImageView v = new ImageView( context );
			mStars[i] = v;
			v.setPadding( 1, 5, 1, 5 );
			v.setImageResource( R.drawable.star_gray );
			addView( v, lp );
		}
	}
	
	public UcRankBar( Context context ) {
		this( context, null );
	}
	
	public void setStarNum( int num ) {
		// Out-of-range counts are ignored, and a count of 0 hides every star.
		if ( num < 0 || num > MAX_STAR_NUM ) {
			return;
		}
		
		mStarNum = num;
		if ( mRank > mStarNum ) {
			mRank = mStarNum;
		}
		
		for ( int i = 0; i < MAX_STAR_NUM; i++ ) {
			ImageView v = mStars[i];
			if ( i < mStarNum ) {
				v.setVisibility( VISIBLE );
			} else {
				v.setVisibility( GONE );
				// A star shown again later is lit again by setRank only.
				v.setImageResource( R.drawable.star_gray );
			}
		}
	}
	
	public void setRank( int rank ) {
		// Example with 3 stars shown: setRank(2) lights stars 0 and 1 and greys star 2; setRank(4)
		// or setRank(-1) is ignored, as is repeating 2.
		if ( rank == mRank || rank < 0 || rank > mStarNum ) {
			return;
		}
		mRank = rank;
		
		for ( int i = 0; i < mStarNum; i++ ) {
			ImageView v = mStars[i];
			if ( i < mRank ) {
				v.setImageResource( R.drawable.star_light );
			} else {
				v.setImageResource( R.drawable.star_gray );
			}
		}
	}
}
