/*
 * Robolectric tests of WebServicesConnector against a local WebServiceStand, whose logged lines
 * show what reached the server. Each test binds the app services and starts the spice manager,
 * makes its calls and waits for a callback or a log line. They cover bike registration and status,
 * email codes, forgotten PINs, queued kilometre values and the reachability check on network
 * changes. Teardown closes any stand, stops the spice manager and clears the static current bike.
 */
package it.zalvanex.bikeplus.model;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.WebServiceStand;
import it.zalvanex.bikeplus.activity.ConnectPageActivity;
import it.zalvanex.bikeplus.util.ReachabilityTest.ReachabilityStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class WebServicesConnectorTest {

    private static final String MAC = "001A7DDA7113";

    /** What a callback was told: "success", "failure", or the bike status flags. */
    private final String[] outcome = new String[1];

    /**
     * Both callbacks write into the shared outcome slot, which await reads.
     */
    private final WebServicesConnector.Callback callback = new WebServicesConnector.Callback() {
        public void onSuccess() { outcome[0] = "success"; }
        public void onFailure() { outcome[0] = "failure"; }
    };

    private WebServiceStand stand;

    @Before
    public void setUp() {
        Host.bindAppServices();
        // The spice manager has to be started before any connector call in these tests.
        BikePlusApplication.startSpiceManager((BikePlusApplication) RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        if (stand != null) {
            stand.close();
        }
        BikePlusApplication.stopSpiceManager();
        AppModel.actualBike = null;
    }

    private String await() throws Exception {
        // Waits up to 15 s for an outcome, then clears the slot so the next call waits for a new
        // one; if none comes it returns null and the assertion fails.
        Host.idleUntil(15000, () -> outcome[0] != null);
        String result = outcome[0];
        outcome[0] = null;
        return result;
    }

    private static Bikes bike() {
        Bikes bike = new Bikes();
        bike.MAC = MAC;
        bike.BikeName = "BikePlus 1";
        bike.Email = "rider@example.com";
        bike.PIN = "1234";
        return bike;
    }

    @Test
    public void aSavedBikeReportsTheStatusTheServerHoldsForIt() throws Exception {
        // The stand is started with the stolen flag for this MAC, so the status check must report
        // stolen=true and recall=false.
        stand = WebServiceStand.start("--stolen", MAC);
        WebServicesConnector.sharedWebServicesConnector().saveBike(bike(), callback);
        assertEquals("success", await());
        assertNotNull(stand.waitForLine("AddBike mac=" + MAC + " name=BikePlus 1 email=rider@example.com", 1000));

        WebServicesConnector.sharedWebServicesConnector().checkBikeStatus(bike(), new WebServicesConnector.CheckBikeStatusCallback() {
            public void onSuccess(boolean recall, boolean stolen) { outcome[0] = "recall=" + recall + " stolen=" + stolen; }
            public void onFailure() { outcome[0] = "failure"; }
        });
        assertEquals("recall=false stolen=true", await());
    }

    @Test
    public void theEmailCodeValidatesOnlyAsSent() throws Exception {
        stand = WebServiceStand.start();
        WebServicesConnector.sharedWebServicesConnector().requestEmailValidationCode("rider@example.com", callback);
        assertEquals("success", await());
        String line = stand.waitForLine("SendCode email=rider@example.com code=", 1000);
        // The code is read from the stand's log line, after "code=", so the test needs no
        // knowledge of how codes are made.
        String code = line.substring(line.indexOf("code=") + 5);
        // Picks a six-digit code that surely differs from the one sent, for the wrong-code check.
        String other = code.equals("000000") ? "000001" : "000000";

        WebServicesConnector.sharedWebServicesConnector().validateEmailValidationCode("rider@example.com", other, callback);
        assertEquals("failure", await());
        WebServicesConnector.sharedWebServicesConnector().validateEmailValidationCode("rider@example.com", code, callback);
        assertEquals("success", await());
    }

    @Test
    public void forgotPinFailsForAnUnknownBike() throws Exception {
        stand = WebServiceStand.start();
        WebServicesConnector.sharedWebServicesConnector().forgotPin("00FFFFFFFFFF", callback);
        assertEquals("failure", await());
    }

    @Test
    public void kilometresStayQueuedWhileTheServerIsDownAndGoOnceItIsUp() throws Exception {
        // No stand is running yet, so this value cannot be delivered.
        WebServicesConnector.sharedWebServicesConnector().saveKilometerValue(MAC, "120");
        // connection refused on this machine comes back at once
        Host.idleUntil(3000, () -> false);

        stand = WebServiceStand.start();
        WebServicesConnector.sharedWebServicesConnector().synchValues();
        // Once the server is up, a sync must deliver the queued 120.
        assertNotNull(stand.waitForLine("AddKilometer mac=" + MAC + " values=[120]", 15000));

        Thread.sleep(1000);
        Host.idle();
        WebServicesConnector.sharedWebServicesConnector().synchValues();
        Thread.sleep(2000);
        // A second sync after delivery must not resend: exactly one AddKilometer line in all.
        assertEquals(1, stand.linesStartingWith("AddKilometer"));
    }

    @Test
    public void valuesSavedOneRightAfterTheOtherReachTheServerOnceEach() throws Exception {
        stand = WebServiceStand.start();
        String mac = "001A7DDA7120";
        WebServicesConnector.sharedWebServicesConnector().saveKilometerValue(mac, "99");
        WebServicesConnector.sharedWebServicesConnector().saveKilometerValue(mac, "100");
        // Two values saved back to back must arrive as two separate lines, 99 and 100, each
        // exactly once.
        Host.idleUntil(15000, () -> stand.linesStartingWith("AddKilometer mac=" + mac) == 2);
        assertEquals(1, stand.linesStartingWith("AddKilometer mac=" + mac + " values=[99]"));
        assertEquals(1, stand.linesStartingWith("AddKilometer mac=" + mac + " values=[100]"));
    }

    @Test
    public void aScreenSendsTheKilometresAtEachFiftyToTheServer() throws Exception {
        stand = WebServiceStand.start();
        ConnectPageActivity page = Robolectric.buildActivity(ConnectPageActivity.class).setup().get();
        AppModel.actualBike = bike();
        // A frame carrying 150 in the kilometre position reaches the open connect page, which is
        // expected to post it and remember 150 as the last value saved.
        DataModel.instance().setData(80, 0, 0, 0, 6.3f, 0, 0, 150, 1, 0, new boolean[16], new boolean[12], 0, 0, "");
        assertNotNull(stand.waitForLine("AddKilometer mac=" + MAC + " values=[150]", 15000));
        assertEquals(150, page.getLastKmSaved());
    }

    @Test
    public void aNetworkChangeTestsWhetherTheServerIsReachable() throws Exception {
        BikePlusApplication.setWebServerReachable(ReachabilityStatus.UNKNOWN);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        // With no stand running, a connectivity broadcast has to move the status from UNKNOWN to
        // UNREACHABLE within 10 s.
        Host.idleUntil(10000, () -> BikePlusApplication.isWebServerReachable() == ReachabilityStatus.UNREACHABLE);
        assertEquals(ReachabilityStatus.UNREACHABLE, BikePlusApplication.isWebServerReachable());

        stand = WebServiceStand.start();
        // The same broadcast after the stand starts must turn the status to REACHABLE.
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        Host.idleUntil(10000, () -> BikePlusApplication.isWebServerReachable() == ReachabilityStatus.REACHABLE);
        assertEquals(ReachabilityStatus.REACHABLE, BikePlusApplication.isWebServerReachable());
    }
}
