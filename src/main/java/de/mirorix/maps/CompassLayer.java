/*
 * Shows a compass overlay driven by the orientation sensor. The constructor inflates the layout
 * and looks up the compass graphic and two text views. activate registers this object for
 * orientation events and deactivate removes it. Each event's first value becomes a heading in
 * whole degrees, which is shown as text, mapped to a direction label and passed negated to the
 * compass graphic.
 */
package de.mirorix.maps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.utils.OrientationUtils;

public class CompassLayer implements SensorEventListener {

	private Context mContext;
	private SensorManager mSensorManager;
	private View mRootView;
	private CompassView mCompassView;
	private TextView mTextViewDirection;
	private TextView mTextViewDegrees;
	
	public CompassLayer(Context context) {
		mContext = context;
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		mRootView = View.inflate(context, R.layout.compass_layer, null);
		mCompassView = (CompassView) mRootView.findViewById(R.id.compassLayerCompassView);
		mTextViewDirection = (TextView) mRootView.findViewById(R.id.compassLayerDirection);
		mTextViewDegrees = (TextView) mRootView.findViewById(R.id.compassLayerDegrees);
	}

	public CompassLayer activate () {
		// Events arrive only between this call and deactivate. Both methods return this so calls
		// can be chained.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		return this;
	}
	
	public CompassLayer deactivate () {
		mSensorManager.unregisterListener(this);
		return this;
	}
	
	
	public View getView() {
		return mRootView;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int degree = OrientationUtils.getRotatedDegree(mContext, event.values[0]);
		String direction = degreeToDirectionString(degree);
		mTextViewDegrees.setText(Integer.toString(degree).concat("°"));
		mTextViewDirection.setText(direction);
		// Negating turns the graphic against the heading, so heading 90 rotates it by -90 degrees.
		// setCompassRotation only stores the angle, so invalidate is needed to redraw it.
		mCompassView.setCompassRotation(-degree);
		mCompassView.invalidate();
	}

	/**
	 * Splits the circle into eight sectors of about 45 degrees, with values below 23 and from 337
	 * up both giving "N". For example, 100 gives "O" and 350 gives "N", and negative input falls
	 * into the first branch.
	 */
	public static String degreeToDirectionString(int degree) {
		String direction;
		if (degree < 23) {
			direction = "N";
		} else if (degree < 68) {
			direction = "NO";
		} else if (degree < 112) {
			direction = "O";
		} else if (degree < 157) {
			direction = "SO";
		} else if (degree < 202) {
			direction = "S";
		} else if (degree < 247) {
			direction = "SW";
		} else if (degree < 292) {
			direction = "W";
		} else if (degree < 337) {
			direction = "NW";
		} else {
			direction = "N";
		}

		return direction;
	}

}
