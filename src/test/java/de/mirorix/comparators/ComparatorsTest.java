/*
 * Sorts four TourOrPoi objects with each comparator and compares the resulting title order. The
 * titles test case, a leading space and an umlaut, and alpsee carries NaN length and ranking and
 * zero time. The distance test sets the static LocationManagement.CURRENT_LOCATION, which tearDown
 * clears after every test. A separate check sorts three Region objects by level.
 */
package de.mirorix.comparators;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import de.mirorix.location.LocationManagement;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The sort orders of the object lists' tabs and of the region search.
 */
@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {

    /**
     * The id is set to the title, so each of the four objects has a distinct id.
     */
    private static TourOrPoi tour(String title, double lat, double lon, double length, int time,
                                  int difficulty, double ranking) {
        TourOrPoi tourOrPoi = new TourOrPoi();
        tourOrPoi.setId(title);
        tourOrPoi.setTitle(title);
        tourOrPoi.setLatitude(lat);
        tourOrPoi.setLongitude(lon);
        tourOrPoi.setLength(length);
        tourOrPoi.setTime(time);
        tourOrPoi.setDifficulty(difficulty);
        tourOrPoi.setRanking(ranking);
        return tourOrPoi;
    }

    private final TourOrPoi zugspitze = tour("Zugspitze", 47.42, 10.98, 21000, 480, 3, 4.5);
    /**
     * alpsee has the unknown values: NaN length and ranking and a time of 0, while Öschinensee has
     * difficulty 0.
     */
    private final TourOrPoi alpsee = tour("alpsee", 47.56, 10.2, Double.NaN, 0, 1, Double.NaN);
    private final TourOrPoi oeschinen = tour("Öschinensee", 46.5, 7.73, 8000, 150, 0, 3.0);
    private final TourOrPoi nebelhorn = tour(" Nebelhorn", 47.42, 10.34, 12000, 300, 2, 5.0);

    private List<String> sorted(Comparator<TourOrPoi> comparator) {
        // A fresh list is built on each call, always starting as Zugspitze, alpsee, Öschinensee,
        // Nebelhorn, so one sort cannot affect the next.
        List<TourOrPoi> list = new ArrayList<TourOrPoi>(Arrays.asList(zugspitze, alpsee, oeschinen, nebelhorn));
        Collections.sort(list, comparator);
        List<String> titles = new ArrayList<String>();
        for (TourOrPoi tourOrPoi : list) {
            titles.add(tourOrPoi.getTitle());
        }
        return titles;
    }

    @After
    public void tearDown() {
        // CURRENT_LOCATION is static and would otherwise carry the test location into later tests.
        LocationManagement.CURRENT_LOCATION = null;
    }

    @Test
    public void alphabetIgnoresCaseAndLeadingSpacesAndSortsUmlautsWithTheirVowel() {
        // Lowercase alpsee comes first and " Nebelhorn" sorts under N despite its space.
        // Öschinensee sorts as O, between N and Z.
        assertEquals(Arrays.asList("alpsee", " Nebelhorn", "Öschinensee", "Zugspitze"),
                sorted(new TourOrPoiAlphabetComparator()));
    }

    @Test
    public void unknownValuesSortLast() {
        // Length ascends 8000, 12000, 21000 with NaN last. Time ascends 150, 300, 480 with
        // alpsee's 0 last.
        assertEquals(Arrays.asList("Öschinensee", " Nebelhorn", "Zugspitze", "alpsee"),
                sorted(new TourOrPoiLengthComparator()));
        assertEquals(Arrays.asList("Öschinensee", " Nebelhorn", "Zugspitze", "alpsee"),
                sorted(new TourOrPoiTimeComparator()));
        // Difficulty ascends 1, 2, 3, and Öschinensee's 0 sorts last as unknown.
        assertEquals(Arrays.asList("alpsee", " Nebelhorn", "Zugspitze", "Öschinensee"),
                sorted(new TourOrPoiDifficultyComparator()));
        // Ranking descends 5.0, 4.5, 3.0, and alpsee's NaN is last.
        assertEquals(Arrays.asList(" Nebelhorn", "Zugspitze", "Öschinensee", "alpsee"),
                sorted(new TourOrPoiRankingComparator()));
    }

    @Test
    public void distanceSortsTheNearestFirstFromTheCurrentLocation() {
        Location oberstdorf = new Location("gps");
        oberstdorf.setLatitude(47.41);
        oberstdorf.setLongitude(10.28);
        // From 47.41/10.28 the objects lie roughly 4.5 km (Nebelhorn), 18 km (alpsee), 53 km
        // (Zugspitze) and 220 km (Öschinensee) away, which gives the expected order.
        LocationManagement.CURRENT_LOCATION = oberstdorf;

        assertEquals(Arrays.asList(" Nebelhorn", "alpsee", "Zugspitze", "Öschinensee"),
                sorted(new TourOrPoiDistanceComparator()));
    }

    @Test
    public void regionsSortByLevel() {
        Region country = new Region();
        country.setLevel(1);
        Region province = new Region();
        province.setLevel(2);
        Region region = new Region();
        region.setLevel(3);
        // The input starts shuffled, so the ascending order 1, 2, 3 comes from the comparator.
        List<Region> regions = new ArrayList<Region>(Arrays.asList(region, country, province));
        Collections.sort(regions, new RegionLevelComparator());
        assertEquals(Arrays.asList(country, province, region), regions);
    }
}
