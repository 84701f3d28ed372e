/*
 * Draws up to 100 speed samples as one-pixel bars along the bottom, with a percentage label
 * centred at the top. drawSpeedGraphic copies the samples and the clamped percent under a lock and
 * asks for a redraw through postInvalidate, which may be called from any thread. onDraw holds the
 * same lock, so drawing never sees a half-copied buffer.
 */
package uc.ucdl.UcControls.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SpeedView extends View {
	private static final int MAX_DATA_BUFFER_SIZE = 100;
	
	private int mMaxSpeed = 100;
	private Object mLock = new Object();
	private int[] mSpeeds = new int[MAX_DATA_BUFFER_SIZE];
	private int mDataCount = 0;
	private int mPercent = 0;

	public SpeedView(Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}
	
	public SpeedView( Context context ) {
		this( context, null );
	}
	
	public SpeedView( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}
	
	public void setMaxSpeed( int value ) {
		if ( value > 0 ) {
			mMaxSpeed = value;
		}
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw( canvas );
		final int width = getWidth();
		final int height = getHeight();
		final int maxCount = width;
		synchronized ( mLock ) {
			Paint pt = new Paint();
			pt.setColor( 0xFF12D60D );
			pt.setTextSize( 14 );
			pt.setStyle( Paint.Style.FILL );
			int speed;
			int lineHeight;
			// Sample i-1 goes in pixel column i, and only as many samples as there are columns are
			// drawn.
			for ( int i = Math.min( mDataCount, maxCount ); i > 0; i-- ) {
				speed = mSpeeds[i - 1];
				if ( speed > mMaxSpeed ) {
					speed = mMaxSpeed;
				}
				// A sample at the maximum reaches half the height: height 40, max 100 and speed 50
				// give 40*50/200 = 10, and a positive speed that rounds to 0 still gets 1 pixel.
				lineHeight = height * speed / ( mMaxSpeed * 2 );
				if ( speed > 0 ) {
					lineHeight = Math.max( 1, lineHeight );
				}
				canvas.drawLine( i, height, i, height - lineHeight, pt );
			}
			
			pt.setColor( 0xFF73B2FF );
			final String percent = new StringBuilder( String.valueOf( mPercent ) ).append( "%" ).toString();
			final int w = (int)pt.measureText( percent );
			final int x = ( width - w ) / 2;
			canvas.drawText( percent, x, 12, pt );
		}
	}
	
	public void drawSpeedGraphic( int[] speeds, int percent ) {
		synchronized ( mLock ) {
			mPercent = percent;
			mPercent = Math.max( 0, Math.min( mPercent, 100 ) );
			
			if ( speeds == null || speeds.length == 0 ) {
				mDataCount = 0;
				postInvalidate();
			} else {
				mDataCount = Math.min( speeds.length, MAX_DATA_BUFFER_SIZE );
				System.arraycopy( speeds, 0, mSpeeds, 0, mDataCount );
				postInvalidate();
			}
		}
	}

}
