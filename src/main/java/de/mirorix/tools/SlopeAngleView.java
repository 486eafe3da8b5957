/*
 * Draws the slope gauge: a shaded left half with a centre line, a scale image in the middle, the
 * angle as a number on a dark rounded box, and two arrows turned by the current rotation.
 * setDisplay must run before the first draw, since it sizes the text, box, arrows and scale from
 * the screen width and creates the bitmaps that onDraw uses. setSlope turns an incoming angle into
 * both the drawing rotation and the displayed whole number, then requests a redraw.
 */
package de.mirorix.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.alpregio.Deuter.R;

public class SlopeAngleView extends View {

	private int mCurrentSlope;
	private float mCurrentRotation;
	private int mScreenHeight;
	private int mScreenWidth;
	private float mHalfArrowHeight;
	private float mHalfArrowWidth;
	private float mHalfScaleHeight;
	private float mHalfScaleWidth;
	private float mHalfNumberRectHeight;
	private float mHalfNumberRectWidth;
	private float mHalfTextHeight;
	private Bitmap mArrowRight;
	private Bitmap mArrowLeft;
	private Bitmap mScaleBitmap;
	private Paint mNumberRectanglePaint;
	private Paint mSlopeValuePaint;
	private Paint mZeroLinePaint;
	private Paint mBitmapPaint;

	public SlopeAngleView(Context context, AttributeSet attr) {
		super(context, attr);
		initView(context);
	}

	public SlopeAngleView(Context context) {
		super(context);
		initView(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// vertical zero line
		canvas.drawRect(0, 0, mScreenWidth / 2, mScreenHeight, mZeroLinePaint);
		// A 2 pixel line in the text colour marks the vertical zero at the screen centre.
		canvas.drawRect(mScreenWidth / 2 - 1, 0, mScreenWidth / 2 + 1,
				mScreenHeight, mSlopeValuePaint);

		// center on middle of screen
		canvas.translate(mScreenWidth / 2, mScreenHeight / 2);

		// scale
		canvas.drawBitmap(mScaleBitmap, -mHalfScaleWidth, -mHalfScaleHeight,
				mBitmapPaint);

		// The rotation is split into a whole part for the label and a remainder added before the
		// arrows. Example: 271.4 turns the label 271 degrees and the arrows 271.4 degrees in
		// total.
		int intRotation = Math.round(mCurrentRotation);
		float decRotation = mCurrentRotation - intRotation;

		// slope number background
		canvas.rotate(intRotation);

		canvas.drawRect(-mHalfNumberRectWidth, -mHalfNumberRectHeight,
				mHalfNumberRectWidth, mHalfNumberRectHeight,
				mNumberRectanglePaint);

		// slope number
		canvas.drawText(String.valueOf(mCurrentSlope) + "°", 0, mHalfTextHeight,
				mSlopeValuePaint);

		// arrows
		canvas.rotate(decRotation);
		canvas.drawBitmap(mArrowLeft, -(mScreenWidth * 0.37f) - mHalfArrowWidth,
				-mHalfArrowHeight, mBitmapPaint);
		canvas.drawBitmap(mArrowRight, mScreenWidth * 0.37f - mHalfArrowWidth,
				-mHalfArrowHeight, mBitmapPaint);
	}

	public void setDisplay(DisplaySize display) {
		mScreenWidth = display.getScreenWidth();
		mScreenHeight = display.getScreenHeight();

		mSlopeValuePaint.setTextSize(display
				.getScaledTextSize((int) (mScreenWidth * 0.06f)));

		final Rect numberRect = new Rect();
		// "88°" serves as a two-digit sample to size the box; its half-sizes are 0.75 of the text
		// height and 0.60 of the width, leaving padding around the number.
		mSlopeValuePaint.getTextBounds("88°", 0, 3, numberRect);
		mHalfNumberRectHeight = 0.75f * numberRect.height();
		mHalfNumberRectWidth = 0.60f * numberRect.width();
		// Used as the text baseline so centred text sits vertically around the origin.
		mHalfTextHeight = numberRect.height() / 2;

		// Arrows are 4% of the screen width wide and 6% high, and onDraw places their centres 37%
		// of the width left and right of the middle.
		mArrowRight = getScaledImage(R.drawable.gra_spitze_weiss_rechts,
				mScreenWidth * 0.04f, mScreenWidth * 0.06f);
		mArrowLeft = getScaledImage(R.drawable.gra_spitze_weiss_links,
				mScreenWidth * 0.04f, mScreenWidth * 0.06f);
		mHalfArrowHeight = mArrowRight.getHeight() / 2;
		mHalfArrowWidth = mArrowRight.getWidth() / 2;

		mScaleBitmap = getScaledImage(R.drawable.gra_hangneigung,
				mScreenWidth * 0.95f, mScreenWidth * 0.95f);
		mHalfScaleHeight = mScaleBitmap.getHeight() / 2;
		mHalfScaleWidth = mScaleBitmap.getWidth() / 2;
	}

	public void setSlope(float rotation) {
		float r = rotation;

		// Folds the angle into a 0 to 90 range per quadrant. Example: 150 becomes 60, so the
		// displayed slope is -round(60 - 90) = 30; 90 becomes 0 and shows 90, while 180 becomes 90
		// and shows 0.
		if (r <= 90) {
			r = 90 - r;
		} else if (r > 90 && r <= 180) {
			r = r - 90;
		} else if (r > 180 && r <= 270) {
			r = 90 - (r - 180);
		} else if (r > 270 && r <= 360) {
			r = r - 270;
		}

		// The raw angle, not the folded one, drives the drawing rotation.
		mCurrentRotation = 270 + rotation;
		mCurrentSlope = Math.round(r - 90);
		mCurrentSlope = -mCurrentSlope;
		invalidate();
	}

	private void initView(Context context) {
		mZeroLinePaint = new Paint();
		mZeroLinePaint.setColor(0x90000000);

		mNumberRectanglePaint = new Paint();
		mNumberRectanglePaint.setAntiAlias(true);
		mNumberRectanglePaint.setColor(0xB0000000);
		mNumberRectanglePaint.setPathEffect(new CornerPathEffect(10f));

		mSlopeValuePaint = new Paint();
		mSlopeValuePaint.setAntiAlias(true);
		mSlopeValuePaint.setTextAlign(Align.CENTER);
		mSlopeValuePaint.setTypeface(Typeface.DEFAULT_BOLD);
		mSlopeValuePaint.setColor(0xFFffffff);

		mBitmapPaint = new Paint();
		mBitmapPaint.setFilterBitmap(true);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setDither(true);
	}

	private Bitmap getScaledImage(int id, float width, float height) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), id);
		Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, Math.round(width),
				Math.round(height), true);
		// The unscaled original is freed unless scaling returned it. Only the scaled copy is kept.
		if (scaledBmp != bmp) {
			bmp.recycle();
		}
		return scaledBmp;
	}
}
