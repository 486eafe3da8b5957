/*
 * Shows two checkboxes, bike take-along and train only, for the route position given in the
 * "position" extra, and keeps their states in a two-element Boolean list (index 0 bike, index 1
 * train). The list comes from RoutingContainer or starts as two falses. Every toggle updates the
 * list and removes two stored results computed from the position. The list is only handed back to
 * the container when the user presses back.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;

public class TourPlanningOptionsActivity extends SherlockActivity implements
        CompoundButton.OnCheckedChangeListener {

    private CheckBox bikeTakeAlong;
    private CheckBox onlyTrain;
    private int position;
    private ArrayList<Boolean> values;

    private ActionBarManager mActionBarManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tourplanning_options);

        // Falls back to -1 when the extra is missing; that value is then passed on to getOption
        // and putOption as is.
        position = getIntent().getIntExtra("position", -1);

        // A null result means no options are stored yet for this position, which the else branch
        // below handles.
        values = RoutingContainer.instance().getOption(position);

        bikeTakeAlong = (CheckBox) findViewById(R.id.tourplanning_options_bikeTakeAlong);
        onlyTrain = (CheckBox) findViewById(R.id.tourplanning_options_onlyTrain);

        // The listeners are attached after the saved values are restored, so only a change by the
        // user runs onCheckedChanged.
        if (values != null) {
            // Assumes a stored list has at least two entries, in the same bike/train order that
            // onCheckedChanged writes.
            bikeTakeAlong.setChecked(values.get(0));
            onlyTrain.setChecked(values.get(1));
        } else {
            bikeTakeAlong.setChecked(false);
            onlyTrain.setChecked(false);

            // Gives the new list exactly two entries so the set(0, …) and set(1, …) calls in
            // onCheckedChanged have slots to overwrite.
            values = new ArrayList<Boolean>();
            values.add(false);
            values.add(false);

        }
        bikeTakeAlong.setOnCheckedChangeListener(this);
        onlyTrain.setOnCheckedChangeListener(this);

        // Action bar
        mActionBarManager = new ActionBarManager(this);
        mActionBarManager.init(getSupportActionBar());
        getSupportActionBar().setTitle(getString(R.string.Tourenplaner));
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

        // One listener serves both checkboxes, so the sender is told apart by reference.
        if (buttonView == bikeTakeAlong) {
            values.set(0, isChecked);

            // remove the oepnv results for this position
            int pos = RoutingContainer.instance().getDifferentOepnvPosition(position - 1);
            // The two indices are 2*pos+1 and 2*pos+3, e.g. pos 2 removes results 5 and 7.
            RoutingContainer.instance().removeResult(pos + pos + 1);
            RoutingContainer.instance().removeResult(pos + 1 + pos + 2);
        } else if (buttonView == onlyTrain) {
            values.set(1, isChecked);

            // remove the oepnv results for this position
            int pos = RoutingContainer.instance().getDifferentOepnvPosition(position - 1);
            RoutingContainer.instance().removeResult(pos + pos + 1);
            RoutingContainer.instance().removeResult(pos + 1 + pos + 2);
        }
    }

    @Override
    public void onBackPressed() {
        // Toggles reach the container only here, while the results tied to them were already
        // removed at the moment of each toggle.
        RoutingContainer.instance().putOption(position, values);

        super.onBackPressed();
    }
}
