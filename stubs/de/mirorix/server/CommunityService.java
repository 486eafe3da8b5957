/*
 * Replacement for the content, routing, community, tile and image servers the app calls, which
 * can't be reached here. This file is the community server: registration, login and logout,
 * the user profile, password reset and change, with the users held in memory. Each answer
 * carries exactly the status strings the app compares against.
 */
package de.mirorix.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Users live as long as the server. A user who registered with the terms accepted
 * (configuration acceptGTC) is active at once, any other cannot log in; a login issues a token
 * that the user requests ("user/&lt;id&gt;?token=...") must carry, a logout revokes it.
 */
final class CommunityService {

	static final String SUCCESS = "success";
	static final String EMAIL_IN_USE = "email in use";
	static final String WRONG_EMAIL = "wrong email";
	static final String NAME_MISSING = "name missing";
	static final String DATA_MISSING = "data missing";
	static final String PASSWORD_TOO_SHORT = "password too short";
	static final String WRONG_PASSWORD = "wrong password";
	static final String BAD_SECRET = "bad secret";
	static final String UNKNOWN_USER = "sth went wrong";
	static final String NOT_ACTIVE = "user not active - accept tos";
	static final String USERNAME_UNKNOWN = "username unknown";
	static final String LOGGED_OUT = "logged out";
	static final String CHANGE_FAILED = "fail";
	static final String UPDATE_FAILED = "failed";

	private static final int MIN_PASSWORD_LENGTH = 8;

	/** one user of the community */
	private static final class User {
		final int mId;
		final String mForename;
		final String mLastname;
		final String mEmail;
		final JsonObject mConfiguration;
		String mPassword;

		User(int id, String forename, String lastname, String email, String password, JsonObject configuration) {
			mId = id;
			mForename = forename;
			mLastname = lastname;
			mEmail = email;
			mPassword = password;
			mConfiguration = configuration;
		}
	}

	private final Map<String, User> mUsersByEmail = new LinkedHashMap<String, User>();
	private final Map<String, User> mUsersByToken = new LinkedHashMap<String, User>();
	private final Map<String, User> mUsersByResetHash = new LinkedHashMap<String, User>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextUserId = 4711;

	/**
	 * POST community/register with forename, lastname, email, configuration, auth {username,
	 * password, secret}
	 */
	synchronized JsonObject register(JsonObject body) {
		String forename = string(body, "forename");
		String lastname = string(body, "lastname");
		String email = string(body, "email");
		JsonObject auth = object(body, "auth");
		String password = auth == null ? null : string(auth, "password");
		if (forename == null || lastname == null) {
			return status(NAME_MISSING);
		}
		if (email == null || password == null) {
			return status(DATA_MISSING);
		}
		if (!isValidEmail(email)) {
			return status(WRONG_EMAIL);
		}
		if (password.length() < MIN_PASSWORD_LENGTH) {
			return status(PASSWORD_TOO_SHORT);
		}
		String key = email.toLowerCase(Locale.ROOT);
		if (mUsersByEmail.containsKey(key)) {
			return status(EMAIL_IN_USE);
		}
		JsonObject configuration = object(body, "configuration");
		User user = new User(mNextUserId++, forename, lastname, email, password,
				configuration == null ? new JsonObject() : configuration.deepCopy());
		mUsersByEmail.put(key, user);
		JsonObject answer = status(SUCCESS);
		answer.addProperty("user", user.mId);
		return answer;
	}

	/** POST community/login with username, password, secret; success answers user and token only */
	synchronized JsonObject login(JsonObject body) {
		String username = string(body, "username");
		String password = string(body, "password");
		if (username == null || password == null) {
			return status(DATA_MISSING);
		}
		if (string(body, "secret") == null) {
			return status(BAD_SECRET);
		}
		User user = mUsersByEmail.get(username.toLowerCase(Locale.ROOT));
		if (user == null) {
			return status(UNKNOWN_USER);
		}
		if (!user.mPassword.equals(password)) {
			return status(WRONG_PASSWORD);
		}
		JsonElement accepted = user.mConfiguration.get("acceptGTC");
		if (accepted == null || !accepted.isJsonPrimitive() || !accepted.getAsBoolean()) {
			return status(NOT_ACTIVE);
		}
		String token = newSecret();
		mUsersByToken.put(token, user);
		JsonObject answer = new JsonObject();
		answer.addProperty("user", user.mId);
		answer.addProperty("token", token);
		return answer;
	}

	/** POST community/logout with token */
	synchronized JsonObject logout(JsonObject body) {
		String token = string(body, "token");
		if (token != null) {
			mUsersByToken.remove(token);
		}
		return status(LOGGED_OUT);
	}

	/** POST community/resetpasswordmail with username; the mail's link is the returned hash */
	synchronized JsonObject resetPassword(JsonObject body, StringBuilder mail) {
		String username = string(body, "username");
		User user = username == null ? null : mUsersByEmail.get(username.toLowerCase(Locale.ROOT));
		if (user == null) {
			return status(USERNAME_UNKNOWN);
		}
		String hash = newSecret();
		mUsersByResetHash.put(hash, user);
		mail.append("to ").append(user.mEmail).append(": community/changepassword?hash=").append(hash);
		return status(SUCCESS);
	}

	/** POST community/resendactivationemail with username */
	synchronized JsonObject resendActivation(JsonObject body) {
		String username = string(body, "username");
		if (username == null || !mUsersByEmail.containsKey(username.toLowerCase(Locale.ROOT))) {
			return status(UNKNOWN_USER);
		}
		return status(SUCCESS);
	}

	/** POST community/changepassword?hash=... with newPassword, newPasswordRetyped */
	synchronized JsonObject changePasswordByHash(String hash, JsonObject body) {
		User user = hash == null ? null : mUsersByResetHash.get(hash);
		if (user == null) {
			return status(CHANGE_FAILED);
		}
		JsonObject answer = setPassword(user, body);
		if (SUCCESS.equals(answer.get("status").getAsString())) {
			mUsersByResetHash.remove(hash);
		}
		return answer;
	}

	/** POST user/&lt;id&gt;/changepassword?token=... with oldPassword, newPassword, newPasswordRetyped */
	synchronized JsonObject changePassword(int userId, String token, JsonObject body) {
		if (string(body, "oldPassword") == null || string(body, "newPassword") == null
				|| string(body, "newPasswordRetyped") == null) {
			return status(DATA_MISSING);
		}
		User user = userOf(userId, token);
		if (user == null) {
			return status(CHANGE_FAILED);
		}
		if (!user.mPassword.equals(string(body, "oldPassword"))) {
			return status(WRONG_PASSWORD);
		}
		return setPassword(user, body);
	}

	private JsonObject setPassword(User user, JsonObject body) {
		String password = string(body, "newPassword");
		String retyped = string(body, "newPasswordRetyped");
		if (password == null || retyped == null) {
			return status(DATA_MISSING);
		}
		if (!password.equals(retyped) || password.length() < MIN_PASSWORD_LENGTH) {
			return status(CHANGE_FAILED);
		}
		user.mPassword = password;
		return status(SUCCESS);
	}

	/** GET user/&lt;id&gt;?token=... */
	synchronized JsonObject profile(int userId, String token) {
		User user = userOf(userId, token);
		if (user == null) {
			return status(UPDATE_FAILED);
		}
		JsonObject profile = new JsonObject();
		profile.addProperty("id", user.mId);
		profile.addProperty("forename", user.mForename);
		profile.addProperty("lastname", user.mLastname);
		profile.addProperty("email", user.mEmail);
		profile.add("configuration", user.mConfiguration.deepCopy());
		return profile;
	}

	/** PUT user/&lt;id&gt;?token=... with the changed part of the profile, e.g. configuration */
	synchronized JsonObject updateProfile(int userId, String token, JsonObject body) {
		User user = userOf(userId, token);
		JsonObject configuration = object(body, "configuration");
		if (user == null || configuration == null) {
			return status(UPDATE_FAILED);
		}
		for (Map.Entry<String, JsonElement> entry : configuration.entrySet()) {
			user.mConfiguration.add(entry.getKey(), entry.getValue().deepCopy());
		}
		return status(SUCCESS);
	}

	private User userOf(int userId, String token) {
		User user = token == null ? null : mUsersByToken.get(token);
		return user != null && user.mId == userId ? user : null;
	}

	private String newSecret() {
		StringBuilder secret = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			secret.append(Character.forDigit(mRandom.nextInt(16), 16));
		}
		return secret.toString();
	}

	/** the same rule as the app's: an '@', and a '.' after it with at least two characters after */
	private static boolean isValidEmail(String email) {
		return email.contains("@") && email.lastIndexOf(".") > email.lastIndexOf("@") + 1
				&& email.lastIndexOf(".") < email.length() - 2;
	}

	/** a non-empty string member, or null */
	private static String string(JsonObject object, String name) {
		JsonElement element = object.get(name);
		if (element == null || !element.isJsonPrimitive()) {
			return null;
		}
		String value = element.getAsString();
		return value.isEmpty() ? null : value;
	}

	private static JsonObject object(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	private static JsonObject status(String status) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		return answer;
	}
}
