/*
 * Draws a yellow-green line across the screen at the row for the current altitude, with a box at
 * its right end showing the value in metres. setDisplay sizes the box and places the line at zero
 * altitude. setAltitudeValue moves the line to a new row and animates the whole view from the old
 * row to the new one.
 */
package de.mirorix.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * Draws altitude/height display
 * 
 */
public class AltitudeView extends View {

    private Paint mPaint;
    private float mPixelFromTop;
    private int mScreenWidth;
    private long mCurrentAltitude;
    private float mNumberRectHeight;
    private float mNumberRectWidth;
    private float mNumberHeight;
    private DisplaySize mDisplay;
    private static final int YELLOW_GREEN = Color.rgb(173, 255, 47);

    public AltitudeView(Context context) {
        super(context);
        initView();
    }

    public AltitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(YELLOW_GREEN);
        canvas.drawRect(0f, mPixelFromTop - 2, mScreenWidth, mPixelFromTop + 2, mPaint);
        // The box sits just above the line, flush with the right edge.
        canvas.drawRect(mScreenWidth - mNumberRectWidth, mPixelFromTop - mNumberRectHeight, mScreenWidth, mPixelFromTop, mPaint);
        mPaint.setColor(Color.BLACK);
        // The paint centres text, so x is the middle of the box; the baseline sits mNumberHeight
        // above the line.
        canvas.drawText(String.valueOf(mCurrentAltitude) + " m", mScreenWidth - mNumberRectWidth / 2f, mPixelFromTop - mNumberHeight,
                mPaint);
    }

    public void setDisplay(DisplaySize display) {
        mDisplay = display;
        mScreenWidth = display.getScreenWidth();
        mPixelFromTop = display.getZeroHeight();

        mPaint.setTextSize(mDisplay.getScaledTextSize(30));
        Rect numberRect = new Rect();
        // The box is sized from the text "5000 m", the top of the scale.
        mPaint.getTextBounds("5000 m", 0, 6, numberRect);

        mNumberRectHeight = numberRect.height() * 1.5f;
        mNumberRectWidth = numberRect.width() * 1.5f;
        // Half the extra box height: for text bounds 100 by 20 the box is 150 by 30 and the
        // baseline sits 5 px above the line.
        mNumberHeight = (mNumberRectHeight - numberRect.height()) / 2f;
        mCurrentAltitude = 0;
    }

    /**
     * Sets the altitude value for display. Starts an animation to the new value
     * displayed.
     * 
     * @param altitude
     *            new altitude
     */
    public void setAltitudeValue(final long altitude) {
        mCurrentAltitude = altitude;
        final float oldPixelFromTop = mPixelFromTop;
        mPixelFromTop = mDisplay.getZeroHeight() - mDisplay.getAltitudeHeight(altitude);
        // The view starts shifted by old row minus new row and slides back to 0. Going from 0 m to
        // 1500 m with zero height 400 and 66.7 px per 1000 m moves the line from y 400 to y 300,
        // so the animation starts 100 px down.
        TranslateAnimation anim = new TranslateAnimation(0, 0, oldPixelFromTop - mPixelFromTop, 0);
        setAnimation(anim);
        anim.setDuration(1200);
        anim.setFillAfter(true);
        anim.setStartOffset(10);
        anim.start();
    }

    /**
     * Initiates the paint instance.
     */
    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }
}
