/*
 * Inflates the register form's layout in the Robolectric application context, takes its password
 * view and checks the caption inside that view after each password set. A three-letter lowercase
 * password is rated very weak and a ten-character mix of cases, digits and symbols very good. An
 * emptied field is rated unsafe.
 */
package de.mirorix.community;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The password field of the register form rates the password while it is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordViewTest {

    @Test
    public void weakAndStrongPasswordsRateDifferently() {
        Context context = RuntimeEnvironment.getApplication();
        // Inflated without a parent, so the layout root is a detached view tree and the password
        // view is found inside it by id.
        PasswordView view = (PasswordView) LayoutInflater.from(context)
                .inflate(R.layout.community_register_fragment, null)
                .findViewById(R.id.community_register_password_view);
        // The caption is looked up inside the password view itself, so it is one of that view's
        // children.
        TextView caption = (TextView) view.findViewById(R.id.password_caption);

        // Each caption is read straight after setPassword with no looper idling, so the rating has
        // to be written synchronously by that call.
        view.setPassword("abc");
        assertEquals(context.getString(R.string.Passwort_sehr_schwach), caption.getText().toString());
        view.setPassword("xY7#kP9!qZ");
        assertEquals(context.getString(R.string.Passwort_sehr_gut), caption.getText().toString());
        // An emptied field is rated "unsafe", not by its score
        view.setPassword("");
        assertEquals(context.getString(R.string.Passwort_unsicher), caption.getText().toString());
    }
}
