package de.mirorix.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.ActionBarManager;

/**
 * This activity controls the fragment manager which displays all user related Fragments depending on user interactions
 * 
 */
public class CommunityActivity extends SherlockFragmentActivity implements ICommunityActionListener {
	private CommunityBundles mBundles;
	private ActionBarManager mActionBarManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_activity);

		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());

		getSupportActionBar().setTitle(getString(R.string.Community));

		mBundles = new CommunityBundles(this);
		// Only on first creation. After recreation the fragment manager restores the retained
		// BackendFragment and the shown fragment, and adding them again would duplicate them.
		if (savedInstanceState == null) {
			// A fragment with no view, found later by TAG through getBackend().
			getSupportFragmentManager().beginTransaction().add(new BackendFragment(), BackendFragment.TAG).commit();
			Fragment startFragment;
			if (UserData.userLoggedIn())
				startFragment = new UserFragment();
			else
				startFragment = new IntroFragment();
			clearBackStackAndReplaceFragment(startFragment);
		}
	}

	/**
	 * register as new Member on the community
	 */
	public void onRegisterAsNewMemberRequest() {
		RegisterFragment registerFragment = new RegisterFragment();
		registerFragment.setArguments(mBundles.loadRegisterBundle());
		replaceFragment(registerFragment);
	}

	/**
	 * login for members
	 */
	public void onLoginForMembersRequest() {
		LoginFragment loginFragment = new LoginFragment();
		loginFragment.setArguments(mBundles.loadLoginBundle());
		replaceFragment(loginFragment);
	}

	/**
	 * login with facebook request, only shows a placeholder toast
	 */
	public void onLoginWithFacebookRequest() {
		Toast.makeText(this, "login with facebook", Toast.LENGTH_SHORT).show();

	}

	/**
	 * saves user data bundle
	 * 
	 * @param data
	 *            bundle
	 */
	public void onSaveRegisterBundleRequest(Bundle data) {
		mBundles.saveRegisterBundle(data);
	}

	/**
	 * checks user data bundle
	 * 
	 * @param data
	 *            bundle
	 */
	public void onRegisterRequest(Bundle data) {
		getBackend().checkRegisterData(data, getString(R.string.api_key), getString(R.string.project_id));
	}

	/**
	 * displays the general terms of use
	 */
	public void onRegisterDataValid() {
		replaceFragment(new GeneralTermsFragment());
	}

	/**
	 * registers the user after the general terms were accepted
	 */
	public void onGeneralTermsAccepted() {
		getBackend().register();
	}

	/**
	 * clears the register data and displays welcome fragment
	 */
	public void onRegisterSucceeded() {
		// The stored register data is dropped and the back stack emptied before the welcome screen
		// is shown.
		mBundles.clearRegisterBundle();
		clearBackStack();
		replaceFragment(new WelcomeFragment());
	}

	/**
	 * sends request for new password to the server
	 */
	public void onNewPasswordRequest(String email) {
		getBackend().requestNewPassword(email, getString(R.string.api_key));
	}

	/**
	 * store login data
	 */
	public void onSaveLoginBundleRequest(Bundle data) {
		mBundles.saveLoginBundle(data);
		// If already logged in, the saved login data is cleared right away so it is not kept.
		if (UserData.userLoggedIn())
			mBundles.clearLoginBundle();
	}

	/**
	 * sends login data to the server
	 */
	public void onLoginRequest(Bundle data) {
		getBackend().login(data.getString("email"), data.getString("password"), data.getBoolean("keepData"));
	}

	/**
	 * loads user data from the server
	 */
	public void onLoginSuccessful() {
		// The details request is asynchronous, and UserFragment is shown without waiting for it.
		getBackend().loadUserData();
		clearBackStackAndReplaceFragment(new UserFragment());
	}

	/**
	 * send confirmation for new account
	 */
	public void onSendConfirmationRequest() {
		getBackend().sendConfirmationRequest();
	}

	/**
	 * displays messages as dialogs
	 */
	public void onMessageOccurred(CommunityMessage message) {
		createAndShowDialog(message.resId());
	}

	/**
	 * send password data to the server
	 */
	public void onChangePasswordRequest(Bundle data) {
		getBackend().changePassword(data);
	}

	/**
	 * send newsletter data to the server
	 */
	public void onSubscribeNewsletter(boolean value) {
		getBackend().subscribeNewsletter(value);
	}

	/**
	 * logout user and clear userdata
	 */
	public void onLogoutRequest() {
		getBackend().logout();
	}

	/**
	 * displays the intro fragment
	 */
	public void onLogoutSuccessful() {
		clearBackStackAndReplaceFragment(new IntroFragment());
	}

	/**
	 * helper method for tidy fragment management
	 * 
	 * @return call for handling user data and backend service
	 */
	private BackendFragment getBackend() {
		// Returns null if no fragment with TAG is in the manager.
		return ((BackendFragment) getSupportFragmentManager().findFragmentByTag(BackendFragment.TAG));
	}

	/**
	 * helper method for tidy fragment management, replaces the current fragment and adds it to the back stack
	 * 
	 * @param nextFragment
	 */
	private void replaceFragment(Fragment nextFragment) {
		// Tabs set up by the previous fragment are removed before every switch.
		clearAllTabs();
		// Added to the back stack, so Back returns to the previous fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.community_fragment_container, nextFragment).addToBackStack(null).commit();
	}

	/**
	 * helper method for tidy fragment management
	 * 
	 * @param nextFragment
	 */
	private void clearBackStackAndReplaceFragment(Fragment nextFragment) {
		clearAllTabs();
		// The pop is queued before the following commit and runs first. The new fragment is not on
		// the back stack, so Back then leaves the activity.
		clearBackStack();
		getSupportFragmentManager().beginTransaction().replace(R.id.community_fragment_container, nextFragment).commit();
	}

	/**
	 * removes all tabs from the action bar and sets standard navigation mode
	 */
	private void clearAllTabs() {
		getSupportActionBar().removeAllTabs();
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * removes all Fragments from Fragment manager stack
	 */
	private void clearBackStack() {
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Create and display the dialog containing the given message
	 * 
	 * @param msgId
	 *            is the id of the String resource to display
	 */
	private void createAndShowDialog(int msgId) {
		// Create the Dialog with the given id
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only the OK button closes the dialog.
		builder.setMessage(msgId).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
