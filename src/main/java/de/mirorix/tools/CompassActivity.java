/*
 * Shows a full screen compass by putting the view of a CompassLayer, with a transparent
 * background, into the layout's compass frame. OrientationUtils supplies the screen orientation.
 * The layer is activated in onResume and deactivated in onPause, so its activation follows the
 * activity's foreground period.
 */
package de.mirorix.tools;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.maps.CompassLayer;
import de.mirorix.utils.OrientationUtils;

/**
 * Activity that shows a full screen compass. 
 */
public class CompassActivity extends SherlockActivity {
	
	private CompassLayer mCompassLayer;
	private ActionBarManager mActionBarManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compass_activity);
		
		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(getString(R.string.Kompass));
		
		mCompassLayer = new CompassLayer(this);

		// set screen orientation
		setRequestedOrientation(OrientationUtils.getScreenOrientation(this));

		// get view from compass layer, set transparent background color and add the view to the activity layout
		final View compassLayerView = mCompassLayer.getView();
		// Transparent, so the activity layout behind the compass stays visible.
		compassLayerView.setBackgroundColor(Color.TRANSPARENT);
		final FrameLayout compassLayout = (FrameLayout) findViewById(R.id.compass_layer);
		compassLayout.addView(compassLayerView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mCompassLayer.activate();
	}

	@Override
	public void onPause() {
		super.onPause();
		mCompassLayer.deactivate();
	}
}
