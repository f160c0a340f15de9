/*
 * Checks guest conversion from the setup list: position 1 opens GuestPermissionsView, and its
 * button asks for confirmation first. Only a positive answer sets SP_IS_GUEST_PERMISSION, relabels
 * the button and shows a success alert.
 */
package com.garrazo.garagemate;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GuestPermissionsViewTest extends GarageTestBase {

    private static final String CONVERTED = "Converted to Guest";

    @Test
    public void convertingToGuestIsConfirmedStoredAndShown() {
        SetupView setup = launch(SetupView.class);
        ListView list = setup.getListView();
        // Position 1 is the row whose click starts GuestPermissionsView, as the cast on the next
        // line requires.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        GuestPermissionsView view = (GuestPermissionsView) follow(setup);
        Button button = view.findViewById(R.id.gvConvertToGuestButton);
        assertNotEquals(CONVERTED, button.getText().toString());

        button.performClick();
        assertEquals("Convert To Guest", alertTitle());
        // The negative answer leaves both the stored flag and the button label as they were.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(preferences.getBoolean("SP_IS_GUEST_PERMISSION", false));
        assertNotEquals(CONVERTED, button.getText().toString());

        button.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences.getBoolean("SP_IS_GUEST_PERMISSION", false));
        assertEquals(CONVERTED, button.getText().toString());
        assertEquals("Success", alertTitle());

        // Once converted, another click opens no new dialog, because the latest alert is still the
        // same success instance.
        AlertDialog success = alert();
        button.performClick();
        assertSame(success, alert());
        // A fresh instance also shows the converted label, so the label comes from the stored flag
        // and not from the earlier click.
        Button reopened = launch(GuestPermissionsView.class).findViewById(R.id.gvConvertToGuestButton);
        assertEquals(CONVERTED, reopened.getText().toString());
    }
}
