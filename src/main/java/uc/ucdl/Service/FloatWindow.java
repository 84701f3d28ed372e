/*
 * Keeps one app-wide floating speed overlay in static fields. showFloatWindow builds a FrameLayout
 * around a SpeedView, adds it through the WindowManager, and lets the user drag it within the
 * screen. hideFloatWindow removes it and clears the references, so a later show builds it again.
 * The registered holder hears show, hide and double-tap, and other code draws the speed chart and
 * switches between the idle and active looks.
 */
package uc.ucdl.Service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import uc.ucdl.R;
import uc.ucdl.UcControls.View.SpeedView;
import uc.ucdl.Utils.UCDLData;

public class FloatWindow {
	public interface FloatWindowHolder {
		public void onDoubleClick();
		public void onShowWindow();
		public void onHideWindow();
	}
	
	private static FloatWindowHolder	mHolder;
	
	private static	WindowManager		mWM;
	private static 	SpeedView			mSpeedView;
	private static	FrameLayout			mView;
	/**
	 * Shared layout params. Their x and y keep the last dragged position, so a window shown again
	 * opens where it was left.
	 */
	public	static WindowManager.LayoutParams 	mLP		=	new WindowManager.LayoutParams();
	public 	static int 	mWidth 		= 	0;
	public 	static int 	mHeight		= 	0;
	private static 	int 				mMaxSpeed	=	0;
	public 	static 	boolean				mIsVisible	=	false; 
	public 	static 	boolean				mIsWaitingViewShow	=	false; 
	private static	DisplayMetrics		mDisplayMetrics	=	null;
	
	public static void showFloatWindow(Context context) {
		if (mView != null) 
			return;
		
		mWM = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// The size comes from resources only while still unset, so a size assigned from outside
		// before showing is kept.
		if(mWidth == 0 || mHeight == 0) {
			mWidth = (int)context.getResources().getDimension(R.dimen.FloatWindow_Width);
			mHeight = (int)context.getResources().getDimension(R.dimen.FloatWindow_Height);
		}
		if (mDisplayMetrics == null)
			mDisplayMetrics	=	context.getApplicationContext().getResources().getDisplayMetrics();	
		
		mLP.width = mWidth;
		mLP.height = mHeight;
		// Not focusable and not touch-modal, so touches outside the overlay and key input still go
		// to the app underneath.
		mLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;		
		mLP.gravity = Gravity.LEFT | Gravity.TOP; 
		mLP.type = WindowManager.LayoutParams.TYPE_PHONE;		
		mLP.format = PixelFormat.RGBA_8888;
		
		mView = new FrameLayout(context);
		mSpeedView = new SpeedView(context);
		mSpeedView.setMaxSpeed(mMaxSpeed);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mView.setPadding(4, 4, 4, 4);
		mView.addView(mSpeedView, lp);
		mSpeedView.setVisibility(View.INVISIBLE);
		mView.setBackgroundResource(R.drawable.float_window_bg_no_task);
		mWM.addView(mView, mLP);
		
		if(mHolder != null) {
			mHolder.onShowWindow();
		}
		
		mView.setOnTouchListener(new View.OnTouchListener() {
			// offX/offY hold where the finger grabbed the window, relative to its top-left corner.
			// maxX/maxY are computed again on every move from the live display metrics.
			int offX = 0, offY = 0, maxX = UCDLData.SCREEN_WIDTH - mWidth - 1, maxY = UCDLData.SCREEN_HEIGHT - mHeight - 1;
			long lastClickTime = 0;
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					offX = (int)event.getRawX() - mLP.x;
					offY = (int)event.getRawY() - mLP.y;
					break;
				case MotionEvent.ACTION_MOVE:								
					// Clamp example: a display 1080 wide with a window 200 wide gives maxX 879, so
					// x stays between 0 and 879.
					maxX = mDisplayMetrics.widthPixels - mWidth - 1;
					maxY = mDisplayMetrics.heightPixels - mHeight - 1;
					mLP.x = (int)event.getRawX() - offX;
					mLP.y = (int)event.getRawY() - offY;
					mLP.x = mLP.x < 0 ? 0 : mLP.x;
					mLP.x = mLP.x > maxX ? maxX : mLP.x;
					mLP.y = mLP.y < 0 ? 0 : mLP.y;
					mLP.y = mLP.y > maxY ? maxY : mLP.y;
					mWM.updateViewLayout(mView, mLP);
					break;
				case MotionEvent.ACTION_UP:
					long currentClickTime = System.currentTimeMillis();
					// Two finger lifts less than 800 ms apart count as a double tap. The overlay
					// hides, the holder is told, and the waiting-to-show flag is set.
					if(mHolder != null && currentClickTime - lastClickTime < 800) {
						FloatWindow.hideFloatWindow();
						mHolder.onDoubleClick();
						mIsWaitingViewShow = true;
					}
					lastClickTime = currentClickTime;
					break;
				}
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
		
		mIsVisible = true;
	}

	/**
	 * Does nothing when nothing is shown. The holder hears onHideWindow while the view is still
	 * attached, and only then is the view removed.
	 */
	public static void hideFloatWindow() {
		if(mWM == null || mView == null)
			return;
		
		mIsVisible = false;

		if(mHolder != null) {
			mHolder.onHideWindow();
		}
		mWM.removeView(mView);
		mView.removeAllViews();
		mView = null;
		mSpeedView = null;
		mWM = null;
	}
	
	public static void setFloatWindowHolder(FloatWindowHolder holder) {
		mHolder = holder;
	}
	
	/**
	 * The value is stored as well, so a window built later starts with it.
	 */
	public static void setMaxSpeed(int maxSpeed) {
		mMaxSpeed = maxSpeed;
		if(mSpeedView != null)
			mSpeedView.setMaxSpeed(maxSpeed);
	}
	
	public static void drawSpeedGraphic(int[] speedList, int speed) {
		mSpeedView.drawSpeedGraphic(speedList, speed);
	}

	/**
	 * Dereferences the view fields, so it expects the window to be shown.
	 */
	public static void switchShowState(boolean showProgress) {
		if(showProgress == false){
			mView.setBackgroundResource(R.drawable.float_window_bg_no_task);
			mSpeedView.setVisibility(View.INVISIBLE);
		}else{
			mView.setBackgroundResource(R.drawable.float_window_bg);	
			mSpeedView.setVisibility(View.VISIBLE);
		}
	}
}
