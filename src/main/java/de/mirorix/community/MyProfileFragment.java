package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.Deuter.R;

/**
 * Tab of UserFragment with the profile of the logged-in user as UserData holds it: the user id
 * and the newsletter subscription.
 */
public class MyProfileFragment extends SherlockFragment {

	private TextView mUserIdText;
	private TextView mNewsletterText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_myprofile_fragment, container, false);
		mUserIdText = (TextView) view.findViewById(R.id.community_profile_user_id_text);
		mNewsletterText = (TextView) view.findViewById(R.id.community_profile_newsletter_text);
		return view;
	}

	/**
	 * Filled on every resume, because the user details arrive after the tab is first shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mUserIdText.setText(getString(R.string.community_profile_user_id, UserData.getUserId()));
		mNewsletterText.setText(UserData.getSubscribesNewsletter() ? R.string.community_profile_newsletter_subscribed
				: R.string.community_profile_newsletter_not_subscribed);
	}
}
