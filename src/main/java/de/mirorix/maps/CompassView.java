package de.mirorix.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.alpregio.Deuter.R;

/**
 * Compass View to be used as Android Map Overlay.
 */
public class CompassView extends View {

	/** The scaled bitmap of the compass graphic. */
	private Bitmap compassBmp;

	/**
	 * Set on the first draw only; the two are always equal, so the compass is square.
	 */
	private float compassHeight;
	private float compassWidth;

	/** The paint used to draw the compass graphic. */
	private Paint mPaint;

	/** The angle (in degrees) by which the compass graphic is rotated; NaN means no rotation. */
	private float mCurrentAngle = Float.NaN;

	/** Construct a new compass view. */
	public CompassView(Context context) {
		super(context);

		initView();
	}

	/** Construct a compass view as inflated from an XML layout. */
	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	/** Draw the compass in its current configuration. */
	@Override
	protected void onDraw(Canvas canvas) {
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		
		// The bitmap is built once, on the first draw, and sized from that canvas; later size
		// changes do not rescale it. A 480x800 canvas gives 0.7 * 480 = 336 px.
		if (compassBmp == null) {
			// calculate scale-size of image

			if (w < h) {
				compassWidth = w * 0.7f;
				compassHeight = compassWidth;
			} else {
				compassHeight = h * 0.6f;
				compassWidth = compassHeight;
			}

			// build Bitmap for display
			compassBmp = getScaledImage(R.drawable.kompass, compassWidth, compassWidth);
		}

		
		// translate canvas to center (screen)
		final int centerX = w / 2;
		final int centerY = h / 2;
		// Moving the origin to the centre makes the rotation below pivot on the centre, and the
		// bitmap is offset by half its size to sit centred.
		canvas.translate(centerX, centerY);
		
		// draw background (semi-transparent black)
		canvas.drawARGB(70, 0, 0, 0);
		

		// NaN until setCompassRotation() is first called; the graphic is then drawn unrotated.
		if (!Float.isNaN(mCurrentAngle)) {
			// rotate canvas by mCurrentAngle (center of canvas at current screen center)
			canvas.rotate(mCurrentAngle);
		}
		
		// draw compass image
		canvas.drawBitmap(compassBmp, -(compassWidth / 2), -(compassHeight / 2), mPaint);
	}

	/**
	 * Set the angle by which the compass graphic is rotated when drawn.
	 * 
	 * @param degrees
	 *            the angle in degrees
	 */
	public void setCompassRotation(float degrees) {
		mCurrentAngle = degrees;
	}

	
	/**
	 * Scale the image resource to the given size.
	 */
	private Bitmap getScaledImage(int imgID, float canvasWidth, float canvasHeight) {
		final Bitmap bmp = BitmapFactory.decodeResource(getResources(), imgID);

		final Bitmap tmp;
		// Filtering smooths the scaled image; the full-size decode is recycled unless scaling
		// returned it, because only the scaled copy is kept.
		tmp = Bitmap.createScaledBitmap(bmp, Math.round(canvasWidth), Math.round(canvasHeight), true);

		// recycle original bitmap
		if (tmp != bmp) {
			bmp.recycle();
		}

		return tmp;
	}

	/** Code common to both constructors for initialising the view. */
	private void initView() {
		// Antialiasing and bitmap filtering soften the edges when the bitmap is drawn rotated.
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setFilterBitmap(true);
	}
}
