/*
 * A retained fragment with no layout that checks community account input, sends login, logout,
 * profile, password, registration and newsletter requests through CommunityPostTask, and reports
 * each outcome to the host activity through ICommunityActionListener. onAttach builds the
 * CommunityApi and binds the listener, so request methods must run after attach. Most response
 * callbacks turn the server's "status" string into a CommunityMessage with getByStatus, passing a
 * per-request number and a fallback message, then choose the listener call. checkRegisterData and
 * login keep request bodies in fields for the later register and sendConfirmationRequest calls.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

/**
 * This class handles the logic behind user service requests and integrates this data in locally saved data
 * 
 * 
 */
public class BackendFragment extends Fragment {
	public static final String TAG = "backend";
	private ICommunityActionListener mListener;
	private CommunityApi mApi;
	private JSONObject mEmailData;
	private JSONObject mRegisterData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mEmailData and mRegisterData across configuration changes,
		// so data checked before a rotation is still there when register or
		// sendConfirmationRequest runs.
		this.setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The API is built from the application context, so it holds no reference to the attaching
		// activity.
		mApi = new CommunityApi(activity.getApplicationContext());
		try {
			// Casting here fails at attach time, with a message naming the activity, when the host
			// does not implement the listener.
			mListener = (ICommunityActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ICommunityActionListener");
		}
	}

	@Override
	public void onDetach() {
		// Cleared so that responses arriving after detach do not reach a gone activity; this is
		// why every listener call below is guarded by a null check.
		mListener = null;
		super.onDetach();
	}

	/**
	 * requests a login on the server and stores the returned user data
	 * 
	 * @param email
	 *            user data
	 * @param password
	 *            user data
	 * @param keepData
	 *            user data
	 */
	public void login(String email, String password, boolean keepData) {
		// An empty email or password sends nothing and reports LOGIN_DATA_MISSING; a null string
		// would throw here instead.
		if (email.length() != 0 && password.length() != 0) {
			mEmailData = UserData.createEmailOptions(email);
			CommunityPostTask loader = new CommunityPostTask(mApi, new CommunityPostTask.IResponseListener() {
				public void onResponseReceived(JSONObject response) {
					// Request number 1 with LOGIN_FAILED as the fallback; a locked-access status
					// is routed to onRegisterSucceeded, which in CommunityActivity shows the
					// welcome screen.
					CommunityMessage loginMessage = CommunityMessage.getByStatus(1, response.optString("status"), CommunityMessage.LOGIN_FAILED);
					if (loginMessage == CommunityMessage.LOGIN_ACCESS_LOCKED) {
						if (mListener != null) {
							mListener.onRegisterSucceeded();
						}
					} else {
						if (loginMessage != CommunityMessage.LOGIN_SUCCEEDED) {
							if (mListener != null) {
								mListener.onMessageOccurred(loginMessage);
							}
						} else {
							// A success status counts only if UserData.userLoggedIn() is true
							// after storing the response; otherwise LOGIN_FAILED is shown.
							UserData.setUser(response);
							if (mListener != null) {
								if (UserData.userLoggedIn()) {
									mListener.onLoginSuccessful();
								} else {
									mListener.onMessageOccurred(CommunityMessage.LOGIN_FAILED);
								}
							}
						}
					}
				}
			});
			loader.post(CommunityApi.LOGIN_REQUEST, UserData.createLoginOptions(email, password));

		} else {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.LOGIN_DATA_MISSING);
			}
		}
	}

	/**
	 * informs the server about logging out and clears all local user data
	 */
	public void logout() {
		CommunityPostTask loader = new CommunityPostTask(mApi, new CommunityPostTask.IResponseListener() {
			public void onResponseReceived(JSONObject response) {
				// Local user data is cleared on any response, whatever its status.
				UserData.clearUser();
				if (mListener != null) {
					mListener.onLogoutSuccessful();
				}
			}
		});

		loader.post(CommunityApi.LOGOUT_REQUEST, UserData.createLogoutOptions());
	}

	/**
	 * requests user details from the server
	 */
	public void loadUserData() {
		CommunityPostTask loader = new CommunityPostTask(mApi, new CommunityPostTask.IResponseListener() {
			public void onResponseReceived(JSONObject response) {
				// Stores profile details without telling the listener; the request uses the user
				// id and token kept by UserData from login.
				UserData.setUserDetails(response);
			}
		});
		loader.get(CommunityApi.createProfileRequest(UserData.getUserId(), UserData.getToken()));
	}

	/**
	 * sends a request for resetting the password to the server.
	 * 
	 * @param email
	 *            user data
	 * @param apiKey
	 *            key for the server
	 */
	public void requestNewPassword(String email, String apiKey) {
		// Checked in order: an empty email gives RESET_NO_EMAIL, a malformed one
		// RESET_WRONG_EMAIL, and only a valid one is sent with the api key.
		if (email.length() == 0) {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.RESET_NO_EMAIL);
			}
		} else if (!isValidEmail(email)) {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.RESET_WRONG_EMAIL);
			}
		} else {
			CommunityPostTask task = new CommunityPostTask(mApi, new CommunityPostTask.IResponseListener() {
				public void onResponseReceived(JSONObject response) {
					CommunityMessage message = CommunityMessage.getByStatus(3, response.optString("status"), CommunityMessage.RESET_FAILED);
					if (mListener != null) {
						mListener.onMessageOccurred(message);
					}
				}
			});
			task.post(CommunityApi.RESET_PASSWORD_REQUEST, UserData.createResetPasswordOptions(email, apiKey));
		}

	}

	/**
	 * checks all register data for completeness and correctness.
	 * 
	 * @param data
	 *            containing user data
	 * 
	 * @param API_KEY
	 *            key for the server
	 * @param PROJECT_ID
	 *            project id for the server
	 */
	public void checkRegisterData(Bundle data, String API_KEY, String PROJECT_ID) {
		String firstname = data.getString("firstname");
		String lastname = data.getString("lastname");
		String email = data.getString("email");
		String password = data.getString("password");
		String passwordRepeated = data.getString("passwordRepeated");
		boolean sendNewsletter = data.getBoolean("subscribe");

		// Checks stop at the first failure: names, then email format or empty password, then
		// length under 8, then mismatch with the repeat. For example "abc" typed twice gives
		// REGISTER_PASSWORD_TOO_SHORT.
		if (firstname.length() == 0 || lastname.length() == 0) {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.REGISTER_NAME_MISSING);
			}
		} else if (!isValidEmail(email) || password.length() == 0) {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.REGISTER_DATA_MISSING);
			}
		} else if (password.length() < 8) {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.REGISTER_PASSWORD_TOO_SHORT);
			}
		} else if (!password.equals(passwordRepeated)) {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.REGISTER_PASSWORDS_NOT_EQUAL);
			}
		} else {
			// These fields are what register() and sendConfirmationRequest() post, so those calls
			// depend on this branch (or login, for mEmailData) having run first.
			mEmailData = UserData.createEmailOptions(email);
			mRegisterData = UserData.createRegisterOptions(firstname, lastname, email, password, sendNewsletter, API_KEY, PROJECT_ID);
			if (mListener != null) {
				mListener.onRegisterDataValid();
			}
		}
	}

	/**
	 * registers the user data on the server
	 */
	public void register() {
		CommunityPostTask task = new CommunityPostTask(mApi, new CommunityPostTask.IResponseListener() {
			public void onResponseReceived(JSONObject response) {
				// The fallback here is REGISTER_SUCCEEDED, so any status without its own message
				// ends in onRegisterSucceeded; only the network and already-registered cases
				// branch off.
				CommunityMessage message = CommunityMessage.getByStatus(4, response.optString("status"), CommunityMessage.REGISTER_SUCCEEDED);
				if (mListener != null) {
					if (message.equals(CommunityMessage.NO_NETWORK_CONNECTION)) {
						mListener.onMessageOccurred(message);
					} else if (message.equals(CommunityMessage.REGISTER_ALREADY_REGISTERED)) {
						// Opens the register screen first and then shows the message dialog over
						// it.
						mListener.onRegisterAsNewMemberRequest();
						mListener.onMessageOccurred(message);
					} else {
						mListener.onRegisterSucceeded();
					}
				}
			}
		});
		task.post(CommunityApi.REGISTER_REQUEST, mRegisterData);
	}

	/**
	 * Triggers the server to send a mail to confirm user data
	 */
	public void sendConfirmationRequest() {
		CommunityPostTask task = new CommunityPostTask(mApi, new CommunityPostTask.IResponseListener() {
			public void onResponseReceived(JSONObject response) {
				CommunityMessage message = CommunityMessage.getByStatus(5, response.optString("status"), CommunityMessage.ACTIVATION_SUCCEEDED);
				if (mListener != null) {
					mListener.onMessageOccurred(message);
				}
			}
		});
		task.post(CommunityApi.ACTIVATION_REQUEST, mEmailData);
	}

	/**
	 * checks existence and correctness of user data
	 */
	public void changePassword(Bundle data) {
		String oldPassword = data.getString("oldPassword");
		String password = data.getString("password");
		String passwordRepeated = data.getString("passwordRepeated");

		// Same rules as registration without the names: all three fields non-empty, the new
		// password at least 8 characters and equal to the repeat; the whole bundle is then passed
		// to createChangePasswordOptions.
		if (oldPassword.length() == 0 || password.length() == 0 || passwordRepeated.length() == 0) {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.CHANGE_PASSWORD_DATA_MISSING);
			}
		} else if (password.length() < 8) {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.REGISTER_PASSWORD_TOO_SHORT);
			}
		} else if (!password.equals(passwordRepeated)) {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.REGISTER_PASSWORDS_NOT_EQUAL);
			}
		} else {
			CommunityPostTask task = new CommunityPostTask(mApi, new CommunityPostTask.IResponseListener() {
				public void onResponseReceived(JSONObject response) {
					CommunityMessage message = CommunityMessage.getByStatus(6, response.optString("status"), CommunityMessage.CHANGE_PASSWORD_FAILED);
					if (mListener != null) {
						mListener.onMessageOccurred(message);
					}
				}
			});
			task.post(CommunityApi.createChangePasswordTokenRequest(UserData.getUserId(), UserData.getToken()), UserData.createChangePasswordOptions(data));
		}
	}

	/**
	 * sends option for subscribing to newsletter to the server
	 */
	public void subscribeNewsletter(boolean value) {
		CommunityPostTask task = new CommunityPostTask(mApi, new CommunityPostTask.IResponseListener() {
			public void onResponseReceived(JSONObject response) {
				CommunityMessage message = CommunityMessage.getByStatus(7, response.optString("status"), CommunityMessage.UPDATE_PROFILE_FAILED);
				// Only failures are shown; UPDATE_PROFILE_SUCCESS and NO_NETWORK_RESULT stay
				// silent.
				if (!message.equals(CommunityMessage.UPDATE_PROFILE_SUCCESS) && !message.equals(CommunityMessage.NO_NETWORK_RESULT) && mListener != null) {
					mListener.onMessageOccurred(message);
				}
			}
		});
		task.put(CommunityApi.createProfileRequest(UserData.getUserId(), UserData.getToken()), UserData.createSubscribeNewsletterOptions(value));
	}

	/**
	 * tests whether the email-address is correct (contains '@','.')
	 * 
	 * @param email
	 *            to test
	 */
	private boolean isValidEmail(String email) {
		return email.length() != 0 && email.contains("@") && email.contains(".") && email.lastIndexOf(".") > email.lastIndexOf("@") + 1 && email.lastIndexOf(".") < email.length() - 2;
	}
}
