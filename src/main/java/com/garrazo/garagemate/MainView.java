/*
 * Runs the main screen of a Bluetooth LE garage opener, where one button tap connects to the
 * stored active receiver and sends it an open command. A tap goes through an optional password
 * check to openGarage, which runs a short scan filtered on the open service, then connects over
 * GATT. The connection callbacks choose a path: user ID read (FF8A, then FFC0), FF83 challenge
 * with the stored key, a 2A58 read and write, or a plain 2A57 read or write. Work that touches the
 * screen goes to MainHandler as messages, and every path ends with a disconnect and a fade-out of
 * the button. The flags isOpenGarage, isReadOfUserId, isFadeOutRunning and isShowingInfoPopup are
 * shared by all of these steps and block new taps while a session is running.
 */
package com.garrazo.garagemate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.Constant;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.commonclass.GMBluetoothDevice;
import com.garrazo.garagemate.commonclass.GMBluetoothGatt;
import com.garrazo.garagemate.dialog.Alert;
import com.garrazo.garagemate.dialog.IAlert;
import com.garrazo.garagemate.entity.Receiver;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("ALL")
@SuppressLint({ "NewApi", "HandlerLeak", "DefaultLocale" })
public class MainView extends Activity {

    // Kept as a field so anonymous dialog listeners and runnables can pass the activity as a
    // Context without writing MainView.this.
    private Context context = this;

    private TextView mvUriLinkTextView;
    private ImageButton mvMainButton;
    private ImageButton mvMainMenuButton;
    private TextView activeGarageTextView;

    private DBTools db;
    private GMSharedPreferences mSharedPreferences;
    private Receiver activeReceiver;

    // Busy flags for the open and user ID sessions; isActive tells stopScan whether a finished
    // scan should look for the active receiver or for a new one to pair. In the declaration only
    // isReadOfUserId has an explicit initialiser, but Java sets all of them to false anyway.
    private boolean isOpenGarage, isActive, isReadOfUserId = false;
    // shouldUpdateReceiverVersion asks the success steps to store receiverVersion;
    // shouldAlertNotInRange is set by MSG_NOT_IN_RANGE_RECEIVER and read once by fadeOutRunnable,
    // which then clears it.
    private boolean shouldUpdateReceiverVersion, shouldAlertNotInRange = false;
    // Version found during the current session. The checks that read charAt(0) against '1'
    // overwrite it only while its first character is not '1', so the starting "Unknown" is
    // replaced once and later sessions keep the first value found.
    private String receiverVersion = "Unknown";
    private boolean hasDefaultPasscode;
    private boolean hasAlreadyEnteredPassword = false;
    private boolean isGuest;
    // Static so dialog activities started from here can see them; isShowingInfoPopup is set when
    // the info dialog opens and is cleared again in onStart.
    public static boolean isFadeOutRunning, isShowingInfoPopup = false;

    // A single handler for every UI message in the session; it holds the activity through a weak
    // reference.
    private final MainHandler mHandler = new MainHandler(this);

    // Text passed to the not-in-range and invalid-key alerts, then reset to "-1" after each one is
    // shown.
    private String errorString = "-1";
    private int intFromChar, ff83StateCounter,ff83ValueCounter = 0;
    private byte[] privateKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    // Set from the launching intent in onCreate and acted on once in onResume, which then clears
    // it.
    private boolean shouldTriggerClick;

    private boolean isAutomationIO;
    private boolean isSkippedPairing;
    // Set by the cancel button during the 1500 ms delay before the automatic click, and cleared
    // when MSG_AUTO_CLICK_WHEN_APP_STARTS uses it.
    private boolean isAutoClickCancelled;

    // Code left by a dialog activity as it finishes; onResume acts on 39, then resets it to 0 so
    // the scan starts only once.
    private static int messageFromFinishingActivity = 0;

    /**
     * Called by a dialog activity as it finishes; the message is acted on when this view resumes.
     */
    public static void setMessageFromFinishingActivity(int message) {
        messageFromFinishingActivity = message;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Updates the home-screen widget after rotation or other configuration changes.
        Common.refreshWidget(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate so the font-aware inflater is set up before setContentView
        // inflates the layout.
        FontUtils.loadLayoutInflaterForFont(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);

        // Order matters: init creates db and mSharedPreferences and finds the views, and all of
        // the later steps use those.
        init();
        checkFirstTimeStarting();
        showStartupNotification();
        checkErasedAllAppData();
        initActiveGarageInfo();
        initGarageMateUriLink();

        // Sets up the shared scan callback that startScan, openGarage and fadeOutRunnable pass to
        // the adapter.
        GMBluetoothGatt.initLeScanCallback();

        Intent intent = getIntent();
        shouldTriggerClick = false;
        String shouldTriggerClickString = intent.getStringExtra("shouldTriggerClickString");
        if (shouldTriggerClickString != null) {
            // The flag becomes true only for the exact text "true"; a missing or other value
            // leaves the click off.
            if ( shouldTriggerClickString.matches("true")) {
                shouldTriggerClick = true;
            }
        }
        // Writes "false" back into the held intent, so a later read of getIntent in this instance
        // does not repeat the automatic click.
        intent.putExtra("shouldTriggerClickString", "false");

        hasAlreadyEnteredPassword = false;

        activeGarageTextView = (TextView) findViewById(R.id.mvActiveGarageTextView);

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStart() {

        super.onStart();
        // Fills the shared manager and adapter in GMBluetoothGatt before checkBondedDevice reads
        // the adapter.
        checkBluetoothLE();
        checkBondedDevice();

        // Clears dialogs and overlays left over from an earlier session, so the screen starts idle
        // whenever it becomes visible.
        Common.dismissDialogPassCode();
        Common.hideBlocker();
        Common.hideActivityIndicator();

        // Resets the busy flags so the main button accepts taps again after the activity comes
        // back.
        isOpenGarage = false;
        isReadOfUserId = false;

        isFadeOutRunning = false;
        isShowingInfoPopup = false;
        shouldAlertNotInRange = false;

        // Puts the button back in its idle look: the off background with the on image fully
        // transparent. animateMainButtonAlpha later raises the image alpha to 255 to show the on
        // state.
        mvMainButton.setBackgroundResource(R.drawable.gm_button_off);
        mvMainButton.setImageResource(R.drawable.gm_button_on);
        mvMainButton.setImageAlpha(0);
        mvMainButton.setAlpha(1.0f);
    }

    @Override
    protected void onResume() {

        super.onResume();
        Common.refreshWidget(this);

        // Read on every resume because the guest setting can change while another screen is open;
        // the 2A57, 2A58 and FF83 paths all use it to pick the command byte.
        isGuest = mSharedPreferences.getBoolean("SP_IS_GUEST_PERMISSION", false);

        // Returns early on devices without BLE, which also skips the automatic click and the scan
        // requested by a dialog.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "No Bluetooth LE Support on this device.", Toast.LENGTH_SHORT).show();
            return;
        }

        hasAlreadyEnteredPassword = false;

        // An explicit click request from the intent wins over the automatic open setting, and both
        // flags are cleared below so neither fires twice.
        if (shouldTriggerClick) {
            mvMainButton.callOnClick();
        }
        else {
            if (Common.shouldTriggerAutoclickIfEnabled) {
                checkGarageAutoOpen();
            }
        }

        Common.shouldTriggerAutoclickIfEnabled = false;
        shouldTriggerClick = false;

        // location permission granted: scan for a new receiver
        if (messageFromFinishingActivity == 39) {
            messageFromFinishingActivity = 0;
            mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_SHOW);
            startScan();
        }
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        Common.hideBlocker();
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);
    }

    @Override
    protected void onPause() {
        // Any pause cancels a pending exit after the automatic click, so the app does not close
        // itself once the user has left the screen.
        Common.shouldExitAfterAutoClick = false;
        super.onPause();
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);
        // Cancels a pending stopScan, so its follow-up read of scanned devices does not run while
        // the activity is paused.
        mHandler.removeCallbacks(mStopRunnable);
        mHandler.removeCallbacks(mStartRunnable);
    }

    @Override
    protected void onStop() {
        Common.shouldExitAfterAutoClick = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Common.shouldExitAfterAutoClick = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of finishing, which keeps this activity in the
        // back stack.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * mvMainButton (ImageButton)
     * - Click (onClick)
     */
    @SuppressWarnings("deprecation")
    public void onMvMainButtonClick(View view) {

        Common.shouldExitAfterAutoClick = false;
        // Ignores the tap while a garage session, a user ID read, the fade-out or the info popup
        // is active, so two GATT sessions cannot overlap.
        if (isOpenGarage || isReadOfUserId || isFadeOutRunning || isShowingInfoPopup) {
            return;
        }

        shouldAlertNotInRange = false;

        // read receiver from preference
        activeReceiver = mSharedPreferences.getActiveReceiver();
        if (activeReceiver != null) {
            isActive = true;

            // Set before the password prompt so that further taps are ignored while the dialog is
            // open; the invalid-password dialog clears it again.
            isOpenGarage = true;

            if (activeReceiver.getPassword() != null && !TextUtils.isEmpty(activeReceiver.getPassword())) {
                // The password is asked for once per resume, because onCreate and onResume both
                // reset hasAlreadyEnteredPassword to false.
                if (!hasAlreadyEnteredPassword) {
                    passwordRequired();
                }
                else {
                    initActiveReceiver();
                }
            }
            else {
                initActiveReceiver();
            }
        }
        else {
            isActive = false;
            isOpenGarage = false;

            // With no active receiver the user is either sent to My Garages to pair or offered a
            // scan; the scan from that alert runs with isActive false, so stopScan moves on to
            // readNewReceiver.
            if (Common.shouldRedirectToMyGaragesToPair(context)) {
                alertGotoMyGaragesToPair();
            }
            else {
                alertNoActiveReceiver();
                return;
            }

        }

    }

    /**
     * mvMainButton (Animation)
     * - Animate
     */
    public void animateMainButtonAlpha() {

        final float START_OPACITY = 0.7f;
        final float END_OPACITY = 1.0f;

        final int DURATION = 250;
        final int START_OFFSET = 50;

        // Makes the on image fully visible, while the alpha animation below fades the whole view
        // from 0.7 to 1.0 over 250 ms after a 50 ms start offset.
        mvMainButton.setImageAlpha(255);

        AlphaAnimation animation = new AlphaAnimation(START_OPACITY, END_OPACITY);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setStartOffset(START_OFFSET);
        animation.setDuration(DURATION);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);

        animationSet.setRepeatMode(Animation.RESTART);
        mvMainButton.startAnimation(animationSet);
    }

    /**
     * mvMainMenuButton (ImageButton)
     * - Click (onClick)
     */
    public void onMvMainMenuButtonClick(View view) {

        Bundle mBundle = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                R.anim.fade_in, R.anim.fade_out).toBundle();

        Intent toSetupMenuViewIntent = new Intent(context, SetupView.class);
        startActivity(toSetupMenuViewIntent, mBundle);
        // Finishes this activity, so coming back from the setup menu creates a new main screen and
        // runs onCreate again.
        finish();
    }

    public void gotoMyGarages() {

        Bundle mBundle = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                R.anim.fade_in, R.anim.fade_out).toBundle();

        Intent toMyGaragesViewIntent = new Intent(context, MyGaragesView.class);
        startActivity(toMyGaragesViewIntent, mBundle);
        finish();
    }

    public void onMvActiveGarageTextViewClick(View view) {

        Common.shouldExitAfterAutoClick = false;

        if (isShowingInfoPopup || isOpenGarage || isReadOfUserId || isFadeOutRunning) {
            return;
        }

        // Set before the dialog starts and cleared in onStart, so taps on the main button are
        // ignored while the info dialog is in front.
        isShowingInfoPopup = true;
        activeReceiver = mSharedPreferences.getActiveReceiver();

        Intent garageInfoIntent = new Intent(context, ActiveGarageInfoDialog.class);
        if (isGuest) {
            // Passed as text rather than a boolean extra; the dialog gets "true" or "false".
            garageInfoIntent.putExtra("isGuestString", "true");
        }
        else {
            garageInfoIntent.putExtra("isGuestString", "false");
        }
        startActivity(garageInfoIntent);

    }

    public void onMvCancelAutoClickButtonClick(View view) {

        // Read by MSG_AUTO_CLICK_WHEN_APP_STARTS when its 1500 ms delay runs out.
        isAutoClickCancelled = true;
        Common.shouldExitAfterAutoClick = false;

    }

    /**
     * mvUriLinkTextView (TextView)
     * - Click (onClick)
     */
    public void onGmUriLinkClick(View view) {

        // Adds the OS release, a fixed app version, the manufacturer and the model as query
        // parameters of the page opened in the browser.
        String uriString = "http://vendor.example?isInApp=true&os=Android" + Build.VERSION.RELEASE
                + "&AppVersion=23&mfg=" + Build.MANUFACTURER
                + "&model=" + Build.MODEL;
        Uri uri = Uri.parse(uriString);
        Intent uriIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(uriIntent);

    }

    /**
     * startScan
     */
    public void startScan() {

        // Unfiltered scan; mStopRunnable stops it after SCANNING_TIMEOUT and then reads the scan
        // results.
        GMBluetoothGatt.mBluetoothAdapter.startLeScan(GMBluetoothGatt.mLeScanCallback);
        mHandler.postDelayed(mStopRunnable, Constant.SCANNING_TIMEOUT);
    }

    /**
     * stopScan
     */
    public void stopScan() {

        GMBluetoothGatt.mBluetoothAdapter.stopLeScan(GMBluetoothGatt.mLeScanCallback);
        // stopScan hides the progress indicator that callers show before startScan, then chooses
        // the read path by isActive.
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);

        if (isActive) {
            readActiveReceiver();
        }
        else {
            readNewReceiver();
        }

    }

    /**
     * checkBluetoothLE
     * - Check whether device supports Bluetooth LE or not.
     */
    private void checkBluetoothLE() {

        // Initializes Bluetooth adapter.
        GMBluetoothGatt.manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns without an adapter, so checkBondedDevice and initActiveReceiver later see a null
        // adapter and do nothing.
        if (GMBluetoothGatt.manager == null) {
            Toast.makeText(context, "No Bluetooth LE Support.", Toast.LENGTH_LONG).show();
            return;
        }

        GMBluetoothGatt.mBluetoothAdapter = GMBluetoothGatt.manager.getAdapter();
        if (GMBluetoothGatt.mBluetoothAdapter != null) {

            // Ensures Bluetooth is enabled on the device.
            if (!GMBluetoothGatt.mBluetoothAdapter.isEnabled()) {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Only asks the system to turn Bluetooth on; nothing in this class handles the
                // result of request code 1.
                startActivityForResult(enableBTIntent, 1);
            }
        }
    }

    /**
     * init()
     * - Initialization
     */
    @SuppressWarnings("deprecation")
    private void init() {

        db = new DBTools(context);
        mSharedPreferences = new GMSharedPreferences(context);

        mvMainButton = (ImageButton)findViewById(R.id.mvMainButton);
        mvMainMenuButton = (ImageButton)findViewById(R.id.mvMainMenuButton);
        mvUriLinkTextView = (TextView)findViewById(R.id.mvUriLinkTextView);
        // The link is shown dimmed at 0.3 alpha; initGarageMateUriLink hides it again once a
        // receiver is active.
        mvUriLinkTextView.setTextColor(Color.LTGRAY);
        mvUriLinkTextView.setVisibility(View.VISIBLE);
        mvUriLinkTextView.setAlpha(0.3f);

        // Runs at each start, after db is created, so the database layout is brought up to date
        // before any receiver query.
        db.updateSchema();
    }

    private void initActiveGarageInfo() {

        TextView mvActiveGarageTextView = (TextView)findViewById(R.id.mvActiveGarageTextView);
        // The active receiver is read from preferences each time, so this also refreshes the label
        // after pairing saves a new receiver.
        if (mSharedPreferences.getActiveReceiver() == null) {
            mvActiveGarageTextView.setText("No Garage");
            mvActiveGarageTextView.setBackgroundResource(R.drawable.main_view_info_line);
            mvActiveGarageTextView.setAlpha(0.9f);
        }
        else {
            activeReceiver = mSharedPreferences.getActiveReceiver();
            mvActiveGarageTextView.setText(activeReceiver.getGarageName());
            mvActiveGarageTextView.setBackgroundResource(R.drawable.main_view_info_line);
            mvActiveGarageTextView.setAlpha(0.9f);
        }
    }

    private void checkFirstTimeStarting() {

        // Defaults to true, so the welcome alert appears on the first run and the stored false
        // keeps it from showing again.
        boolean isFirstTimeStarting = mSharedPreferences.getBoolean("SP_IS_FIRST_TIME_STARTING", true);
        if (isFirstTimeStarting) {
            alertWelcomeEraseAllAppData();
            mSharedPreferences.putBoolean("SP_IS_FIRST_TIME_STARTING", false);
        }
    }

    private void showStartupNotification() {

        // Counts down from a default of 2 and stops at 0; nothing here shows a notification, it
        // only lowers the stored count.
        int notificationCounter = mSharedPreferences.getInt("SP_NOTIFICATION_COUNTER", 2);
        if (notificationCounter > 0) {
            mSharedPreferences.putInt("SP_NOTIFICATION_COUNTER", notificationCounter - 1);
        }
    }

    private void checkErasedAllAppData() {

        if (Common.isErasedAllAppData) {
            mvUriLinkTextView.setVisibility(View.INVISIBLE);
            alertSuccessEraseAllAppData();
        }
    }

    private void initGarageMateUriLink() {

        // The link is shown only when no receiver is active and app data was not just erased;
        // after an erase checkErasedAllAppData has already hidden it.
        if (mSharedPreferences.getActiveReceiver() == null) {
            if (!Common.isErasedAllAppData) {
                mvUriLinkTextView = (TextView)findViewById(R.id.mvUriLinkTextView);
                mvUriLinkTextView.setTextColor(Color.LTGRAY);
                mvUriLinkTextView.setVisibility(View.VISIBLE);
                mvUriLinkTextView.setAlpha(0.3f);
            }
        }
        else {
            mvUriLinkTextView.setVisibility(View.INVISIBLE);
        }

    }

    private void initActiveReceiver() {

        // A null adapter or a receiver with no address leaves the session unstarted and clears
        // isOpenGarage, so the next tap is accepted.
        if (GMBluetoothGatt.mBluetoothAdapter != null) {

            activeReceiver = mSharedPreferences.getActiveReceiver();

            BluetoothDevice device = null;
            if (activeReceiver.getAddress() != null) {
                device = GMBluetoothGatt.mBluetoothAdapter.getRemoteDevice(activeReceiver.getAddress());
            }

            if (device != null) {
                // The blocker overlay stays up until fadeOutRunnable or an error case hides it.
                Common.showBlocker(context);

                animateMainButtonAlpha();
                // Passes the device only as a null check; openGarage connects again through the
                // stored address once its short scan ends.
                openGarage(device);
            }

            else {
                // value of device is null.
                isOpenGarage = false;
            }

        }

        else {
            // value of BluetoothAdapter is null.
            isOpenGarage = false;
        }
    }

    private void checkGarageAutoOpen() {

        boolean isAutoOpen = mSharedPreferences.getBoolean("SP_OPEN_WHEN_APP_STARTS", false);
        if (isAutoOpen) {
            // The cancel button shows for 1500 ms, the same delay as the automatic click, and an
            // exit check runs at 12000 ms if the click went ahead.
            mHandler.sendEmptyMessage(Constant.MSG_SHOW_HIDE_CANCELAUTOCLICK_BUTTON);
            mHandler.sendEmptyMessageDelayed(Constant.MSG_AUTO_CLICK_WHEN_APP_STARTS, 1500L);
            mHandler.sendEmptyMessageDelayed(Constant.MSG_EXIT_AFTER_AUTO_CLICK, 12000L);
        }
    }

    private void checkBondedDevice() {

        // Skipped right after an erase, so a bonded receiver is not offered for import again
        // straight away.
        if (Common.isErasedAllAppData || GMBluetoothGatt.mBluetoothAdapter == null) {
            return;
        }

        BluetoothDevice bondedDevice = null;
        Set<BluetoothDevice> bondedDevices = GMBluetoothGatt.mBluetoothAdapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                if (device.getName() != null) {
                    // A bonded device counts as a candidate only if its name has GM_LENGTH
                    // characters, starts with GM_PREFIX and its address is not already in the
                    // database; the loop stops at the first match.
                    if ((device.getName()).length() == Constant.GM_LENGTH) {
                        if (device.getName().substring(0, 2).equals(Constant.GM_PREFIX)) {
                            boolean isExists = db.isReceiverExists(device.getAddress());
                            if (!isExists) {
                                bondedDevice = device;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (bondedDevice != null) {

            final BluetoothDevice device = bondedDevice;
            IAlert.Null iAlert = new IAlert.Null() {

                @Override
                public void negative(DialogInterface dialog, int which){
                    context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                }

                @Override
                public void positive(DialogInterface dialog, int which) {

                    // Accepting stores the bonded device as a new receiver and makes it active,
                    // then updates the label, the success alert and the widget.
                    saveNewReceiver(device);
                    initActiveGarageInfo();

                    alertInitialPairingSuccess();
                    Common.refreshWidget(MainView.this);
                }

                @Override
                public void neutral(DialogInterface dialog, int which){
                    dialog.cancel();
                }
            };

            // The negative choice opens the system Bluetooth settings and the neutral one just
            // closes the dialog.
            Alert.foundBondedReceiver(context, bondedDevice, iAlert);
        }
    }

    /**
     * readActiveReceiver()
     */
    private void readActiveReceiver() {

        // Shows the on image while the scan results are matched against the stored address.
        mHandler.sendEmptyMessage(Constant.MSG_IMAGE_BUTTON_ON);
        activeReceiver = mSharedPreferences.getActiveReceiver();

        SparseArray<GMBluetoothDevice> mDevices = GMBluetoothGatt.getScannedDevices();
        if (mDevices.size() > 0) {

            for (int i = 0; i < mDevices.size(); i++) {
                GMBluetoothDevice gmDevice = mDevices.valueAt(i);
                BluetoothDevice device = gmDevice.getDevice();

                // A matching address opens the garage only if it is bonded; a match that is not
                // bonded ends the session without the not-in-range alert.
                if (device.getAddress().equals(activeReceiver.getAddress())) {

                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        openGarage(device);
                        return;
                    }

                    else {
                        isReadOfUserId = false;
                        mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                    }
                    break;
                }

                else {

                    // Reached only when the last entry fails to match, so the not-in-range alert
                    // comes once rather than once per entry.
                    if (mDevices.size() == i + 1) {
                        mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                        mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                        break;
                    }
                }
            }
        }

        else {

            // value of size is 0.
            mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
            mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
        }

    }

    private void readNewReceiver() {

        activeReceiver = mSharedPreferences.getActiveReceiver();

        SparseArray<GMBluetoothDevice> mDevices = GMBluetoothGatt.getScannedDevices();
        if (mDevices.size() > 0) {

            for (int i = 0; i < mDevices.size(); i++) {
                GMBluetoothDevice gmDevice = mDevices.valueAt(i);
                BluetoothDevice device = gmDevice.getDevice();

                // Skips the receiver that is already active, so pairing offers only other devices.
                if (activeReceiver != null) {
                    if (device.getAddress().equals(activeReceiver.getAddress())) {
                        continue;
                    }
                }

                // Offers the first device whose scan record says it is ready to pair, and passes
                // its index so that skipping it removes the right entry.
                if (Common.isReadyToPair(gmDevice.getScanRecord())) {

                    hasDefaultPasscode = Common.hasDefaultPasscode(gmDevice.getScanRecord());
                    alertFoundReceiverAndReadyToPair(device, i);
                    break;
                }

                else {

                    // When the last entry is not ready, the message depends on whether the user
                    // has skipped a device. Example: entries A (ready) and B (not ready); skipping
                    // A removes index 0, B becomes the last entry, and with isSkippedPairing set
                    // the user sees no other receivers, then the flag is cleared.
                    if (mDevices.size() == i + 1) {
                        if (!isSkippedPairing) {
                            alertFoundReceiverButNotReadyToPair();
                            break;
                        }

                        else {
                            isSkippedPairing = false;
                            alertNoOtherReceiversToPair();
                            break;
                        }
                    }
                }
            }
        }

        else {
            // An empty scan list means no receiver answered during the scan window.
            alertNoReceiverFound();
        }

    }

    private void openGarage(final BluetoothDevice device) {

        if (device != null) {
            isOpenGarage = true;
            mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_SHOW);
            // Clears earlier results so the short scan below collects only devices that advertise
            // the open service.
            GMBluetoothGatt.clearScannedDevices();

            GMBluetoothGatt.mBluetoothAdapter.startLeScan(
                    new UUID[]{Constant.GM_OPEN_GARAGE_SERVICE_1815}, GMBluetoothGatt.mLeScanCallback);

            Handler handler = new Handler();
            // Waits 300 ms, stops the scan and connects through the stored address of the active
            // receiver; the GATT callback takes over from there.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    GMBluetoothGatt.mBluetoothAdapter.stopLeScan(GMBluetoothGatt.mLeScanCallback);
                    mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);

                    activeReceiver = mSharedPreferences.getActiveReceiver();

                    BluetoothDevice device = GMBluetoothGatt.mBluetoothAdapter.getRemoteDevice(activeReceiver.getAddress());
                    GMBluetoothGatt.mBluetoothGatt = device.connectGatt(context, false, mBluetoothGattCallback);
                }
            }, 300L);

            // Timeout for the whole session: if MSG_ON_GATT_DISCONNECT does not cancel it within
            // 6500 ms, it disconnects and reports not in range.
            mHandler.postDelayed(rwTimeoutTask, 6500L);
        }

    }

    private void saveNewReceiver(BluetoothDevice device) {

        Receiver newReceiver = new Receiver();
        newReceiver.setReceiverId(device.getBluetoothClass().toString());
        newReceiver.setName(device.getName());
        // db.maxValue() names the garage and sets its sequence, for example "Garage 3" with
        // sequence "3" when it returns 3.
        newReceiver.setGarageName("Garage " + db.maxValue());
        newReceiver.setAddress(device.getAddress());
        // "Pending" makes openGarageSuccessCallback set isReadOfUserId after the first open, which
        // starts the user ID read on reconnect.
        newReceiver.setUserId("Pending");
        newReceiver.setVersion("Unknown");
        newReceiver.setSequence(String.valueOf(db.maxValue()));
        // This default key string makes onServicesDiscovered use the 2A58 or 2A57 path instead of
        // the FF83 path.
        newReceiver.setPrivateKey("0000000000000000");
        db.insertReceiver(newReceiver);
        // The new row is read back by its identity and stored as the active receiver, so later
        // code sees the database's _id.
        mSharedPreferences.setActiveReceiver(db.getReceiverById(String.valueOf(db.getIdentity())));

    }

    private void passwordRequired() {

        EditText passwordEditText = new EditText(this);
        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void positive(DialogInterface dialog, int which){

                // The input is trimmed before the check; empty input always fails, and a match
                // starts the open.
                if (!TextUtils.isEmpty(passwordEditText.getText().toString().trim())
                        && (activeReceiver.getPassword()).equals(passwordEditText.getText().toString().trim())) {

                    hasAlreadyEnteredPassword = true;
                    initActiveReceiver();

                }
                else {

                    IAlert.Null iAlert = new IAlert.Null(){

                        @Override
                        public void negative(DialogInterface dialog, int which){
                            dialog.dismiss();
                            // Clearing the busy flags here lets the user tap again after a wrong
                            // password.
                            isOpenGarage = false;
                            isReadOfUserId = false;
                        }
                    };

                    Alert.invalidPassword(MainView.this.context, activeReceiver.getGarageName(), iAlert);

                }
            }
        };

        Alert.requirePassword(context, activeReceiver.getGarageName(), passwordEditText, iAlert);

    }

    private void assumeVersion1dot2XAndUnknownUser() {

        String userIdString = "Unknown";
        activeReceiver.setUserId(userIdString);
        db.updateUserIdForReceiver(activeReceiver.get_id(), userIdString);

        // Any version that does not start with '1' becomes "1.2X"; the starting "Unknown" becomes
        // "1.2X", while a value such as "1.3" is kept.
        if (receiverVersion.charAt(0) != '1') {
            receiverVersion = "1.2X";
        }
        activeReceiver.setVersion(receiverVersion);
        db.updateReceiverVersion(activeReceiver.get_id(), receiverVersion);

        // Storing "Unknown" as the user ID stops openGarageSuccessCallback from asking for the
        // user ID again on later opens.
        mSharedPreferences.setActiveReceiver(activeReceiver);
    }


    // GARAGEMATE DIALOG ALERTS - GARAGEMATE DIALOG ALERTS - GARAGEMATE DIALOG ALERTS - GARAGEMATE DIALOG ALERTS
    // GARAGEMATE DIALOG ALERTS - GARAGEMATE DIALOG ALERTS - GARAGEMATE DIALOG ALERTS - GARAGEMATE DIALOG ALERTS
    // GARAGEMATE DIALOG ALERTS - GARAGEMATE DIALOG ALERTS - GARAGEMATE DIALOG ALERTS - GARAGEMATE DIALOG ALERTS
    private void alertNoActiveReceiver() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.cancel();
            }

            @Override
            public void positive(DialogInterface dialog, int which){

                // Shows progress first; stopScan hides it when the scan window ends.
                mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_SHOW);
                startScan();
            }
        };

        Alert.noActiveReceiver(context, iAlert);
    }

    private void alertGotoMyGaragesToPair() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.cancel();
            }

            @Override
            public void positive(DialogInterface dialog, int which){

                gotoMyGarages();
            }
        };

        Alert.gotoMyGaragesToPair(context, iAlert);
    }

    /**
     * alertNotInRangeReceiver()
     */
    private void alertNotInRangeReceiver() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.cancel();
            }
        };

        Alert.notInRangeReceiver(errorString, context, iAlert);
        // Reset after showing, so the next alert does not reuse this error text.
        errorString = "-1";
    }

    /**
     * alertInvalidPrivateKey()
     */
    private void alertInvalidPrivateKey() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.cancel();
            }
        };

        Alert.invalidPrivateKey(errorString, context, iAlert);
        errorString = "-1";
    }

    /**
     * alertReceiverNotSupported()
     */
    private void alertReceiverNotSupported() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.cancel();
            }
        };

        Alert.receiverNotSupported(context, iAlert);
    }

    private void alertFoundReceiverAndReadyToPair(final BluetoothDevice device, final int index) {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){

                // Skipping removes this entry from the shared scan list and runs readNewReceiver
                // again on what is left.
                isSkippedPairing = true;
                GMBluetoothGatt.getScannedDevices().removeAt(index);

                if (GMBluetoothGatt.getScannedDevices().size() > 0) {
                    readNewReceiver();
                }
                else {
                    alertNoOtherReceiversToPair();
                }
            }

            @Override
            public void positive(DialogInterface dialog, int which){

                isSkippedPairing = false;
                // A bonded device connects at once, and the GATT callbacks go on from there;
                // otherwise the user is sent to Bluetooth settings to bond first.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

                    mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_SHOW);
                    GMBluetoothGatt.mBluetoothGatt = device.connectGatt(context, false, mBluetoothGattCallback);
                }
                else {
                    alertFoundReceiverGotoBluetoothSettings(device);
                }
            }
        };

        Alert.foundReceiverAndReadyToPair(device, context, iAlert, hasDefaultPasscode);
    }

    private void alertFoundReceiverGotoBluetoothSettings(BluetoothDevice device) {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void positive(DialogInterface dialog, int which){

                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        };

        Alert.foundReceiverGotoBluetoothSettings(device, context, iAlert, hasDefaultPasscode);
    }

    private void alertFoundReceiverButNotReadyToPair() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.cancel();
            }
        };

        Alert.foundReceiverButNotReadyToPair(context, iAlert);
    }

    /**
     * alertInfo()
     */
    private void alertInfo() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        };

        Alert.info(context, iAlert);
    }

    private void alertActiveGarageNotBonded(BluetoothDevice device) {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.cancel();
            }
        };

        Alert.activeGarageNotBonded(context, device, iAlert);
    }

    private void alertNoReceiverFound() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.cancel();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void positive(DialogInterface dialog, int which){

                // Clears the erase flag before leaving, so checkBondedDevice and the link logic
                // act normally again.
                Common.isErasedAllAppData = false;

                Bundle bundle = ActivityOptions.makeCustomAnimation(context,
                        R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
                Intent goToAboutViewIntent = new Intent(context, AboutView.class);
                startActivity(goToAboutViewIntent, bundle);

            }
        };

        Alert.notFoundReceiver(context, iAlert);
    }

    private void alertNoOtherReceiversToPair() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.cancel();
            }
        };

        Alert.noOtherReceiversToPair(context, iAlert);
    }

    private void alertInitialPairingSuccess() {

        // No alert is shown when there is no active receiver, such as when saving it failed.
        if (activeReceiver != null) {

            IAlert.Null iAlert = new IAlert.Null(){

                @Override
                public void positive(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            };

            Alert.initialPairingSuccess(context, activeReceiver, iAlert);
        }

    }

    private void alertSuccessEraseAllAppData() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void positive(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        };

        Alert.successEraseAllAppData(context, iAlert);
    }

    private void alertWelcomeEraseAllAppData() {

        IAlert.Null iAlert = new IAlert.Null(){

            @SuppressWarnings("deprecation")
            @Override
            public void negative(DialogInterface dialog, int which){
                // Both choices clear the erase flag; declining also shows the link at 0.9 alpha on
                // this screen.
                Common.isErasedAllAppData = false;

                mvUriLinkTextView = (TextView) findViewById(R.id.mvUriLinkTextView);
                mvUriLinkTextView.setTextColor(Color.LTGRAY);
                mvUriLinkTextView.setVisibility(View.VISIBLE);
                mvUriLinkTextView.setAlpha(0.9f);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void positive(DialogInterface dialog, int which){
                Common.isErasedAllAppData = false;

                Bundle bundle = ActivityOptions.makeCustomAnimation(context,
                        R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
                Intent goToAboutViewIntent = new Intent(context, AboutView.class);
                startActivity(goToAboutViewIntent, bundle);

            }
        };

        Alert.welcomeEraseAllAppData(context, iAlert);
    }

    @SuppressWarnings("unused")
    private void alertOnLoadNotification() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        };

        Alert.alertOnLoadNotification(context, iAlert);
    }

    private void alertCancelledAutoClick() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        };

        Alert.cancelledAutoClick(context, iAlert);
    }

    private void alertIsInVacationMode() {

        IAlert.Null iAlert = new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int which){
                dialog.cancel();
            }
        };

        Alert.isInVacationMode(context, activeReceiver, iAlert);

    }


    // RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION
    // RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION
    // RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION - RUNNABLE SECTION
    private Runnable rwTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // Clears the user ID flag first so the disconnect handling starts the fade-out, and
            // not-in-range is marked so the fade-out shows the alert.
            isReadOfUserId = false;
            mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
            mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
        }
    };

    private Runnable readUserIdTask = new Runnable() {

        @Override
        public void run() {

            // Posts a new timeout for the reconnect, because MSG_READ_USER_ID removed the earlier
            // one.
            isReadOfUserId = true;
            mHandler.postDelayed(rwTimeoutTask, 6500L);

            if (GMBluetoothGatt.mBluetoothAdapter != null) {
                activeReceiver = mSharedPreferences.getActiveReceiver();

                BluetoothDevice device = GMBluetoothGatt.mBluetoothAdapter.getRemoteDevice(activeReceiver.getAddress());
                if (device != null) {
                    // Reconnecting with isReadOfUserId set makes onServicesDiscovered read FF8A
                    // instead of opening the garage.
                    GMBluetoothGatt.mBluetoothGatt = device.connectGatt(context, false, mBluetoothGattCallback);
                }

                else {
                    // value of device {read of user id} is null.
                    isReadOfUserId = false;
                    mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                }

            }
        }
    };

    private Runnable fadeOutRunnable = new Runnable() {

        @Override
        public void run() {

            // Cleared first, so main button taps work again as soon as the fade ends.
            isFadeOutRunning = false;

            mvMainButton.clearAnimation();

            mvMainButton.setBackgroundResource(R.drawable.gm_button_off);
            mvMainButton.setImageResource(R.drawable.gm_button_on);
            mvMainButton.setImageAlpha(0);
            mvMainButton.setAlpha(1.0f);

            Common.hideBlocker();

            // Shows the not-in-range alert after the fade, then runs a 300 ms filtered scan with
            // fresh results; nothing here reads the results of that scan.
            if (shouldAlertNotInRange) {
                alertNotInRangeReceiver();

                GMBluetoothGatt.clearScannedDevices();

                GMBluetoothGatt.mBluetoothAdapter.startLeScan(
                        new UUID[]{Constant.GM_OPEN_GARAGE_SERVICE_1815}, GMBluetoothGatt.mLeScanCallback);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        GMBluetoothGatt.mBluetoothAdapter.stopLeScan(GMBluetoothGatt.mLeScanCallback);
                    }
                }, 300L);
            }

            // One use only: each session must set it again through MSG_NOT_IN_RANGE_RECEIVER.
            shouldAlertNotInRange = false;
        }
    };

    private Runnable mStopRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs after SCANNING_TIMEOUT from startScan; onPause removes it.
            stopScan();
        }
    };

    private Runnable mStartRunnable = new Runnable() {

        @Override
        public void run() {
            startScan();
        }
    };


    // MAIN HANDLER BLUETOOTH - MAIN HANDLER BLUETOOTH - MAIN HANDLER BLUETOOTH - MAIN HANDLER BLUETOOTH
    // MAIN HANDLER BLUETOOTH - MAIN HANDLER BLUETOOTH - MAIN HANDLER BLUETOOTH - MAIN HANDLER BLUETOOTH
    // MAIN HANDLER BLUETOOTH - MAIN HANDLER BLUETOOTH - MAIN HANDLER BLUETOOTH - MAIN HANDLER BLUETOOTH
    public static class MainHandler extends Handler {

        /**
         * A weak reference, so the handler does not keep the activity alive; every case reaches
         * the activity through the local value read at the top of handleMessage.
         */
        private final WeakReference<MainView> mActivity;

        public MainHandler(MainView activity) {
            mActivity = new WeakReference<MainView>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            MainView activity = mActivity.get();
            // The random value is made for each message, but no case below uses it.
            Random random = new Random();

            switch (msg.what) {

                case Constant.MSG_FOUND_RECEIVER_TO_PAIR: {
                    BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                    gatt.getDevice();
                    break;
                }

                case Constant.MSG_SHOW_PASSCODE: {
                    // For this message msg.obj must be a BluetoothGatt; the passcode dialog gets
                    // its device and the hasDefaultPasscode value set during pairing.
                    BluetoothDevice device1 = ((BluetoothGatt) msg.obj).getDevice();
                    Common.hideActivityIndicator();
                    Common.showDialogPassCode(activity, device1, activity.hasDefaultPasscode);
                    break;
                }

                // show activity indicator
                case Constant.MSG_PROGRESS_SHOW:
                    Common.showActivityIndicator(activity);
                    break;

                // hide activity indicator
                case Constant.MSG_PROGRESS_HIDE:
                    Common.hideActivityIndicator();
                    break;

                // new receiver paired
                case Constant.MSG_PAIRING_SUCCESS: {
                    Common.dismissDialogPassCode();
                    BluetoothDevice device2 = ((BluetoothGatt) msg.obj).getDevice();
                    activity.mvUriLinkTextView.setVisibility(View.INVISIBLE);

                    // Marks the session as busy while the new receiver is saved and made active,
                    // then updates the label and confirms the pairing.
                    activity.isOpenGarage = true;

                    activity.saveNewReceiver(device2);
                    activity.initActiveGarageInfo();

                    // prompt pairing success
                    activity.alertInitialPairingSuccess();
                    break;
                }

                case Constant.MSG_IMAGE_BUTTON_ON:
                    activity.mvMainButton.setImageAlpha(255);
                    break;

                // show the cancel button of the auto click
                case Constant.MSG_SHOW_HIDE_CANCELAUTOCLICK_BUTTON: {
                    final Button btn = (Button)activity.findViewById(R.id.mvCancelAutoClickButton);

                    btn.setVisibility(View.VISIBLE);

                    // Hides the cancel button after 1500 ms if it is still visible, the same delay
                    // at which the automatic click runs.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (btn.getVisibility() == View.VISIBLE) {
                                btn.setVisibility(View.GONE);
                            }
                        }
                    };

                    Handler handler = new Handler();
                    handler.postDelayed(runnable, 1500L);

                    break;
                }

                // trigger the auto click
                case Constant.MSG_AUTO_CLICK_WHEN_APP_STARTS:
                    // A cancel during the delay skips the click once, clears itself and tells the
                    // user; otherwise the click runs and the exit check at 12000 ms is armed.
                    if (!activity.isAutoClickCancelled) {
                        activity.mvMainButton.callOnClick();
                        Common.shouldExitAfterAutoClick = true;
                    }
                    else {
                        activity.isAutoClickCancelled = false;
                        Common.shouldExitAfterAutoClick = false;
                        activity.alertCancelledAutoClick();
                    }
                    break;

                // alert receiver not in range after the fade out
                case Constant.MSG_NOT_IN_RANGE_RECEIVER:
                    Common.shouldExitAfterAutoClick = false;
                    // Only marks the state; the alert itself comes from fadeOutRunnable after the
                    // next fade-out.
                    activity.shouldAlertNotInRange = true;
                    activity.isReadOfUserId = false;
                    break;

                // stop the open garage animation and disconnect
                case Constant.MSG_DISCONNECT_GATT: {
                    activity.mvMainButton.clearAnimation();

                    activity.mvMainButton.setAlpha(1.0f);
                    activity.mvMainButton.setImageAlpha(255);

                    // Dims the button from 1.0 to 0.8 over 1000 ms after a 500 ms offset, while
                    // disconnect leads to a disconnected state change and then
                    // MSG_ON_GATT_DISCONNECT.
                    AlphaAnimation animation4 = new AlphaAnimation(1.0f, 0.8f);
                    animation4.setInterpolator(new AccelerateInterpolator());
                    animation4.setStartOffset(500L);
                    animation4.setDuration(1000L);

                    AnimationSet aSet4 = new AnimationSet(false);
                    aSet4.addAnimation(animation4);

                    aSet4.setRepeatMode(Animation.RESTART);

                    activity.mvMainButton.startAnimation(aSet4);

                    if (GMBluetoothGatt.mBluetoothGatt != null) {
                        GMBluetoothGatt.mBluetoothGatt.disconnect();
                    }

                    break;
                }

                case Constant.MSG_VACATION_MODE_STATUS:
                    activity.alertIsInVacationMode();
                    break;

                case Constant.MSG_HIDE_BLOCKER:
                    Common.hideBlocker();
                    break;

                // fade out the main button
                case Constant.MSG_MAINBUTTON_FADEOUT:

                    // Set right away so taps are blocked during the 1700 ms wait.
                    isFadeOutRunning = true;

                    if (activity.fadeOutRunnable != null) {
                        // Removing any pending run before posting makes repeated fade-out messages
                        // restart the 1700 ms wait, so the runnable runs once.
                        removeCallbacks(activity.fadeOutRunnable);
                    }

                    postDelayed(activity.fadeOutRunnable, 1700L);
                    break;

                case Constant.MSG_RECEIVER_NOT_SUPPORTED:
                    activity.alertReceiverNotSupported();
                    activity.mvMainButton.setBackgroundResource(R.drawable.gm_button_off);
                    Common.hideBlocker();
                    break;

                // enter a two seconds gap and read user id
                case Constant.MSG_READ_USER_ID:
                    // Cancels the session timeout and any earlier read task, then waits 2000 ms
                    // before reconnecting; readUserIdTask posts a new timeout.
                    removeCallbacks(activity.rwTimeoutTask);
                    removeCallbacks(activity.readUserIdTask);
                    postDelayed(activity.readUserIdTask, 2000L);
                    break;

                case Constant.MSG_SHOW_GETTING_USER_ID:
                    try {
                        // Any exception from the dialog is ignored, so the user ID read goes on
                        // without it.
                        Common.showDialogPassCode(activity, "Getting User ID...", 0L);
                    } catch (Exception e) {}
                    break;

                case Constant.MSG_INVALID_PRIVATE_KEY:
                    activity.alertInvalidPrivateKey();
                    break;

                case Constant.MSG_HIDE_GETTING_USER_ID:
                    Common.dismissDialogPassCode();
                    break;

                // stop open garage and close the connection
                case Constant.MSG_ON_GATT_DISCONNECT:
                    // Ends the session: pending timeout and read tasks are removed and the GATT
                    // object is closed and cleared, so a later connectGatt starts fresh.
                    removeCallbacks(activity.rwTimeoutTask);
                    removeCallbacks(activity.readUserIdTask);

                    Common.hideBlocker();
                    Common.hideActivityIndicator();

                    activity.isOpenGarage = false;

                    if (GMBluetoothGatt.mBluetoothGatt != null) {
                        GMBluetoothGatt.mBluetoothGatt.close();
                        GMBluetoothGatt.mBluetoothGatt = null;
                    }

                    // During a user ID read the getting-user-ID dialog stays open and the fade-out
                    // is skipped, because readUserIdTask is about to reconnect.
                    if (!activity.isReadOfUserId) {
                        Common.dismissDialogPassCode();
                        activity.mHandler.sendEmptyMessage(Constant.MSG_MAINBUTTON_FADEOUT);
                    }
                    break;

                // exit the app after the auto click
                case Constant.MSG_EXIT_AFTER_AUTO_CLICK:
                    // Exits only if the automatic click went ahead and nothing has cleared the
                    // flag since; pause, stop, destroy, not-in-range and user taps all clear it.
                    if (Common.shouldExitAfterAutoClick) {
                        Common.shouldExitAfterAutoClick = false;
                        activity.finishAffinity();
                    }
                    break;

                default:
                    break;

            } // switch
        }

    } // MainHandler


    /**
     * GATT callback for the communication with the receiver.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        // GATT callbacks arrive off the main thread, so screen changes are sent to mHandler as
        // messages and not done here.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // A failed status always marks not in range; if the link is not already going down it
            // is also disconnected, and cleanup then runs through MSG_ON_GATT_DISCONNECT.
            if (status != BluetoothGatt.GATT_SUCCESS) {

                mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);

                if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING) {
                    mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                }
                else {
                    mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                    mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                }
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect with isReadOfUserId set is the planned break after an open: the
                // GATT is closed here and a reconnect is scheduled through MSG_READ_USER_ID.
                if (isReadOfUserId) {
                    gatt.close();
                    mHandler.sendEmptyMessage(Constant.MSG_SHOW_GETTING_USER_ID);
                    mHandler.sendEmptyMessage(Constant.MSG_READ_USER_ID);
                }
                else {
                    mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                }
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // reset ff83 state counter
            ff83StateCounter = 0;

            if (status != BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                return;
            }

            // The user ID read comes before the open command, so a reconnect made only to read the
            // user ID does not operate the door again.
            if (isReadOfUserId) {

                BluetoothGattService gmService = gatt.getService(Constant.GM_PAIR_SERVICE_FF80);
                BluetoothGattCharacteristic gmCharacteristic = gmService.getCharacteristic(Constant.GM_TIME_CHAR_FF8A);
                gatt.readCharacteristic(gmCharacteristic);
                return;
            }

            if (isOpenGarage) {

                String pks = activeReceiver.getPrivateKey();
                // A stored key that differs from the default string written by saveNewReceiver
                // sends the session to the FF83 challenge read.
                if (pks != null) {
                    if (!pks.matches("0000000000000000")) {
                        BluetoothGattService gmService1 = gatt.getService(Constant.GM_PAIR_SERVICE_FF80);
                        BluetoothGattCharacteristic gmCharacteristic1 = gmService1.getCharacteristic(Constant.GM_COMMAND_CHAR_FF83);
                        gatt.readCharacteristic(gmCharacteristic1);
                        return;
                    }
                }

                BluetoothGattService gmService1 = gatt.getService(Constant.GM_OPEN_GARAGE_SERVICE_1815);
                BluetoothGattCharacteristic gmCharacteristic1 = gmService1.getCharacteristic(Constant.GM_OPEN_GARAGE_CHAR_2A58);
                shouldUpdateReceiverVersion = false;
                // A receiver without 2A58 and with no version found yet is recorded as "1.1", and
                // the success step stores it.
                if (gmCharacteristic1 == null) {
                    if (receiverVersion.charAt(0) != '1') {
                        receiverVersion = "1.1";
                        shouldUpdateReceiverVersion = true;
                    }
                }

                // 2A58 is used when present and fast connect is off; otherwise 2A57 is used, where
                // a guest writes the single byte 0x01 and a user only reads it.
                if (gmCharacteristic1 != null && !Common.isFastConnectMode(MainView.this.context)) {
                    gatt.readCharacteristic(gmCharacteristic1);
                }
                else {
                    BluetoothGattService gmService12A57 = gatt.getService(Constant.GM_OPEN_GARAGE_SERVICE_1815);
                    BluetoothGattCharacteristic gmCharacteristic12A57 = gmService12A57.getCharacteristic(Constant.GM_OPEN_GARAGE_CHAR_2A57);

                    if (isGuest) {
                        byte[] characteristicData = {0x01};
                        gmCharacteristic12A57.setValue(characteristicData);
                        gatt.writeCharacteristic(gmCharacteristic12A57);
                    }
                    else {
                        gatt.readCharacteristic(gmCharacteristic12A57);
                    }

                }
            }

        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

            if (status != BluetoothGatt.GATT_SUCCESS) {

                mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);

                // The receiver is set to user "Unknown" and version "1.2X" when an FF8A read fails
                // with any status, or an FFC0 read fails with status 133, so the user ID is not
                // asked for again.
                if ((status == 133 && characteristic.getUuid().compareTo(Constant.GM_LOG_CHAR_FFC0) == 0)
                        || characteristic.getUuid().compareTo(Constant.GM_TIME_CHAR_FF8A) == 0) {

                    assumeVersion1dot2XAndUnknownUser();
                }

                return;
            }

            // Each successful read is sent to its handler by UUID; other characteristics are
            // ignored.
            if (characteristic.getUuid().compareTo(Constant.GM_OPEN_GARAGE_CHAR_2A57) == 0) {
                onCharacteristic2A57Read(gatt, characteristic, status);
            }

            else if (characteristic.getUuid().compareTo(Constant.GM_OPEN_GARAGE_CHAR_2A58) == 0) {
                onCharacteristic2A58Read(gatt, characteristic, status);
            }

            else if (characteristic.getUuid().compareTo(Constant.GM_COMMAND_CHAR_FF83) == 0) {
                onCharacteristicFF83Read(gatt, characteristic, status);
            }

            else if (characteristic.getUuid().compareTo(Constant.GM_TIME_CHAR_FF8A) == 0) {
                onCharacteristicFF8ARead(gatt, characteristic, status);
            }

            else if (characteristic.getUuid().compareTo(Constant.GM_LOG_CHAR_FFC0) == 0) {
                onCharacteristicFFC0Read(gatt, characteristic, status);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

            if (status != BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                return;
            }

            if (characteristic.getUuid().compareTo(Constant.GM_OPEN_GARAGE_CHAR_2A57) == 0) {
                onCharacteristic2A57Write(gatt, characteristic, status);
            }

            else if (characteristic.getUuid().compareTo(Constant.GM_OPEN_GARAGE_CHAR_2A58) == 0) {
                onCharacteristic2A58Write(gatt, characteristic, status);
            }

            else if (characteristic.getUuid().compareTo(Constant.GM_COMMAND_CHAR_FF83) == 0) {
                // After the FF83 command is written, the same characteristic is read back;
                // ff83StateCounter is now 1, so the read goes to the result check.
                gatt.readCharacteristic(characteristic);
            }

        }

        /**
         * Handles a successful 0x2A57/0x2A58 read or write. Stores a changed receiver
         * version, or flags the user ID to be read while it is still pending.
         */
        public void openGarageSuccessCallback(){

            try {
                String userId = activeReceiver.getUserId();
                // A user ID still pending only sets isReadOfUserId here; the disconnect below then
                // reconnects to read it.
                if (userId == null || (userId).equals("Pending")) {
                    isReadOfUserId = true;
                }
                else {
                    if (shouldUpdateReceiverVersion) {
                        activeReceiver.setVersion(receiverVersion);
                        db.updateReceiverVersion(activeReceiver.get_id(), receiverVersion);
                        mSharedPreferences.setActiveReceiver(activeReceiver);
                    }
                }
            } catch (Exception e) {
                // Any exception in these steps marks not in range, and the disconnect still runs.
                mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
            }

            mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);

        }

        public void onCharacteristic2A57Write(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {

            openGarageSuccessCallback();
        }

        public void onCharacteristic2A57Read(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {

            byte[] charValue2A57 = characteristic.getValue();

            // A first byte of 255 reports vacation mode, and the session is still ended through
            // the success step.
            if (charValue2A57[0] == (byte)255) {
                mHandler.sendEmptyMessage(Constant.MSG_VACATION_MODE_STATUS);
            }

            openGarageSuccessCallback();
        }

        public void onCharacteristic2A58Write(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {

            openGarageSuccessCallback();
        }

        public void onCharacteristic2A58Read(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {

            byte[] charValue2A58 = characteristic.getValue();
            // Three bytes of 255 report vacation mode, and the session ends without writing.
            if (charValue2A58[0] == (byte)255 &&
                    charValue2A58[1] == (byte)255 &&
                    charValue2A58[2] == (byte)255) {

                mHandler.sendEmptyMessage(Constant.MSG_VACATION_MODE_STATUS);
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                return;
            }

            shouldUpdateReceiverVersion = false;
            if (receiverVersion.charAt(0) != '1') {

                // Reads the version from byte 3. Example: 0x35 has low nibble 5, which is below
                // 11, and high nibble 3, which lies between 2 and 7, so the version becomes "1."
                // plus the digit 3, that is "1.3".
                if ((charValue2A58[3] & 0x0F) < 11) {
                    if ((((charValue2A58[3] & 0xF0) >> 4) > 1) && (((charValue2A58[3] & 0xF0) >> 4) < 8)) {
                        receiverVersion = "1." + Character.toString((char)(((charValue2A58[3] & 0xF0) >> 4) + 48));
                        shouldUpdateReceiverVersion = true;
                    }
                }
            }

            // The 16-byte block holds the first three bytes read from 2A58 followed by zeros.
            byte[] encryptedTimeFor2A58 = {charValue2A58[0],charValue2A58[1],
                    charValue2A58[2],0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

            byte[] privateKeyFor2A58 = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

            int receiverKey = 0;
            try {
                // Digits 2 to 5 of the stored receiver name are parsed; if they are not a number,
                // the device's advertised name is tried next.
                receiverKey = Common.deriveReceiverKey(Integer.parseInt(activeReceiver.getName().substring(2,6)));
            } catch (NumberFormatException e) {
            }
            if (receiverKey == 0) {
                try {
                    receiverKey = Common.deriveReceiverKey(Integer.parseInt(gatt.getDevice().getName().substring(2,6)));
                } catch (NumberFormatException e) {
                }
            }

            // key bytes are derived from the receiver name, seven bits each
            privateKeyFor2A58[0] = (byte)( receiverKey        & 0x7F);
            privateKeyFor2A58[1] = (byte)((receiverKey >>  8) & 0x7F);
            privateKeyFor2A58[2] = (byte)((receiverKey >> 16) & 0x7F);

            byte[] my2A58Data = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

            byte firstByte = 1;
            if (isGuest) {
                firstByte = 0x71;
            }

            final byte[] firstByteValue = {firstByte};

            final SecretKeySpec privateKeySpec = new SecretKeySpec(privateKeyFor2A58, "AES");

            // Cipher.getInstance("AES") uses the provider's default mode and padding for the
            // one-block encryption below.
            Boolean cipherFailed = false;
            try {
                Cipher cipherFor2A58 = Cipher.getInstance("AES");
                cipherFor2A58.init(Cipher.ENCRYPT_MODE, privateKeySpec);
                my2A58Data = cipherFor2A58.doFinal(encryptedTimeFor2A58);
            } catch (Exception e) {
                cipherFailed = true;
            }

            if (receiverKey != 0 && !cipherFailed) {
                // Writes four bytes: the first three bytes of the encrypted block and then the
                // command byte, which is 1 for a user or the guest value; the write callback
                // finishes through openGarageSuccessCallback.
                characteristic.setValue(new byte[] {my2A58Data[0], my2A58Data[1], my2A58Data[2], firstByteValue[0]});
                gatt.writeCharacteristic(characteristic);
            }
            else {
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            }

        }

    };

    public void onCharacteristicFF83Read(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        // The counter was reset in onServicesDiscovered, so the first FF83 read in a session is
        // treated as the challenge and later reads as the result.
        if (ff83StateCounter == 0) {
            ff83StateCounter ++;

            byte[] charValueFF83 = characteristic.getValue();

            // Uses the first eight bytes read as the challenge, followed by eight zero bytes to
            // fill one 16-byte block.
            byte[] encryptedTimeForFF83 = {charValueFF83[0],charValueFF83[1],
                    charValueFF83[2],charValueFF83[3],
                    charValueFF83[4],charValueFF83[5],
                    charValueFF83[6],charValueFF83[7],
                    0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

            byte[] privateKeyFor83 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

            String pks = "";
            pks = activeReceiver.getPrivateKey();
            // Turns the first 16 hex digits of the stored key into eight bytes. Example: "1F" is
            // decoded as "0x1F", which gives 31. Key bytes 8 to 15 stay zero.
            for (int i = 0; i < 8; i ++) {

                String valueString = "0x" + pks.substring(i * 2, (i * 2) + 2);
                int valueInt = Integer.decode(valueString);
                privateKeyFor83[i] = (byte)valueInt;
            }

            byte[] my83Data = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

            final SecretKeySpec privateKey83 = new SecretKeySpec(privateKeyFor83, "AES");

            Boolean cipherFailed = false;

            try {
                Cipher cipher83 = Cipher.getInstance("AES");
                cipher83.init(Cipher.ENCRYPT_MODE, privateKey83);
                my83Data = cipher83.doFinal(encryptedTimeForFF83);
            } catch (Exception e) {
                cipherFailed = true;
            }

            int receiverKey = 0;
            try {
                String receiverName = activeReceiver.getName();
                receiverKey = Common.deriveReceiverKey(Integer.parseInt(receiverName.substring(2,6)));
            } catch (NumberFormatException e) {
            }
            if (receiverKey == 0) {
                try {
                    receiverKey = Common.deriveReceiverKey(Integer.parseInt(gatt.getDevice().getName().substring(2,6)));
                } catch (NumberFormatException e) {
                }
            }

            if (receiverKey != 0 && !cipherFailed) {
                // mask the encrypted bytes with seven bits of the derived value each
                my83Data[0] = (byte)(my83Data[0] ^ (receiverKey        & 0x7F));
                my83Data[1] = (byte)(my83Data[1] ^ ((receiverKey >>  8) & 0x7F));
                my83Data[2] = (byte)(my83Data[2] ^ ((receiverKey >> 16) & 0x7F));

                my83Data[3] = (byte)(my83Data[3] ^ (receiverKey        & 0x7F));
                my83Data[4] = (byte)(my83Data[4] ^ ((receiverKey >>  8) & 0x7F));
                my83Data[5] = (byte)(my83Data[5] ^ ((receiverKey >> 16) & 0x7F));
                my83Data[6] = (byte)(my83Data[6] ^ (receiverKey        & 0x7F));
                my83Data[7] = (byte)(my83Data[7] ^ ((receiverKey >>  8) & 0x7F));

                // The user index is the second character of the stored user ID; for example "07"
                // gives 7. It is sent after the eight masked bytes.
                int index1 = Integer.valueOf(activeReceiver.getUserId().substring(1,2));

                byte index1Byte  = (byte)index1;
                byte firstByte = Common.hex2Byte(Constant.GM_USER_CLICK_COMMAND)[0];
                if (isGuest) {
                    firstByte = Common.hex2Byte(Constant.GM_GUEST_CLICK_COMMAND)[0];
                }
                // Sends ten bytes: eight masked bytes, the user index and the user or guest click
                // command; the write callback reads FF83 again to get the result.
                characteristic.setValue(new byte[] {my83Data[0], my83Data[1], my83Data[2], my83Data[3], my83Data[4], my83Data[5], my83Data[6], my83Data[7], index1Byte, firstByte});
                gatt.writeCharacteristic(characteristic);
            }
            else {
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            }
        }
        else {
            byte[] charValueFF83 = characteristic.getValue();
            // A zero in byte 8 of the result means the command was refused; byte 9 tells vacation
            // mode apart from an invalid key. Both cases, and success, end with a disconnect.
            if (charValueFF83[8] == 0) {
                if (charValueFF83[9] == Common.hex2Byte(Constant.GM_IN_VACATION_MODE_ERROR)[0]) {
                    mHandler.sendEmptyMessage(Constant.MSG_VACATION_MODE_STATUS);
                }
                else {
                    mHandler.sendEmptyMessage(Constant.MSG_INVALID_PRIVATE_KEY);
                }
            }
            mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
        }
    }

    /**
     * This is a helper function to handle the completion of the callback for FF8A.
     * It sends a request to read FFC0.
     */
    public void onCharacteristicFF8ARead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        BluetoothGattService gmService = gatt.getService(Constant.GM_PAIR_SERVICE_FF80);
        BluetoothGattCharacteristic gmCharacteristic = gmService.getCharacteristic(Constant.GM_LOG_CHAR_FFC0);
        // The value read from FF8A is not used; the read only moves the session on to the FFC0
        // read.
        gatt.readCharacteristic(gmCharacteristic);
    }

    /**
     * This is a helper function to handle the completion of the callback for FFC0.
     * It stores the user ID and, if needed, the receiver version, then stops the
     * open garage animation.
     */
    public void onCharacteristicFFC0Read(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        // Cleared first so that the disconnect below leads to the fade-out and not to another user
        // ID reconnect.
        isReadOfUserId = false;

        byte[] charValueFFC0 = characteristic.getValue();

        // if user id is 0-9, set user id
        if ((charValueFFC0[3] & 0x0F) < 10) {
            // Example: byte 3 of 0x34 has low nibble 4, which gives user ID "04". A nibble of 10
            // or more leaves the old value, such as "Pending", so the next open asks again.
            String userIdString = "0" + Character.toString((char)((charValueFFC0[3] & 0x0F)+48));
            activeReceiver.setUserId(userIdString);
            db.updateUserIdForReceiver(activeReceiver.get_id(), userIdString);
        }

        if (shouldUpdateReceiverVersion) {
            activeReceiver.setVersion(receiverVersion);
            db.updateReceiverVersion(activeReceiver.get_id(), receiverVersion);
        }

        // Saves the updated receiver back to preferences, so later sessions see the new user ID
        // and version.
        mSharedPreferences.setActiveReceiver(activeReceiver);

        mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
    }

}
