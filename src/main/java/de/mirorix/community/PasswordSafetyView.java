package de.mirorix.community;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Display a simple view which shows the safety of a password with squares. The
 * view does not handle the password itself. You have to set the
 * PasswordSafety-Value by yourself. You might want use the PasswordView which
 * does everything for you.
 */
public class PasswordSafetyView extends View {

	/**
	 * Paint used to draw the squares.
	 */
	private Paint mPaint;

	/**
	 * Width of the seperator between the squares.
	 */
	private final int SEPARATOR_WIDTH = 2;

	/**
	 * Height and widht of the squares. Change it by yourself as you want to.
	 */
	private int mHeight = 35;

	/**
	 * The password safety which depends on the password length and
	 * complexity.
	 */
	private PasswordSafety mSafety = PasswordSafety.none();

	/**
	 * Creates a new instance of the PasswordSafetyView.
	 * 
	 * @param context
	 *            Context to which the view is added.
	 */
	public PasswordSafetyView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Creates a new instance of the PasswordSafetyView.
	 * 
	 * @param context
	 *            Context to which the view is added.
	 * @param attr
	 *            Attributes in order to setup the view from a layout file.
	 */
	public PasswordSafetyView(Context context, AttributeSet attr) {
		super(context, attr);
		initView();
	}

	/**
	 * Sets the height of the view.
	 */
	public void setHeight(int height) {
		// Neither redraws nor requests layout, so the new height only applies at the next measure
		// pass. It has to be set before layout, as PasswordView does.
		this.mHeight = height;
	}

	/**
	 * Sets new safety value.
	 * 
	 * @param safety
	 *            New safety to view on this view.
	 */
	public void setSafety(PasswordSafety safety) {
		mSafety = safety;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Always five squares: the first getSquareCount() use the safety colour, the rest use the
		// grey of none().
		for (int i = 0; i < 5; i++) {
			mPaint.setColor(getSquareColor(i));
			drawSquare(i, canvas);
		}
	}

	/**
	 * Responsible of setting the color of a square depending on his position.
	 * 
	 * @param number
	 *            Position to check the color for.
	 * @return Color of the square
	 */
	private int getSquareColor(int number) {
		if (number < mSafety.getSquareCount()) {
			return mSafety.getColor();
		} else {
			return PasswordSafety.none().getColor();
		}
	}

	/**
	 * Draw one square of the greater bar.
	 * 
	 * @param number
	 *            Position of the square to draw.
	 * @param canvas
	 *            Canvas to draw the square on.
	 */
	private void drawSquare(int number, Canvas canvas) {
		// Square n starts at n * (height + separator). With height 35, square 2 spans x from 74 to
		// 109.
		canvas.drawRect(number * mHeight + number * SEPARATOR_WIDTH, 0,
				(number + 1) * mHeight + number * SEPARATOR_WIDTH, mHeight,
				mPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored. Width is five squares plus four separators, e.g. 5 * 35 +
		// 4 * 2 = 183 for height 35.
		setMeasuredDimension(5 * mHeight + 4 * SEPARATOR_WIDTH, mHeight);
	}

	/**
	 * Initializes all fields of the view.
	 */
	private void initView() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
	}

}
