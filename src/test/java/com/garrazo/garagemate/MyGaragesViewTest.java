/*
 * Exercises MyGaragesView, the list of stored garages. Covered are its rows and the highlight on
 * the active garage, scanning through scan(), in-app and native pairing, switching, renaming and
 * deleting garages, and starting without Bluetooth LE. Garages go into the database through
 * storeGarage, and the active one into preferences, before launch. Each test acts on rows built by
 * the list adapter and reads results back from alerts, the database and preferences. Pairing
 * outcomes depend on the receiver's readyToPair and inRange flags, which are set before or between
 * scans.
 */
package com.garrazo.garagemate;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.entity.Receiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ReceiverStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyGaragesViewTest extends GarageTestBase {

    /**
     * Computed with the same call as the found alert, so the tests check where the PIN appears,
     * not how it is derived.
     */
    private static final String PIN = Common.computePairingPin(1234, false);

    /** The row's view as the list shows it: its name, or with id mgDelButton its delete button. */
    private View row(MyGaragesView view, int position, int id) {
        // Builds a fresh row from the adapter instead of reading an on-screen child, so it
        // reflects the adapter's current data for that position.
        return view.getListAdapter().getView(position, null, view.getListView()).findViewById(id);
    }

    private TextView name(MyGaragesView view, int position) {
        return (TextView) row(view, position, R.id.mgGarageNameTextView);
    }

    private void scan(MyGaragesView view, ReceiverStandIn receiver) {
        // Clicks scan, then lets the receiver advertise and idles 3000 ms so that the scan's
        // result alert is up.
        view.findViewById(R.id.mgScanButton).performClick();
        receiver.advertise();
        idle(3000);
    }

    /** In-app pairing on, on a phone that has its ANDROID_ID as every phone does (Robolectric has none). */
    private void enhancedCompatibility() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9e4f3c2a1b0d8765");
        preferences.putBoolean("SP_ENABLE_ENHANCED_ANDROID_COMPATIBILITY", true);
    }

    private void rename(MyGaragesView view, int position, String typed) {
        name(view, position).performLongClick();
        assertEquals("Change Garage Name", alertTitle());
        ((EditText) shadowOf(alert()).getView()).setText(typed);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Stores two garages, the first with user id 01 and no key and the second with A2 and the
     * given key. It makes the first active and returns it for id lookups.
     */
    private Receiver storeTwoGarages(String secondKey) {
        Receiver first = storeGarage(NAME, ADDRESS, "01", NO_KEY);
        storeGarage("GM5678B", "00:11:22:33:44:66", "A2", secondKey);
        preferences.setActiveReceiver(first);
        return first;
    }

    @Test
    public void setupOpensTheListWithTheActiveGarageHighlighted() {
        storeTwoGarages(NO_KEY);
        SetupView setup = launch(SetupView.class);
        // Item 0 of the setup list opens MyGaragesView, and a null view is enough for the click.
        setup.getListView().performItemClick(null, 0, 0);
        idle(0);
        MyGaragesView view = (MyGaragesView) follow(setup);

        // Two garages give three rows: the active garage first, then the other one, then a
        // trailing "No other garages..." row.
        assertEquals(3, view.getListAdapter().getCount());
        TextView active = name(view, 0);
        TextView other = name(view, 1);
        assertEquals("Garage 1", active.getText().toString());
        assertEquals("Garage 2", other.getText().toString());
        assertEquals("No other garages...", name(view, 2).getText().toString());
        // The active row is painted with the scan button colour and white text, and the other row
        // uses neither.
        int highlight = view.getResources().getColor(R.color.MyGaragesScanButtonColor);
        assertEquals(highlight, ((ColorDrawable) active.getBackground()).getColor());
        assertEquals(Color.WHITE, active.getCurrentTextColor());
        assertTrue(highlight != ((ColorDrawable) other.getBackground()).getColor());
        assertTrue(Color.WHITE != other.getCurrentTextColor());
    }

    @Test
    public void anEmptyListShowsItsHelpAndABondedReceiverIsOffered() {
        MyGaragesView view = launch(MyGaragesView.class);
        assertEquals("My Garages", alertTitle());
        // With no garage, a help alert titled My Garages appears and the only row reads "No
        // garages...".
        assertEquals("No garages...", name(view, 0).getText().toString());

        // Bonding a receiver before a second launch makes the list offer it. Accepting stores it
        // as Garage 1 with user id Pending and makes it active.
        bondedStandIn();
        view = launch(MyGaragesView.class);
        assertEquals("Paired Receiver Found", alertTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Garage 1", name(view, 0).getText().toString());
        assertEquals(ADDRESS, preferences.getActiveReceiver().getAddress());
        assertEquals("Pending", db.getReceivers().get(0).getUserId());
    }

    @Test
    public void scanAndPairInAppOverFF83() {
        ReceiverStandIn receiver = standIn();
        receiver.readyToPair = true;
        // Enhanced compatibility makes the positive answer pair inside the app. Without it, the
        // same answer leads to the PIN alert and Bluetooth settings.
        enhancedCompatibility();
        MyGaragesView view = launch(MyGaragesView.class);
        scan(view, receiver);
        assertEquals("Receiver: GM1234A PIN: " + PIN, alertTitle());

        answer(AlertDialog.BUTTON_POSITIVE);
        // The 1000 ms idle lets the pairing exchange finish before the results are read.
        idle(1000);
        assertEquals("In-App Pairing Success", alertTitle());
        List<Receiver> stored = db.getReceivers();
        assertEquals(1, stored.size());
        // The in-app user id is "A" plus the slot the receiver assigned, so slot 3 gives "A3".
        assertEquals("A" + receiver.users.firstKey(), stored.get(0).getUserId());
        assertEquals("1.3", stored.get(0).getVersion());
        // The expected key is the receiver's bytes as uppercase hex. %02X prints a negative byte
        // unsigned, so -1 gives FF, and eight bytes always give sixteen characters.
        StringBuilder key = new StringBuilder();
        for (byte b : receiver.users.firstEntry().getValue()) {
            key.append(String.format("%02X", b));
        }
        assertTrue(stored.get(0).getPrivateKey().matches("[0-9A-F]{16}"));
        assertEquals(key.toString(), stored.get(0).getPrivateKey());
        assertEquals(stored.get(0).get_id(), preferences.getActiveReceiver().get_id());
        assertEquals("Garage 1", name(view, 0).getText().toString());
    }

    @Test
    public void inAppPairingFailsWhenTheReceiverIsNoLongerReady() {
        ReceiverStandIn receiver = standIn();
        receiver.readyToPair = true;
        enhancedCompatibility();
        MyGaragesView view = launch(MyGaragesView.class);
        scan(view, receiver);
        // The receiver stops being ready after it was found but before the user accepts. The
        // pairing step then fails, and neither side keeps a user or a garage.
        receiver.readyToPair = false;
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(1000);

        assertEquals("Failed To Pair", alertTitle());
        assertTrue(receiver.users.isEmpty());
        assertTrue(db.getReceivers().isEmpty());
    }

    @Test
    public void aScanWithoutAReceiverToPairSaysWhy() {
        ReceiverStandIn receiver = standIn();
        MyGaragesView view = launch(MyGaragesView.class);
        scan(view, receiver);
        // Without readyToPair, the found receiver is reported as not ready.
        assertEquals("Receiver Not Ready to Pair", alertTitle());

        receiver.readyToPair = true;
        // With two other garages stored, a negative answer to the found alert gives No Other
        // Receivers. Its message counts the stored receivers, here 2.
        storeGarage("GM5678B", "00:11:22:33:44:66", "A2", NO_KEY);
        storeGarage("GM9012C", "00:11:22:33:44:77", "A3", NO_KEY);
        scan(view, receiver);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("No Other Receivers", alertTitle());
        assertTrue(alertMessage().endsWith("paired to 2 receiver(s)"));

        // Out of range, nothing is found and the stored garages stay as they were.
        receiver.inRange = false;
        scan(view, receiver);
        assertEquals("No Receiver Found", alertTitle());
        assertEquals(2, db.getReceivers().size());
    }

    @Test
    public void continueWithoutInAppPairingGoesToBluetoothSettingsOrFF81() {
        ReceiverStandIn receiver = standIn();
        receiver.readyToPair = true;
        MyGaragesView view = launch(MyGaragesView.class);
        scan(view, receiver);
        // Without enhanced compatibility or alternate pairing, accepting shows the PIN, and the
        // next answer opens the system Bluetooth settings.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your PIN is:" + PIN, alertTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(view).getNextStartedActivity().getAction());

        // In alternate pairing mode the receiver gets a phone user above 0, the device becomes
        // bonded, and MainView is started.
        preferences.putBoolean("SP_ENABLE_ALTERNATE_PAIRING_MODE", true);
        scan(view, receiver);
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(1000);
        assertTrue(receiver.phoneUser > 0);
        assertEquals(BluetoothDevice.BOND_BONDED, receiver.device.getBondState());
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(MainView.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tappingARowSetsTheActiveGarageOrOpensIt() {
        storeTwoGarages(NO_KEY);
        MyGaragesView view = launch(MyGaragesView.class);
        // Tapping a row that is not active asks before switching. Afterwards row 1 stays in place
        // but turns white, so the highlight follows the active garage rather than the position.
        name(view, 1).performClick();
        assertEquals("Change Active Garage", alertTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Garage 2", preferences.getActiveReceiver().getGarageName());
        assertEquals(Color.WHITE, name(view, 1).getCurrentTextColor());

        // Tapping the active garage offers to open it, and the neutral answer starts MainView with
        // shouldTriggerClickString set to "true".
        name(view, 1).performClick();
        assertTrue(alertMessage().contains("is the current active garage"));
        answer(AlertDialog.BUTTON_NEUTRAL);
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(MainView.class.getName(), next.getComponent().getClassName());
        assertEquals("true", next.getStringExtra("shouldTriggerClickString"));
    }

    @Test
    public void renamingFollowsTheNameRules() {
        Receiver first = storeTwoGarages(NO_KEY);
        MyGaragesView view = launch(MyGaragesView.class);
        // "A name of 21 letters." has exactly 21 characters and is refused as too long.
        rename(view, 0, "A name of 21 letters.");
        assertEquals("Name Too Long", alertTitle());

        // Two spaces on row 0 are not refused, and the garage is stored as No Name.
        rename(view, 0, "  ");
        assertEquals("No Name", db.getReceiverById(first.get_id()).getGarageName());
        // On row 1 an empty entry is refused, and so is No Name, because row 0 now holds it. Row 1
        // keeps the name Garage 2.
        rename(view, 1, "");
        assertEquals("Name is Empty", alertTitle());
        rename(view, 1, "No Name");
        assertEquals("Name Exists", alertTitle());
        assertEquals("Garage 2", db.getReceivers().get(1).getGarageName());

        // Surrounding spaces are trimmed, and the new name reaches the database, the active
        // receiver in preferences and the row.
        rename(view, 0, " Home ");
        assertEquals("Home", db.getReceiverById(first.get_id()).getGarageName());
        assertEquals("Home", preferences.getActiveReceiver().getGarageName());
        assertEquals("Home", name(view, 0).getText().toString());
    }

    @Test
    public void deletingRemovesTheGarageAndMovesTheActiveOne() {
        // Only the second garage has a private key, and only the first deletion's message mentions
        // unpairing.
        Receiver first = storeTwoGarages("1122334455667708");
        MyGaragesView view = launch(MyGaragesView.class);
        row(view, 0, R.id.mgDelButton).performClick();
        assertEquals("Confirm", alertTitle());
        answer(AlertDialog.BUTTON_POSITIVE);

        // Deleting the active garage makes the remaining one active.
        assertNull(db.getReceiverById(first.get_id()));
        assertEquals("Garage 2", preferences.getActiveReceiver().getGarageName());
        assertEquals("Receiver Deleted", alertTitle());
        assertTrue(alertMessage().contains("Unpair"));

        // Garage 2 is now in row 0. Once it is deleted, nothing is stored, the active receiver is
        // null and row 0 shows the placeholder.
        row(view, 0, R.id.mgDelButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Garage 2 is deleted.", alertMessage());
        assertTrue(db.getReceivers().isEmpty());
        assertNull(preferences.getActiveReceiver());
        assertFalse(name(view, 0).getText().toString().startsWith("Garage"));
    }

    @Test
    public void aPhoneWithoutBluetoothIsToldSoAndMayStillScanAndLeave() {
        // Bluetooth support and the LE feature are both switched off before the activity is built,
        // so it starts with the toast about missing support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ActivityController<MyGaragesView> controller = Robolectric.buildActivity(MyGaragesView.class).setup();
        idle(0);
        assertEquals("No Bluetooth LE Support on this device.", ShadowToast.getTextOfLatestToast());

        // Scanning and then pausing and stopping must still run without an exception, which is all
        // this part asserts.
        controller.get().findViewById(R.id.mgScanButton).performClick();
        idle(3000);
        controller.pause().stop();
    }

    @Test
    public void scrolledRowsShowTheirOwnGarage() {
        storeTwoGarages(NO_KEY);
        // A third garage gives four rows including the trailing one. Each laid-out row's tag must
        // equal the adapter item at its position.
        storeGarage("GM9012C", "00:11:22:33:44:77", "01", NO_KEY);
        MyGaragesView view = launch(MyGaragesView.class);
        for (int position = 0; position < 4; position++) {
            TextView shown = (TextView) shownRow(view.getListView(), position).findViewById(R.id.mgGarageNameTextView);
            assertEquals(view.getListAdapter().getItem(position), shown.getTag());
        }
    }
}
