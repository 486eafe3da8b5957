package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.Deuter.R;

/**
 * Tab of UserFragment with the content of the logged-in user. UserData holds no content of the
 * user, so the tab tells that there is none yet.
 */
public class MyContentFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.community_mycontent_fragment, container, false);
	}
}
