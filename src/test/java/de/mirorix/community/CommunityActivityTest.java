/*
 * Robolectric tests that play the community screens as a user would, against the replacement
 * server, after TestApp.newProcess and TestApp.server for each test. openCommunity builds
 * CommunityActivity from the main menu's community entry and stores it in the activity field.
 * Every view helper reads that field, so openCommunity must come first. type and click act on
 * views by id; click also runs the main looper. shown returns the fragment in the container, and
 * message captures the next alert dialog an action opens. Work that goes to the server finishes on
 * other threads, so await alternates looper runs with sleeps until a condition holds.
 */
package de.mirorix.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import de.mirorix.FromStart;
import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * The community jobs as a user does them: from the main menu's community entry, against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {

    /**
     * Passes the register form's rules, e.g. at least 8 characters, which "kurz" fails.
     */
    private static final String PASSWORD = "Gipfel2024!";

    /**
     * Current screen, replaced by each openCommunity call and null before the first one.
     */
    private CommunityActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    @Test
    public void registerShowsTermsThenWelcomeAndTheSameMailAgainIsInUse() throws Exception {
        // A nanoTime suffix gives each run a fresh address, because registering the same address
        // again is rejected, as the end of this test shows.
        String email = "lukasz" + System.nanoTime() + "@example.org";
        openCommunity();
        click(R.id.community_intro_register_button);
        fillRegisterForm("Łukasz", "Wójcik", email, PASSWORD, PASSWORD);
        // the meter rates the password while it is typed
        TextView rating = (TextView) activity.findViewById(R.id.password_caption);
        // type uses setText, so the meter updates its caption while the form is filled.
        assertNotEquals(activity.getString(R.string.Passwort_unsicher), rating.getText().toString());
        click(R.id.community_register_register_button);
        await(() -> shown() instanceof GeneralTermsFragment);
        WebView terms = (WebView) activity.findViewById(R.id.community_general_terms_webview);
        // The terms come from a bundled asset. Opening it on the next line throws IOException if
        // the file is not in the assets.
        assertEquals("file:///android_asset/oa_agb.html", shadowOf(terms).getLastLoadedUrl());
        activity.getAssets().open("oa_agb.html").close();

        click(R.id.community_general_terms_accept_button);
        await(() -> shown() instanceof WelcomeFragment);
        // The resend button answers with a dialog, which message captures and closes.
        assertEquals(activity.getString(R.string.Die_Email_zur_Aktivierung_wurde_versendet_),
                message(() -> click(R.id.community_welcome_resend_button)));
        // the name reached the server as typed, also where ISO-8859-1 has no character for it
        CommunityApi api = new CommunityApi(activity);
        JSONObject login = api.post(CommunityApi.LOGIN_REQUEST, UserData.createLoginOptions(email, PASSWORD).toString());
        // The profile request needs the user id and token that the login returned.
        JSONObject profile = api.get(CommunityApi.createProfileRequest(login.getInt("user"), login.getString("token")));
        assertEquals("Łukasz Wójcik", profile.getString("forename") + " " + profile.getString("lastname"));

        // back at the start, the same mail once more
        activity.onBackPressed();
        // Back from the welcome page leads to the intro page.
        await(() -> shown() instanceof IntroFragment);
        click(R.id.community_intro_register_button);
        fillRegisterForm("Łukasz", "Wójcik", email, PASSWORD, PASSWORD);
        click(R.id.community_register_register_button);
        await(() -> shown() instanceof GeneralTermsFragment);
        // A duplicate address is reported only when the terms are accepted, and the screen then
        // returns to the register form.
        assertEquals(activity.getString(R.string.Diese_EMail_ist_bereits_in_der_outdooractive_Community_registriert_),
                message(() -> click(R.id.community_general_terms_accept_button)));
        assertTrue(shown() instanceof RegisterFragment);
    }

    @Test
    public void loginWithTheRightPasswordOpensTheUserScreenAndLogoutReturns() throws Exception {
        // The user is registered straight at the server, without the form.
        String email = registered(false);
        openCommunity();
        click(R.id.community_intro_login_button);
        // A wrong password gives a dialog. The same login form is then used again with the right
        // one.
        assertEquals(activity.getString(R.string.Das_Passwort_ist_falsch), message(() -> login(email, "falsch123")));

        login(email, PASSWORD);
        await(() -> shown() instanceof UserFragment);
        ActionBar bar = activity.getSupportActionBar();
        // my content, my profile, my account
        assertEquals(3, bar.getTabCount());

        // Tab index 2 is the account tab. idle lets its fragment attach before the logout button
        // is looked up.
        bar.selectTab(bar.getTabAt(2));
        idle();
        click(R.id.community_account_logout_button);
        await(() -> shown() instanceof IntroFragment);
        assertFalse(UserData.userLoggedIn());
    }

    @Test
    public void keepLoginDataKeepsOrForgetsTheLogin() throws Exception {
        // The true round runs first, so the false round also shows that unchecking the switch
        // clears login data stored in the earlier round.
        String email = registered(true);
        for (boolean keep : new boolean[] { true, false }) {
            // each time after a new start of the app
            TestApp.newProcess();
            openCommunity();
            click(R.id.community_intro_login_button);
            keepDataSwitch().setChecked(keep);
            login(email, PASSWORD);
            await(() -> shown() instanceof UserFragment);

            TestApp.newProcess();
            openCommunity();
            click(R.id.community_intro_login_button);
            // After a new process the login form reflects the switch: checked and filled with the
            // stored data, or unchecked and empty.
            assertEquals(keep, keepDataSwitch().isChecked());
            assertEquals(keep ? email : "", text(R.id.community_login_email_edit));
            assertEquals(keep ? PASSWORD : "", text(R.id.community_login_password_edit));
        }
    }

    @Test
    public void loginWithoutDataOrNetworkShowsItsMessage() throws Exception {
        openCommunity();
        click(R.id.community_intro_login_button);
        // An empty address is rejected before any request is made.
        assertEquals(activity.getString(R.string.Bitte_gib_eine_Emailadresse_und_ein_Passwort_an),
                message(() -> login("", PASSWORD)));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting both network infos to null leaves the connectivity manager with no mobile and no
        // Wi-Fi network. The login then fails with the general message.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals(activity.getString(R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_),
                message(() -> login("max@example.org", PASSWORD)));
    }

    @Test
    public void loginOfAnAccountWithoutAcceptedTermsShowsTheWelcomePage() throws Exception {
        String email = "tim" + System.nanoTime() + "@example.org";
        JSONObject options = UserData.createRegisterOptions("Tim", "Rau", email, PASSWORD, false, "key", "alpregio");
        // The account is registered with acceptGTC false in its configuration. Logging in then
        // leads to the welcome page and not to a logged-in state.
        options.getJSONObject("configuration").put("acceptGTC", false);
        new CommunityApi(RuntimeEnvironment.getApplication()).post(CommunityApi.REGISTER_REQUEST, options.toString());

        openCommunity();
        click(R.id.community_intro_login_button);
        login(email, PASSWORD);
        await(() -> shown() instanceof WelcomeFragment);
        assertFalse(UserData.userLoggedIn());
    }

    @Test
    public void registerFormRulesAreCheckedBeforeTheTerms() throws Exception {
        openCommunity();
        click(R.id.community_intro_register_button);
        // Each row breaks one rule in turn: empty first name, an address without a top-level
        // domain, a short password, and a repeated password that differs. messages holds the
        // expected text for the same index.
        String[][] forms = { { "", "Huber", "lena@example.org", PASSWORD, PASSWORD },
                { "Lena", "Huber", "lena@example", PASSWORD, PASSWORD },
                { "Lena", "Huber", "lena@example.org", "kurz", "kurz" },
                { "Lena", "Huber", "lena@example.org", PASSWORD, PASSWORD + "x" } };
        int[] messages = { R.string.Bitte_gib_einen_Vor_und_Nachnamen_an_,
                R.string.Bitte_gib_eine_EMailadresse_und_ein_Passwort_für_dein_outdooractive_com_Konto_an_,
                R.string.Das_Passwort_sollte_mindestens_8_Zeichen_lang_sein_,
                R.string.Die_beiden_Passwoerter_stimmen_nicht_ueberein_ };
        for (int i = 0; i < forms.length; i++) {
            String[] form = forms[i];
            fillRegisterForm(form[0], form[1], form[2], form[3], form[4]);
            // The whole form is retyped each round, and every rule must keep the user on the
            // register form.
            assertEquals(activity.getString(messages[i]), message(() -> click(R.id.community_register_register_button)));
            assertTrue(shown() instanceof RegisterFragment);
        }
    }

    @Test
    public void passwordIsResetByMailForKnownUsersOnly() throws Exception {
        String email = registered(false);
        openCommunity();
        click(R.id.community_intro_login_button);
        // The reset is started from the options menu and uses the address typed into the login
        // form.
        type(R.id.community_login_email_edit, email);
        assertEquals(activity.getString(R.string.Passwort_zurueckgesetzt),
                message(() -> shadowOf(activity).clickMenuItem(R.id.community_login_menu_password)));
        type(R.id.community_login_email_edit, "niemand@example.org");
        assertEquals(activity.getString(R.string.Die_Emailadresse_ist_falsch),
                message(() -> shadowOf(activity).clickMenuItem(R.id.community_login_menu_password)));
    }

    @Test
    public void myAccountChangesThePasswordAndTheNewsletter() throws Exception {
        String email = registered(true);
        openCommunity();
        click(R.id.community_intro_login_button);
        login(email, PASSWORD);
        await(() -> shown() instanceof UserFragment);
        // the details of the user arrive after the login
        await(UserData::getSubscribesNewsletter);
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(2));
        idle();

        // A wrong old password is rejected first. Only the old field changes before the second
        // try, and the password set there must work for a fresh login.
        type(R.id.community_account_old_password_edit, "falsch123");
        type(R.id.password_edit, "Neu2024!Berg");
        type(R.id.password_repeated_edit, "Neu2024!Berg");
        assertEquals(activity.getString(R.string.Das_Passwort_ist_falsch),
                message(() -> click(R.id.community_account_change_password_button)));
        type(R.id.community_account_old_password_edit, PASSWORD);
        assertEquals(activity.getString(R.string.Das_neue_Passwort_wurde_erfolgreich_gesetzt_),
                message(() -> click(R.id.community_account_change_password_button)));
        JSONObject login = new CommunityApi(activity).post(CommunityApi.LOGIN_REQUEST,
                UserData.createLoginOptions(email, "Neu2024!Berg").toString());
        assertTrue(login.toString(), login.has("token"));

        // The switch is a layout holding the real compound button, which is looked up inside it.
        CompoundButton newsletter = (CompoundButton) activity.findViewById(R.id.community_account_subscribe_switch)
                .findViewById(R.id.support_switch_compound_button);
        assertTrue(newsletter.isChecked());
        // Each click toggles the setting. The server profile is polled until it shows the new
        // value.
        newsletter.performClick();
        await(() -> !newsletterAtServer());
        newsletter.performClick();
        await(this::newsletterAtServer);
    }

    private boolean newsletterAtServer() {
        // Uses the user id and token kept by UserData after the login. optJSONObject returns null
        // when the profile has no configuration object, and the next call then throws
        // NullPointerException.
        JSONObject profile = new CommunityApi(activity).get(CommunityApi.createProfileRequest(UserData.getUserId(),
                UserData.getToken()));
        return profile.optJSONObject("configuration").optBoolean("oaNewsletterCommon");
    }

    private CompoundButton keepDataSwitch() {
        return (CompoundButton) activity.findViewById(R.id.community_login_keepdata_switch)
                .findViewById(R.id.support_switch_compound_button);
    }

    /** registers a new user at the server, as the register form does */
    private String registered(boolean newsletter) {
        String email = "max" + System.nanoTime() + "@example.org";
        JSONObject answer = new CommunityApi(RuntimeEnvironment.getApplication()).post(CommunityApi.REGISTER_REQUEST,
                UserData.createRegisterOptions("Max", "Moser", email, PASSWORD, newsletter, "key", "alpregio").toString());
        // Registration must succeed, or the test stops here rather than at a later login.
        assertEquals("success", answer.optString("status"));
        return email;
    }

    private void openCommunity() {
        // The intent comes from FromStart.mainMenu with a community menu URL. idle runs the work
        // that setup posted to the main looper.
        activity = Robolectric.buildActivity(CommunityActivity.class, FromStart.mainMenu("menu://communityTest")).setup()
                .get();
        idle();
    }

    private void fillRegisterForm(String firstname, String lastname, String email, String password, String repeated) {
        type(R.id.community_register_firstname_edit, firstname);
        type(R.id.community_register_lastname_edit, lastname);
        type(R.id.community_register_email_edit, email);
        type(R.id.password_edit, password);
        type(R.id.password_repeated_edit, repeated);
    }

    private void login(String email, String password) {
        type(R.id.community_login_email_edit, email);
        type(R.id.community_login_password_edit, password);
        click(R.id.community_login_login_button);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * performClick returns false when the view has no click listener, and the assertion then
     * fails. idle runs what the click posted.
     */
    private void click(int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        idle();
    }

    private Fragment shown() {
        // The fragment currently placed in the community container, or null when there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.community_fragment_container);
    }

    /** the message of the dialog the action shows, which is closed then */
    private static String message(Runnable action) throws InterruptedException {
        // Dialogs are compared by reference, so the wait ends only when the action opened a new
        // dialog. If it opens none, await fails after about 5 s. The dialog is dismissed so it
        // does not stay open for the next step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    private static void idle() {
        // Runs every task queued on the main looper; nothing waits for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds (5 s at most) */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of a looper run and a 50 ms sleep. The sleep gives server replies on
        // other threads real time to arrive. The condition is checked once more afterwards, so a
        // late success still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
