/*
 * Runs a repeating timer on a Handler. startTimer posts the timer ID message at once,
 * handleMessage reposts it every mInterval milliseconds and calls onTimer, and stopTimer removes
 * pending messages.
 */
package uc.ucdl.Common;

import android.os.Handler;
import android.os.Message;

public class TimerHandler extends Handler
{
	private int mTimerID = 0;//定时器ID
	private boolean mStartFlag = false;//定时器启动标记
	private TimerCallBack mCallBack = null;//定时器回调函数
	private final int mInterval ;//定时器时长
	
	public TimerHandler(int timeId, int duration, TimerCallBack cb)
	{
		mTimerID = timeId;
		mInterval = duration;
		mCallBack = cb;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		if (msg.what == mTimerID) 
		{ 
			// Because the next tick is queued before onTimer runs, a stopTimer call inside onTimer
			// removes that tick and stops the timer.
			Message m = obtainMessage(mTimerID); //构造新消息
			sendMessageDelayed(m, mInterval);//间隔mInterval毫秒后再发消息
			if (mCallBack != null)
			{
				mCallBack.onTimer();
			}
		}
	}
	
	public void startTimer()
	{
		// Prevents a second message chain, which would double the tick rate.
		if (!mStartFlag) 
		{
			Message msg = obtainMessage(mTimerID);
			sendMessage(msg);
			mStartFlag = true; 
		}
	}
	
	public void stopTimer()
	{
		removeMessages(mTimerID);
		mStartFlag = false;
	}
	
	public static interface TimerCallBack
	{
		public void onTimer();
	}
}
