/*
 * Tests the pairing dialogs, which are started with MSG_CALLER_NAME and MSG_CALLER_PURPOSE extras:
 * the infographic with its frame animation, the native pairing dialog and the location permission
 * dialog. The extras decide where each dialog leads. Caller 0 continues to the native dialog,
 * caller 40 with purpose 41 heads for in-app pairing, and a permission result for caller 38, 40 or
 * 44 leads somewhere different for each. Results are read from the next started intent, from
 * whether the dialog is finishing, and from the alerts and scans that follow.
 */
package com.garrazo.garagemate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.garrazo.garagemate.commonclass.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import standin.ReceiverStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PairingDialogsTest extends GarageTestBase {

    /**
     * The only permission the location dialog requests, with request code 63.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * The frame views the helper checks, of which exactly one should be visible at a time.
     */
    private static final int[] FRAMES = {R.id.animPairingFrame0, R.id.animPairingFrame1, R.id.animPairingFrame2, R.id.animPairingFrame3,
            R.id.animPairingFrame4, R.id.animPairingFrame5, R.id.animPairingFrame6, R.id.animPairingFrame8, R.id.animPairingFrame9};

    /**
     * Builds the dialog with both extras and runs it through setup. The idle(0) then runs whatever
     * was posted on start before the test looks.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> dialog, int caller, int purpose) {
        Intent intent = new Intent(app, dialog).putExtra("MSG_CALLER_NAME", caller).putExtra("MSG_CALLER_PURPOSE", purpose);
        ActivityController<T> controller = Robolectric.buildActivity(dialog, intent).setup();
        idle(0);
        return controller;
    }

    private Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    private String foundAlert() {
        return "Receiver: " + NAME + " PIN: " + Common.computePairingPin(1234, false);
    }

    /**
     * Checks that each listed frame is visible exactly when it is the expected one.
     */
    private void assertOnlyFrame(Activity dialog, int shown) {
        for (int frame : FRAMES) {
            assertEquals(frame == shown, dialog.findViewById(frame).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void theInfographicPlaysItsFramesAndCancelCloses() {
        ActivityController<PairingInfographicDialog> controller = start(PairingInfographicDialog.class, 0, 0);
        PairingInfographicDialog dialog = controller.get();
        // The animation starts on frame 0, moves to frame 1 after 1500 ms and to frame 2 after
        // another 1000 ms.
        assertOnlyFrame(dialog, R.id.animPairingFrame0);
        idle(1500);
        assertOnlyFrame(dialog, R.id.animPairingFrame1);
        idle(1000);
        assertOnlyFrame(dialog, R.id.animPairingFrame2);

        // Cancel finishes the dialog without starting anything. After destroy, a further second
        // still shows frame 2, so destroying stops the animation.
        dialog.findViewById(R.id.pivCancelButton).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(started(dialog));
        controller.pause().stop().destroy();
        idle(1000);
        assertOnlyFrame(dialog, R.id.animPairingFrame2);
    }

    @Test
    public void theInfographicStopsOnItsFirstFrameAfterFourPasses() {
        PairingInfographicDialog dialog = start(PairingInfographicDialog.class, 0, 0).get();
        // After a long run the animation rests on frame 0. Robolectric reports Duration.ZERO when
        // no task is queued, so nothing is left scheduled.
        idle(60000);
        assertOnlyFrame(dialog, R.id.animPairingFrame0);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void continueLeadsToNativePairingOrToTheInAppScan() {
        PairingInfographicDialog dialog = start(PairingInfographicDialog.class, 0, 0).get();
        // Started with caller 0, Continue closes the infographic and opens the native pairing
        // dialog.
        dialog.findViewById(R.id.pivContinueButton).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(PairingNativeWoLocationDialog.class.getName(), started(dialog).getComponent().getClassName());

        ReceiverStandIn receiver = standIn();
        receiver.readyToPair = true;
        // With caller 40, purpose 41 and enhanced compatibility, Continue only closes. A
        // MyGaragesView launched afterwards finds the ready receiver from an advertisement alone,
        // without its scan button being pressed.
        preferences.putBoolean("SP_ENABLE_ENHANCED_ANDROID_COMPATIBILITY", true);
        dialog = start(PairingInfographicDialog.class, 40, 41).get();
        dialog.findViewById(R.id.pivContinueButton).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(started(dialog));

        launch(MyGaragesView.class);
        receiver.advertise();
        idle(3000);
        assertEquals(foundAlert(), alertTitle());
    }

    @Test
    public void theNativeDialogOpensBluetoothSettingsAndClosesOnceAReceiverWasAdded() {
        ActivityController<PairingNativeWoLocationDialog> controller = start(PairingNativeWoLocationDialog.class, 0, 0);
        PairingNativeWoLocationDialog dialog = controller.get();
        dialog.findViewById(R.id.pnwolvContinueToBluetoothSettingsButton).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started(dialog).getAction());

        // Coming back to the dialog does not close it while no garage is stored. Once a garage
        // exists, the next resume finishes it.
        controller.pause().stop().restart().start().resume();
        assertFalse(dialog.isFinishing());
        storeGarage(NAME, ADDRESS, "Pending", NO_KEY);
        controller.pause().stop().restart().start().resume();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void theNativeDialogOffersInAppPairingThroughTheLocationDialog() {
        PairingNativeWoLocationDialog dialog = start(PairingNativeWoLocationDialog.class, 0, 0).get();
        View nonNative = dialog.findViewById(R.id.pnwolvContinueToNonNativePairingButton);
        assertEquals(View.VISIBLE, nonNative.getVisibility());
        nonNative.performClick();

        Intent next = started(dialog);
        assertEquals(PairingRequestLocationDialog.class.getName(), next.getComponent().getClassName());
        // The location dialog gets caller 40 and purpose 41, the pair that also leads to the
        // in-app scan from the infographic.
        assertEquals(40, next.getIntExtra("MSG_CALLER_NAME", 0));
        assertEquals(41, next.getIntExtra("MSG_CALLER_PURPOSE", 0));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void theLocationDialogAsksOnlyWhenNotGrantedAndAGrantStartsTheMainScreenScan() {
        PairingRequestLocationDialog dialog = start(PairingRequestLocationDialog.class, 38, 38).get();
        // The permission is granted at this point, so the click requests nothing and the dialog
        // closes.
        dialog.findViewById(R.id.pnlRequestPermissionButton).performClick();
        assertNull(shadowOf(dialog).getLastRequestedPermission());
        assertTrue(dialog.isFinishing());

        // Once the permission is denied, the click requests fine location with code 63, and the
        // dialog stays open for the answer.
        shadowOf(app).denyPermissions(FINE);
        ReceiverStandIn receiver = standIn();
        receiver.readyToPair = true;
        dialog = start(PairingRequestLocationDialog.class, 38, 38).get();
        dialog.findViewById(R.id.pnlRequestPermissionButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
        assertEquals(63, request.requestCode);
        assertArrayEquals(FINE, request.requestedPermissions);
        assertFalse(dialog.isFinishing());

        shadowOf(app).grantPermissions(FINE);
        // The test delivers the result itself. A grant for caller 38 closes the dialog, and a
        // MainView launched afterwards finds the ready receiver from an advertisement.
        dialog.onRequestPermissionsResult(63, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(dialog.isFinishing());
        launch(MainView.class);
        receiver.advertise();
        idle(3000);
        assertEquals(foundAlert(), alertTitle());
    }

    @Test
    public void aGrantForInAppPairingOrSecurityIsHandedBack() {
        PairingRequestLocationDialog dialog = start(PairingRequestLocationDialog.class, 40, 41).get();
        // A grant for caller 40 and purpose 41 turns on enhanced compatibility and reopens the
        // infographic with caller 40.
        dialog.onRequestPermissionsResult(63, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(preferences.getBoolean("SP_ENABLE_ENHANCED_ANDROID_COMPATIBILITY", false));
        Intent next = started(dialog);
        assertEquals(PairingInfographicDialog.class.getName(), next.getComponent().getClassName());
        assertEquals(40, next.getIntExtra("MSG_CALLER_NAME", 0));
        assertTrue(dialog.isFinishing());

        // For caller 44 a garage is stored first. After the grant, a launched SecurityView appears
        // among the adapter's LE scan callbacks.
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        dialog = start(PairingRequestLocationDialog.class, 44, 0).get();
        dialog.onRequestPermissionsResult(63, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(dialog.isFinishing());
        SecurityView security = launch(SecurityView.class);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(security));
    }

    @Test
    public void aDenialShowsItsAlertAndOkCloses() {
        // Each caller's denial alert has its own message, and the dialog stays open until the
        // negative answer closes it.
        for (int caller : new int[]{40, 38}) {
            PairingRequestLocationDialog dialog = start(PairingRequestLocationDialog.class, caller, caller == 40 ? 41 : 38).get();
            dialog.onRequestPermissionsResult(63, FINE, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals("Location Permission Denied", alertTitle());
            assertTrue(alertMessage().startsWith(caller == 40 ? "In-App pairing" : "Without the location permission"));
            assertFalse(dialog.isFinishing());
            answer(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(dialog.isFinishing());
        }
    }
}
