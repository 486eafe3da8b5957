package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.mirorix.alpregio.Deuter.R;

/**
 * Shown after a successful registration: the new account is not active until the user confirms
 * the mail address. The button asks for the confirmation mail again.
 */
public class WelcomeFragment extends Fragment {

	/**
	 * Listener which implements actions.
	 */
	private ICommunityActionListener mActionListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_welcome_fragment, container, false);

		Button resendButton = (Button) view.findViewById(R.id.community_welcome_resend_button);
		resendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActionListener.onSendConfirmationRequest();
			}
		});

		return view;
	}

	/**
	 * The hosting activity must implement ICommunityActionListener.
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
}
