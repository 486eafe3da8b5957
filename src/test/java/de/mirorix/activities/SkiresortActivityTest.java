/*
 * Checks the ski resort screen in both modes the main menu opens it in: ski resorts and snow
 * report. The country helper keeps tapping a country button until an intent is started, because
 * the button starts nothing until the screen knows its category. The search helper fills the
 * search field and fires the keyboard's done action. The started intents are opened as lists and
 * their titles compared.
 */
package de.mirorix.activities;

import static de.mirorix.activities.UserSteps.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import de.mirorix.FromStart;
import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ski resorts and the snow report: a country button lists its resorts, the search field finds one
 * by name.
 */
@RunWith(RobolectricTestRunner.class)
public class SkiresortActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    /** taps a country button (once the screen knows its category) and returns the list it starts */
    private static Intent country(SkiresortActivity resorts, int button) {
        // Each poll taps again and only peeks at the started intent, leaving it in place so
        // getNextStartedActivity below can take it.
        waitFor(() -> {
            resorts.findViewById(button).performClick();
            return shadowOf(resorts).peekNextStartedActivity() != null;
        });
        return shadowOf(resorts).getNextStartedActivity();
    }

    private static void search(SkiresortActivity resorts, String text) {
        EditText field = (EditText) resorts.findViewById(R.id.skiresortSearchbar);
        field.setText(text);
        // The search is triggered by the done action on the field, as the keyboard sends it.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void countryListsItsResortsAndTheSearchFieldFindsOneByName() {
        SkiresortActivity resorts = open(SkiresortActivity.class, FromStart.mainMenu("menu://skiresorts"));
        assertEquals("Skigebiete", resorts.getSupportActionBar().getTitle());
        DetailListTabActivity germany = openList(country(resorts, R.id.skiresortBtnDeutschland));
        shownTab(germany, 0);
        assertEquals(asList("Skigebiet Garmisch-Classic", "Skigebiet Nebelhorn"), titles(germany));

        // The query without the hyphen still finds exactly one resort, Skigebiet Garmisch-Classic.
        search(resorts, "Garmisch Classic");
        DetailListTabActivity found = openList(started(resorts));
        assertEquals(asList("Skigebiet Garmisch-Classic"), titles(found));

        // A name that matches nothing shows a dialog with this message instead of starting a list.
        assertEquals("Die Suche war leider erfolglos.", dialogMessage(() -> search(resorts, "Zugspitzplatt")));
    }

    @Test
    public void snowReportListsTheResortsOfACountryAsSnowReport() {
        SkiresortActivity report = open(SkiresortActivity.class, FromStart.mainMenu("menu://snowreport"));
        assertEquals("Schneebericht", report.getSupportActionBar().getTitle());
        assertEquals("Schneebericht suchen", ((EditText) report.findViewById(R.id.skiresortSearchbar)).getHint());
        Intent germany = country(report, R.id.skiresortBtnDeutschland);
        // In snow-report mode the country intent carries snowreport=true, and the list it opens
        // has two entries.
        assertTrue(germany.getBooleanExtra("snowreport", false));
        assertEquals(2, titles(openList(germany)).size());
    }
}
