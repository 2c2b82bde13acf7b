/*
 * A touch color wheel: the drawable piccolor is scaled into a white-backed bitmap the size of the
 * view, and the pixel under the finger becomes the chosen color. onMeasure fixes the size,
 * getGradual builds and caches the bitmap on first draw or touch, and onTouchEvent samples it
 * through getLeftColor, moves the handle with proofLeft and reports the color as an int and a
 * lowercase six-digit hex string to the listener. Drags report with setColor false and a lift
 * reports with true. The last color is also kept in the static fields hexColor and ColorText,
 * which every instance shares.
 */
package com.quavidex.btsmartlight.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.utils.DebugLog;

public class ColorPickerView extends View
{

	private String TAG = "colorPicker";
	private Paint mBitmapPaint; // 位图绘制画笔
	private Bitmap mLeftBitmap; // 颜色选择块图片
	private Bitmap mLeftBitmap2; // 颜色选择块图片2
	/**
	 * Half the width of the normal handle image, subtracted from the select point so the image
	 * centers on it; both handle images are drawn with this offset.
	 */
	private float mLeftBitmapRadius;

	private OnColorChangedListener mChangedListener;
	// 选择点的坐标和移动状态
	private PointF mLeftSelectPoint;
	/**
	 * Set equal to mWidth in onMeasure, so the cached bitmap and the sampling area span the whole
	 * view width.
	 */
	private int LEFT_WIDTH;
	private int mHeight;
	private int mWidth;
	private Paint mRightPaint;
	private int[] mRightColors;

	private Bitmap mGradualChangeBitmap;
	/**
	 * Picks the handle image in onDraw: mLeftBitmap when true, mLeftBitmap2 otherwise; a lift sets
	 * it false.
	 */
	private boolean mLeftMove = false;

	private Context mContext;
	private Bitmap bitmapTemp;
	/**
	 * Static, so shared by all instances and readable without a view reference; after a touch it
	 * holds the last reported color in lowercase hex.
	 */
	public static String hexColor = "FFFFFF";
	private float x = 0;
	private float y = 0;
	/**
	 * False while dragging and true on lift; passed through to the listener.
	 */
	private boolean setColor = false;
	public static int ColorText;

	public ColorPickerView(Context context)
	{
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		// 103 density-independent pixels in pixels, e.g. density 2.0 gives 206; set before init(),
		// which copies x and y into mLeftSelectPoint.
		x = getResources().getDisplayMetrics().density * 103;
		y = getResources().getDisplayMetrics().density * 103;
		init();
	}

	/**
	 * 设置选择点坐标
	 * @param xy 坐标
	 */
	public void setPoint(String xy)
	{
		DebugLog.error("xy:"+xy);
		// Expects "x,y", e.g. "12.5,40" gives PointF(12.5, 40); a missing comma throws
		// ArrayIndexOutOfBoundsException and a non-number NumberFormatException. Nothing is
		// invalidated, so the point shows at the next draw.
		String[] xys = xy.split(",");
		float x1 = Float.parseFloat(xys[0]);
		float y1 = Float.parseFloat(xys[1]);
		// 选择点
		mLeftSelectPoint = new PointF(x1, y1);
	}

	
	/**
	 * Resets the point to the same 103 dp default the constructor uses.
	 */
	public void setPoint()
	{
		float x1 = getResources().getDisplayMetrics().density * 103;
		float y1 = getResources().getDisplayMetrics().density * 103;
		// 选择点
		mLeftSelectPoint = new PointF(x1, y1);
	}
	
	
	/**
	 * 改变颜色监听,回调方法
	 */
	public void setOnColorChangedListenner(OnColorChangedListener listenner)
	{
		mChangedListener = listenner;
	}

	public static interface OnColorChangedListener
	{
		void onColorChanged(int color, String hex, float x, float y, boolean setColor);
	}

	public void init()
	{
		DebugLog.error("init");
		// Source wheel image, scaled to the view size later by getGradual.
		bitmapTemp = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor);
		mRightPaint = new Paint();
		mRightPaint.setStyle(Paint.Style.FILL);
		mRightPaint.setStrokeWidth(1);
		mRightColors = new int[3];
		mRightColors[0] = Color.WHITE;
		mRightColors[2] = Color.BLACK;

		mBitmapPaint = new Paint();

		mLeftBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.reading__color_view__button);
		mLeftBitmap2 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.reading__color_view__button_press);

		// 颜色指示块
		mLeftBitmapRadius = mLeftBitmap.getWidth() / 2;
		// 选择点
		mLeftSelectPoint = new PointF(x, y);

		// Intrinsic size of piccolor, used by onMeasure when the parent gives no EXACTLY size; the
		// fallback for both width and height is newHeigh.
		newWidgth = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor).getWidth();
		newHeigh = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor).getHeight();
	}

	int newWidgth;
	int newHeigh;

	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas)
	{
		// 画左边的图片
		canvas.drawBitmap(getGradual(), null, new Rect(0, 0, LEFT_WIDTH, mHeight), mBitmapPaint);

		// Case-sensitive: the handle is hidden only when hexColor is lowercase "ffffff", so the
		// initial uppercase "FFFFFF" still draws it.
		if (!hexColor.equals("ffffff"))
		{
			System.out.println(TAG + "draw2");

			if (mLeftMove)
			{
				canvas.drawBitmap(mLeftBitmap, mLeftSelectPoint.x - mLeftBitmapRadius, mLeftSelectPoint.y - mLeftBitmapRadius,
						mBitmapPaint);
			} else
			{
				try
				{
					canvas.drawBitmap(mLeftBitmap2, mLeftSelectPoint.x - mLeftBitmapRadius, mLeftSelectPoint.y - mLeftBitmapRadius,
							mBitmapPaint);
				}
				catch (Exception e)
				{

				}

			}

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// EXACTLY comes from a fixed size or match_parent; any other mode takes the image size.
		if (widthMode == MeasureSpec.EXACTLY)
		{
			mWidth = widthSize;
		} else
		{
			mWidth = newHeigh;
		}

		if (heightMode == MeasureSpec.EXACTLY)
		{
			mHeight = heightSize;
		} else
		{
			mHeight = newHeigh;
		}
		LEFT_WIDTH = mWidth;
		setMeasuredDimension(mWidth, mHeight);
	}

	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float mx = event.getX();
		float my = event.getY();

		switch (event.getAction())
		{
			// No break after this case: a press falls into the move handling, so a tap alone moves
			// the handle and reports a color.
			case MotionEvent.ACTION_DOWN:
				ColorText = getLeftColor(mx, my);
				if (getLeftColor(mx, my) != Color.WHITE)
				{
					invalidate();
				}

				setColor = false;
				// 按下时继续执行移动的处理
			case MotionEvent.ACTION_MOVE:
				try
				{
					// White pixels, including the background painted by getGradual's eraseColor,
					// are skipped, so touches off the wheel change nothing.
					if (getLeftColor(mx, my) != Color.WHITE)
					{
						ColorText = getLeftColor(mx, my);
						proofLeft(mx, my);
						int value = ColorText;
						int red = Color.red(value);
						int green = Color.green(value);
						int blue = Color.blue(value);
						// Example: red 255, green 128, blue 0 give "ff", "80", "00", joined as
						// "ff8000".
						String red16 = String.format("%02x", red);
						String green16 = String.format("%02x", green);
						String blue16 = String.format("%02x", blue);
						String color = red16 + green16 + blue16;
						hexColor = color;
						setColor = false;
						// The listener must be set before a touch lands on the wheel; this call is
						// inside the try, so an exception from it ends the step without
						// invalidate.
						mChangedListener.onColorChanged(ColorText, color, mx, my, setColor);
						invalidate();
					}
				}
				catch (Exception e)
				{
				}
				break;
			// A lift reports the color under the finger again, now with setColor true to mark the
			// final choice.
			case MotionEvent.ACTION_UP:
				try
				{
					if (getLeftColor(mx, my) != Color.WHITE)
					{
						ColorText = getLeftColor(mx, my);
						mLeftMove = false;
						int value = ColorText;
						int red = Color.red(value);
						int green = Color.green(value);
						int blue = Color.blue(value);
						String red16 = String.format("%02x", red);
						String green16 = String.format("%02x", green);
						String blue16 = String.format("%02x", blue);
						String color = red16 + green16 + blue16;
						System.out.println("color=" + color);
						hexColor = color;
						setColor = true;
						mChangedListener.onColorChanged(ColorText, color, mx, my, setColor);
						invalidate();
					}
				}
				catch (Exception e)
				{

				}
				break;
		}
		// Returning true keeps the view receiving the rest of the gesture's move and up events.
		return true;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Recycling frees the bitmap memory; the recycled bitmaps can't be drawn afterwards.
		release();
		super.onDetachedFromWindow();
	}

	private void release()
	{
		if (mGradualChangeBitmap != null && !mGradualChangeBitmap.isRecycled())
		{
			mGradualChangeBitmap.recycle();
		}
		if (mLeftBitmap != null && !mLeftBitmap.isRecycled())
		{
			mLeftBitmap.recycle();
		}

		if (mLeftBitmap2 != null && !mLeftBitmap2.isRecycled())
		{
			mLeftBitmap2.recycle();
		}
	}

	private Bitmap getGradual()
	{
		// Built once, on first use; later size changes don't rebuild it. onMeasure must have run
		// first, since createBitmap throws on zero width or height.
		if (mGradualChangeBitmap == null)
		{
			Paint paint = new Paint();
			paint.setStrokeWidth(1);
			// RGB_565 has no alpha, and the white erase makes transparent parts of the image come
			// out white.
			mGradualChangeBitmap = Bitmap.createBitmap(LEFT_WIDTH, mHeight, Bitmap.Config.RGB_565);
			mGradualChangeBitmap.eraseColor(Color.WHITE);
			Canvas canvasTemp = new Canvas(mGradualChangeBitmap);
			canvasTemp.drawBitmap(bitmapTemp, null, new Rect(0, 0, LEFT_WIDTH, mHeight), mBitmapPaint);
		}
		return mGradualChangeBitmap;
	}

	private void proofLeft(float x, float y)
	{

		int w = LEFT_WIDTH;
		int h = mHeight;

		int ly = 0;

		// Clamps the handle to [0, w] by [0, h]; ly is 0, so e.g. (-3, 500) in a 400-high view
		// gives (0, 400).
		if (x < 0)
			mLeftSelectPoint.x = 0;
		else if (x > w)
			mLeftSelectPoint.x = w;
		else
			mLeftSelectPoint.x = x;

		if (y < ly)
			mLeftSelectPoint.y = ly;
		else if (y > h + ly)
			mLeftSelectPoint.y = h + ly;
		else
			mLeftSelectPoint.y = y;

	}

	private int getLeftColor(float x, float y)
	{
		Bitmap bitmap = getGradual();

		int bitmapX = (int) x;
		int bitmapY = (int) y;

		// Clamps into the bitmap, e.g. x equal to the width becomes width - 1, so getPixel gets
		// valid coordinates even when a drag leaves the view.
		if (bitmapX < 0)
			bitmapX = 0;
		if (bitmapY < 0)
			bitmapY = 0;
		if (bitmapX >= bitmap.getWidth())
			bitmapX = bitmap.getWidth() - 1;
		if (bitmapY >= bitmap.getHeight())
			bitmapY = bitmap.getHeight() - 1;
		return bitmap.getPixel(bitmapX, bitmapY);

	}
}
