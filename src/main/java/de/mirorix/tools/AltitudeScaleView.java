/*
 * Draws the dark vertical scale strip left of the altitude display, with ticks from 0 to 5000 m.
 * DisplaySize positions the ticks, so they match the AltitudeView line. initView installs a
 * default DisplaySize, but the strip width, tick width and height stay 0 until setDisplay supplies
 * the real screen values.
 */
package de.mirorix.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws altitude scale.
 * 
 */
public class AltitudeScaleView extends View {

    private Paint mPaint;
    private float mScaleWidth;
    private float mScaleViewWidth;
    private int mDisplayHeight;
    private DisplaySize mDisplay;

    public AltitudeScaleView(Context context) {
        super(context);
        initView();
    }

    public AltitudeScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawing altitude scale bar
        mPaint.setColor(0xC0000000);
        canvas.drawRect(0, 0, mScaleViewWidth, mDisplayHeight, mPaint);

        // drawing big markers
        mPaint.setColor(Color.WHITE);
        for (int i = 0; i < 6; i++) {
            // Rows count up from the screen middle: on an 800 px tall screen zero height is 400
            // and 1000 m spans 400 / 6 ≈ 66.7 px, so 5000 m lands near y 66.7. The ascent is
            // negative, so subtracting a third of it moves the label baseline down beside the
            // marker.
            float height = mDisplay.getZeroHeight() - mDisplay.getAltitudeHeight(i * 1000);
            canvas.drawRect(0f, height - 1, mScaleWidth, height + 1, mPaint);
            canvas.drawText("  " + String.valueOf(i * 1000), mScaleWidth, height - mPaint.ascent() / 3f, mPaint);
        }

        // drawing 200 meters steps
        mPaint.setColor(Color.LTGRAY);
        for (int i = 0; i < 25; i++) {
            // Every fifth 200 m step is a multiple of 1000 m already drawn as a big marker.
            if (i % 5 == 0) {
                continue;
            }
            float height = mDisplay.getZeroHeight() - mDisplay.getAltitudeHeight(i * 200);
            canvas.drawLine(0f, height, mScaleWidth / 2f, height, mPaint);
        }

        // drawing 100 meters steps
        for (int i = 1; i < 50; i += 2) {
            float height = mDisplay.getZeroHeight() - mDisplay.getAltitudeHeight(i * 100);
            canvas.drawLine(0f, height, mScaleWidth / 4f, height, mPaint);
        }
    }

    public void setDisplay(DisplaySize display) {
        mDisplay = display;
        mDisplayHeight = display.getScreenHeight();
        mScaleWidth = display.getScaleWidth();
        // Text size is set before measureText, so the widest label is measured at its real size;
        // the view width becomes the tick width plus that label.
        mPaint.setTextSize(display.getScaledTextSize(12));
        mScaleViewWidth = display.getScaleWidth() + mPaint.measureText("  5000  ");
        getLayoutParams().width = (int) (mScaleViewWidth);
    }

    public void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mDisplay = new DisplaySize();
    }
}
