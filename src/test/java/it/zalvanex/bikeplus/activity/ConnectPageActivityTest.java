/*
 * Tests the connect page end to end under Robolectric. A shadowed BluetoothDevice hands out
 * Robolectric sockets so the app's Bluetooth service can connect, and commands written to a socket
 * are read back from its output sink. bikeData calls DataModel.setData directly with the fields a
 * frame would carry. Helpers do Android's part in screen switches: request waits for a screen
 * started for a result, handBack returns its result and destroys it, and started scans plain
 * starts. Static app state (AppModel, DataModel, Commander, the reachability flag) outlives each
 * test, so setUp and tearDown reset it.
 */
package it.zalvanex.bikeplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.WebServiceStand;
import it.zalvanex.bikeplus.bluetooth.devicechoice.DeviceListActivity;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.Bikes;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.enumeratives.AuthenticationProcessStatus;
import it.zalvanex.bikeplus.model.enumeratives.GeolocationType;
import it.zalvanex.bikeplus.util.ReachabilityTest.ReachabilityStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connect page's jobs: connect, authenticate, register, check the bike's status, disconnect.
 * The bike is Robolectric's Bluetooth socket; its frames can't reach the model here, so the tests
 * hand DataModel what a parsed frame would carry. A test that starts the stand-in web service waits for
 * the reports it causes, and tearDown closes the stand, so none reaches the next test's stand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectPageActivityTest.RfcommDevice.class)
public class ConnectPageActivityTest {

    /**
     * ADDRESS is the bike's Bluetooth address. MAC is the same address without colons, the form
     * the list returns as its address extra and the server lines carry.
     */
    private static final String ADDRESS = "00:1A:7D:DA:71:13";
    private static final String MAC = "001A7DDA7113";

    /** Android's hidden BluetoothDevice.createRfcommSocket(int), which the service reaches by reflection. */
    @Implements(BluetoothDevice.class)
    public static class RfcommDevice extends ShadowBluetoothDevice {
        /**
         * Static so awaitSent can read the socket the service opened. Each createRfcommSocket
         * replaces it, so it holds the last socket created.
         */
        static BluetoothSocket socket;
        /** The next socket's connect waits until the socket is closed, as a bike slow to answer. */
        static boolean slow;

        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) {
            socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // slow affects one socket only: it is cleared once used, so a later connect in the
            // same test completes at once.
            if (slow) {
                shadowOf(socket).blockConnect();
                slow = false;
            }
            return socket;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Accumulates everything drained from the socket's output sink. connect empties it, so
     * awaitSent sees only what was sent after the newest link.
     */
    private final StringBuilder sent = new StringBuilder();
    private ActivityController<ConnectPageActivity> controller;
    private ConnectPageActivity page;
    private BluetoothDevice bike;
    private WebServiceStand stand;

    @Before
    public void setUp() {
        // These static flags and singletons persist between tests in one JVM, so each is reset
        // before the page is built.
        AppModel.DEBUG_GUI = false;
        AppModel.TUTORIAL_ACTIVE = false;
        AppModel.actualBike = null;
        AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.UNKNOWN_STATUS;
        AppModel.connectedBikeHasToRecall = false;
        RfcommDevice.slow = false;
        AppModel.destroyIstance();
        DataModel.destroyIstance();
        Commander.clearQueue();
        // Reachable by default; the registration-refusal test overrides it case by case.
        BikePlusApplication.setWebServerReachable(ReachabilityStatus.REACHABLE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The headset is bonded too, but the list test expects only the bike among the paired
        // rows.
        bike = device(ADDRESS, "BikePlus 01", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(bike,
                device("00:22:33:44:55:66", "Headset", BluetoothDevice.BOND_BONDED))));
        Host.bindAppServices();
        // setup runs create, start and resume. The idle then runs what the page posted to the main
        // looper.
        controller = Robolectric.buildActivity(ConnectPageActivity.class).setup();
        page = controller.get();
        Host.idle();
    }

    @After
    public void tearDown() throws Exception {
        if (stand != null) {
            stand.close();
        }
        // the page's dialogs go with it, so a timeout it left pending finds none showing in the next test
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        AppModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.UNKNOWN_STATUS;
        // Commander's state is static, so it is cancelled and emptied here as in setUp.
        Commander.cancelEnableCommunication();
        Commander.clearQueue();
        BaseActivity.stopSayAppIsAliveTimer();
        BikePlusApplication.stopSpiceManager();
        AppModel.mService = null;
    }

    @Test
    public void connectNeedsAFixThenConnectsThePickedBikeAndWaitsForItsData() throws Exception {
        // With no GPS fix, the tap only shows the no-GPS dialog and starts no device list;
        // connect() sets a fix first.
        page.findViewById(R.id.startpage_connect_btn).performClick();
        assertEquals(string(R.string.alertdialog_nogps_message), dialogMessage());
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        DeviceListActivity list = connect();
        assertEquals(Arrays.asList("BikePlus 01\n" + ADDRESS), rows(list, R.id.devicelist_paireddevices_list));
        assertEquals(Arrays.asList("BikePlus 02\n00:1A:7D:DA:71:14"), rows(list, R.id.devicelist_otherdevices_list));
        assertEquals(MAC, shadowOf(list).getResultIntent().getStringExtra("address"));
        assertEquals("BikePlus 01", shadowOf(list).getResultIntent().getStringExtra("name"));
        // 22 is the status a completed connect leaves; anotherAppsScan later checks it again after
        // unrelated broadcasts.
        assertEquals(22, AppModel.mService.getServiceStatus());
        assertEquals(string(R.string.connectpage_button_disconnect_text), label());
        assertEquals(string(R.string.auth_check_registered_firmware_side_dialog_message), dialogMessage());
        // awaitSent matches anywhere in the buffer, so these two lines prove both commands were
        // sent, not their order.
        awaitSent("SERV_9");
        awaitSent("_ENABLE_COMMUN");

        // No frame is fed in this test, so the page stops waiting for data and shows the
        // no-communication error.
        awaitDialog(R.string.auth_no_communication_error);
        assertEquals(23, AppModel.mService.getServiceStatus());
    }

    @Test
    public void aBikeWhosePinIsStoredIsAuthenticatedAtOnceAndOpensTheDashboard() throws Exception {
        stand = WebServiceStand.start();
        storePin(MAC);
        connect();
        // Firmware 6.3, standing still, feedback 0, first two faults2 flags set. A PIN is stored
        // for this MAC, so the app sends it at once as SERV_7 followed by 1234.
        bikeData(6.3f, 0, 0, true, true);
        awaitSent("SERV_71234");
        assertEquals(string(R.string.auth_authentication_pin_progress), dialogMessage());

        // A frame with feedback 69 is followed by the BikeStatus report and a dashboard without
        // the tutorial.
        bikeData(6.3f, 0, 69, true, true);
        line("BikeStatus mac=" + MAC);
        awaitDashboard(false);
        assertEquals(MAC, AppModel.actualBike.MAC);
        assertEquals("BikePlus 01", AppModel.actualBike.BikeName);
    }

    @Test
    public void thePinDialogAsksForThePinAndSilenceCountsAsAWrongOne() throws Exception {
        stand = WebServiceStand.start();
        connect();
        bikeData(6.3f, 0, 0, true, true);
        IntentForResult request = request(PINRequestDialogActivity.class);
        // Extras are strings, so the flag reads "false" here and "true" after a wrong PIN.
        assertEquals("false", request.intent.getStringExtra("previousPinError"));
        assertEquals(MAC, request.intent.getStringExtra("macAddress"));
        ActivityController<PINRequestDialogActivity> pin = Robolectric.buildActivity(PINRequestDialogActivity.class, request.intent).setup();
        // Confirming with an empty field keeps the dialog open and puts the empty-field error on
        // the field.
        click(pin, R.id.pinrequestdialog_confirm_btn);
        assertFalse(pin.get().isFinishing());
        assertEquals(string(R.string.zvalidations_empty), String.valueOf(((EditText) pin.get().findViewById(R.id.pinrequestdialog_pin_textfield)).getError()));
        assertEquals(View.VISIBLE, pin.get().findViewById(R.id.pinrequestdialog_message_layout).getVisibility());

        // The PIN typed as 42 goes out zero-padded to four digits, as SERV_70042.
        enterPin(pin, request, "42");
        awaitSent("SERV_70042");
        // the answer of a firmware before 6.3 does not authenticate a 6.3 one
        bikeData(6.3f, 0, 0, true, true);
        // After the unchanged feedback 0, the server hears WrongPin and a geolocation of the
        // wrong-PIN type.
        line("WrongPin mac=" + MAC);
        String position = line("AddBikeGeolocation mac=" + MAC);
        assertTrue(position, position.endsWith("type=" + GeolocationType.AFTER_WRONG_PIN_NOTIFICATION.getValue()));

        request = request(PINRequestDialogActivity.class);
        assertEquals("true", request.intent.getStringExtra("previousPinError"));
        pin = Robolectric.buildActivity(PINRequestDialogActivity.class, request.intent).setup();
        assertEquals(string(R.string.pinrequestdialog_wrong_pin_lbl), text(pin, R.id.pinrequestdialog_warning_lbl));
        enterPin(pin, request, "4321");
        // With firmware 6.2, feedback 0 is accepted after the PIN. The dashboard opens and the PIN
        // entered stays on the current bike.
        bikeData(6.2f, 0, 0, true, true);
        awaitDashboard(false);
        assertEquals("4321", AppModel.actualBike.PIN);
    }

    @Test
    public void forgotPinIsMailedOnlyForABikeTheServerKnowsAndBackDisconnects() throws Exception {
        stand = WebServiceStand.start();
        connect();
        bikeData(6.3f, 0, 0, true, true);
        IntentForResult request = request(PINRequestDialogActivity.class);
        ActivityController<PINRequestDialogActivity> pin = Robolectric.buildActivity(PINRequestDialogActivity.class, request.intent).setup();
        // Forgot switches the dialog to the request view. Confirm asks the server, which answers
        // unknown because no bike with this MAC has been saved yet.
        click(pin, R.id.pinrequestdialog_forgot_btn);
        click(pin, R.id.pinrequestdialog_confirm_btn);
        line("ForgotPIN mac=" + MAC + " unknown");
        awaitText(pin, R.string.pinrequestdialog_pin_send_error_message);

        Bikes known = new Bikes();
        known.MAC = MAC;
        known.Email = "rider@example.com";
        known.PIN = "1234";
        // Saving the bike gives the server this MAC with an email, so the second request is
        // mailed.
        WebServicesConnector.sharedWebServicesConnector().saveBike(known, null);
        line("AddBike mac=" + MAC);
        // back leads to the PIN entry, forgot again to the request
        click(pin, R.id.pinrequestdialog_back_btn);
        click(pin, R.id.pinrequestdialog_forgot_btn);
        click(pin, R.id.pinrequestdialog_confirm_btn);
        line("ForgotPIN mac=" + MAC + " email=rider@example.com");
        awaitText(pin, R.string.pinrequestdialog_pin_send_confirmation_message);

        // The first back returns from the confirmation to PIN entry and keeps the dialog open. The
        // second closes it, and its result disconnects the bike.
        click(pin, R.id.pinrequestdialog_back_btn);
        assertFalse(pin.get().isFinishing());
        click(pin, R.id.pinrequestdialog_back_btn);
        handBack(pin, request, page);
        assertEquals(23, AppModel.mService.getServiceStatus());
        assertEquals(AuthenticationProcessStatus.UNKNOWN_STATUS, AppModel.actualAuthenticationProcessStatus);
    }

    @Test
    public void aNewBikeIsRegisteredOnTheBikeAndTheServerThenOpensTheTutorial() throws Exception {
        stand = WebServiceStand.start();
        connect();
        // No registered flags, so the bike counts as new and the app opens registration instead of
        // the PIN dialog.
        bikeData(6.3f, 0, 0);
        IntentForResult request = request(RegistrationDialogActivity.class);
        ActivityController<RegistrationDialogActivity> form = Robolectric.buildActivity(RegistrationDialogActivity.class, request.intent).setup();
        fill(form, "My bike", "rider@example.com", "rider@example.com", "2468", "2468");
        // Valid form data makes the app ask the server to mail a validation code.
        click(form, R.id.registrationdialog_confirm_btn);
        line("SendCode email=rider@example.com");

        // a wrong code reopens the code dialog with the error, resend asks for another code
        enterCode(form, R.string.emailvalidationcodepopup_message, "x", R.id.emailvalidationdialog_confirm_btn);
        // Resend, from the error view, requests a second code. The wait below counts two SendCode
        // lines before reading the newest.
        enterCode(form, R.string.emailvalidationcodepopup_error_message, "", R.id.emailvalidationdialog_resend_btn);
        assertTrue(Host.idleUntil(15000, () -> stand.linesStartingWith("SendCode email=rider@example.com") == 2));
        // Keeps only the text after code= in the newest line, the code the server issued last.
        String code = stand.lastLineStartingWith("SendCode email=rider@example.com").replaceAll(".*code=", "");
        enterCode(form, R.string.emailvalidationcodepopup_message, code, R.id.emailvalidationdialog_confirm_btn);
        assertTrue(Host.idleUntil(15000, () -> form.get().isFinishing()));
        handBack(form, request, page);

        // The registration PIN goes to the bike as SERV_8 plus 2468. After the echoing frame
        // below, the name follows as SERV_B with a trailing semicolon.
        awaitSent("SERV_82468");
        bikeData(6.3f, 0, 2468);
        awaitSent("SERV_BMy bike;");
        // Only the first flag is set. This frame leads to the server registration, a geolocation
        // of the successful-registration type, SERV_C, and the PIN stored in shared preferences
        // under the MAC.
        bikeData(6.3f, 0, 1, true);
        line("AddBike mac=" + MAC + " name=My bike email=rider@example.com");
        String position = line("AddBikeGeolocation mac=" + MAC);
        assertTrue(position, position.endsWith("type=" + GeolocationType.AFTER_SUCCESSFULL_REGISTRATION.getValue()));
        awaitSent("SERV_C");
        Bikes stored = new Bikes();
        stored.retrieveFromSharedPreferences(app, MAC);
        assertEquals("2468", stored.PIN);

        // This frame brings the success dialog. Its negative button opens the dashboard with the
        // tutorial flag set, and a reading of zero kilometres is reported.
        bikeData(6.3f, 0, 69, true, true);
        awaitDialog(R.string.auth_registration_success_message);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitDashboard(true);
        assertEquals("My bike", AppModel.actualBike.BikeName);
        line("AddKilometer mac=" + MAC + " values=[0]");
    }

    @Test
    public void registrationIsRefusedWhileTheBikeMovesOrTheServerIsNotKnownToBeReachable() throws Exception {
        // Each row is {reachability, speed, expected refusal message}: moving at 3 with a
        // reachable server, or standing still with the server unknown or unreachable.
        Object[][] cases = {
                {ReachabilityStatus.REACHABLE, 3f, R.string.auth_register_not_moving},
                {ReachabilityStatus.UNKNOWN, 0f, R.string.auth_register_unknown_server_reachability},
                {ReachabilityStatus.UNREACHABLE, 0f, R.string.auth_register_disconnected_network}};
        for (Object[] refusal : cases) {
            BikePlusApplication.setWebServerReachable((ReachabilityStatus) refusal[0]);
            // listReturned skips the device list and the link, since these refusals depend only on
            // the frame and the reachability flag.
            listReturned(MAC);
            bikeData(6.3f, (Float) refusal[1], 0);
            awaitDialog((Integer) refusal[2]);
            assertNull(shadowOf(page).getNextStartedActivityForResult());
            assertEquals(AuthenticationProcessStatus.UNKNOWN_STATUS, AppModel.actualAuthenticationProcessStatus);
        }
    }

    @Test
    public void theRegistrationFormShowsEachMistakeOnItsField() throws Exception {
        ActivityController<RegistrationDialogActivity> form = Robolectric.buildActivity(RegistrationDialogActivity.class).setup();
        // The first try has a malformed email and mismatched PINs. The second has only a
        // mismatched email confirm, and also checks that the earlier errors were cleared.
        fill(form, "My bike", "rider@example", "rider@example", "2468", "1357");
        click(form, R.id.registrationdialog_confirm_btn);
        assertEquals(string(R.string.zvalidations_not_email), error(form, R.id.registrationdialog_email_textfield));
        assertEquals(string(R.string.registrationdialog_pin_confirm_isnt_same), error(form, R.id.registrationdialog_pin_confirm_textfield));

        fill(form, "My bike", "rider@example.com", "other@example.com", "2468", "2468");
        click(form, R.id.registrationdialog_confirm_btn);
        assertEquals(string(R.string.registrationdialog_email_confirm_isnt_same), error(form, R.id.registrationdialog_email_confirm_textfield));
        assertNull(error(form, R.id.registrationdialog_email_textfield));
        assertNull(error(form, R.id.registrationdialog_pin_confirm_textfield));
        // nothing was sent: no progress shown, no code dialog started
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(form.get()).getNextStartedActivityForResult());
    }

    @Test
    public void aStolenBikeIsDisabledAndDroppedARecalledOneIsFlagged() throws Exception {
        String recalled = "001A7DDA7199";
        // The server is told to flag MAC as stolen and the other address as recalled.
        stand = WebServiceStand.start("--stolen", MAC, "--recall", recalled);
        storePin(MAC);
        connect();
        bikeData(6.3f, 0, 0, true, true);
        awaitSent("SERV_71234");
        bikeData(6.3f, 0, 69, true, true);
        // BIKE_0 goes to the stolen bike. A stolen-type geolocation, the stolen dialog and a
        // disconnect follow.
        awaitSent("BIKE_0");
        String position = line("AddBikeGeolocation mac=" + MAC);
        assertTrue(position, position.endsWith("type=" + GeolocationType.AFTER_STOLEN_NOTIFICATION.getValue()));
        awaitDialog(R.string.alertdialog_stolenbike_message);
        assertTrue(Host.idleUntil(5000, () -> AppModel.mService.getServiceStatus() == 23));
        // Gives the app a second to start a dashboard and expects none.
        assertNull(started(DashboardPageActivity.class, 1000));

        storePin(recalled);
        // The recalled bike arrives as the list's result without a new link; its flag is set by
        // the time the dashboard opens.
        listReturned(recalled);
        bikeData(6.3f, 0, 0, true, true);
        bikeData(6.3f, 0, 69, true, true);
        awaitDashboard(false);
        assertTrue(AppModel.connectedBikeHasToRecall);
    }

    @Test
    public void aSecondBikesFramesBeforeItsPinIsAcceptedAreNotReportedUnderTheFirstBike() throws Exception {
        stand = WebServiceStand.start();
        storePin(MAC);
        connect();
        bikeData(6.3f, 0, 0, true, true);
        bikeData(6.3f, 0, 69, true, true);
        awaitDashboard(false);

        // A second bike is picked while the first is connected. The frame that follows carries
        // non-zero readings and a fault string before any PIN for the new bike is accepted.
        listReturned("001A7DDA7114");
        DataModel.instance().setData(80, 0, 0, 0, 6.3f, 0, 20, 300, 1, 0, new boolean[16], new boolean[12], 0, 0, "00000003");
        Host.idleUntil(2000, () -> false);
        // Two seconds of idling gave any report time to reach the server; none may carry the first
        // bike's MAC.
        assertNull(stand.lastLineStartingWith("AddKilometer mac=" + MAC));
        assertNull(stand.lastLineStartingWith("AddFaults mac=" + MAC));
    }

    @Test
    public void aLostLinkOrTheButtonDisconnectsTheBike() throws Exception {
        storePin(MAC);
        connect();
        bikeData(6.3f, 0, 0, true, true);
        bikeData(6.3f, 0, 69, true, true);
        awaitDashboard(false);
        // the dashboard covers the page when the link drops
        controller.pause().stop();
        // The disconnect handling runs while a dashboard is the current activity and the page is
        // stopped.
        BikePlusApplication.setActualActivity(Robolectric.buildActivity(DashboardPageActivity.class).get());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bike));
        Host.idle();
        assertEquals(string(R.string.generic_device_disconnected_toast_message), ShadowToast.getTextOfLatestToast());
        Intent back = started(ConnectPageActivity.class, 5000);
        // The page is started again with CLEAR_TOP. The controller then replays what Android does
        // with that intent on a stopped page.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(23, AppModel.mService.getServiceStatus());
        controller.newIntent(back).restart().resume();

        // A fresh connect, then the same button disconnects: the label flips back and the status
        // returns to the value after the lost link.
        connect();
        assertEquals(string(R.string.connectpage_button_disconnect_text), label());
        page.findViewById(R.id.startpage_connect_btn).performClick();
        assertEquals(string(R.string.connectpage_buttonconnect_text), label());
        assertEquals(23, AppModel.mService.getServiceStatus());
    }

    @Test
    public void thePageClosedBeforeTheServiceIsBoundTearsDownTheSession() {
        // With no service bound, destroying the page still has to clear the Bluetooth flag set
        // just before.
        AppModel.mService = null;
        AppModel.instance().setBTState(true);
        controller.pause().stop().destroy();
        assertFalse(AppModel.instance().getBTState());
    }

    @Test
    public void anotherAppsScanOrAnotherDevicesLostLinkLeavesTheBikeConnected() throws Exception {
        connect();
        // Discovery start and finish broadcasts and the headset's disconnect all come from
        // elsewhere. None of them may change the connected status.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:22:33:44:55:66", "Headset", BluetoothDevice.BOND_BONDED)));
        Host.idle();
        assertEquals(22, AppModel.mService.getServiceStatus());
    }

    @Test
    public void theListOpenedAgainAfterAConnectionScansAgainAtTheEndOfEachScan() throws Exception {
        connect();
        // The first tap disconnects; the second opens the device list again, which the request
        // below waits for.
        page.findViewById(R.id.startpage_connect_btn).performClick();
        page.findViewById(R.id.startpage_connect_btn).performClick();
        Robolectric.buildActivity(DeviceListActivity.class, request(DeviceListActivity.class).intent).setup();
        Host.idle();
        // Ending the list's scan and broadcasting its end starts a new scan. The status then reads
        // 26, the value the slow-connect test also reaches when the list scans again.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.idle();
        assertEquals(26, AppModel.mService.getServiceStatus());
    }

    @Test
    public void aConnectCancelledWhileTheBikeIsSlowToAnswerIsNotMadeLater() throws Exception {
        // This socket's connect blocks, so the attempt is still pending when the progress dialog's
        // negative button cancels it.
        RfcommDevice.slow = true;
        Host.gpsFix(45.07, 7.68);
        page.findViewById(R.id.startpage_connect_btn).performClick();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, request(DeviceListActivity.class).intent).setup();
        Host.idle();
        ((ListView) list.get().findViewById(R.id.devicelist_paireddevices_list)).performItemClick(null, 0, 0);
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // Cancelling sets the status at once. The blocked connect fails later, and the list's new
        // scan must follow instead of a late connection.
        assertEquals(23, AppModel.mService.getServiceStatus());
        // the list scans again once the attempt has failed
        assertTrue(Host.idleUntil(15000, () -> AppModel.mService.getServiceStatus() != 23));
        assertEquals(26, AppModel.mService.getServiceStatus());
        assertFalse(list.get().isFinishing());
    }

    /**
     * Taps connect with a GPS fix and picks the paired bike in the device list. Android's part: the
     * page is paused under the list, gets the list's result, resumes; the finished list is destroyed.
     */
    private DeviceListActivity connect() throws Exception {
        // Without a fix the tap would only show the no-GPS dialog.
        Host.gpsFix(45.07, 7.68);
        page.findViewById(R.id.startpage_connect_btn).performClick();
        IntentForResult request = request(DeviceListActivity.class);
        // Paused before the list is built, as Android pauses the page under a new screen.
        controller.pause();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
        Host.idle();
        // discovery finds another bike and a device of another kind
        found(device("00:1A:7D:DA:71:14", "BikePlus 02", BluetoothDevice.BOND_NONE));
        found(device("00:1A:7D:DA:71:15", "Speaker", BluetoothDevice.BOND_NONE));
        ListView paired = list.get().findViewById(R.id.devicelist_paireddevices_list);
        // Row 0 of the paired list is the bike; the bonded headset is not listed.
        paired.performItemClick(null, 0, 0);
        // Picking a device finishes the list once the link attempt is done, so the wait allows up
        // to 15 s.
        assertTrue(Host.idleUntil(15000, () -> list.get().isFinishing()));
        // Drops what was gathered from earlier links, so awaitSent checks only this link's output.
        sent.setLength(0);
        handBack(list, request, page);
        controller.resume();
        return list.get();
    }

    /** The device list's result without the list: the rules after it need no link. */
    private void listReturned(String mac) {
        // Request code 1 and RESULT_FIRST_USER with address and name extras, matching the result
        // the real list returns.
        page.onActivityResult(1, Activity.RESULT_FIRST_USER, new Intent().putExtra("address", mac).putExtra("name", "BikePlus 01"));
    }

    /** What a parsed frame would carry into the model: firmware, speed, feedback 2 and the first faults2 flags. */
    private static void bikeData(float firmware, float speed, int feedback2, boolean... registered) {
        // registered fills faults2 from index 0. For example, (true, true) sets flags 0 and 1, and
        // no arguments leave all twelve false.
        boolean[] faults2 = new boolean[12];
        for (int i = 0; i < registered.length; i++) {
            faults2[i] = registered[i];
        }
        // Only speed, firmware, faults2 and feedback2 vary between calls; the other arguments are
        // the same each time.
        DataModel.instance().setData(80, 0, speed, 0, firmware, 0, 20, 0, 1, 0, new boolean[16], faults2, feedback2, 0, "");
    }

    /**
     * A PIN stored under a MAC makes the app authenticate that bike without asking for the PIN.
     */
    private void storePin(String mac) {
        Bikes stored = new Bikes();
        stored.MAC = mac;
        stored.PIN = "1234";
        stored.saveIntoSharedPreferences(app);
    }

    private static BluetoothDevice device(String address, String name, int bondState) {
        // Each device comes from the default adapter. Its bond state decides whether it appears
        // among paired or discovered rows.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private void found(BluetoothDevice device) {
        // ACTION_FOUND is the broadcast the list hears during discovery. Idling delivers it before
        // the next step.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle();
    }

    private static List<String> rows(Activity list, int listId) {
        ListView view = list.findViewById(listId);
        List<String> rows = new ArrayList<String>();
        // Builds each row's view from the adapter and reads its label, so the check sees the text
        // the list would show.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            rows.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.devicelist_device_row_lbl)).getText().toString());
        }
        return rows;
    }

    /** The screen the app started last for a result, once it is started. */
    private IntentForResult request(Class<? extends Activity> screen) throws Exception {
        IntentForResult[] next = new IntentForResult[1];
        // Each getNextStartedActivityForResult call consumes one recorded start. The wait polls
        // until one appears, then checks it is the expected screen.
        assertTrue(screen.getSimpleName(), Host.idleUntil(15000, () -> (next[0] = shadowOf(page).getNextStartedActivityForResult()) != null));
        assertEquals(screen.getName(), next[0].intent.getComponent().getClassName());
        return next[0];
    }

    /** Android's part when a screen started for a result finishes: the result goes back, the screen is destroyed. */
    private static void handBack(ActivityController<? extends Activity> from, IntentForResult request, Activity to) {
        assertTrue(from.get().isFinishing());
        // Delivers the result against the request's intent; until then the page's result handling
        // never runs.
        shadowOf(to).receiveResult(request.intent, shadowOf(from.get()).getResultCode(), shadowOf(from.get()).getResultIntent());
        // Destroyed after delivery, as Android does once a finished screen's result is back.
        from.pause().stop().destroy();
        Host.idle();
    }

    private void enterPin(ActivityController<PINRequestDialogActivity> pin, IntentForResult request, String value) {
        ((EditText) pin.get().findViewById(R.id.pinrequestdialog_pin_textfield)).setText(value);
        click(pin, R.id.pinrequestdialog_confirm_btn);
        handBack(pin, request, page);
    }

    /** The code dialog the form opened, showing message: types the code and taps the button. */
    private void enterCode(ActivityController<RegistrationDialogActivity> form, int message, String code, int button) throws Exception {
        IntentForResult request = request(EmailValidationDialogActivity.class);
        ActivityController<EmailValidationDialogActivity> popup = Robolectric.buildActivity(EmailValidationDialogActivity.class, request.intent).setup();
        assertEquals(string(message), text(popup, R.id.emailvalidationdialog_warning_lbl));
        ((EditText) popup.get().findViewById(R.id.emailvalidationdialog_pin_textfield)).setText(code);
        click(popup, button);
        handBack(popup, request, form.get());
    }

    private static void fill(ActivityController<RegistrationDialogActivity> form, String... values) {
        int[] fields = {R.id.registrationdialog_name_textfield, R.id.registrationdialog_email_textfield,
                R.id.registrationdialog_email_confirm_textfield, R.id.registrationdialog_pin_textfield, R.id.registrationdialog_pin_confirm_textfield};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.get().findViewById(fields[i])).setText(values[i]);
        }
    }

    private static String error(ActivityController<RegistrationDialogActivity> form, int field) {
        CharSequence error = ((EditText) form.get().findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    private static void click(ActivityController<? extends Activity> screen, int button) {
        screen.get().findViewById(button).performClick();
        Host.idle();
    }

    private static String text(ActivityController<? extends Activity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void awaitText(ActivityController<? extends Activity> screen, int message) throws Exception {
        assertTrue(Host.idleUntil(15000, () -> string(message).equals(text(screen, R.id.pinrequestdialog_warning_lbl))));
    }

    private String label() {
        return ((TextView) page.findViewById(R.id.startpage_connect_btn_lbl)).getText().toString();
    }

    private String string(int id) {
        return app.getString(id);
    }

    /** The message of the dialog showing last (a progress or an alert dialog), or null. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, so a dismissed one reads as null.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void awaitDialog(int message) throws Exception {
        assertTrue(string(message), Host.idleUntil(15000, () -> string(message).equals(dialogMessage())));
    }

    /** Waits until the app has sent the command to the bike: each leaves padded with zero bytes. */
    private void awaitSent(String command) throws Exception {
        boolean found = Host.idleUntil(15000, () -> {
            // The sink holds the bytes written since it was last drained. They are appended to
            // sent, so later waits still see earlier commands until connect clears it.
            InputStream sink = shadowOf(RfcommDevice.socket).getOutputStreamSink();
            byte[] buffer = new byte[1024];
            while (sink.available() > 0) {
                // read returns how many bytes it filled, which bounds the new String to the bytes
                // just read.
                sent.append(new String(buffer, 0, sink.read(buffer)));
            }
            // Requiring the NUL right after the command keeps SERV_7 from matching inside
            // SERV_71234: the command must end where its padding starts.
            return sent.toString().contains(command + "\0");
        });
        // The failure message shows the buffer with each run of NULs turned into a space.
        assertTrue(command + " in " + sent.toString().replaceAll("\0+", " "), found);
    }

    /** The line the stand-in printed for a call, once it did; the main looper runs meanwhile (spice listeners run there). */
    private String line(String prefix) throws Exception {
        // Takes the newest matching line, so a call repeated in a test matches its latest report.
        assertTrue(prefix, Host.idleUntil(15000, () -> stand.lastLineStartingWith(prefix) != null));
        return stand.lastLineStartingWith(prefix);
    }

    /** The intent that started the screen, if the app starts it within millis. */
    private Intent started(Class<? extends Activity> screen, long millis) throws Exception {
        Intent[] found = new Intent[1];
        Host.idleUntil(millis, () -> {
            // Starts of other screens are consumed and dropped. The loop stops at the first match
            // or when no start is left.
            for (Intent next; found[0] == null && (next = shadowOf(page).getNextStartedActivity()) != null; ) {
                found[0] = screen.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void awaitDashboard(boolean tutorial) throws Exception {
        assertNotNull(started(DashboardPageActivity.class, 15000));
        // Only the new-registration test expects the tutorial flag set when the dashboard opens.
        assertEquals(tutorial, AppModel.TUTORIAL_ACTIVE);
    }
}
