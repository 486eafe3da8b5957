/*
 * Shares a tour or POI to the user's Facebook feed, logging in first when the stored session is
 * not valid. The constructor restores a saved session and registers a listener that saves or
 * clears it. postTourOrPoiOnWall either posts at once or registers a one-shot auth listener and
 * opens the authorize dialog, whose outcome is raised through SessionEvents. Posting runs on a
 * background thread that builds the request bundle, POSTs it to me/feed and reports back through a
 * Handler bound to the thread that built the connector.
 */
package de.mirorix.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.BaseDialogListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.objects.DetailedTourOrPoi;

public class FacebookConnector {

	private static final String TOUR_IMAGE_URL = "http://img.tour-images.example/img/100/100//%s/t";

	private static final String FACEBOOK_PERMISSION = "publish_stream";

	private Context context;

	private Facebook facebook = null;

	private String[] permissions;

	private SessionListener sessionListener;

	/**
	 * Created in the constructor, so it posts to that thread's Looper; the connector must
	 * therefore be built on a thread that has one, such as the UI thread.
	 */
	private Handler handler;

	private Activity activity;

	public FacebookConnector(Activity activity, Context context) {
		String appID = context.getString(R.string.facebook_id);
		facebook = new Facebook(appID);
		sessionListener = new SessionListener();
		SessionStore.restore(facebook, context);

		// SessionListener saves the session after each successful login and clears it on logout,
		// until this connector's share is done (removeSessionListenerLater).
		SessionEvents.addAuthListener(sessionListener);
		SessionEvents.addLogoutListener(sessionListener);
		this.context = context;
		this.permissions = new String[] { FACEBOOK_PERMISSION };
		this.handler = new Handler();
		this.activity = activity;
	}

	/**
	 * Does nothing when the session is already valid. Otherwise each dialog outcome, including
	 * cancel, is turned into a SessionEvents success or error, so the listeners never talk to the
	 * dialog directly.
	 */
	private void login() {
		if (!facebook.isSessionValid()) {
			facebook.authorize(activity, permissions, Facebook.FORCE_DIALOG_AUTH, new BaseDialogListener() {
				public void onComplete(Bundle values) {
					Log.e("complete", "drin");
					SessionEvents.onLoginSuccess();
				}

				public void onFacebookError(FacebookError e) {
					Log.e("ferror", "drin");
					SessionEvents.onLoginError(e.getMessage());
				}

				@Override
				public void onError(DialogError e) {
					Log.e("error", "drin");
					SessionEvents.onLoginError(e.getMessage());
				}

				@Override
				public void onCancel() {
					Log.e("cancel", "drin");
					SessionEvents.onLoginError("Action Canceled");
				}
			});
		}
	}

	public void postTourOrPoiOnWall(final DetailedTourOrPoi tourOrPoi) {
		if (facebook.isSessionValid()) {
			postAsync(tourOrPoi);
		} else {
			// No valid session, so the post waits until the login succeeds.
			loginThenPostAsync(tourOrPoi);
		}
	}

	private void loginThenPostAsync(final DetailedTourOrPoi tourOrPoi) {
		// Registered before login() so that it is in place when the dialog result is raised.
		SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
			@Override
			public void onAuthSucceed() {
				// Removal is posted to the handler, so it runs after the current SessionEvents
				// callback has returned.
				removeAuthListenerLater(this);
				postAsync(tourOrPoi);
			}

			@Override
			public void onAuthFail(String error) {
				removeAuthListenerLater(this);
				// postAsync will not run on this path, and it is what normally unregisters the
				// session listener, so that removal happens here.
				removeSessionListenerLater();
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			}
		});

		login();
	}

	private void removeAuthListenerLater(final SessionEvents.AuthListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				SessionEvents.removeAuthListener(listener);
			}
		});
	}

	private void removeSessionListenerLater() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				SessionEvents.removeAuthListener(sessionListener);
				SessionEvents.removeLogoutListener(sessionListener);
			}
		});
	}

	private void postAsync(final DetailedTourOrPoi tourOrPoi) {
		final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string._Wird_gepostet_____),
				true);
		progressDialog.show();

		new Thread(new Runnable() {
			public void run() {
				// Counts as success only when the request returned a non-null response; any
				// exception is printed and leaves it false, so a failed post shows no toast.
				boolean success = false;

				try {
					String response = null;

					try {
						Bundle parameters = createRequestBundle(tourOrPoi);
						response = facebook.request("me/feed", parameters, "POST");
						Log.e("FacebookConnector postTourOrPoiOnWall()", response);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (response != null) {
						success = true;
					}
				} finally {
					final boolean finalSuccess = success;
					if (finalSuccess) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, context.getString(R.string.Inhalt_geteilt_Facebook), Toast.LENGTH_LONG).show();
							}
						});
					}
					progressDialog.dismiss();
					removeSessionListenerLater();
				}
			}
		}).start();
	}

	private Bundle createRequestBundle(DetailedTourOrPoi tourOrPoi) {

		Bundle parameters = new Bundle();
		parameters.putString("link", OAApiV1.instance(context).getLinkForTourOrPoi(tourOrPoi));
		final int maxLength = 60;
		final String title = tourOrPoi.getTitle();
		// Caps the title at 60 characters for both name and caption; a 75-character title keeps
		// its first 60. The title must be non-null.
		final int titleLength = title.length() > maxLength ? maxLength : title.length();
		parameters.putString("name", title.substring(0, titleLength));

		parameters.putString("caption", title.substring(0, titleLength));
		final int descLength = 200;
		// Falls back from long text to short text to the title, so the description always has some
		// text.
		String longText = tourOrPoi.getLongText();
		if (longText == null) {
			longText = tourOrPoi.getShortText();
		}
		if (longText == null) {
			longText = title;
		}
		final int textLength = longText.length() > descLength ? descLength : longText.length();
		// Cuts to 200 raw characters before removing HTML, so markup counts toward the limit and
		// the shown text can be shorter than 200.
		parameters.putString("description", new SpannableString(Html.fromHtml(longText.substring(0, textLength))).toString());
		parameters.putString("picture", String.format(TOUR_IMAGE_URL, tourOrPoi.getImageid()));

		return parameters;
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		@Override
		public void onAuthSucceed() {
			SessionStore.save(facebook, context);
			Toast.makeText(context, R.string.Erfolgreich_eingeloggt, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onAuthFail(String error) {
			Toast.makeText(context, error, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onLogoutBegin() {
		}

		@Override
		public void onLogoutFinish() {
			SessionStore.clear(context);
		}
	}
}
