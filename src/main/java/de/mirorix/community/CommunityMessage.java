/*
 * Maps server status strings to user-facing string resources, grouped by the operation they belong
 * to. Each constant carries a context number, the status text it matches, and a resource id.
 * getByStatus searches the constants of one context plus network context 0 and falls back to a
 * default the caller supplies. The CONTEXT_ constants name those numbers for callers.
 */
package de.mirorix.community;

import de.mirorix.alpregio.Deuter.R;

public enum CommunityMessage {
    // context 3: RESET PASSWORD
    RESET_NO_EMAIL(3, "", R.string.Bitte_gib_eine_Emailadresse_an),
    RESET_WRONG_EMAIL(3, "username unknown", R.string.Die_Emailadresse_ist_falsch),
    RESET_SUCCEEDED(3, "success", R.string.Passwort_zurueckgesetzt),
    RESET_FAILED(3, "", R.string.Das_Passwort_konnte_nicht_zurueckgesetzt_werden),
    // context 1: LOGIN
    LOGIN_WRONG_EMAIL(1, "sth went wrong", R.string.Die_Emailadresse_ist_falsch),
    LOGIN_WRONG_PASSWORD(1, "wrong password", R.string.Das_Passwort_ist_falsch),
    LOGIN_BAD_SECRET(1, "bad secret", R.string.Es_gab_ein_technisches_Problem_bei_der_Anmeldung),
    LOGIN_DATA_MISSING(1, "data missing", R.string.Bitte_gib_eine_Emailadresse_und_ein_Passwort_an),
    LOGIN_ACCESS_LOCKED(1, "user not active - accept tos", R.string.Account_nicht_aktiviert),
    LOGIN_SUCCEEDED(1, "", R.string.Erfolgreich_eingeloggt),
    LOGIN_FAILED(1, "login failed", R.string.Es_gab_ein_technisches_Problem_bei_der_Anmeldung),
    // context 2: LOGOUT
    LOGOUT_SUCCEEDED(2, "logged out", R.string.Erfolgreich_ausgeloggt),
    // context 4: REGISTER
    REGISTER_NAME_MISSING(4, "name missing", R.string.Bitte_gib_einen_Vor_und_Nachnamen_an_),
    REGISTER_DATA_MISSING(4, "data missing", R.string.Bitte_gib_eine_EMailadresse_und_ein_Passwort_für_dein_outdooractive_com_Konto_an_),
    REGISTER_PASSWORD_TOO_SHORT(4, "password too short", R.string.Das_Passwort_sollte_mindestens_8_Zeichen_lang_sein_),
    REGISTER_PASSWORDS_NOT_EQUAL(4, "passwords not equal", R.string.Die_beiden_Passwoerter_stimmen_nicht_ueberein_),
    REGISTER_WRONG_EMAIL(4, "wrong email", R.string.Die_Emailadresse_ist_falsch),
    REGISTER_ALREADY_REGISTERED(4, "email in use", R.string.Diese_EMail_ist_bereits_in_der_outdooractive_Community_registriert_),
    REGISTER_SUCCEEDED(4, "success", R.string.Erfolgreich_registriert),
    // context 5: ACTIVATION
    ACTIVATION_FAILED(5, "sth went wrong", R.string.Die_Aktivierung_konnte_nicht_durchgefuehrt_werden),
    ACTIVATION_SUCCEEDED(5, "success", R.string.Die_Email_zur_Aktivierung_wurde_versendet_),
    // context 6: CHANGE PASSWORD
    CHANGE_PASSWORD_DATA_MISSING(6, "data missing", R.string.Bitte_gib_die_noch_fehlenden_Daten_an_),
    CHANGE_PASSWORD_WRONG_PASSWORD(6, "wrong password", R.string.Das_Passwort_ist_falsch),
    CHANGE_PASSWORD_SUCCESS(6, "success", R.string.Das_neue_Passwort_wurde_erfolgreich_gesetzt_),
    CHANGE_PASSWORD_FAILED(6, "fail", R.string.Das_neue_Passwort_konnte_nicht_uebernommen_werden_),

    // context 7: UPDATE PROFILE
    UPDATE_PROFILE_FAILED(7, "failed", R.string.Die_Einstellung_konnte_nicht_aktualisiert_werden_),
    UPDATE_PROFILE_SUCCESS(7, "success", R.string.Einstellungen_erfolgreich_geändert),
    // context 0: network level
    NO_NETWORK_CONNECTION(0, "no network available", R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_),
    NO_NETWORK_RESULT(0, "no result sent", R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_);

    /**
     * These values must match the first constructor argument of the constants above;
     * UPDATE_PROFILE is 7 and CHANGE_PASSWORD is 6, as in the entries.
     */
    public final static int CONTEXT_NETWORK = 0;
    public final static int CONTEXT_LOGIN = 1;
    public final static int CONTEXT_LOGOUT = 2;
    public final static int CONTEXT_RESET_PASSWORD = 3;
    public final static int CONTEXT_REGISTER = 4;
    public final static int CONTEXT_ACTIVATION = 5;
    public final static int CONTEXT_UPDATE_PROFILE = 7;
    public final static int CONTEXT_CHANGE_PASSWORD = 6;

    /**
     * Holds the operation group number; 0 lets the message match any operation.
     */
    private int mContext;
    private String mStatus;
    private int mResId;

    CommunityMessage(int context, String status, int resId) {
        mContext = context;
        mStatus = status;
        mResId = resId;
    }

    public int resId() {
        return mResId;
    }

    /**
     * Returns the first constant in declaration order whose context is 0 or equals context and
     * whose status equals status exactly. For example, context 1 with "wrong password" skips the
     * reset entries, passes LOGIN_WRONG_EMAIL and returns LOGIN_WRONG_PASSWORD, so
     * CHANGE_PASSWORD_WRONG_PASSWORD in context 6 is never considered. Two entries of one context
     * with the same status resolve to the earlier one. A null status matches nothing and returns
     * defaultMessage.
     */
    public static CommunityMessage getByStatus(int context, String status, CommunityMessage defaultMessage) {
        for (CommunityMessage message : CommunityMessage.values()) {
            // context zero means network context and fits everytime
            if (message.mContext == 0 || message.mContext == context) {
                if (message.mStatus.equals(status)) {
                    return message;
                }
            }
        }
        return defaultMessage;
    }
}
