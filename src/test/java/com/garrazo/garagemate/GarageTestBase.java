package com.garrazo.garagemate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.GMBluetoothGatt;
import com.garrazo.garagemate.entity.Receiver;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import dalvik.system.CloseGuard;

import standin.ReceiverStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the app's tests: a phone with Bluetooth LE whose user granted the app's
 * permissions, the app's static state as at a fresh launch, and helpers to read and answer alerts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GarageTestBase {

    protected static final String NAME = "GM1234A";
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected static final String NO_KEY = "0000000000000000";

    protected Application app;
    protected DBTools db;
    protected GMSharedPreferences preferences;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        CloseGuard.setEnabled(false); // the app keeps its database helpers open, as on a phone
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Common.isErasedAllAppData = false;
        Common.shouldTriggerAutoclickIfEnabled = true;
        Common.shouldExitAfterAutoClick = false;
        MainView.isFadeOutRunning = false;
        MainView.isShowingInfoPopup = false;
        MainView.setMessageFromFinishingActivity(0);
        MyGaragesView.setMessageFromFinishingActivity(0);
        SecurityView.setMessageFromFinishingActivity(0);
        GMBluetoothGatt.mBluetoothGatt = null;
        GMBluetoothGatt.initLeScanCallback();
        db = new DBTools(app);
        db.updateSchema();
        preferences = new GMSharedPreferences(app);
        preferences.putBoolean("SP_IS_FIRST_TIME_STARTING", false);
    }

    protected ReceiverStandIn standIn() {
        return new ReceiverStandIn(NAME, ADDRESS);
    }

    /** The stand-in paired natively, as in Android's Bluetooth settings. */
    protected ReceiverStandIn bondedStandIn() {
        ReceiverStandIn receiver = standIn();
        receiver.readyToPair = true;
        receiver.pairNatively(Common.computePairingPin(1234, false));
        receiver.readyToPair = false;
        return receiver;
    }

    /** Stores the receiver as the app does after pairing and makes it the active garage. */
    protected Receiver storeGarage(String name, String address, String userId, String privateKey) {
        Receiver receiver = new Receiver();
        receiver.setReceiverId("1f00");
        receiver.setName(name);
        receiver.setGarageName("Garage " + db.maxValue());
        receiver.setAddress(address);
        receiver.setUserId(userId);
        receiver.setVersion("Unknown");
        receiver.setSequence(String.valueOf(db.maxValue()));
        receiver.setPrivateKey(privateKey);
        db.insertReceiver(receiver);
        Receiver stored = db.getReceiverById(String.valueOf(db.getIdentity()));
        preferences.setActiveReceiver(stored);
        return stored;
    }

    protected <T extends Activity> T launch(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        idle(0);
        return activity;
    }

    /** Starts the activity the given one started last, as Android would. */
    protected Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle(0);
            return next;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The list in a window 60 px high, a little more than one row, scrolled a window at a time
     * towards the row, so the rows that leave are recycled for those that come, as on a phone.
     */
    protected View shownRow(ListView list, int position) {
        int width = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY);
        list.measure(width, height);
        list.layout(0, 0, 480, 60);
        for (int step = 0; step < position && list.getFirstVisiblePosition() < position; step++) {
            list.scrollListBy(60);
            list.measure(width, height);
            list.layout(0, 0, 480, 60);
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String alertTitle() {
        return String.valueOf(shadowOf(alert()).getTitle());
    }

    protected String alertMessage() {
        return String.valueOf(shadowOf(alert()).getMessage());
    }

    /** Taps a button (AlertDialog.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL) of the latest alert. */
    protected void answer(int button) {
        alert().getButton(button).performClick();
        idle(0);
    }
}
