/*
 * Exercises the app settings screen, reached as the third item of the setup list. Its list has
 * five rows, each with a switch backed by a boolean preference. Pressing a switch may show an
 * alert whose answer decides what is stored. The three communication-mode rows are visible only
 * while communication settings are shown. Tests set preferences before open when the screen must
 * read them at start, and read them back after each press.
 */
package com.garrazo.garagemate;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppSettingsViewTest extends GarageTestBase {

    private static final String OPEN = "SP_OPEN_WHEN_APP_STARTS";
    private static final String SHOW = "SP_SHOW_COMMUNICATION_SETTINGS";
    /**
     * Parallel arrays: entry i of MODES, MODE_SWITCHES and MODE_ROWS belong to the same mode.
     */
    private static final String[] MODES = {"SP_ENABLE_FAST_CONNECT_MODE", "SP_ENABLE_ALTERNATE_PAIRING_MODE", "SP_ENABLE_ENHANCED_ANDROID_COMPATIBILITY"};
    private static final int[] MODE_SWITCHES = {R.id.asvFastConnectModeSwitch, R.id.asvAlternatePairingModeSwitch, R.id.asvEnhancedAndroidCompatibilitySwitch};
    private static final int[] MODE_ROWS = {R.id.asvFastConnectModeTableRow, R.id.asvAlternatePairingModeTableRow, R.id.asvEnhancedAndroidCompatibilityTableRow};

    private AppSettingsView view;

    private void open() {
        SetupView setup = launch(SetupView.class);
        ListView list = setup.getListView();
        // Clicks position 2 with a freshly built row view; follow then starts the activity that
        // the setup screen launched.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        view = (AppSettingsView) follow(setup);
    }

    private Switch switchOf(int id) {
        return view.findViewById(id);
    }

    /** A finger on the switch: pressed while the click runs, released after. */
    private void press(int id) {
        Switch button = switchOf(id);
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
        // Runs posted work so that any alert the press opens is the latest one when the test reads
        // it.
        idle(0);
    }

    private void assertModeRows(int visibility) {
        for (int row : MODE_ROWS) {
            assertEquals(visibility, view.findViewById(row).getVisibility());
        }
    }

    @Test
    public void theFiveRowsShowTheStoredValues() {
        // Set before open so the screen reads these values while building its rows.
        preferences.putBoolean(OPEN, true);
        preferences.putBoolean(SHOW, true);
        preferences.putBoolean(MODES[0], true);
        preferences.putBoolean(MODES[2], true);
        open();

        assertEquals(5, view.getListView().getCount());
        assertTrue(switchOf(R.id.asvOpenAppStartsSwitch).isChecked());
        assertTrue(switchOf(R.id.asvShowCommunicationSettingsSwitch).isChecked());
        assertTrue(switchOf(MODE_SWITCHES[0]).isChecked());
        assertFalse(switchOf(MODE_SWITCHES[1]).isChecked());
        assertTrue(switchOf(MODE_SWITCHES[2]).isChecked());
        // The mode rows show because the show-communication preference is already true.
        assertModeRows(View.VISIBLE);
    }

    @Test
    public void openWhenTheAppStartsNeedsAnActiveGarageAndAConfirmation() {
        open();
        press(R.id.asvOpenAppStartsSwitch);
        assertEquals("Cannot Enable Feature", alertTitle());
        // Refusal leaves the switch off and stores nothing.
        assertFalse(switchOf(R.id.asvOpenAppStartsSwitch).isChecked());
        assertFalse(preferences.getBoolean(OPEN, false));
        answer(AlertDialog.BUTTON_NEGATIVE);

        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        press(R.id.asvOpenAppStartsSwitch);
        assertEquals("Enabled Auto-click", alertTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences.getBoolean(OPEN, false));

        press(R.id.asvOpenAppStartsSwitch);
        assertEquals("Disable Auto-click", alertTitle());
        // Turning the setting off needs no answer: the preference is already false while the alert
        // is up.
        assertFalse(preferences.getBoolean(OPEN, true));
    }

    @Test
    public void showingCommunicationSettingsAsksAndHidingThemRestoresTheDefaults() {
        open();
        // Mode rows start INVISIBLE, not GONE.
        assertModeRows(View.INVISIBLE);
        press(R.id.asvShowCommunicationSettingsSwitch);
        assertEquals("Modify Comm Settings", alertTitle());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(switchOf(R.id.asvShowCommunicationSettingsSwitch).isChecked());
        assertFalse(preferences.getBoolean(SHOW, true));

        press(R.id.asvShowCommunicationSettingsSwitch);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences.getBoolean(SHOW, false));
        assertModeRows(View.VISIBLE);

        for (String mode : MODES) {
            preferences.putBoolean(mode, true);
        }
        // Turning this setting off also resets all three modes to false and hides their rows, even
        // though each mode was stored as true.
        press(R.id.asvShowCommunicationSettingsSwitch);
        assertEquals("Communication Settings", alertTitle());
        assertFalse(preferences.getBoolean(SHOW, true));
        for (String mode : MODES) {
            assertFalse(preferences.getBoolean(mode, true));
        }
        assertModeRows(View.INVISIBLE);
    }

    @Test
    public void eachCommunicationModeIsStoredOnlyWhenConfirmed() {
        preferences.putBoolean(SHOW, true);
        open();
        String[] titles = {"Fast Connect Mode", "Warning: Alternate Pairing", "Enhanced Pairing"};
        for (int i = 0; i < MODES.length; i++) {
            press(MODE_SWITCHES[i]);
            assertEquals(titles[i], alertTitle());
            answer(AlertDialog.BUTTON_POSITIVE);
            assertTrue(preferences.getBoolean(MODES[i], false));

            press(MODE_SWITCHES[i]);
            // Turning a mode off opens no alert, so the latest alert is still the one already
            // answered.
            assertFalse(alert().isShowing());
            assertFalse(preferences.getBoolean(MODES[i], true));

            press(MODE_SWITCHES[i]);
            // Declining keeps the preference false and puts the switch back off.
            answer(AlertDialog.BUTTON_NEGATIVE);
            assertFalse(preferences.getBoolean(MODES[i], true));
            assertFalse(switchOf(MODE_SWITCHES[i]).isChecked());
        }
    }

    @Test
    public void scrolledRowsKeepTheirOwnSwitch() {
        open();
        int[] switches = {R.id.asvOpenAppStartsSwitch, R.id.asvShowCommunicationSettingsSwitch, MODE_SWITCHES[0], MODE_SWITCHES[1], MODE_SWITCHES[2]};
        for (int position = 0; position < switches.length; position++) {
            // Rows are scrolled through a 60 px window so that recycled views get reused. Each
            // position must still hold its own switch, not one left over from a row that scrolled
            // away.
            View row = shownRow(view.getListView(), position);
            assertNotNull(row.findViewById(switches[position]));
        }
    }
}
