/*
 * Checks the setup menu that the main screen's menu button opens. Each row either starts its own
 * screen or, for a guest, shows a dialog instead. The tests read started activities from the
 * shadow one at a time, and they also check how the screen's back press and the action bar buttons
 * lead back to the setup menu or out to the main screen.
 */
package com.garrazo.garagemate;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetupViewTest extends GarageTestBase {

    private void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle(0);
    }

    private String started(Activity from) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next start after the previous check.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theMenuButtonOpensTheSixItemsInOrder() {
        MainView mainView = launch(MainView.class);
        mainView.findViewById(R.id.mvMainMenuButton).performClick();
        SetupView setup = (SetupView) follow(mainView);
        ListView list = setup.getListView();

        // Position i of items must start screens[i], and each tap's intent is consumed before the
        // next row is tapped.
        String[] items = {"My Garages", "Guest Permissions", "App Settings", "View Activity Log", "Security", "About"};
        Class<?>[] screens = {MyGaragesView.class, GuestPermissionsView.class, AppSettingsView.class,
                ActivityLogView.class, SecurityView.class, AboutView.class};
        assertEquals(items.length, list.getAdapter().getCount());
        for (int i = 0; i < items.length; i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.svMenuTextView);
            assertEquals(items[i], row.getText().toString());
            tap(list, i);
            assertEquals(screens[i].getName(), started(setup));
        }

        setup.onBackPressed();
        assertEquals(MainView.class.getName(), started(setup));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aGuestIsRestrictedAndMaySetOnlyAPassword() {
        // With the guest flag set and no garage stored, the Security row answers "No Garage".
        preferences.putBoolean("SP_IS_GUEST_PERMISSION", true);
        tap(launch(SetupView.class).getListView(), 4);
        assertEquals("No Garage", alertTitle());

        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        SetupView setup = launch(SetupView.class);
        ListView list = setup.getListView();
        // Rows 2 and 3, App Settings and View Activity Log, are blocked for a guest, and no screen
        // starts.
        for (int position : new int[]{2, 3}) {
            tap(list, position);
            assertEquals("Restricted Guest", alertTitle());
            assertNull(shadowOf(setup).getNextStartedActivity());
            answer(AlertDialog.BUTTON_NEGATIVE);
        }
        // For a guest the Security row does not open the security screen; it asks straight away
        // for a password for the active garage.
        tap(list, 4);
        assertEquals("Set Password", alertTitle());
        assertTrue(alertMessage().contains("Garage 1"));
        assertNull(shadowOf(setup).getNextStartedActivity());

        ((EditText) shadowOf(alert()).getView()).setText("secret ");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The trailing blank is dropped before the password is stored.
        assertEquals("secret", preferences.getActiveReceiver().getPassword());
        tap(list, 4);
        assertEquals("Reset Password", alertTitle());
    }

    @Test
    public void aSubScreenActionBarShowsItsTitleAndLeadsBackOrOut() {
        SetupView setup = launch(SetupView.class);
        // Row 5 is About.
        tap(setup.getListView(), 5);
        Activity about = follow(setup);
        assertEquals("About", ((TextView) about.findViewById(R.id.abTitleTextView)).getText().toString());

        about.findViewById(R.id.abBackButton).performClick();
        // The back button starts the setup menu. Because started consumed that intent, the next
        // check sees only the exit button's start of the main screen.
        assertEquals(SetupView.class.getName(), started(about));
        about.findViewById(R.id.abExitButton).performClick();
        assertEquals(MainView.class.getName(), started(about));
        assertTrue(about.isFinishing());
    }
}
