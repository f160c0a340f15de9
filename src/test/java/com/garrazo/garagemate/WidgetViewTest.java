package com.garrazo.garagemate;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.GMBluetoothGatt;
import com.garrazo.garagemate.entity.Receiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.ReceiverStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetViewTest extends GarageTestBase {

    @Before
    public void bluetoothOn() {
        GMBluetoothGatt.manager = null; // as in a fresh process
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The widget as the home screen draws it once the app refreshed it from the stored garages. */
    private View widget() {
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_view);
        // The app fills the views from every stored receiver; this call also registers the slot
        // broadcasts that send looks up.
        Common.refreshWidgetGarages(app, views, db.getReceivers());
        // Applying the views gives real widgets, so slot texts and visibilities can be read.
        return views.apply(app, new FrameLayout(app));
    }

    private String slot(View widget, int textId) {
        return ((TextView) widget.findViewById(textId)).getText().toString();
    }

    /** A tap on slot n after a refresh from the stored garages. */
    private void tap(int slot) throws PendingIntent.CanceledException {
        widget();
        send(slot);
    }

    /** The home screen sends the broadcast the app put on slot n at its last refresh. */
    private void send(int slot) throws PendingIntent.CanceledException {
        // FLAG_NO_CREATE returns an existing PendingIntent only when one matches request code slot
        // - 1 and the same component and action; otherwise it returns null and send fails. Slot 1,
        // for example, looks up request code 0 with action GARAGE_1.
        PendingIntent.getBroadcast(app, slot - 1, new Intent(app, WidgetView.class).setAction("GARAGE_" + slot),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send();
        idle(0);
    }

    private byte[] lastRecord(ReceiverStandIn receiver) {
        return receiver.records.get(receiver.records.size() - 1);
    }

    @Test
    public void aTapOpensANativelyPairedGarageOverBle() throws Exception {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        storeGarage("GM5678B", "00:11:22:33:44:66", "A2", "1122334455667708");
        View widget = widget();
        assertEquals("Garage 1", slot(widget, R.id.garage1TextView));
        assertEquals("Garage 2", slot(widget, R.id.garage2TextView));
        // With two garages stored, the third slot is hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.garage3LinearLayout).getVisibility());

        tap(1);
        idle(5000);
        assertTrue(receiver.doorOpen);
        // Event 6 is a tap by a non-guest, logged under the phone's native user index.
        assertEquals(6, lastRecord(receiver)[2]);
        assertEquals(receiver.phoneUser, lastRecord(receiver)[3]);
        idle(8000);
        // After the wait no toast has appeared, so success is silent.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOpensAnInAppPairedGarageOverFF83() throws Exception {
        ReceiverStandIn receiver = standIn();
        receiver.users.put(3, new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x08});
        storeGarage(NAME, ADDRESS, "A3", "1122334455667708");
        tap(1);
        idle(5000);

        assertTrue(receiver.doorOpen);
        assertEquals(6, lastRecord(receiver)[2]);
        // An in-app user is logged as 0xA0 | index, so 0xA3 for user 3. The cast is needed because
        // record bytes are signed.
        assertEquals((byte) 0xA3, lastRecord(receiver)[3]);
        // The door command used does not add the user to the guests.
        assertTrue(receiver.guests.isEmpty());
    }

    @Test
    public void eachRefusalShowsItsToast() throws Exception {
        // With no garage, the slot reads "No Garage" and a tap is refused with a toast.
        assertEquals("No Garage", slot(widget(), R.id.garage1TextView));
        tap(1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have not yet paired"));

        ReceiverStandIn receiver = bondedStandIn();
        Receiver garage = storeGarage(NAME, ADDRESS, "01", NO_KEY);
        preferences.putBoolean("SP_IS_GUEST_PERMISSION", true);
        tap(1);
        assertEquals("As guest you can not use this widget. Sorry.", ShadowToast.getTextOfLatestToast());

        preferences.putBoolean("SP_IS_GUEST_PERMISSION", false);
        // A widget instance is created before the password is saved through row 0 of the security
        // screen. The slot is then sent without a fresh widget() call, so the broadcast registered
        // at the earlier tap is what fires.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetView.class, R.layout.widget_view);
        ListView securityList = launch(SecurityView.class).getListView();
        securityList.performItemClick(null, 0, 0);
        ((EditText) shadowOf(alert()).getView()).setText("secret");
        answer(AlertDialog.BUTTON_POSITIVE);
        send(1);
        assertEquals("Widget does not yet support password protected garages.", ShadowToast.getTextOfLatestToast());

        // The password is cleared so that the next refusal comes only from Bluetooth being off.
        db.updateReceiverPassword(garage.get_id(), "");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap(1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your Bluetooth if OFF."));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        receiver.inRange = false;
        tap(1);
        idle(8000);
        assertEquals("Failed to connect. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(receiver.doorOpen);
    }
}
