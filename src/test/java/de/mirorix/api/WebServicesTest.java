/*
 * Calls the app's web-service clients directly against the replacement server that TestApp.server
 * configures. No activity is involved. OAApiV1 fetches details, searches, and builds the list of
 * changed objects. Routing computes a walk between two coordinates. CommunityApi registers a user
 * and logs in.
 */
package de.mirorix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;

import de.mirorix.TestApp;
import de.mirorix.community.CommunityApi;
import de.mirorix.community.UserData;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingResult;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingNetwork;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.Set;

/**
 * The app's clients of the web services, against the replacement server in process.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void detailsOfATourAreFetched() {
        // Details come back as a set, and one id gives exactly one element.
        Set<DetailedTourOrPoi> details = OAApiV1.instance(context).receiveDetailedTourOrPoisFromWeb("10001");
        assertEquals(1, details.size());
        DetailedTourOrPoi tour = details.iterator().next();
        assertEquals("Nebelhorn-Gipfeltour von Oberstdorf", tour.getTitle());
        // The geometry is a space-separated string; the check only requires more than two parts.
        assertTrue(tour.getGeometry().split(" ").length > 2);
    }

    @Test
    public void searchFindsTheObjectsOfAText() {
        // The result holds ids. A text that finds nothing gives an empty result, not null.
        assertTrue(OAApiV1.instance(context).searchOnWeb("Nebelhorn", null).contains("10001"));
        assertTrue(OAApiV1.instance(context).searchOnWeb("Ein Berg den es nicht gibt", null).isEmpty());
    }

    @Test
    public void listUpdateAsksForTheChangedObjectsOnly() {
        OAApiV1 api = OAApiV1.instance(context);
        // of the hikes 10003 to 10005 only 10004 changed after the shipped lists were made
        assertArrayEquals(new String[] { "10004" },
                api.createObjectsRequestString("1002", CatTree.TreeType.TOUR, "1717200000000"));
        // nothing changed: no request at all, not an empty one
        assertEquals(0, api.createObjectsRequestString("1002", CatTree.TreeType.TOUR, "4102444800000").length);
    }

    /**
     * An address carrying only coordinates is enough for Routing.
     */
    private static Address address(double lat, double lon) {
        Address address = new Address(Locale.GERMAN);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    @Test
    public void routeBetweenTwoStopsIsComputed() {
        RoutingResult route = Routing.getRoutingGeometry(address(47.409, 10.279), address(47.421, 10.343),
                RoutingNetwork.Outdoor, false, 0);
        RoutingResult.Step step = route.getRoutes().get(0).getLegs().get(0).getSteps().get(0);
        // about 5 km as the crow flies, walked at 4 km/h
        assertEquals(5000, step.getDistance().getValue(), 300);
        // The expected duration is derived from the returned distance at 4 km/h: metres / 4000
        // gives hours, times 3600 gives seconds, with 120 s tolerance.
        assertEquals(step.getDistance().getValue() / 4000 * 3600, step.getDuration().getValue(), 120);
    }

    @Test
    public void registeredUserLogsInWithTheRightPasswordOnly() throws Exception {
        CommunityApi api = new CommunityApi(context);
        api.post(CommunityApi.REGISTER_REQUEST, UserData.createRegisterOptions("Anna", "Berg",
                "anna@example.org", "Gipfel2024!", false, "alpregioapp", "alpregio").toString());

        JSONObject login = api.post(CommunityApi.LOGIN_REQUEST,
                UserData.createLoginOptions("anna@example.org", "Gipfel2024!").toString());
        // A successful login returns a token and no status field. A failed one carries its reason
        // in status.
        assertTrue(login.toString(), login.has("token") && !login.has("status"));

        JSONObject wrong = api.post(CommunityApi.LOGIN_REQUEST,
                UserData.createLoginOptions("anna@example.org", "falsch").toString());
        assertEquals("wrong password", wrong.optString("status"));
    }
}
