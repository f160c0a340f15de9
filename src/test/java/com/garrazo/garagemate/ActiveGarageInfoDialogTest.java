package com.garrazo.garagemate;

import android.widget.TextView;

import com.garrazo.garagemate.commonclass.Common;

import org.junit.Test;

import standin.ReceiverStandIn;

import static org.junit.Assert.assertEquals;

public class ActiveGarageInfoDialogTest extends GarageTestBase {

    /** Taps the active-garage line of the main screen and opens the dialog it starts. */
    private ActiveGarageInfoDialog open() {
        MainView mainView = launch(MainView.class);
        mainView.findViewById(R.id.mvActiveGarageTextView).performClick();
        idle(0);
        return (ActiveGarageInfoDialog) follow(mainView);
    }

    private String text(ActiveGarageInfoDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The status the dialog shows after a scan in which the receiver advertised (when in range). */
    private String statusAfterScan(ReceiverStandIn receiver) {
        ActiveGarageInfoDialog dialog = open();
        receiver.advertise();
        idle(2000);
        // Joined with a slash so one assert checks status and user count together; the
        // out-of-range case splits it and keeps only the status.
        return text(dialog, R.id.infoReceiverStatusTextView) + "/" + text(dialog, R.id.infoTotalUsersTextView);
    }

    @Test
    public void theActiveGarageLineOpensItsDetailsAndStatus() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        preferences.putBoolean("SP_OPEN_WHEN_APP_STARTS", true);
        Common.shouldTriggerAutoclickIfEnabled = false; // back on the main screen: no auto-click now
        ActiveGarageInfoDialog dialog = open();

        assertEquals("Garage 1", text(dialog, R.id.infoGarageNameTextView));
        assertEquals(NAME, text(dialog, R.id.infoReceiverIdTextView));
        assertEquals("01", text(dialog, R.id.infoUserIdTextView));
        assertEquals("Unknown", text(dialog, R.id.infoFwVersionTextView));
        assertEquals("Yes", text(dialog, R.id.infoAutoClickTextView));

        receiver.advertise();
        idle(2000);
        assertEquals("Ready", text(dialog, R.id.infoReceiverStatusTextView));
        assertEquals("1", text(dialog, R.id.infoTotalUsersTextView));
    }

    @Test
    public void theStatusFollowsTheAdvertisement() {
        ReceiverStandIn receiver = standIn();
        storeGarage(NAME, ADDRESS, "A1", "1122334455667708");
        // The open-on-start preference is not set in this test, so the dialog shows No.
        assertEquals("No", text(open(), R.id.infoAutoClickTextView));

        receiver.readyToPair = true;
        assertEquals("Ready to pair/0", statusAfterScan(receiver));

        receiver.readyToPair = false;
        receiver.vacationMode = true;
        // Two entries in users, one with a null value, and the dialog counts 2.
        receiver.users.put(1, new byte[8]);
        receiver.users.put(2, null);
        assertEquals("Vacation mode/2", statusAfterScan(receiver));

        receiver.inRange = false;
        assertEquals("?? Try again", statusAfterScan(receiver).split("/")[0]);
    }
}
