package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;

/**
 * Fragment which responds the the formular in order to register a new user.
 */
public class RegisterFragment extends Fragment {

	/**
	 * Key in order to retrieve your firstname been saved in a bundle.
	 */
	public final static String FIRSTNAME_KEY = "firstname";

	/**
	 * Key in order to retrieve your lastname been saved in a bundle.
	 */
	public final static String LASTNAME_KEY = "lastname";

	/**
	 * Key in order to retrieve your email been saved in a bundle.
	 */
	public final static String EMAIL_KEY = "email";

	/**
	 * Key in order to retrieve your password been saved in a bundle.
	 */
	public final static String PASSWORD_KEY = "password";

	/**
	 * Key in order to retrieve your repeated password been saved in a bundle.
	 */
	public final static String PASSWORD_REPEATED_KEY = "passwordRepeated";

	/**
	 * Key in order to retrieve the newsletter checkbox status been saved in a
	 * bundle.
	 */
	public final static String SUBSCRIBE_KEY = "subscribe";

	/**
	 * Edittexts for editing fields for input.
	 */
	private EditText mFirstnameEdit, mLastnameEdit, mEmailEdit;

	/**
	 * Input for password with safety indicator.
	 */
	private PasswordView mPasswordView;

	/**
	 * User agrees newsletter subscription.
	 */
	private CheckBox mSubscribeCheck;

	/**
	 * Will handle calls when the user is pressing the register button.
	 */
	private ICommunityActionListener mActionListener;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_register_fragment,
				container, false);

		mFirstnameEdit = (EditText) view
				.findViewById(R.id.community_register_firstname_edit);
		mLastnameEdit = (EditText) view
				.findViewById(R.id.community_register_lastname_edit);
		mEmailEdit = (EditText) view
				.findViewById(R.id.community_register_email_edit);
		mPasswordView = (PasswordView) view
				.findViewById(R.id.community_register_password_view);
		mSubscribeCheck = (CheckBox) view
				.findViewById(R.id.community_register_subscribe_checkbox);

		// Saved state takes priority over the arguments. Without saved state, getArguments() must
		// not be null, since it is read directly.
		if (savedInstanceState != null) {
			loadFromBundle(savedInstanceState);
		} else {
			loadFromBundle(getArguments());
		}

		Button register = (Button) view
				.findViewById(R.id.community_register_register_button);
		register.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The listener receives a bundle keyed by the constants above.
				Bundle bundle = new Bundle();
				fillBundle(bundle);
				mActionListener.onRegisterRequest(bundle);
			}
		});

		// Setup the padding of the textview in dependency with the checkboxes
		// padding.
		TextView annotation = (TextView) view
				.findViewById(R.id.community_register_subscribe_description);
		// The checkbox's left compound padding covers its button and gap, so the description lines
		// up with the checkbox label text.
		annotation.setPadding(mSubscribeCheck.getCompoundPaddingLeft(), 0, 0,
				0);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		fillBundle(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// Every pause hands a fresh copy of the form to the listener, in addition to the instance
		// state saved below. This happens before super.onPause().
		Bundle bundle = new Bundle();
		fillBundle(bundle);
		mActionListener.onSaveRegisterBundleRequest(bundle);
		super.onPause();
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
	 * Saves the current form data to bundle.
	 * 
	 * @param bundle
	 *            Bundle which wil get all current form values.
	 */
	private void fillBundle(Bundle bundle) {
		// Reads every field directly, so it must only run after onCreateView has assigned them.
		// PASSWORD_KEY, PASSWORD_REPEATED_KEY and SUBSCRIBE_KEY use the same strings as in
		// MyAccountFragment.
		bundle.putString(FIRSTNAME_KEY, mFirstnameEdit.getText().toString());
		bundle.putString(LASTNAME_KEY, mLastnameEdit.getText().toString());
		bundle.putString(EMAIL_KEY, mEmailEdit.getText().toString());
		bundle.putString(PASSWORD_KEY, mPasswordView.getPassword());
		bundle.putString(PASSWORD_REPEATED_KEY, mPasswordView
				.getPasswordRepeated());
		bundle.putBoolean(SUBSCRIBE_KEY, mSubscribeCheck.isChecked());
	}
	
	/**
	 * Loads all form fields from bundle values.
	 * 
	 * @param bundle
	 *            Values to load.
	 */
	private void loadFromBundle(Bundle bundle) {
		mFirstnameEdit.setText(bundle.getString(FIRSTNAME_KEY));
		mLastnameEdit.setText(bundle.getString(LASTNAME_KEY));
		mEmailEdit.setText(bundle.getString(EMAIL_KEY));
		mPasswordView.setPassword(bundle.getString(PASSWORD_KEY));
		mPasswordView.setPasswordRepeated(bundle.getString(PASSWORD_REPEATED_KEY));
		// A missing subscribe key reads as false, which leaves the box unchecked.
		mSubscribeCheck.setChecked(bundle.getBoolean(SUBSCRIBE_KEY));
	}
}
