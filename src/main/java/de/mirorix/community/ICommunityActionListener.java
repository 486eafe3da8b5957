/*
 * Declares the callbacks the hosting activity implements so the community fragments can report
 * button presses, form data and messages without knowing each other. Each fragment casts its
 * activity to this type in onAttach.
 */
package de.mirorix.community;

import android.os.Bundle;

public interface ICommunityActionListener {

	// terms fragment
	abstract void onGeneralTermsAccepted();

	// intro fragment
	abstract void onRegisterAsNewMemberRequest();

	abstract void onLoginForMembersRequest();

	/**
	 * Called by the third button of IntroFragment.
	 */
	abstract void onLoginWithFacebookRequest();

	// login fragment
	abstract void onNewPasswordRequest(String email);

	/**
	 * The bundle carries the keep-data, email and password keys of LoginFragment.
	 */
	abstract void onLoginRequest(Bundle data);

	/**
	 * Called from LoginFragment.onPause with the same keys, so the form can be restored later.
	 */
	abstract void onSaveLoginBundleRequest(Bundle data);

	// register fragment
	abstract void onRegisterDataValid();

	abstract void onRegisterRequest(Bundle data);

	abstract void onSaveRegisterBundleRequest(Bundle data);

	abstract void onSubscribeNewsletter(boolean subscribe);

	// any
	abstract void onMessageOccurred(CommunityMessage message);

	// success fragment
	abstract void onRegisterSucceeded();

	abstract void onLoginSuccessful();
	
	abstract void onLogoutRequest();
	
	abstract void onLogoutSuccessful();

	abstract void onSendConfirmationRequest();
	
	// password dialog
	abstract void onChangePasswordRequest(Bundle data);
}
