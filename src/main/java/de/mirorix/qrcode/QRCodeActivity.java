package de.mirorix.qrcode;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.tools.CameraAccess;
import de.mirorix.utils.Log;
import de.mirorix.utils.NavigationItemsHelper;
import de.mirorix.views.CameraPreview;

/**
 * Shows the camera preview and looks for a QR code in its frames. A code holding a link the
 * navigation knows (e.g. menu://tour/&lt;id&gt;) opens that screen; any other text is shown and the
 * scan goes on.
 */
public class QRCodeActivity extends SherlockActivity implements Camera.PreviewCallback {

	private CameraAccess mCameraAccess;
	private CameraPreview mPreview;
	private FrameLayout mPreviewLayout;
	private TextView mResultView;

	/** the frame being decoded; further frames are skipped until it is done */
	private DecodeTask mDecodeTask;

	/** the last text that couldn't be opened, so it is shown only once */
	private String mLastUnknownText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_activity);

		ActionBarManager actionBarManager = new ActionBarManager(this);
		actionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(getString(R.string.qrcode_help_title));

		mPreviewLayout = (FrameLayout) findViewById(R.id.qrcodeCameraPreview);
		mResultView = (TextView) findViewById(R.id.qrcodeResult);
		mCameraAccess = new CameraAccess();
	}

	@Override
	public void onResume() {
		super.onResume();
		mCameraAccess.loadCamera();

		if (mCameraAccess.isAvailable()) {
			// Same as the slope angle meter: the configured orientation picks the preview turn.
			mCameraAccess.setDisplayOrientation(getResources().getConfiguration().orientation);
			mCameraAccess.getCamera().setPreviewCallback(this);
			mPreview = new CameraPreview(this, mCameraAccess.getCamera());
			mPreviewLayout.addView(mPreview);
		} else {
			Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mDecodeTask != null) {
			mDecodeTask.cancel(false);
			mDecodeTask = null;
		}
		if (mCameraAccess.isAvailable()) {
			mCameraAccess.getCamera().setPreviewCallback(null);
			mCameraAccess.releaseCamera();
		}
		mPreviewLayout.removeAllViews();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data == null || (mDecodeTask != null && mDecodeTask.getStatus() != AsyncTask.Status.FINISHED)) {
			return;
		}
		final Camera.Size size = camera.getParameters().getPreviewSize();
		mDecodeTask = new DecodeTask(data, size.width, size.height);
		mDecodeTask.execute();
	}

	/**
	 * Opens the screen the text links to.
	 * 
	 * @return false if the navigation doesn't know the text
	 */
	private boolean openDecodedText(String text) {
		final Intent intent = NavigationItemsHelper.getIntentFromUri(this, text.trim(), getString(R.string.app_name));
		if (intent == null) {
			return false;
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
		}
		finish();
		return true;
	}

	/**
	 * Looks for a QR code in one preview frame (NV21: the first width * height bytes are the
	 * luminance the reader needs).
	 */
	private class DecodeTask extends AsyncTask<Void, Void, String> {

		private final byte[] mData;
		private final int mWidth;
		private final int mHeight;

		public DecodeTask(byte[] data, int width, int height) {
			mData = data;
			mWidth = width;
			mHeight = height;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(mData, mWidth, mHeight, 0, 0,
						mWidth, mHeight, false);
				final Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
				return result.getText();
			} catch (ReaderException e) {
				// no code in this frame
				return null;
			} catch (IllegalArgumentException e) {
				Log.e(getClass(), "Frame doesn't match the preview size: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String text) {
			if (text == null || isFinishing()) {
				return;
			}
			Log.d(getClass(), "Decoded QR code: " + text);
			if (!openDecodedText(text) && !text.equals(mLastUnknownText)) {
				mLastUnknownText = text;
				mResultView.setText(text);
				mResultView.setVisibility(View.VISIBLE);
			}
		}
	}
}
