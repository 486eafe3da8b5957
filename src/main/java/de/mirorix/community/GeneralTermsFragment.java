/*
 * Shows the terms page bundled in the app assets in a WebView and reports a press of the accept
 * button to the host activity through ICommunityActionListener.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import de.mirorix.alpregio.Deuter.R;

public class GeneralTermsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_general_terms_fragment,
				container, false);

		WebView webView = (WebView) view
				.findViewById(R.id.community_general_terms_webview);

		webView.loadUrl("file:///android_asset/oa_agb.html");

		Button acceptButton = (Button) view
				.findViewById(R.id.community_general_terms_accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionListener.onGeneralTermsAccepted();
			}
		});

		return view;
	}

	/**
	 * Assigned in onAttach, which runs before onCreateView, so the click handler can rely on it.
	 */
	private ICommunityActionListener actionListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Rethrows with the activity named, so a host that lacks the interface fails at attach
		// time with a clear message.
		try {
			actionListener = (ICommunityActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ICommunityActionListener");
		}
	}
}
