/*
 * Runs the slope angle measuring screen: a SlopeAngleIndicator reports raw angles through
 * ISlopeAngleListener, onNewSlope converts them for the device's natural orientation, and
 * SlopeAngleView draws the result. A button toggles between the plain view and a full screen
 * camera preview behind the gauge, and updateViewState applies that mode to the window, action
 * bar, button image and offsets. The camera is loaded and the slope listener registered in
 * onResume, and both are released in onPause, so the preview object is rebuilt on every resume.
 */
package de.mirorix.tools;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.utils.OrientationUtils;
import de.mirorix.views.CameraPreview;

public class SlopeAngleActivity extends SherlockActivity implements
		OnClickListener, ISlopeAngleListener {

	private static final String CAMERA_PREVIEW_ACTIVE_STATE_OPTION = "cameraPreviewActive";

	private Button mSwitchBackgroundButton;
	private SlopeAngleIndicator mSlopeAngleIndicator;
	private SlopeAngleView mSlopeAngleView;
	private TextView mNoAcccuratenessView;
	private CameraAccess mCameraAccess;
	private CameraPreview mPreview;
	private FrameLayout mPreviewLayout;
	private ActionBarManager mActionBarManager;
	private int mActionBarHeight;
	private int mStatusBarHeight;
	private DisplaySize mDisplay;

	private boolean mCameraPreviewActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the overlay action bar is why
		// widgets are shifted down by its height later.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.slope_angle_activity);

		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(getString(R.string.Hangneigungsmesser));

		mCameraPreviewActive = false;

		mStatusBarHeight = getStatusBarHeight();
		mActionBarHeight = getActionBarHeight();

		mDisplay = new DisplaySize(getWindowManager().getDefaultDisplay(),
				getBaseContext().getResources().getDisplayMetrics());

		mSlopeAngleView = (SlopeAngleView) findViewById(R.id.slope_angle_view);
		mSlopeAngleView.setDisplay(mDisplay);

		if (Build.VERSION.SDK_INT < 11) {
			FrameLayout placeholder = (FrameLayout) findViewById(R.id.slopeangle_placeholder);
			placeholder.setVisibility(View.INVISIBLE);
		}

		mSwitchBackgroundButton = (Button) findViewById(R.id.btn_slope_switch_background);
		mSwitchBackgroundButton.setOnClickListener(this);
		scaleSwitchBackgroundButton(mDisplay.getScreenWidth());

		mCameraAccess = new CameraAccess();

		mSlopeAngleIndicator = new SlopeAngleIndicator(this);

		mNoAcccuratenessView = (TextView) findViewById(R.id.no_accurateness_text);
		// Limits the accuracy warning to 60% of the screen width so long text wraps.
		mNoAcccuratenessView
				.setWidth((int) (0.6f * mDisplay.getScreenWidth()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(CAMERA_PREVIEW_ACTIVE_STATE_OPTION,
				mCameraPreviewActive);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mCameraPreviewActive = savedInstanceState.getBoolean(
					CAMERA_PREVIEW_ACTIVE_STATE_OPTION, false);
			// Reapplies the saved preview mode; onResume runs updateViewState again once the
			// camera has been prepared.
			updateViewState();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		prepareCamera();
		updateViewState();
		mSlopeAngleIndicator.registerSlopeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSlopeAngleIndicator.removeSlopeListener(this);
		releaseCamera();
	}

	@Override
	public void onClick(View v) {
		// Each tap flips between preview and plain mode.
		mCameraPreviewActive = !mCameraPreviewActive;
		updateViewState();
	}

	@Override
	public void onNewSlope(float slope) {
		float convertedSlope;
		// Converts the raw angle so that level reads the same on phones and tablets. Example: raw
		// 30 gives 150 in portrait and 240 in landscape; raw -100 in landscape gives 370, wrapped
		// to 10.
		if (OrientationUtils
				.getDeviceDefaultOrientation(SlopeAngleActivity.this) == Configuration.ORIENTATION_PORTRAIT) {
			convertedSlope = (180 - slope);
		} else {
			convertedSlope = (270 - slope);
		}

		// A single subtraction only corrects values from 360 up to 719.
		if (convertedSlope >= 360) {
			convertedSlope -= 360;
		}

		mSlopeAngleView.setSlope(convertedSlope);
	}

	@Override
	public void onAccuratenessReached() {
		mNoAcccuratenessView.setVisibility(View.GONE);
	}

	@Override
	public void onAccuratenessLost() {
		mNoAcccuratenessView.setVisibility(View.VISIBLE);
	}

	private void scaleSwitchBackgroundButton(int screenWidth) {
		if (Build.VERSION.SDK_INT >= 11) {
			// The bitmap is decoded only to learn its width and is recycled at once.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_photo_on);
			int buttonImageWidth = bmp.getWidth();
			bmp.recycle();

			float buttonWidth = 0.18f * screenWidth;
			// Scales the button to 18% of the screen width; with a 1080 pixel screen and a 120
			// pixel image, 194.4 / 120 gives a scale of 1.62.
			float scale = buttonWidth / buttonImageWidth;
			// A top-left pivot makes the button grow right and down from its layout position
			// instead of around its centre.
			mSwitchBackgroundButton.setPivotX(0.0f);
			mSwitchBackgroundButton.setPivotY(0.0f);
			mSwitchBackgroundButton.setScaleX(scale);
			mSwitchBackgroundButton.setScaleY(scale);
		}
	}

	private void prepareCamera() {
		mCameraAccess.loadCamera();

		if (mCameraAccess.isAvailable()) {
			mSwitchBackgroundButton.setVisibility(View.VISIBLE);
			int orientation = getResources().getConfiguration().orientation;
			mCameraAccess.setDisplayOrientation(orientation);

			// A new preview is created with the freshly loaded camera each time; updateViewState
			// attaches it only in preview mode.
			mPreview = new CameraPreview(this, mCameraAccess.getCamera());
			mPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
		} else {
			mSwitchBackgroundButton.setVisibility(View.GONE);
		}
	}

	private void releaseCamera() {
		if (mCameraAccess.isAvailable()) {
			mCameraAccess.releaseCamera();
			// Detaches the preview so no view keeps using the released camera.
			mPreviewLayout.removeAllViews();
		}
	}

	private void updateViewState() {
		if (mCameraPreviewActive && mCameraAccess.isAvailable()) {
			// no status bar
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// no action bar
			getSupportActionBar().hide();

			mSwitchBackgroundButton
					.setBackgroundResource(R.drawable.btn_photo_off);

			if (Build.VERSION.SDK_INT >= 11) {
				// With both bars hidden in preview mode, the offsets that cleared them are reset
				// to zero.
				mNoAcccuratenessView.setTranslationY(0);
				mSwitchBackgroundButton.setTranslationY(0);
			}

			// The preview layout is emptied whenever preview mode ends or the camera is released,
			// so the view is not added twice.
			mPreviewLayout.addView(mPreview);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getSupportActionBar().show();

			mSwitchBackgroundButton
					.setBackgroundResource(R.drawable.btn_photo_on);

			if (Build.VERSION.SDK_INT >= 11) {
				// The overlay action bar would cover the button, so it is moved down by the bar's
				// height; the warning text moves by half the status bar height.
				mNoAcccuratenessView
						.setTranslationY(mStatusBarHeight / 2);
				mSwitchBackgroundButton.setTranslationY(mActionBarHeight);
			}

			if (mCameraAccess.isAvailable()) {
				mPreviewLayout.removeAllViews();
			}
		}
	}

	private int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status bar dimension by name; if none exists the height stays 0.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private int getActionBarHeight() {
		int result = 0;
		TypedValue typedValue = new TypedValue();
		// Resolves the theme's action bar size and converts it to pixels; a theme without it
		// yields 0.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize,
				typedValue, true)) {
			result = TypedValue.complexToDimensionPixelSize(typedValue.data,
					getResources().getDisplayMetrics());
		}
		return result;
	}
}
