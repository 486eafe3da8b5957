package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.views.SupportSwitch;

/**
 * Fragment which holds all controls in order to manage an account.
 */
public class MyAccountFragment extends SherlockFragment {

	/**
	 * Key in order to retrieve the old password been saved in a bundle.
	 */
	public final static String OLD_PASSWORD_KEY = "oldPassword";

	/**
	 * Key in order to retrieve the new password been saved in a bundle.
	 */
	public final static String PASSWORD_KEY = "password";

	/**
	 * Key in order to retrieve the password for validation been saved in a
	 * bundle.
	 */
	public final static String PASSWORD_REPEATED_KEY = "passwordRepeated";

	/**
	 * Key in order to retrieve the newsletter switch status been saved in a
	 * bundle.
	 */
	public static final String SUBSCRIBE_KEY = "subscribe";

	/**
	 * Password with live safety checking.
	 */
	private PasswordView mPasswordView;

	/**
	 * Old password of the user.
	 */
	private EditText mOldPasswordEdit;

	/**
	 * User is subscribing newsletter.
	 */
	private SupportSwitch mSubscribeSwitch;

	/**
	 * Listener which implements actions.
	 */
	private ICommunityActionListener mActionListener;

	/**
	 * Inflates the form, restores typed values after recreation and forwards the three user
	 * actions to the hosting activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_myaccount_fragment,
				container, false);

		mOldPasswordEdit = (EditText) view
				.findViewById(R.id.community_account_old_password_edit);
		mPasswordView = (PasswordView) view
				.findViewById(R.id.community_account_password_view);
		mSubscribeSwitch = (SupportSwitch) view
				.findViewById(R.id.community_account_subscribe_switch);

		if (savedInstanceState != null) {
			loadFromBundle(savedInstanceState);
		}

		// Runs after the restore, so the switch always shows the stored subscription flag instead
		// of the saved one. It also runs before the listener below is attached, so neither
		// programmatic change reports a subscription.
		mSubscribeSwitch.setChecked(UserData.getSubscribesNewsletter());

		Button changePassword = (Button) view
				.findViewById(R.id.community_account_change_password_button);
		changePassword.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A fresh bundle with the same keys as the saved state;
				// UserData.createChangePasswordOptions reads it by these keys.
				Bundle bundle = new Bundle();
				fillBundle(bundle);
				mActionListener.onChangePasswordRequest(bundle);
			}
		});

		// Every toggle by the user is forwarded at once; the newsletter choice does not wait for a
		// button.
		mSubscribeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mActionListener.onSubscribeNewsletter(isChecked);
			}
		});

		Button logout = (Button) view.findViewById(R.id.community_account_logout_button);
		logout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mActionListener.onLogoutRequest();
			}
		});
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		fillBundle(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The hosting activity must implement ICommunityActionListener; a failed cast is rethrown with
	 * a message naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mActionListener = (ICommunityActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ICommunityActionListener");
		}
	}

	/**
	 * Fills all input controls in this view to bundle.
	 * 
	 * @param bundle
	 *            Bundle in which data will be saved.
	 */
	private void fillBundle(Bundle bundle) {
		// Covers a save before onCreateView has assigned the fields, in which case the bundle
		// stays empty. Only the first field is checked because all of them are assigned in the
		// same pass.
		if (mOldPasswordEdit != null) {
			bundle.putString(OLD_PASSWORD_KEY, mOldPasswordEdit.getText()
					.toString());
			bundle.putString(PASSWORD_KEY, mPasswordView.getPassword());
			bundle.putString(PASSWORD_REPEATED_KEY,
					mPasswordView.getPasswordRepeated());
			bundle.putBoolean(SUBSCRIBE_KEY, mSubscribeSwitch.isChecked());
		}
	}

	/**
	 * Loads all form fields from bundle values.
	 * 
	 * @param bundle
	 *            Values to load.
	 */
	private void loadFromBundle(Bundle bundle) {
		// A missing subscribe key reads as false; onCreateView overrides the switch with the
		// stored flag anyway.
		mOldPasswordEdit.setText(bundle.getString(OLD_PASSWORD_KEY));
		mPasswordView.setPassword(bundle.getString(PASSWORD_KEY));
		mPasswordView.setPasswordRepeated(bundle
				.getString(PASSWORD_REPEATED_KEY));
		mSubscribeSwitch.setChecked(bundle.getBoolean(SUBSCRIBE_KEY));
	}
}
