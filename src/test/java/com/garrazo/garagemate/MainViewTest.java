/*
 * Drives MainView against a Bluetooth receiver from standIn() or bondedStandIn(). Each test taps
 * the main button and then idles the main looper, so the connection steps have run before the
 * receiver's state and records, the database and preferences are checked. The tests cover the
 * first-start welcome, opening natively and in-app paired garages, the guest and fast-connect
 * flags, refusals, password entry, scanning when no garage is stored, opening on start, and the
 * link. Preferences and stored garages are set up before the tap that depends on them.
 */
package com.garrazo.garagemate;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.entity.Receiver;

import org.junit.Test;

import standin.ReceiverStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainViewTest extends GarageTestBase {

    /**
     * Clicks the main button and then calls idle(0) with no delay. Tests that need the whole
     * exchange call idle again with a delay.
     */
    private void tapMainButton(MainView mainView) {
        mainView.findViewById(R.id.mvMainButton).performClick();
        idle(0);
    }

    /**
     * Reads the label naming the active garage, which reads "No Garage" when nothing is stored.
     */
    private String garageLine(MainView mainView) {
        return ((TextView) mainView.findViewById(R.id.mvActiveGarageTextView)).getText().toString();
    }

    @Test
    public void firstStartShowsTheWelcomeAlertAndNoGarage() {
        // Set before launch so that the very first screen shows the welcome alert.
        preferences.putBoolean("SP_IS_FIRST_TIME_STARTING", true);
        MainView mainView = launch(MainView.class);

        assertEquals("Welcome", alertTitle());
        assertTrue(alertMessage().startsWith("Thank you for installing"));
        assertEquals("No Garage", garageLine(mainView));
        assertEquals(View.VISIBLE, mainView.findViewById(R.id.mvMainButton).getVisibility());
        assertEquals(View.VISIBLE, mainView.findViewById(R.id.mvMainMenuButton).getVisibility());
        assertEquals(View.VISIBLE, mainView.findViewById(R.id.mvUriLinkTextView).getVisibility());

        // Answering the welcome alert starts AboutView, which is the next activity the shadow
        // recorded.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AboutView.class.getName(), shadowOf(mainView).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainButtonOpensANativelyPairedGarageAndReadsTheUserId() {
        ReceiverStandIn receiver = bondedStandIn();
        Receiver garage = storeGarage(NAME, ADDRESS, "Pending", NO_KEY);
        MainView mainView = launch(MainView.class);
        assertEquals("Garage 1", garageLine(mainView));

        tapMainButton(mainView);
        // The 5000 ms idle lets the connection finish before the door and the records are read.
        idle(5000);

        assertTrue(receiver.doorOpen);
        // Only the third field of the last record is compared. A natively paired user gets 6 here,
        // a guest gets 4, and a refused name gets 15 in the tests below.
        assertEquals(6, receiver.records.get(receiver.records.size() - 1)[2]);
        // The Pending user id is replaced in both the database and the active receiver by "0"
        // followed by the receiver's phone user. For example, phoneUser 5 becomes "05". The
        // reported version is stored too.
        Receiver stored = db.getReceiverById(garage.get_id());
        assertEquals("0" + receiver.phoneUser, stored.getUserId());
        assertEquals("1.3", stored.getVersion());
        assertEquals("0" + receiver.phoneUser, preferences.getActiveReceiver().getUserId());
    }

    @Test
    public void aGuestOpensWithTheGuestFlag() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        preferences.putBoolean("SP_IS_GUEST_PERMISSION", true);
        tapMainButton(launch(MainView.class));
        idle(5000);

        assertTrue(receiver.doorOpen);
        // With the guest flag the door still opens, and the phone user is also added to the
        // receiver's guests.
        assertTrue(receiver.guests.contains(receiver.phoneUser));
        assertEquals(4, receiver.records.get(receiver.records.size() - 1)[2]);
    }

    @Test
    public void fastConnectModeAndOldReceiversUse2A57() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        preferences.putBoolean("SP_ENABLE_FAST_CONNECT_MODE", true);
        MainView mainView = launch(MainView.class);
        tapMainButton(mainView);
        idle(5000);
        assertTrue(receiver.doorOpen);

        preferences.putBoolean("SP_ENABLE_FAST_CONNECT_MODE", false);
        // With fast connect off and no challenge on the receiver, the door stays shut and the
        // stored version becomes 1.1.
        receiver.hasChallenge = false;
        tapMainButton(mainView);
        idle(5000);
        assertFalse(receiver.doorOpen);
        assertEquals("1.1", db.getReceivers().get(0).getVersion());
    }

    @Test
    public void aGarageWithAWrongNameIsRefused() {
        ReceiverStandIn receiver = bondedStandIn();
        // GM9999A is a different name from the receiver's, so the attempt is refused with record
        // code 15 and a connect failure alert.
        storeGarage("GM9999A", ADDRESS, "01", NO_KEY);
        tapMainButton(launch(MainView.class));
        idle(5000);

        assertFalse(receiver.doorOpen);
        assertEquals(15, receiver.records.get(receiver.records.size() - 1)[2]);
        assertEquals("Failed To Connect", alertTitle());
    }

    @Test
    public void anInAppPairedGarageOpensOverFF83() {
        ReceiverStandIn receiver = standIn();
        // The receiver holds user 3 with this 8-byte key. Written as two uppercase hex digits per
        // byte it is "1122334455667708", and user id A3 points at slot 3.
        byte[] key = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x08};
        receiver.users.put(3, key);
        storeGarage(NAME, ADDRESS, "A3", "1122334455667708");
        MainView mainView = launch(MainView.class);
        tapMainButton(mainView);
        idle(5000);
        assertTrue(receiver.doorOpen);

        // With the guest flag the same in-app garage leaves the door shut and adds user 3 to the
        // guest list instead.
        preferences.putBoolean("SP_IS_GUEST_PERMISSION", true);
        tapMainButton(launch(MainView.class));
        idle(5000);
        assertFalse(receiver.doorOpen);
        assertTrue(receiver.guests.contains(3));
    }

    @Test
    public void aWrongPrivateKeyShowsTheConnectionError() {
        ReceiverStandIn receiver = standIn();
        receiver.users.put(3, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // This key differs from the receiver's only in its last byte (09 against 08), which is
        // enough to fail with error code 188.
        storeGarage(NAME, ADDRESS, "A3", "0102030405060709");
        tapMainButton(launch(MainView.class));
        idle(5000);

        assertFalse(receiver.doorOpen);
        assertTrue(alertMessage().contains("Error code: 188"));
    }

    @Test
    public void vacationModeAndOutOfRangeAreReported() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        // Vacation mode on the receiver blocks opening, and the app reports it under the Security
        // title.
        receiver.vacationMode = true;
        MainView mainView = launch(MainView.class);
        tapMainButton(mainView);
        idle(5000);
        assertFalse(receiver.doorOpen);
        assertEquals("Security", alertTitle());
        assertTrue(alertMessage().contains("vacation mode"));

        receiver.vacationMode = false;
        receiver.inRange = false;
        tapMainButton(mainView);
        // The longer idle lets the attempt against an unreachable receiver end in the failure
        // alert.
        idle(8000);
        assertFalse(receiver.doorOpen);
        assertEquals("Failed To Connect", alertTitle());
    }

    @Test
    public void aPasswordIsAskedBeforeOpening() {
        ReceiverStandIn receiver = bondedStandIn();
        Receiver garage = storeGarage(NAME, ADDRESS, "01", NO_KEY);
        garage.setPassword("secret");
        // The password reaches MainView through the active receiver saved in preferences.
        preferences.setActiveReceiver(garage);
        MainView mainView = launch(MainView.class);

        // A blank entry and a wrong one are each rejected with Invalid Password, and the negative
        // answer returns without opening.
        for (String typed : new String[]{" ", "wrong"}) {
            tapMainButton(mainView);
            assertEquals("Password Required", alertTitle());
            ((EditText) shadowOf(alert()).getView()).setText(typed);
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Invalid Password", alertTitle());
            answer(AlertDialog.BUTTON_NEGATIVE);
        }
        assertFalse(receiver.doorOpen);

        // The right password goes straight to the connection, with no Invalid Password alert in
        // between.
        tapMainButton(mainView);
        ((EditText) shadowOf(alert()).getView()).setText("secret");
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(5000);
        assertTrue(receiver.doorOpen);
    }

    @Test
    public void withoutAGarageTheMainButtonScansForReceivers() {
        ReceiverStandIn receiver = standIn();
        MainView mainView = launch(MainView.class);
        tapMainButton(mainView);
        // With no stored garage the main button explains that nothing is paired, and the positive
        // answer starts a scan.
        assertTrue(alertMessage().startsWith("You have not yet paired"));

        answer(AlertDialog.BUTTON_POSITIVE);
        // The receiver advertises while it is not ready to pair, which produces the not-ready
        // alert.
        receiver.advertise();
        idle(3000);
        assertEquals("Receiver Not Ready to Pair", alertTitle());

        receiver.readyToPair = true;
        tapMainButton(mainView);
        answer(AlertDialog.BUTTON_POSITIVE);
        receiver.advertise();
        idle(3000);
        // The title carries the PIN from the same computePairingPin call the test makes, so only
        // the surrounding text is actually checked.
        assertEquals("Receiver: GM1234A PIN: " + Common.computePairingPin(1234, false), alertTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        // Without enhanced compatibility the positive answer shows the PIN. In MyGaragesViewTest
        // the next answer then opens Bluetooth settings.
        assertEquals("Your PIN is:" + Common.computePairingPin(1234, false), alertTitle());

        // In a new MainView the scan gets no advertisement, so it ends with No Receiver Found.
        tapMainButton(launch(MainView.class));
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(3000);
        assertEquals("No Receiver Found", alertTitle());
    }

    @Test
    public void aBondedUnsavedReceiverIsOfferedAtStart() {
        // A bonded receiver that is not yet stored is offered at launch. Accepting stores it as
        // Garage 1 with user id Pending and makes it active.
        bondedStandIn();
        MainView mainView = launch(MainView.class);
        assertEquals("Paired Receiver Found", alertTitle());

        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Success Pairing", alertTitle());
        assertEquals("Garage 1", garageLine(mainView));
        assertEquals(ADDRESS, preferences.getActiveReceiver().getAddress());
        assertEquals("Pending", db.getReceivers().get(0).getUserId());
    }

    @Test
    public void openWhenTheAppStartsClicksAndExits() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        preferences.putBoolean("SP_OPEN_WHEN_APP_STARTS", true);
        MainView mainView = launch(MainView.class);
        // While the automatic click is pending, the cancel button is visible.
        assertEquals(View.VISIBLE, mainView.findViewById(R.id.mvCancelAutoClickButton).getVisibility());

        // The first idle covers the wait before the automatic click, the second lets the
        // connection finish, and the third lets the activity finish itself.
        idle(1500);
        idle(5000);
        assertTrue(receiver.doorOpen);
        idle(6000);
        assertTrue(mainView.isFinishing());
    }

    @Test
    public void cancellingTheAutoClickKeepsTheDoor() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        preferences.putBoolean("SP_OPEN_WHEN_APP_STARTS", true);
        MainView mainView = launch(MainView.class);
        // Cancelling before the 1500 ms wait ends stops the click. The alert uses a custom title
        // view, so its text is read from there.
        mainView.findViewById(R.id.mvCancelAutoClickButton).performClick();
        idle(1500);

        assertFalse(receiver.doorOpen);
        assertNotNull(shadowOf(alert()).getCustomTitleView());
        assertEquals("Auto-click aborted", ((TextView) shadowOf(alert()).getCustomTitleView()).getText().toString());
    }

    @Test
    public void theLinkOpensTheBrowser() {
        MainView mainView = launch(MainView.class);
        mainView.findViewById(R.id.mvUriLinkTextView).performClick();
        Intent intent = shadowOf(mainView).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link fires an ACTION_VIEW intent whose data starts with the expected URL, including
        // the isInApp=true query.
        assertTrue(intent.getDataString().startsWith("http://vendor.example?isInApp=true"));
    }
}
