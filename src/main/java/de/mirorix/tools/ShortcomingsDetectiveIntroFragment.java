/*
 * Shows the intro screen of the shortcomings flow: the title from the "headerText" argument, a
 * header image loaded from the app assets, and a button that asks the host activity to start the
 * flow. onAttach requires the host to implement IShortcomingsDetectiveActionListener and keeps it
 * for the button.
 */
package de.mirorix.tools;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;

import java.io.IOException;
import java.io.InputStream;

public class ShortcomingsDetectiveIntroFragment extends Fragment {

	private IShortcomingsDetectiveActionListener actionListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {

		View rootView = inflater.inflate(R.layout.shortcomings_detective_first, parent, false);

		// extract given title
		final TextView titleTextView = (TextView) rootView.findViewById(R.id.shortcomings_detective_first_title);
		if (getArguments() != null) {
			String title = getArguments().getString("headerText");
			titleTextView.setText(title);
		}
		
		final Button nextButton = (Button) rootView.findViewById(R.id.shortcomings_detective_next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// actionListener is set in onAttach, which the fragment lifecycle runs before
				// onCreateView.
				actionListener.onStartDetectiveRequest();
			}
		});

		final ImageView image = (ImageView) rootView.findViewById(R.id.shortcomings_detective_first_image);
		InputStream headerStream = null;
		try {
			// If the asset cannot be opened or read, the stack trace is printed and the image view
			// keeps its layout default; the stream is closed in finally either way.
			headerStream = getActivity().getAssets().open("AdditionalImages/SignErrorReportIntroHeader.png");
			Drawable d = Drawable.createFromStream(headerStream, null);
			image.setImageDrawable(d);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (headerStream != null) {
				try {
					headerStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			actionListener = (IShortcomingsDetectiveActionListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the required interface.
			throw new ClassCastException(activity.toString() + " must implement IShortcomingsDetectiveActionListener");
		}
	}
}
