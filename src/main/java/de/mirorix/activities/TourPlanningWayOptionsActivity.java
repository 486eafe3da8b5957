/*
 * Edits three route-wide settings in RoutingContainer: speed from a seek bar, a cost factor from 0
 * to 3 chosen by radio button, and a round-tour flag from a checkbox. Each widget writes its
 * change to the container at once. The values found on opening are backed up, so the reset menu
 * item can restore them and a back press clears the stored results when any of them differ.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.Routing;

public class TourPlanningWayOptionsActivity extends SherlockActivity implements
        SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView speed;
    private CheckBox mRoundTourCheck;
    private RadioGroup mWayOptionsRadioGroup;
    private RoutingContainer routingContainer;

    /**
     * Snapshot of the settings taken in onCreate, used for resetting and for the change check on
     * back.
     */
    private int oldSpeed;
    private int oldCostf;
    private boolean oldRoundTour;

    private ActionBarManager mActionBarManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tourplanning_wayoptions);

        // Action bar
        mActionBarManager = new ActionBarManager(this);
        mActionBarManager.init(getSupportActionBar());
        getSupportActionBar().setTitle(getString(R.string.Wegeoptionen));

        routingContainer = RoutingContainer.instance();

        seekBar = (SeekBar) findViewById(R.id.tourplanning_options_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        speed = (TextView) findViewById(R.id.tourplanning_options_speed_text);

        mRoundTourCheck = (CheckBox) findViewById(R.id.tourplanning_options_roundtour_checkBox);
        mRoundTourCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                routingContainer.setRoundTour(isChecked);
            }
        });

        mWayOptionsRadioGroup = (RadioGroup) findViewById(R.id.tourplanning_options_ways_group);
        mWayOptionsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.tourplanning_options_network_button) {
                    routingContainer.setCostf(0);
                } else if (checkedId == R.id.tourplanning_options_shortway_button) {
                    routingContainer.setCostf(1);
                } else if (checkedId == R.id.tourplanning_options_fastway_button) {
                    routingContainer.setCostf(2);
                } else if (checkedId == R.id.tourplanning_options_flatway_button) {
                    routingContainer.setCostf(3);
                }
            }
        });

        // A speed of 0 counts as unset and is filled from the selected routing network's speed.
        if (routingContainer.getSpeed() == 0) {
            routingContainer.setSpeed(Routing.getSelectedRoutingNetwork().getSpeed());
        }

        // Backup
        oldSpeed = routingContainer.getSpeed();
        oldCostf = routingContainer.getCostf();
        oldRoundTour = routingContainer.isRoundTour();

        // The listeners are already attached, so setting the widgets here also writes the same
        // values back into the container.
        organizeLayout();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Seek bar progress starts at 0 and speed at 1, so progress 24 shows and stores 25 km/h.
        speed.setText("" + (progress + 1) + getString(R.string._km_h));
        routingContainer.setSpeed(progress + 1);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        // Nothing to do here
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Nothing to do here
    }

    private void organizeLayout() {
        // Inverse of onProgressChanged: a speed of 25 puts the bar at progress 24.
        seekBar.setProgress(routingContainer.getSpeed() - 1);
        speed.setText("" + routingContainer.getSpeed() + getString(R.string._km_h));

        // Selects the button from the backed-up cost factor; a value outside 0 to 3 leaves the
        // group as it is.
        if (oldCostf == 0) {
            mWayOptionsRadioGroup.check(R.id.tourplanning_options_network_button);
        } else if (oldCostf == 1) {
            mWayOptionsRadioGroup.check(R.id.tourplanning_options_shortway_button);
        } else if (oldCostf == 2) {
            mWayOptionsRadioGroup.check(R.id.tourplanning_options_fastway_button);
        } else if (oldCostf == 3) {
            mWayOptionsRadioGroup.check(R.id.tourplanning_options_flatway_button);
        }
        mRoundTourCheck.setChecked(routingContainer.isRoundTour());
    }

    @Override
    public void onBackPressed() {
        // Any difference from the backup clears all results, since they were computed with the old
        // settings.
        if (oldCostf != routingContainer.getCostf()
                || oldRoundTour != routingContainer.isRoundTour()
                || oldSpeed != routingContainer.getSpeed()) {
            routingContainer.clearResults();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the reset entry handled in onOptionsItemSelected.
        menu.add(0, 1, 0, getString(R.string.Zuruecksetzen));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Restores the backup into the container, then organizeLayout moves the widgets to match.
        // Items other than reset go to the superclass.
        if (item.getItemId() == 1) {
            routingContainer.setSpeed(oldSpeed);
            routingContainer.setCostf(oldCostf);
            routingContainer.setRoundTour(oldRoundTour);

            organizeLayout();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
