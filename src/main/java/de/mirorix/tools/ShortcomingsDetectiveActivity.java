/*
 * Hosts the shortcomings report flow: an intro fragment first, replaced by the main fragment when
 * the intro's button calls onStartDetectiveRequest. Picture requests launch CameraActivity or a
 * gallery chooser, and onActivityResult routes their results by request code into the main
 * fragment. onSendReportRequest builds a mail send intent with the report text, the position and
 * any images. When that chooser returns, the activity finishes. Clicks on views tagged with an
 * Integer remove the picture at that position.
 */
package de.mirorix.tools;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.location.LocationManagement;
import de.mirorix.utils.Log;

import java.util.ArrayList;

public class ShortcomingsDetectiveActivity extends SherlockFragmentActivity implements IShortcomingsDetectiveActionListener {

	/**
	 * Request codes that onActivityResult uses to tell the three launched activities apart.
	 */
	private final static int GALLERY = 1;
	private final static int CAMERA = 2;
	private final static int REPORT_STATE = 3;
	private ShortcomingsDetectiveMainFragment mMainFragment;
	private ActionBarManager mActionBarManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shortcomings_detective_activity);

		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());

		String title = getIntent().getStringExtra("headerText");
		getSupportActionBar().setTitle(title);

		if (savedInstanceState == null) {
			final ShortcomingsDetectiveIntroFragment introFragment = new ShortcomingsDetectiveIntroFragment();
			Bundle args = new Bundle();
			args.putString("headerText", title);
			introFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.shortcomings_fragment_container, introFragment).commit();
			// Created now but only shown once onStartDetectiveRequest replaces the intro with it.
			mMainFragment = new ShortcomingsDetectiveMainFragment();
		} else {
			// After recreation the fragment manager restores the shown fragment itself. Reusing
			// that instance keeps picture results going to the fragment on screen rather than to a
			// new, detached one.
			Object shown = getSupportFragmentManager().findFragmentById(R.id.shortcomings_fragment_container);
			mMainFragment = shown instanceof ShortcomingsDetectiveMainFragment
					? (ShortcomingsDetectiveMainFragment) shown : new ShortcomingsDetectiveMainFragment();
		}
	}

	@Override
	public void onStartDetectiveRequest() {
		getSupportFragmentManager().beginTransaction().replace(R.id.shortcomings_fragment_container, mMainFragment).commit();
	}

	@Override
	public void onTakePictureRequest() {
		Intent cameraIntent = new Intent(this, CameraActivity.class);
		startActivityForResult(cameraIntent, CAMERA);
	}

	@Override
	public void onOpenGalleryRequest() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, ""), GALLERY);
	}

	@Override
	public void onClick(View v) {
		// An Integer tag is taken as the index of the picture to remove; clicks on views without
		// one do nothing.
		if (v.getTag() != null && v.getTag() instanceof Integer) {
			final int pos = (Integer) v.getTag();
			mMainFragment.removePicture(pos);
		}
	}

	@Override
	public void onSendReportRequest(final String reportStr, final ArrayList<String> uris) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		final String[] adresses = { getString(R.string.sign_error_email_address) };
		sendIntent.putExtra(Intent.EXTRA_EMAIL, adresses);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sign_error_email_subject));

		Location currentLocation = null;
		// Prefers the current fix and falls back to the last known location; if both are null the
		// mail carries no position.
		if (LocationManagement.CURRENT_LOCATION != null) {
			currentLocation = LocationManagement.CURRENT_LOCATION;
		} else {
			currentLocation = LocationManagement.instance().getLastKnownLocation();
		}

		String locationStr = "";
		if (currentLocation != null) {
			locationStr = MyApplication.getAppContext().getResources().getString(R.string.Koordinaten)
					+ "\n\n" + currentLocation.getLatitude()
					+ "," + currentLocation.getLongitude()
					+ "\n\nhttp://maps.google.com/maps?q=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude()
					+ "+(Wegpunkt_1)&z=16&ll=" + currentLocation.getLatitude() + ","
					+ currentLocation.getLongitude() + "&t=h";
		}
		
		sendIntent.putExtra(Intent.EXTRA_TEXT, MyApplication.getAppContext().getResources()
				.getString(R.string.Sehr_geehrte_Damen_und_Herren_ich_moechte_Sie_ueber_einen_Wegezustand_informieren)
				+ reportStr + "\n\n\n" + locationStr);
		
		sendIntent.setType("message/rfc822");

		// Attachments are added only when there is at least one; each string is parsed as a URI.
		if (uris.size() >= 1) {
			ArrayList<Uri> toSend = new ArrayList<Uri>();
			for (String str : uris) {
				toSend.add(Uri.parse(str));
				Log.d(getClass(), str);
			}
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toSend);
		}
		
	    startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.Nachricht_senden_via)), REPORT_STATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == CAMERA) {
			if (resultCode == RESULT_OK) {
				// CameraActivity returns a file path, not a URI, under the "uri" extra.
				String s = data.getStringExtra("uri");
				mMainFragment.addPictureFromFile(s);
			}
		} else if (requestCode == GALLERY) {
			if (resultCode == RESULT_OK) {
				if (data != null && data.getData() != null) {
					Uri imageUri = data.getData();
					mMainFragment.addPictureFromGallery(imageUri);
				}
			}
		} else if (requestCode == REPORT_STATE) {
			// Finishes whatever the result code, so cancelling the chooser also ends the flow.
			finish();
		}
	}
}
