/*
 * Presents the entry screen with three buttons, for registering, member login and a third-party
 * login, and forwards each press to the matching ICommunityActionListener method on the host
 * activity. Apart from the listener captured in onAttach, the fragment keeps no state of its own.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.mirorix.alpregio.Deuter.R;

public class IntroFragment extends Fragment {

    /**
     * Assigned in onAttach, which precedes onCreateView, so it is set by the time any button
     * exists.
     */
    private ICommunityActionListener actionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.community_intro_fragment, container, false);
        Button registerButton = (Button) view.findViewById(R.id.community_intro_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionListener.onRegisterAsNewMemberRequest();
            }
        });

        Button loginButton = (Button) view.findViewById(R.id.community_intro_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionListener.onLoginForMembersRequest();
            }
        });

        // This id lacks the intro prefix; it must exist in community_intro_fragment, or
        // findViewById returns null.
        Button facebookLoginButton = (Button) view.findViewById(R.id.community_facebook_login_button);
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionListener.onLoginWithFacebookRequest();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrows with the activity named, so a wrongly hosted fragment fails at attach time
        // rather than at the first click.
        try {
            actionListener = (ICommunityActionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ICommunityActionListener");
        }
    }
}
