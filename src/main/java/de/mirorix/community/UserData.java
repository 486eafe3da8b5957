package de.mirorix.community;

import android.os.Bundle;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will store all needed user data as a singleton.
 */
public class UserData {

	/**
	 * Created lazily by getInstance(); all outside access goes through the static methods.
	 */
	private static UserData unique;

	/**
	 * User id of the logged-in user.
	 */
	private int mUserId;

	/**
	 * Token which the user has to use in order to perform modifiable actions
	 * (e.g. Changing password).
	 */
	private String mToken;

	/**
	 * User has checked the Newsletter checkbox at registration or at the
	 * MyAccount screen.
	 */
	private boolean mSubscribesNewsletter;

	/**
	 * Random secret of eight characters which is sent along with login and
	 * registration.
	 */
	private String mSecret;

	/**
	 * Creates the singleton instance of the UserData class.
	 */
	private UserData() {
		mUserId = 0;
		mToken = "";
		mSubscribesNewsletter = false;
		// 130 random bits printed in base 32 give up to 26 digits. The appended padding ensures at
		// least eight characters even when the leading bits are zero; for example, a 5-digit value
		// is followed by three padding characters. The secret is fixed for the lifetime of the
		// instance, and clearUser() keeps it.
		mSecret = new BigInteger(130, new SecureRandom()).toString(32).concat("mybuffer").substring(0, 8);
	}

	/**
	 * ONLY LEGAL IN SINGLETON!
	 * 
	 * @return The singleton instance of this class.
	 */
	private static UserData getInstance() {
		if (unique == null) {
			unique = new UserData();
		}
		return unique;
	}

	/**
	 * Is someone logged in at the moment?
	 * 
	 * @return True if a user is logged in, otherwise false.
	 */
	public static boolean userLoggedIn() {
		// Both parts must be present: a user id above 0 and a non-empty token.
		return getInstance().mUserId > 0 && getInstance().mToken.length() > 0;
	}

	/**
	 * Sets this user as the user who is logged into the system. You need
	 * user and token attribute in order to let the saving function work
	 * properly.
	 * 
	 * @param user
	 *            User to save.
	 */
	public static void setUser(JSONObject user) {
		// optInt gives 0 and optString gives an empty string for missing attributes, either of
		// which leaves userLoggedIn() false.
		getInstance().mUserId = user.optInt("user");
		getInstance().mToken = user.optString("token");
	}

	/**
	 * Sets some details:
	 * 
	 * So far taken by the following attributes: <br>
	 * <br>
	 * - configuration (Array of Configs):<br>
	 * - newsletter<br>
	 * 
	 * @param details
	 *            Details to save.
	 */
	public static void setUserDetails(JSONObject details) {
		// Without a configuration object, the previous flag is kept. Either newsletter flag set
		// counts as subscribed.
		JSONObject configuration = details.optJSONObject("configuration");
		if (configuration != null) {
			getInstance().mSubscribesNewsletter = configuration
					.optBoolean("oaNewsletterCommon")
					|| configuration.optBoolean("oaNewsletterSpecial");
		}
	}

	/**
	 * Clears the user data which are hold.
	 */
	public static void clearUser() {
		// Only the login is cleared; the newsletter flag and the secret remain.
		getInstance().mUserId = 0;
		getInstance().mToken = "";
	}

	public static int getUserId() {
		return getInstance().mUserId;
	}

	public static String getToken() {
		return getInstance().mToken;
	}

	public static boolean getSubscribesNewsletter() {
		return getInstance().mSubscribesNewsletter;
	}

	/**
	 * Creates a status which can not be evaluate because no network is
	 * available.
	 * 
	 * @return Status in order to end prevent the user from waiting.
	 */
	public static JSONObject createNoNetworkStatus() {
		JSONObject noNetwork = new JSONObject();
		try {
			noNetwork.put("status", "no network available");
		} catch (JSONException e) {
			// Must never happen. No null-value is put to no network if value.
			e.printStackTrace();
		}
		return noNetwork;
	}

	/**
	 * Creates a status which shows that no result has been send.
	 * 
	 * @return Status in order to end prevent the user from waiting.
	 */
	public static JSONObject createNoResultStatus() {
		JSONObject noResult = new JSONObject();
		try {
			noResult.put("status", "no result sent");
		} catch (JSONException e) {
			// Must never happen. No null-value is put to no result if value.
			e.printStackTrace();
		}
		return noResult;
	}

	/**
	 * Creates a status which shows that newsletter subscription has succeeded.
	 * 
	 * @return Status in order to trigger the success.
	 */
	public static JSONObject createNewsletterSucceeded() {
		// Uses the same status key as the two other status factories, with the value success.
		JSONObject noNetwork = new JSONObject();
		try {
			noNetwork.put("status", "success");
		} catch (JSONException e) {
			// Must never happen. No null-value is put to no network if value.
			e.printStackTrace();
		}
		return noNetwork;
	}

	/**
	 * Creates options in order to login a user.
	 * 
	 * @param email
	 *            Username to login with.
	 * @param password
	 *            Password to login with.
	 * @return Options in order to login a user.
	 */
	public static JSONObject createLoginOptions(String email, String password) {
		JSONObject loginOptions = new JSONObject();
		try {
			loginOptions.put("username", email);
			loginOptions.put("password", password);
			// The same secret is sent with registration, so both requests carry one value per
			// instance.
			loginOptions.put("secret", getInstance().mSecret);
		} catch (JSONException e) {
			// Must never happen. No null-values will be insert.
			e.printStackTrace();
		}
		return loginOptions;
	}

	/**
	 * Creates options in order to logout a user.
	 * 
	 * @return Options in order to logout a user.
	 */
	public static JSONObject createLogoutOptions() {
		JSONObject logoutOptions = new JSONObject();
		try {
			// Sends the current token, which is empty after clearUser().
			logoutOptions.put("token", getInstance().mToken);
		} catch (JSONException e) {
			// Must never happen. No null-values will be insert.
			e.printStackTrace();
		}
		return logoutOptions;
	}

	/**
	 * Creates options in order to reset a password of a user.
	 * 
	 * @param username
	 *            Username which has forgotten his password.
	 * @param apiKey
	 *            ApiKey of the project; not used.
	 * @return Options in order to reset the password of a user.
	 */
	public static JSONObject createResetPasswordOptions(String username,
			String apiKey) {
		JSONObject resetOptions = new JSONObject();
		try {
			resetOptions.put("username", username);
		} catch (JSONException e) {
			// Must never happen. No null-values will be insert.
			e.printStackTrace();
		}
		return resetOptions;
	}

	/**
	 * Creates the options in order to register a new user.
	 * 
	 * @param firstname
	 *            Firstname of the user.
	 * @param lastname
	 *            Lastname of the user.
	 * @param email
	 *            Email of the user.
	 * @param password
	 *            Password of the user.
	 * @param subscribeNewsletter
	 *            User wants to get the newsletter.
	 * @param apiKey
	 *            ApiKey of the project; not used.
	 * @param projectId
	 *            Project in which the user is created.
	 * @return All attributes necessary in order to register a user.
	 */
	public static JSONObject createRegisterOptions(String firstname,
			String lastname, String email, String password,
			boolean subscribeNewsletter, String apiKey, String projectId) {
		JSONObject registerOptions = new JSONObject();

		JSONObject auth = new JSONObject();
		JSONObject configuration = new JSONObject();
		JSONObject meta = new JSONObject();
		JSONObject system = new JSONObject();

		try {
			registerOptions.put("forename", firstname);
			registerOptions.put("lastname", lastname);
			registerOptions.put("email", email);

			// Both newsletter flags get the same value, and setUserDetails treats either one as
			// subscribed.
			configuration.put("acceptGTC", true); // User has to agree in order
													// to
			// use the app.
			configuration.put("oaNewsletterCommon", subscribeNewsletter);
			configuration.put("oaNewsletterSpecial", subscribeNewsletter);
			registerOptions.put("configuration", configuration);

			// The email doubles as the username, as in createLoginOptions.
			auth.put("username", email);
			auth.put("password", password);
			auth.put("secret", getInstance().mSecret);

			registerOptions.put("auth", auth);

			system.put("createdIn", projectId);
			
			meta.put("system", system);
			registerOptions.put("meta", meta);
		} catch (JSONException e) {
			// Must never happen. No null-values will be insert.
			e.printStackTrace();
		}
		return registerOptions;
	}

	/**
	 * Creates options in order to load user details.
	 * 
	 * @param email
	 *            Email of the user.
	 * @return All attributes necessary in order to load user details.
	 */
	public static JSONObject createEmailOptions(String email) {
		JSONObject emailOptions = new JSONObject();
		try {
			emailOptions.put("username", email);
			// No token needed at this point.
		} catch (JSONException e) {
			// Must never happen. No null-values will be insert.
			e.printStackTrace();
		}
		return emailOptions;
	}

	/**
	 * Creates options with which a users password can be changed.
	 * 
	 * @param passwordData
	 *            User password bundle which needs the following attributes: <br>
	 *            <br>
	 *            - oldPassword <br>
	 *            - password <br>
	 *            - passwordRepeated <br>
	 * @return All attributes necessary in order to change a user password.
	 */
	public static JSONObject createChangePasswordOptions(Bundle passwordData) {
		JSONObject passwordOptions = new JSONObject();

		try {
			// The keys must match MyAccountFragment.fillBundle. A missing key yields null, and put
			// with a null value removes the name, so that field is left out rather than sent as
			// null.
			passwordOptions.put("oldPassword",
					passwordData
							.get(MyAccountFragment.OLD_PASSWORD_KEY));
			passwordOptions.put("newPassword",
					passwordData.get(MyAccountFragment.PASSWORD_KEY));
			passwordOptions
					.put("newPasswordRetyped",
							passwordData
									.get(MyAccountFragment.PASSWORD_REPEATED_KEY));
		} catch (JSONException e) {
			// Must never happen. No null-values will be insert.
			e.printStackTrace();
		}

		return passwordOptions;
	}
	

	/**
	 * Creates options in order to change the newsletter subscription.
	 * 
	 * @param subscribeNewsletter
	 *            User wants to get the newsletter.
	 * @return All attributes necessary in order to change the subscription.
	 */
	public static JSONObject createSubscribeNewsletterOptions(
			boolean subscribeNewsletter) {
		JSONObject newProfile = new JSONObject();
		JSONObject newsletterOptions = new JSONObject();
		try {
			// Both flags are set together, matching createRegisterOptions and the either-flag
			// reading in setUserDetails.
			newsletterOptions.put("oaNewsletterCommon", subscribeNewsletter);
			newsletterOptions.put("oaNewsletterSpecial", subscribeNewsletter);
			newProfile.put("configuration", newsletterOptions);
		} catch (JSONException e) {
			// Must never happen. No null-value will be insert.
			e.printStackTrace();
		}
		return newProfile;
	}

}
