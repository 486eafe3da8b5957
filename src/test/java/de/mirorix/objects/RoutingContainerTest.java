package de.mirorix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import de.mirorix.routing.Routing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * The rules of the planner's stops and legs: a leg between stops i and i+1 is kept under key 2i+1,
 * a round tour's return leg under -1, and public-transport items sit between the stops.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingContainerTest {

    private final RoutingContainer container = new RoutingContainer();

    private static RoutingAddress stop(String name) {
        RoutingAddress stop = new RoutingAddress(Locale.GERMANY);
        stop.setFeatureName(name);
        return stop;
    }

    private static RoutingAddress publicTransport() {
        RoutingAddress item = new RoutingAddress(Locale.GERMANY);
        item.setOepnvRouting(true);
        return item;
    }

    /** the stops, and a leg of 1000 m (named by its geometry) between each two of them */
    private void plan(String... stops) {
        for (int i = 0; i < stops.length; i++) {
            container.addItem(stop(stops[i]));
            if (i > 0) {
                container.putResult(2 * i - 1, new Gson().fromJson("{status:'OK',routes:[{legs:[{steps:[{geom:'"
                        + stops[i - 1] + stops[i] + "',distance:{value:1000},duration:{value:60}}]}]}]}",
                        RoutingResult.class));
            }
        }
    }

    /** the legs by key, each by its geometry */
    private String legs() {
        StringBuilder legs = new StringBuilder();
        for (Map.Entry<Integer, RoutingResult> leg : container.getRoutingResults().entrySet()) {
            legs.append(leg.getKey()).append('=')
                    .append(leg.getValue().getRoutes().get(0).getLegs().get(0).getSteps().get(0).getGeom()).append(' ');
        }
        return legs.toString().trim();
    }

    @Test
    public void aStopPutInBetweenDropsTheLegItSplitsAndMovesTheLaterOnesUp() {
        plan("A", "B", "C", "D");
        container.addItem(1, stop("X"));
        assertEquals("5=BC 7=CD", legs());
        assertEquals(Arrays.asList(1, 3), container.checkResults());

        // a missing leg stays missing and the totals count the legs there are
        container.addItem(0, stop("Y"));
        assertEquals("7=BC 9=CD", legs());
        assertEquals(2000, Routing.getTourDistance(container), 0);
    }

    @Test
    public void aStopTakenAwayOrReplacedDropsItsLegsAndMovesTheLaterOnesDown() {
        plan("A", "B", "C", "D", "E");
        container.removeItem(1);
        assertEquals("3=CD 5=DE", legs());
        container.setItem(2, stop("X"));
        assertEquals("", legs());
        container.setRoundTour(true);
        assertEquals(Arrays.asList(1, 3, 5, -1), container.checkResults());
    }

    /** the stops and public-transport items ("ÖV") in their order */
    private String items() {
        StringBuilder items = new StringBuilder();
        for (RoutingAddress item : container.getOepnvItems()) {
            items.append(item.isOepnvRouting() ? "ÖV" : item.getFeatureName()).append(' ');
        }
        return items.toString().trim();
    }

    @Test
    public void publicTransportItemsSitBetweenTheStopsAndGoWithThemFromTheMap() {
        plan("A", "B", "C");
        // the leg A-B by public transport: routed anew, B-C stays
        container.addItem(1, publicTransport());
        assertEquals("3=BC", legs());
        container.addItem(3, publicTransport());
        container.putOption(3, new ArrayList<Boolean>(Arrays.asList(true, false)));
        assertEquals("A ÖV B ÖV C", items());
        assertEquals(Arrays.asList(0, 1), container.getPositionsOfOepnvItems());
        assertEquals(2, container.getDifferentOepnvPosition(4));
        assertEquals(4, container.getDifferentPositonOfOepnv(2));

        container.removeItemFromMap(1);
        assertEquals("A C", items());
        assertNull(container.getOption(3));
    }

    @Test
    public void aPublicTransportItemTakenAwayDropsOnlyTheLegItSatOn() {
        plan("A", "B", "C", "D");
        container.addItem(1, publicTransport());
        container.putResult(1, new Gson().fromJson("{status:'OK',routes:[{legs:[{steps:[{geom:'ÖV',"
                + "distance:{value:1000},duration:{value:60}}]}]}]}", RoutingResult.class));
        container.removeItem(1);
        assertEquals("A B C D", items());
        assertEquals("3=BC 5=CD", legs());
        assertEquals(Arrays.asList(1), container.checkResults());
    }
}
