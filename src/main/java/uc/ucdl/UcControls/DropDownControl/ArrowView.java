/*
 * Draws a filled isosceles triangle standing on the view's bottom edge, with its apex at a chosen
 * horizontal offset; each setter triggers a redraw.
 */
package uc.ucdl.UcControls.DropDownControl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 下拉列表上方的小三角, 顶点在指定的水平位置
 */
public class ArrowView extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mHeight = 6;
	private int mVertexOffset = 0;

	public ArrowView(Context context) {
		super(context);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void setHeight(int height) {
		mHeight = height;
		invalidate();
	}

	public void setVertexHorizontalOffset(int x) {
		mVertexOffset = x;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int bottom = getHeight();
		Path path = new Path();
		// The apex sits mHeight above the bottom and the base is 2 * mHeight wide; with height 6,
		// offset 20 and a view 10 tall, the points are (20, 4), (14, 10) and (26, 10).
		path.moveTo(mVertexOffset, bottom - mHeight);
		path.lineTo(mVertexOffset - mHeight, bottom);
		path.lineTo(mVertexOffset + mHeight, bottom);
		path.close();
		canvas.drawPath(path, mPaint);
	}
}
