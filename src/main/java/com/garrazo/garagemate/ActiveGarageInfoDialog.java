/*
 * Shows a transparent, untitled, non-dimming dialog with details of the active receiver, filled
 * from stored preferences and refreshed by a short Bluetooth LE scan. onStart fills the fields
 * and, if a receiver is stored, starts a 2000 ms scan filtered by one service UUID through
 * GMBluetoothGatt's shared adapter and callback. A delayed runnable stops the scan, finds the
 * receiver among the scanned devices by address and decodes its advertised status byte. The
 * results travel as MainHandler messages that update the text views and show or hide the activity
 * indicator. MainView.isShowingInfoPopup is cleared both by the close button and in onStop.
 */
package com.garrazo.garagemate;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.Constant;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.commonclass.GMBluetoothDevice;
import com.garrazo.garagemate.commonclass.GMBluetoothGatt;
import com.garrazo.garagemate.entity.Receiver;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class ActiveGarageInfoDialog extends Activity {
    private Context context = this;
    BluetoothManager mManager;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothGatt mBluetoothGatt;
    /**
     * Built during field initialisation with this activity, so its messages and delayed runnables
     * are delivered on the thread that created the activity.
     */
    private final MainHandler mHandler = new MainHandler(this);

    SparseArray<GMBluetoothDevice> mDevices;

    private ImageButton mvInfoCloseButton;
    private TextView infoGarageNameTextView;
    private TextView infoReceiverIdTextView;
    private TextView infoUserIdTextView;

    private TextView infoFwVersionTextView;
    private TextView infoReceiverStatusTextView;
    private TextView infoTotalUsersTextView;
    private TextView infoAutoClickTextView;

    private TextView infoUserIdLabelTextView;


    private GMSharedPreferences mSharedPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FontUtils.loadLayoutInflaterForFont(this);
        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android rejects window feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it; the close button or back are the ways out.
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A transparent background with zero dim leaves the screen underneath visible and
        // unchanged.
        getWindow().setDimAmount(0.0f);

        setContentView(R.layout.active_garage_info_dialog);
        mSharedPreference = new GMSharedPreferences(context);

        mDevices = new SparseArray<GMBluetoothDevice>();

        infoGarageNameTextView = (TextView) findViewById(R.id.infoGarageNameTextView);
        // The second argument is a Typeface style: 3 is BOLD_ITALIC, and the 2 used below is
        // ITALIC.
        infoGarageNameTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), 3);

        infoReceiverIdTextView = (TextView) findViewById(R.id.infoReceiverIdTextView);
        infoReceiverIdTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), 2);

        infoUserIdLabelTextView = (TextView) findViewById(R.id.infoUserIdLabelTextView);

        infoUserIdTextView = (TextView) findViewById(R.id.infoUserIdTextView);
        infoUserIdTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), 2);

        infoFwVersionTextView = (TextView) findViewById(R.id.infoFwVersionTextView);
        infoFwVersionTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), 2);

        infoReceiverStatusTextView = (TextView) findViewById(R.id.infoReceiverStatusTextView);
        infoReceiverStatusTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), 3);

        infoTotalUsersTextView = (TextView) findViewById(R.id.infoTotalUsersTextView);
        infoTotalUsersTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), 2);

        infoAutoClickTextView = (TextView) findViewById(R.id.infoAutoClickTextView);
        infoAutoClickTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), 3);

        mvInfoCloseButton = (ImageButton) findViewById(R.id.mvInfoCloseButton);
        mvInfoCloseButton.setOnClickListener(onMvInfoCloseButtonClick);

        checkBluetoothLE();

        Intent intent = getIntent();
        String isGuestString = intent.getStringExtra("isGuestString");
        // String.matches needs the whole string to fit the pattern, so only exactly "true" picks
        // the guest label; null, "True" or "yes" get the user label.
        if (isGuestString != null && isGuestString.matches("true")) {
            infoUserIdLabelTextView.setText("Your GuestID for this receiver:");
        } else {
            infoUserIdLabelTextView.setText("Your User ID for this receiver:");
        }
        // Overwrites the extra on the intent this activity holds, so a later getIntent() read here
        // sees "false".
        intent.putExtra("isGuestString", "false");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hides any indicator left from an earlier scan before the fields are refilled.
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);

        Receiver activeReceiver = mSharedPreference.getActiveReceiver();
        if (activeReceiver != null) {
            infoGarageNameTextView.setText(activeReceiver.getGarageName());
            infoReceiverIdTextView.setText(activeReceiver.getName());
            infoUserIdTextView.setText(activeReceiver.getUserId());
            infoFwVersionTextView.setText(activeReceiver.getVersion());
            // Uses the SP_OPEN_WHEN_APP_STARTS preference with a default of false, so an unset
            // preference shows "No".
            infoAutoClickTextView.setText(mSharedPreference.getBoolean("SP_OPEN_WHEN_APP_STARTS", false) == true ? "Yes" : "No");

            // A scan starts only when a receiver is stored, because
            // readActiveReceiverAdvertisingData calls getAddress on the active receiver with no
            // null check.
            startScan();
        } else {
            infoGarageNameTextView.setText("No Garage...");
        }
    }

    private void setReceiverStatus(String status) {
        infoReceiverStatusTextView.setText(status);
    }

    private void setReceiverUserId(String userId) {
        // Null and empty both become "Pending".
        if (userId == null || userId.isEmpty())
            userId = "Pending";
        infoUserIdTextView.setText(userId);
    }

    private void setReceiverVersion(String version) {
        // Null and empty both become "Unknown".
        if (version == null || version.isEmpty())
            version = "Unknown";
        infoFwVersionTextView.setText(version);
    }

    /**
     * Fed by MSG_RECEIVER_INFO_NUM_USERS with the upper bits of the status byte.
     */
    private void setNumberOfUsers(int val) {
        infoTotalUsersTextView.setText(String.valueOf(val));
    }

    private void checkBluetoothLE() {
        mManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // With no manager, only a toast is shown; scanning goes through
        // GMBluetoothGatt.mBluetoothAdapter, not the adapter read here.
        if (mManager == null) {
            Toast.makeText(context, "No Bluetooth LE Support.", Toast.LENGTH_LONG).show();
        } else {
            mBluetoothAdapter = mManager.getAdapter();
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Asks the user through the system enable dialog with request code 1, unlike
                // AboutView, which enables the adapter directly.
                startActivityForResult(enableBTIntent, 1);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared here as well as by the close button, so the flag is reset however the dialog is
        // left.
        MainView.isShowingInfoPopup = false;
        // Hides the indicator in case the dialog stops while a scan is still showing it.
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);
    }

    private View.OnClickListener onMvInfoCloseButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainView.isShowingInfoPopup = false;
            finish();
        }
    };

    public void startScan() {
        // Shows the indicator first, then clears earlier results so that only devices found in
        // this scan are read afterwards.
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_SHOW);
        GMBluetoothGatt.clearScannedDevices();
        GMBluetoothGatt.mBluetoothAdapter.startLeScan(
                new UUID[]{Constant.GM_OPEN_GARAGE_SERVICE_1815},
                GMBluetoothGatt.mLeScanCallback);

        // The scan window is 2000 ms; mStopRunnable then runs on the handler's thread and calls
        // stopScan.
        mHandler.postDelayed(mStopRunnable, 2000);
    }

    public void stopScan() {
        // Stops with the same callback instance that started the scan, then hides the indicator
        // and reads the results gathered during those two seconds.
        GMBluetoothGatt.mBluetoothAdapter.stopLeScan(GMBluetoothGatt.mLeScanCallback);
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);
        readActiveReceiverAdvertisingData();
    }

    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };


    /**
     * Looks up the active receiver by address among the scanned devices and turns its advertised
     * status byte into status and user-count messages. When nothing matches,
     * MSG_RECEIVER_INFO_NOT_READY is sent after the last device, or at once when the list is empty.
     */
    private void readActiveReceiverAdvertisingData() {
        Receiver activeReceiver = mSharedPreference.getActiveReceiver();
        SparseArray<GMBluetoothDevice> scannedDevices = GMBluetoothGatt.getScannedDevices();
        if (scannedDevices.size() > 0) {
            for (int i = 0; i < scannedDevices.size(); i++) {
                GMBluetoothDevice gmDevice = scannedDevices.valueAt(i);
                BluetoothDevice device = gmDevice.getDevice();
                // Compares the device address string with the stored receiver's address; the first
                // match decodes its data and returns from the method.
                if (device.getAddress().equals(activeReceiver.getAddress())) {
                    int mfgData = Common.receiverStatus(gmDevice.getScanRecord());
                    // The status bits sit in the lower nibble, beside the number of users above.
                    if ((mfgData & 0x04) != 0) {
                        mHandler.sendEmptyMessage(Constant.MSG_RECEIVER_INFO_READY_TO_PAIR);
                    } else if ((mfgData & 0x08) != 0) {
                        mHandler.sendEmptyMessage(Constant.MSG_RECEIVER_INFO_VACATION_MODE);
                    } else {
                        mHandler.sendEmptyMessage(Constant.MSG_RECEIVER_INFO_READY);
                    }

                    // upper bits carry the number of users
                    int val = mfgData >> 4;
                    // The int is autoboxed into msg.obj as an Integer, which the handler unboxes;
                    // sendMessage sets the target even though obtain is given a null handler.
                    mHandler.sendMessage(Message.obtain(null, Constant.MSG_RECEIVER_INFO_NUM_USERS, val));

                    String userId = activeReceiver.getUserId();
                    String version = activeReceiver.getVersion();

                    // The user ID and version come from the stored receiver, not from the scan
                    // record.
                    setReceiverUserId(userId);
                    setReceiverVersion(version);

                    return;
                } else if (scannedDevices.size() == i + 1) {
                    mHandler.sendEmptyMessage(Constant.MSG_RECEIVER_INFO_NOT_READY);
                }
            }
        } else {
            mHandler.sendEmptyMessage(Constant.MSG_RECEIVER_INFO_NOT_READY);
        }
    }

    /*----------------------------------------------------------------------
	|| Handler
	||----------------------------------------------------------------------*/
    public static class MainHandler extends Handler {
        /**
         * A weak reference, so queued or delayed messages do not keep a closed activity strongly
         * reachable.
         */
        private final WeakReference<ActiveGarageInfoDialog> mActivity;

        public MainHandler(ActiveGarageInfoDialog activity) {
            mActivity = new WeakReference<ActiveGarageInfoDialog>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActiveGarageInfoDialog activity = mActivity.get();

            switch (msg.what) {
                case Constant.MSG_PROGRESS_SHOW: {
                    Common.showActivityIndicator(activity);
                    break;
                }
                case Constant.MSG_RECEIVER_INFO_READY: {
                    activity.setReceiverStatus("Ready");
                    break;
                }
                case Constant.MSG_RECEIVER_INFO_NOT_READY: {
                    activity.setReceiverStatus("?? Try again");
                    break;
                }
                case Constant.MSG_RECEIVER_INFO_VACATION_MODE: {
                    activity.setReceiverStatus("Vacation mode");
                    break;
                }
                case Constant.MSG_RECEIVER_INFO_READY_TO_PAIR: {
                    activity.setReceiverStatus("Ready to pair");
                    break;
                }
                case Constant.MSG_PROGRESS_HIDE: {
                    Common.hideActivityIndicator();
                    break;
                }
                case Constant.MSG_RECEIVER_INFO_NUM_USERS: {
                    // The Integer placed in msg.obj by readActiveReceiverAdvertisingData.
                    int val = (Integer) msg.obj;
                    activity.setNumberOfUsers(val);
                    break;
                }
                case Constant.MSG_DISCONNECT_GATT: {
                    // The null check, together with the nulling below, makes a repeated disconnect
                    // message do nothing.
                    if (activity.mBluetoothGatt != null) {
                        activity.mBluetoothGatt.disconnect();
                        activity.mBluetoothGatt.close();
                        activity.mBluetoothGatt = null;
                    }
                    break;
                }
            }
        }
    }
}
