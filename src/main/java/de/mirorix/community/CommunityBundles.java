/*
 * Keeps the register and login form contents across fragment recreation. Register data lives only
 * in memory and falls back to empty defaults. Login data is held in memory and is also written to
 * the private "ApplicationPreferences" store. loadLoginBundle rebuilds from that store when there
 * is no in-memory copy, and the login keys are shared with LoginFragment.
 */
package de.mirorix.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class CommunityBundles {

    private Context mContext;
    private Bundle mRegisterBundle;
    private Bundle mLoginBundle;

    public CommunityBundles(Context context) {
        mContext = context;
    }

    public void clearRegisterBundle() {
        mRegisterBundle = null;
    }

    /**
     * Stores the reference, not a copy, so later changes to the caller's bundle show up in
     * loadRegisterBundle.
     */
    public void saveRegisterBundle(Bundle registerBundle) {
        mRegisterBundle = registerBundle;
    }

    /**
     * Returns the saved bundle itself when there is one; otherwise returns a fresh bundle with
     * empty text fields and the subscribe flag set to true.
     */
    public Bundle loadRegisterBundle() {
        Bundle bundle;
        if (mRegisterBundle != null) {
            // bundle was saved to memory before
            bundle = mRegisterBundle;
        }
        else {
            // default values
            bundle = new Bundle();
            bundle.putString("firstname", "");
            bundle.putString("lastname", "");
            bundle.putString("email", "");
            bundle.putString("password", "");
            bundle.putString("passwordRepeated", "");
            bundle.putBoolean("subscribe", true);
        }
        return bundle;
    }

    /**
     * Only drops the memory copy, so the next loadLoginBundle rebuilds from preferences.
     */
    public void clearLoginBundle() {
        mLoginBundle = null;
    }

    /**
     * Always writes the keep flag. A bundle without that key reads as false, which removes any
     * stored email and password. commit() writes synchronously before returning.
     */
    public void saveLoginBundle(Bundle loginBundle) {
        mLoginBundle = loginBundle;
        SharedPreferences preferences = mContext.getSharedPreferences(
                "ApplicationPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // save keep data switch in preferences
        boolean keepData = loginBundle.getBoolean(LoginFragment.KEEP_DATA_KEY);
        editor.putBoolean("keepLoginData", keepData);
        if (keepData) {
            // save email and password in preferences
            editor.putString("communityUserName",
                    loginBundle.getString(LoginFragment.EMAIL_KEY));
            editor.putString("communityPassword",
                    loginBundle.getString(LoginFragment.PASSWORD_KEY));
        }
        else {
            // remove email and password from preferences
            editor.remove("communityUserName");
            editor.remove("communityPassword");
        }
        editor.commit();
    }

    /**
     * The preference defaults are keep flag true and empty email and password. After a save with
     * the flag off, email and password read back empty because they were removed.
     */
    public Bundle loadLoginBundle() {
        Bundle bundle;
        if (mLoginBundle != null) {
            bundle = mLoginBundle;
        }
        else {
            // load from store
            SharedPreferences preferences = mContext.getSharedPreferences(
                    "ApplicationPreferences", Context.MODE_PRIVATE);
            bundle = new Bundle();
            bundle.putBoolean(LoginFragment.KEEP_DATA_KEY,
                    preferences.getBoolean("keepLoginData", true));
            bundle.putString(LoginFragment.EMAIL_KEY,
                    preferences.getString("communityUserName", ""));
            bundle.putString(LoginFragment.PASSWORD_KEY,
                    preferences.getString("communityPassword", ""));
        }
        return bundle;
    }
}
