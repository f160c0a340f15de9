/*
 * Checks the erase button of the about screen: cancelling keeps the stored garage, and confirming
 * removes receivers, their log records, the active receiver and stored settings, then leads to a
 * success alert.
 */
package com.garrazo.garagemate;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.entity.ActivityLog;
import com.garrazo.garagemate.entity.Receiver;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AboutViewTest extends GarageTestBase {

    @Test
    public void eraseRemovesGaragesAndSettingsAndReturnsToTheMainScreen() {
        Receiver garage = storeGarage(NAME, ADDRESS, "01", NO_KEY);
        db.insertActivityLogRecord(new ActivityLog(0, 1, 6, 1, 100000L, garage.get_id()));
        preferences.putBoolean("SP_ENABLE_FAST_CONNECT_MODE", true);
        SetupView setup = launch(SetupView.class);
        ListView list = setup.getListView();
        // Clicks the setup list's sixth row, which starts AboutView for follow to return.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        AboutView about = (AboutView) follow(setup);

        about.findViewById(R.id.avEraseButton).performClick();
        assertEquals("Erase All App Data", alertTitle());
        answer(AlertDialog.BUTTON_NEGATIVE);
        // The negative answer leaves the stored garage in place.
        assertEquals(1, db.getReceivers().size());

        about.findViewById(R.id.avEraseButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // A new helper shows the rows are gone from the file itself, not only from the helper the
        // test holds.
        DBTools reopened = new DBTools(app);
        assertTrue(reopened.getReceivers().isEmpty());
        assertTrue(reopened.getActivityLogsByReceiverId(garage.get_id()).isEmpty());
        assertNull(preferences.getActiveReceiver());
        // Checks the key is absent, not just false, so the default preferences were cleared.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("SP_ENABLE_FAST_CONNECT_MODE"));

        follow(about);
        assertEquals("Success", alertTitle());
        assertTrue(alertMessage().startsWith("All data for this App has been erased."));
    }
}
