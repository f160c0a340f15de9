package com.garrazo.garagemate;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.garrazo.garagemate.entity.Receiver;

import org.junit.Test;

import standin.ReceiverStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SecurityViewTest extends GarageTestBase {

    private static final byte[] KEY = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x08};

    private void tapItem(SecurityView view, int position) {
        ListView list = view.getListView();
        // performItemClick needs a row view, so one is built from the adapter; this hands the
        // list's click listener the same position and id as a real tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle(0);
    }

    private void type(String text) {
        ((EditText) shadowOf(alert()).getView()).setText(text);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** Confirms the latest alert and lets the scan find the receiver, ready to pair, and the command run. */
    private void confirmAndScan(ReceiverStandIn receiver) {
        // Confirming starts the app's scan; advertise only reaches scans that are already running,
        // so this step must come first.
        answer(AlertDialog.BUTTON_POSITIVE);
        // Must be set before advertise, because the scan record carries the 0x04 ready bit only
        // while readyToPair is true.
        receiver.readyToPair = true;
        receiver.advertise();
        idle(3000);
        idle(9000);
    }

    private ReceiverStandIn inAppPairedStandIn() {
        ReceiverStandIn receiver = standIn();
        receiver.users.put(3, KEY.clone());
        storeGarage(NAME, ADDRESS, "A3", "1122334455667708");
        return receiver;
    }

    @Test
    public void aPasswordIsSavedAndTheMenuOffersAReset() {
        ReceiverStandIn receiver = bondedStandIn();
        Receiver garage = storeGarage(NAME, ADDRESS, "01", NO_KEY);
        SecurityView view = launch(SecurityView.class);
        // Row 0's label depends on whether the garage has a password: it reads "Add" before one is
        // saved and "Reset" after.
        assertEquals("Add Password", view.getListAdapter().getItem(0));

        tapItem(view, 0);
        assertEquals("Set Password", alertTitle());
        // Input made only of blanks is refused.
        type("  ");
        assertEquals("Failed. Try Again.", alertTitle());

        tapItem(view, 0);
        // The trailing blank is dropped before saving, as the next assertions on the database and
        // the active receiver show.
        type("Gate 2093 ");
        assertEquals("Password saved", alertTitle());
        assertTrue(alertMessage().endsWith("Gate 2093"));
        assertEquals("Gate 2093", db.getReceiverById(garage.get_id()).getPassword());
        assertEquals("Gate 2093", preferences.getActiveReceiver().getPassword());
        assertEquals("Reset Password", view.getListAdapter().getItem(0));
        tapItem(view, 0);
        assertEquals("Reset Password", alertTitle());

        MainView mainView = launch(MainView.class);
        mainView.findViewById(R.id.mvMainButton).performClick();
        idle(0);
        // On the main screen the password is typed again with the trailing blank, and the door
        // still opens.
        type("Gate 2093 ");
        idle(5000);
        assertTrue(receiver.doorOpen);
    }

    @Test
    public void vacationModeIsEnabledOverFF82() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        SecurityView view = launch(SecurityView.class);
        tapItem(view, 1);
        assertEquals("Vacation Mode", alertTitle());
        confirmAndScan(receiver);

        assertTrue(receiver.vacationMode);
        assertEquals(0xFD, receiver.records.get(receiver.records.size() - 1)[2] & 0xFF);
        assertEquals("Vacation Mode Enabled", alertTitle());
    }

    @Test
    public void anInAppPairedGarageSendsCommandsOverFF83() {
        ReceiverStandIn receiver = inAppPairedStandIn();
        receiver.users.put(4, null);
        receiver.users.put(5, null);
        receiver.guests.add(4);
        receiver.guests.add(5);
        SecurityView view = launch(SecurityView.class);
        tapItem(view, 2);
        confirmAndScan(receiver);
        assertEquals("Success", alertTitle());
        assertTrue(alertMessage().startsWith("You deleted 2 guest users."));
        assertTrue(receiver.guests.isEmpty());
        assertFalse(receiver.users.containsKey(4));

        tapItem(view, 1);
        confirmAndScan(receiver);
        assertTrue(receiver.vacationMode);
        assertEquals("Vacation Mode Enabled", alertTitle());

        // For an in-app paired garage, deleting a single user is not offered, and the dialog
        // appears without contacting the receiver.
        tapItem(view, 3);
        assertEquals("Command Unavailable", alertTitle());
    }

    @Test
    public void deletingAllGuestsShowsTheCount() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        receiver.users.put(2, null);
        receiver.guests.add(2);
        SecurityView view = launch(SecurityView.class);
        tapItem(view, 2);
        assertEquals("Delete Guests", alertTitle());
        confirmAndScan(receiver);

        assertEquals("Success", alertTitle());
        assertTrue(alertMessage().startsWith("You deleted 1 guest users."));
        assertTrue(receiver.guests.isEmpty());
        assertFalse(receiver.users.containsKey(2));
        // The phone's own user is not a guest, so it survives.
        assertTrue(receiver.users.containsKey(receiver.phoneUser));
    }

    @Test
    public void aUserOrGuestIdIsAcceptedWithOrWithoutItsPrefix() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        SecurityView view = launch(SecurityView.class);
        // The A hex digit marks an in-app user: "A3" gives 0xE3 and "Guest a5" gives 0xE5, while
        // "02", "User04" and "guest06" give F-commands for native users. The "User" and "Guest"
        // prefixes are accepted in either case, with or without a blank.
        String[] inputs = {"02", "A3", "User04", "Guest a5", "guest06"};
        int[] commands = {0xF2, 0xE3, 0xF4, 0xE5, 0xF6};
        for (int i = 0; i < inputs.length; i++) {
            // The low nibble is the user index; for example, 0xE3 gives 3.
            int user = commands[i] & 0x0F;
            receiver.users.put(user, (commands[i] & 0xF0) == 0xE0 ? KEY.clone() : null);
            tapItem(view, 3);
            // The prompt's title says "Or", and the confirmation that follows says "or".
            assertEquals("Delete User Or Guest", alertTitle());
            type(inputs[i]);
            assertEquals("Delete User or Guest", alertTitle());
            confirmAndScan(receiver);

            assertFalse(inputs[i], receiver.users.containsKey(user));
            assertEquals(commands[i], receiver.records.get(receiver.records.size() - 1)[2] & 0xFF);
            assertEquals("Success", alertTitle());
        }
    }

    @Test
    public void anInvalidUserIdIsRefused() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        SecurityView view = launch(SecurityView.class);
        // Each input is refused: "B1" uses B rather than A, "123" has three digits, and "0x" and
        // "User" carry no index.
        for (String input : new String[]{"B1", "123", "0x", "User"}) {
            tapItem(view, 3);
            type(input);
            assertEquals(input, "Invalid User or Guest ID. Try Again.", alertTitle());
        }
        // Only the record written before any command remains, so no refused input reached the
        // receiver.
        assertEquals(1, receiver.records.size());
    }

    @Test
    public void disablingTheActivityLogIsStored() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        SecurityView view = launch(SecurityView.class);
        tapItem(view, 4);
        assertEquals("Disable Activity Log", alertTitle());
        confirmAndScan(receiver);

        assertFalse(receiver.activityLogEnabled);
        // The setting is also kept on the phone, under SP_DISABLE_ACTIVITY_LOG.
        assertTrue(preferences.getBoolean("SP_DISABLE_ACTIVITY_LOG", false));
        assertEquals("Success", alertTitle());
    }

    @Test
    public void aReceiverOutOfRangeOrNotReadyIsReported() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        SecurityView view = launch(SecurityView.class);
        tapItem(view, 1);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Nothing advertises within the 3000 ms wait, so the scan ends with "Failed To Connect".
        idle(3000);
        assertEquals("Failed To Connect", alertTitle());

        tapItem(view, 1);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The advertisement lacks the ready bit, which yields a different title.
        receiver.advertise();
        idle(3000);
        assertEquals("Please Try Again", alertTitle());

        tapItem(view, 1);
        answer(AlertDialog.BUTTON_POSITIVE);
        receiver.readyToPair = true;
        receiver.advertise();
        receiver.inRange = false;
        idle(3000);
        assertEquals("Failed To Connect", alertTitle());
        assertFalse(receiver.vacationMode);
    }

    @Test
    public void withoutAGarageEveryItemSaysNoGarage() {
        SecurityView view = launch(SecurityView.class);
        // Without a stored garage each of the five rows shows the same dialog, which is dismissed
        // before the next tap.
        for (int item = 0; item < 5; item++) {
            tapItem(view, item);
            assertEquals("No Garage", alertTitle());
            answer(AlertDialog.BUTTON_NEGATIVE);
        }
    }
}
