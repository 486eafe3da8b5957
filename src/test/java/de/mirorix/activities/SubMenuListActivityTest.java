/*
 * Covers the sub-menu screen in its modes: category trees from the main menu or a link, top tips,
 * and static and dynamic menus. show checks that an intent targets SubMenuListActivity, builds it,
 * and waits through until for its titles, read as String.valueOf of each adapter item. click taps
 * a title and returns the intent started. assertOpensList checks a leaf's target screen and its
 * treeType and positions extras. Some tests store their own POI tree through the IFSProvider
 * before the screen is built, and one waits for the connection-error dialog of a menu that fails
 * to load.
 */
package de.mirorix.activities;

import static de.mirorix.activities.MainActivityTest.open;
import static de.mirorix.activities.MainActivityTest.settle;
import static de.mirorix.activities.MainActivityTest.start;
import static de.mirorix.activities.MainActivityTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;

import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sub-menus: the category levels of the trees, the static and the dynamic sub-menus, and where a
 * leaf leads.
 */
@RunWith(RobolectricTestRunner.class)
public class SubMenuListActivityTest {

    /**
     * Read once per test instance, when JUnit creates it; it serves resources, the files folder
     * and package lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    /** starts the screen the intent names and waits for its list */
    private static SubMenuListActivity show(Intent intent, String... titles) {
        // Fails before anything is built if the intent targets another screen.
        assertEquals(SubMenuListActivity.class.getName(), intent.getComponent().getClassName());
        SubMenuListActivity activity = Robolectric.buildActivity(SubMenuListActivity.class, intent).setup().get();
        // The titles must match in order and count. The description names the expected list if the
        // wait fails.
        until("the list shows " + Arrays.toString(titles), () -> titles(activity).equals(Arrays.asList(titles)));
        return activity;
    }

    private static List<String> titles(SubMenuListActivity activity) {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is shown by its string form; String.valueOf turns a null item into "null"
            // rather than throwing.
            titles.add(String.valueOf(adapter.getItem(i)));
        }
        return titles;
    }

    /** clicks the entry of that title and returns the intent it starts */
    private static Intent click(SubMenuListActivity activity, String title) {
        int position = titles(activity).indexOf(title);
        // The title's index serves as both the position and the id of the click.
        activity.getListView().performItemClick(null, position, position);
        // getNextStartedActivity takes the intent off the queue, so each click's result can be
        // read only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpensList(Intent intent, Class<?> screen, String treeType, int... positions) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(treeType, intent.getStringExtra("treeType"));
        // positions holds the leaf's index first, then its parent's. Example: See (index 1 under
        // Natur) under Natur (index 1) gives [1, 1].
        assertArrayEquals(positions, intent.getIntArrayExtra("positions"));
    }

    @Test
    public void poiCategoriesLeadThroughTheirSubcategoriesToTheRegionFilter() {
        // Natur, then See, leads to the region filter with positions [1, 1].
        SubMenuListActivity categories = show(open(start(), context.getString(R.string.Interessante_Punkte)),
                "Gastronomie", "Natur");
        SubMenuListActivity natur = show(click(categories, "Natur"), "Gipfel", "See");
        assertOpensList(click(natur, "See"), RegionFilterActivity.class, "POI", 1, 1);
    }

    @Test
    public void tourCategoriesFromALinkLeadToTheRegionFilter() {
        // The link's scheme is the api_key string. resolveActivity picks the component that the
        // manifest maps the link to, and show then checks that it is SubMenuListActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.api_key) + "://categories/tours"));
        link.setComponent(link.resolveActivity(context.getPackageManager()));
        SubMenuListActivity tours = show(link, "Wandern", "Radfahren", "Winter");
        SubMenuListActivity winter = show(click(tours, "Winter"), "Skitour", "Schneeschuh");
        // positions [1, 2]: Schneeschuh is index 1 under Winter, and Winter is index 2 among the
        // tour categories.
        assertOpensList(click(winter, "Schneeschuh"), RegionFilterActivity.class, "TOUR", 1, 2);

        // a link to a tree the app does not know opens the screen without entries
        Intent unknown = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.api_key) + "://categories/huts"));
        unknown.setComponent(unknown.resolveActivity(context.getPackageManager()));
        SubMenuListActivity none = Robolectric.buildActivity(SubMenuListActivity.class, unknown).setup().get();
        // With nothing for until to wait on, the main looper is idled once before the empty count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, none.getListAdapter().getCount());
    }

    @Test
    public void topTipsListTheirCategoriesAndATipOpensItsList() {
        SubMenuListActivity tips = show(open(start(), context.getString(R.string.toptips)),
                "Sommer-Highlights", "Winter-Highlights");
        // A top tip has no parent level, so its parent index is -1, and it opens the detail list
        // directly.
        assertOpensList(click(tips, "Winter-Highlights"), DetailListTabActivity.class, "TOPTIP", 1, -1);
    }

    @Test
    public void staticSubMenuOpensItsEntries() {
        SubMenuListActivity recommendations = show(open(start(), "Empfehlungen"), "Nebelhorn-Gipfeltour",
                "Prinz-Luitpold-Haus", "Skigebiet Nebelhorn", "Bergtouren", "Gastronomie", "Sommer-Highlights");
        Intent tour = click(recommendations, "Nebelhorn-Gipfeltour");
        assertEquals(DetailsTabActivity.class.getName(), tour.getComponent().getClassName());
        // A tour entry starts the details screen with its object id. A category entry opens its
        // sub-menu, and a highlight opens the detail list by its name.
        assertEquals("10001", tour.getStringExtra("objectId"));
        show(click(recommendations, "Gastronomie"), "Hütte", "Restaurant");
        assertOpensList(click(recommendations, "Bergtouren"), RegionFilterActivity.class, "TOUR", 0, 0);
        Intent summer = click(recommendations, "Sommer-Highlights");
        assertEquals(DetailListTabActivity.class.getName(), summer.getComponent().getClassName());
        assertEquals("Sommer-Highlights", summer.getStringExtra("categoryName"));
    }

    @Test
    public void dynamicMenuIsLoadedFromTheWebAndStored() {
        MainActivity main = start();
        settle();
        File stored = new File(context.getFilesDir(), "dynamicmenus-topcontent-de");
        // The stored menu from the first start is deleted, and the assertion proves it existed, so
        // the dynamic menu has to be fetched again and written back.
        assertTrue(stored.delete());
        SubMenuListActivity dynamic = show(open(main, "Aktuelles"), "Aktuelles", "Top-Tipps", "Bergtouren", "Hütten",
                "Nebelhorn-Gipfeltour", "Skigebiete", "Karte");
        assertTrue(stored.exists());
        assertEquals(GMapActivity.class.getName(), click(dynamic, "Karte").getComponent().getClassName());
        // A news entry passes its feed address in the url extra.
        assertEquals("feed://news.static.example/feed/aktuelles.xml", click(dynamic, "Aktuelles").getStringExtra("url"));
    }

    @Test
    public void emptyCategoriesAreLeftOutAndASingleSubcategoryLeadsStraightToItsList() throws Exception {
        // The stored tree: Leer has no children, Einzeln has one, and Voll has two.
        store(category("Leer"), category("Einzeln", category("Nur")), category("Voll", category("A"), category("B")));
        Intent poiCategories = new Intent(context, SubMenuListActivity.class).putExtra("treeType", "POI")
                .putExtra("ACTIVITY_MODE", SubMenuListActivity.MODE_SUBMENU);
        // Leer is left out and Einzeln is replaced by its only child, so the screen lists Nur and
        // Voll.
        SubMenuListActivity categories = show(poiCategories, "Nur", "Voll");
        // positions [0, 1]: Nur is index 0 under Einzeln, and Einzeln is index 1 in the stored
        // tree.
        assertOpensList(click(categories, "Nur"), RegionFilterActivity.class, "POI", 0, 1);
        // Voll keeps index 2 of the stored tree, which counts the hidden Leer.
        assertEquals(2, click(categories, "Voll").getIntExtra("position", -1));

        // a tree of one category lists the subcategories of that one
        TestApp.newProcess();
        // With Einzig alone at the top, its children X and Y are listed directly, and Y's
        // positions are [1, 0].
        store(category("Einzig", category("X"), category("Y")));
        assertOpensList(click(show(poiCategories, "X", "Y"), "Y"), RegionFilterActivity.class, "POI", 1, 0);
    }

    @Test
    public void aMenuThatCannotBeLoadedReportsAConnectionErrorAndCloses() {
        // A dynamic menu named "unknown" is requested, and the screen cannot load it.
        SubMenuListActivity unknown = Robolectric.buildActivity(SubMenuListActivity.class,
                new Intent(context, SubMenuListActivity.class).putExtra("treeType", "POI")
                        .putExtra("ACTIVITY_MODE", SubMenuListActivity.MODE_SUBMENU_DYNAMIC)
                        .putExtra("navigationDynamicMenu", "unknown")).setup().get();
        until("the error shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.Verbindungsfehler), shadowOf(error).getTitle());
        // The activity stays open while the dialog shows and is finishing only after the positive
        // button is pressed and the looper has run.
        assertFalse(unknown.isFinishing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unknown.isFinishing());
    }

    private static Category category(String name, Category... children) {
        // Children are copied into a new ArrayList, so no arguments give a leaf with an empty list
        // rather than null.
        Category category = new Category();
        category.setName(name);
        category.setCategory(new ArrayList<Category>(Arrays.asList(children)));
        return category;
    }

    /** stores a POI tree in internal storage, where the app looks first */
    private void store(Category... categories) throws Exception {
        CatTree tree = new CatTree();
        tree.setCategory(new ArrayList<Category>(Arrays.asList(categories)));
        // The tree is written under the key poitree-full-de before any screen is built from the
        // intent, so the screen finds it when it starts.
        OAApiV2.instance(context).getDataProvider().getWriteProviderByTag("IFSProvider").storeObject("poitree-full-de", tree);
    }
}
