/*
 * Holds the login form's email, password and keep-data switch, restores them from saved state or
 * arguments, and passes their values on as Bundles under the three key constants. The login button
 * and onPause each hand a freshly filled bundle to the host activity. The options menu item
 * forwards the typed email for a password reset, and onSaveInstanceState writes the same keys so
 * that rotation keeps the input.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.views.SupportSwitch;

/**
 * This is the fragment for the community login. It shows a form where users
 * enter their email and password and passes login requests to the listener.
 */
public class LoginFragment extends SherlockFragment {

    /**
     * CommunityBundles also reads these keys and maps them to preference entries, so renaming one
     * changes what gets stored.
     */
    public static final String KEEP_DATA_KEY = "keepData";
    public static final String EMAIL_KEY = "email";
    public static final String PASSWORD_KEY = "password";

    private ICommunityActionListener mActionListener;
    private SupportSwitch mKeepDataSwitch;
    private EditText mEmailEdit;
    private EditText mPasswordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the options menu callbacks below are not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.community_login_fragment, container, false);

        mEmailEdit = (EditText) view.findViewById(R.id.community_login_email_edit);
        mPasswordEdit = (EditText) view.findViewById(R.id.community_login_password_edit);
        mKeepDataSwitch = (SupportSwitch) view.findViewById(R.id.community_login_keepdata_switch);

        // this fragment is destroyed and recreated when rotating the device
        if (savedInstanceState != null) {
            // recreate
            loadFromBundle(savedInstanceState);
        } else {
            // create
            loadFromBundle(getArguments());
        }

        // set button listener
        Button button = (Button) view.findViewById(R.id.community_login_login_button);
        // Each click builds a new bundle from the current field values, so the listener gets a
        // snapshot rather than live views.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                fillBundle(b);
                mActionListener.onLoginRequest(b);
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.community_login_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the password item is consumed; returning false for any other item lets the activity
        // handle it.
        boolean consumed = false;
        switch (item.getItemId()) {
        case R.id.community_login_menu_password:
            // Passes the typed email, possibly empty, so the reset flow can start with it.
            mActionListener.onNewPasswordRequest(mEmailEdit.getText().toString());
            consumed = true;
            break;
        }
        return consumed;
    }
    
    @Override
    public void onPause() {
        // Runs on every pause, not only when leaving, so the listener always holds the latest
        // input.
        Bundle bundle = new Bundle();
        fillBundle(bundle);
        mActionListener.onSaveLoginBundleRequest(bundle);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save entered data for recreation
        fillBundle(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mActionListener = (ICommunityActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ICommunityActionListener");
        }
    }

    /**
     * mKeepDataSwitch is null until onCreateView has run; in that case nothing is written and the
     * bundle stays as it was.
     */
    private void fillBundle(Bundle bundle) {
        if (mKeepDataSwitch != null) {
            bundle.putBoolean(KEEP_DATA_KEY, mKeepDataSwitch.isChecked());
            bundle.putString(EMAIL_KEY, mEmailEdit.getText().toString());
            bundle.putString(PASSWORD_KEY, mPasswordEdit.getText().toString());
        }
    }

    /**
     * Needs the views from onCreateView and a non-null bundle, so on first creation the fragment
     * needs arguments. Missing keys read as false and null.
     */
    private void loadFromBundle(Bundle bundle) {
        mKeepDataSwitch.setChecked(bundle.getBoolean(KEEP_DATA_KEY));
        mEmailEdit.setText(bundle.getString(EMAIL_KEY));
        mPasswordEdit.setText(bundle.getString(PASSWORD_KEY));
    }
}
