package de.mirorix.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableString;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.utils.Log;

import java.util.ArrayList;

public class SharingController {

	private Activity mActivity;

	public SharingController(Activity activity) {
		mActivity = activity;
	}

	public void share(String uri) {
		DetailedTourOrPoi tourOrPoi = null;
		OAApiV1 api = OAApiV1.instance(mActivity);
		// For "tour/12345" the id read is "12345". A uri with no "/" makes split[1] throw, which
		// is caught below, so nothing is shared.
		String[] split = uri.split("/");

		try {
			tourOrPoi = api.receiveDetailedGsonFromInternalStorage(split[1]);
		} catch (Exception e) {
			Log.e(getClass(), "Object with uri " + uri + " could not be loaded from internal storage.");
			e.printStackTrace();
		}

		if (tourOrPoi != null) {
			share(tourOrPoi);
		}
	}

	public void share(final DetailedTourOrPoi sharingObject) {
		if (!AppProperties.supportsTwitter() && !AppProperties.supportsFacebook()) {
			Intent i = createShareByMailIntent(sharingObject);
			mActivity.startActivity(i);
		} else {
			ArrayList<CharSequence> sharingItems = new ArrayList<CharSequence>();
			sharingItems.add(mActivity.getString(R.string.via_Email));
			if (AppProperties.supportsFacebook()) {
				sharingItems.add(mActivity.getString(R.string.via_Facebook));
			}
			if (AppProperties.supportsTwitter()) {
				sharingItems.add(mActivity.getString(R.string.via_Twitter));
			}
			// Email is always the first entry, and Facebook and Twitter follow only when
			// supported, so the list has one to three items.
			final CharSequence[] items = sharingItems.toArray(new CharSequence[sharingItems.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(getSharingTitle(sharingObject));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The choice is matched by its label, not by position, because positions
					// shift. With Facebook off, index 1 is Twitter.
					final CharSequence sharingItem = items[item];
					if (sharingItem.equals(mActivity.getString(R.string.via_Email))) {
						Intent i = createShareByMailIntent(sharingObject);
						mActivity.startActivity(i);
					} else if (sharingItem.equals(mActivity.getString(R.string.via_Facebook))) {

						FacebookConnector fbConnector = new FacebookConnector(mActivity, mActivity);
						fbConnector.postTourOrPoiOnWall(sharingObject);

					} else if (sharingItem.equals(mActivity.getString(R.string.via_Twitter))) {
						TwitterConnector tConnector = new TwitterConnector(mActivity);
						tConnector.postTourOrPoiOnWall(sharingObject);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private String getSharingTitle(final DetailedTourOrPoi tourOrPoi) {
		String title;
		try {
			// A type string that names no constant makes valueOf throw IllegalArgumentException.
			// That case gets the generic title below.
			final DetailedTourOrPoiType tourOrPoiType = DetailedTourOrPoiType.valueOf(tourOrPoi.getType());
			switch (tourOrPoiType) {
			case tour:
				title = mActivity.getString(R.string.Tour_weiterempfehlen);
				break;
			case skiresort:
				title = mActivity.getString(R.string.Skigebiet_weiterempfehlen);
				break;
			case poi:
				title = mActivity.getString(R.string.POI_weiterempfehlen);
				break;
			// Huts use the same title as POIs.
			case hut:
				title = mActivity.getString(R.string.POI_weiterempfehlen);
				break;
			default:
				title = mActivity.getString(R.string.Weiterempfehlen);
				break;
			}
		} catch (IllegalArgumentException e) {
			title = mActivity.getString(R.string.Weiterempfehlen);
		}
		return title + " ...";
	}

	private Intent createShareByMailIntent(final DetailedTourOrPoi tourOrPoi) {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("plain/text");
		final String title = tourOrPoi.getTitle();
		// The subject is the app name, a colon and the title cut to at most 60 characters.
		String subjectTitle = title.length() > 60 ? title.substring(0, 60) : title;
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name) + ": " + subjectTitle);
		String str = tourOrPoi.getLongText();
		if (str == null) {
			str = tourOrPoi.getShortText();
		}
		if (str == null) {
			str = tourOrPoi.getTitle();
		}
		// Falls back in the same order as FacebookConnector. It cuts the raw text at 200
		// characters before removing HTML, and adds "..." only when the original text was longer
		// than 200.
		final int length = str.length() > 200 ? 200 : str.length();
		String infoText = new SpannableString(Html.fromHtml(str.substring(0, length))).toString();
		infoText = str.length() > 200 ? infoText + "..." : infoText;
		OAApiV1 api = OAApiV1.instance(null);
		String link = api.getLinkForTourOrPoi(tourOrPoi);
		String message = mActivity.getString(R.string.via) + " " + mActivity.getString(R.string.app_name) + " App" + "\n"
				+ String.format("http://play.google.com/store/apps/details?id=%s", mActivity.getPackageName());

		// The body is the text, then the object's link, a blank line, a "via" line and the store
		// page for this app's own package.
		infoText += "\n" + link + "\n\n" + message;

		i.putExtra(Intent.EXTRA_TEXT, infoText);
		return i;
	}

}
