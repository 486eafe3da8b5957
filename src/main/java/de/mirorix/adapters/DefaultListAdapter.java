package de.mirorix.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.mirorix.alpregio.Deuter.R;

import java.util.Vector;

/**
 * Plain list of texts, one row each. The adapter shows the caller's vector itself, so entries
 * added to it appear after notifyDataSetChanged.
 */
public class DefaultListAdapter extends ArrayAdapter<String> {

	public DefaultListAdapter(Context context, Vector<String> elements) {
		super(context, R.layout.default_list_item, elements);
	}
}
