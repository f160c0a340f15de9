/*
 * Turns taps on a home-screen widget into a Bluetooth LE exchange that tells a paired garage
 * receiver to operate its door. onReceive picks the receiver carried by a GARAGE_ broadcast,
 * checks Bluetooth, and performOpen highlights the tapped button, disables the others and connects
 * to the receiver's GATT server. The GATT callback then runs one of three read/write chains,
 * selected by the receiver's stored private key and the characteristics the receiver offers. Every
 * outcome is sent as a message to MainHandler, which shows toasts, disconnects, closes the shared
 * GMBluetoothGatt client and redraws the widget through onUpdate. An 8-second timeout is armed at
 * connect time and cleared when the disconnect cleanup runs.
 */
package com.garrazo.garagemate;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.Constant;
import com.garrazo.garagemate.commonclass.GMBluetoothGatt;
import com.garrazo.garagemate.entity.Receiver;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class WidgetView extends AppWidgetProvider {

    /**
     * Handler built on the thread that creates this provider; every callback result is posted here
     * so toasts and widget updates run on that thread, in the order they were sent.
     */
    private final MainHandler mHandler = new MainHandler(this);
    private Receiver gmReceiver;
    /**
     * Set true when a tap starts an open and cleared by both disconnect messages; it is only ever
     * written in this code.
     */
    private boolean isOpenGarage;
    /**
     * Tells the two FF83 reads apart: 0 means the next read is the receiver's challenge, and
     * anything else means it is the status read that follows the answer.
     */
    private int ff83StateCounter = 0;
    /**
     * These are static because each broadcast can reach a new provider instance, so the views, ids
     * and manager must outlive it; garageNum holds the tapped slot, 1 to 5.
     */
    private static int garageNum;
    private static ComponentName thisWidget;
    private static RemoteViews remoteViews;
    private static int[] appWidgetIds;
    private static AppWidgetManager manager;
    /**
     * Context of the broadcast being handled; every toast and every manager lookup uses it.
     */
    private Context ctx;
    private DBTools db;

    // Clean up after 8 seconds.
    private Runnable rwTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Sent in this order: first disconnect, then the cleanup that closes the GATT client
            // and resets the widget, then the failure toast.
            mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
            mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
        }
    };

    /**
     * Reloads the paired receivers from the database and redraws every garage button; resetGarages
     * also calls it so that the widget returns to its idle look.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] pAppWidgetIds) {
        this.ctx = context;
        // Created lazily, but onReceive replaces both objects on every broadcast, so a tap always
        // starts from a fresh layout.
        if (thisWidget == null) {
            thisWidget = new ComponentName(context, WidgetView.class);
        }
        if (remoteViews == null) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_view);
        }
        // Stored so that resetGarages can call onUpdate later with the same ids.
        appWidgetIds = pAppWidgetIds;
        this.db = new DBTools(context);
        // Run before getReceivers so the query sees the current table layout.
        db.updateSchema();

        List<Receiver> receivers = db.getReceivers();
        this.initializeGarages(receivers);

        manager = appWidgetManager;
        manager.updateAppWidget(thisWidget, remoteViews);
    }

    /**
     * Handles the tap broadcasts itself, then passes every intent to the superclass so that the
     * standard widget actions such as update still arrive at onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.ctx = context;
        thisWidget = new ComponentName(context, WidgetView.class);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_view);
        Receiver rec = (Receiver)intent.getSerializableExtra("garage");

        String action = intent.getAction();
        // Tap actions end in the garage slot digit; other actions skip straight to the superclass.
        if (action.contains("GARAGE_")) {

            if (rec == null) {
                this.alertNoGarages();
            }
            else {
                this.gmReceiver = rec;

                // make sure device supports BLE
                if (GMBluetoothGatt.manager == null) {
                    // The system service is cached in a static, shared with the rest of the app,
                    // so it is only looked up when still missing.
                    GMBluetoothGatt.manager = (BluetoothManager) this.ctx.getSystemService(Context.BLUETOOTH_SERVICE);
                }
                if (GMBluetoothGatt.manager == null) {
                    Toast.makeText(context, "No Bluetooth LE Support.", Toast.LENGTH_LONG).show();
                }
                else {
                    GMBluetoothGatt.mBluetoothAdapter = GMBluetoothGatt.manager.getAdapter();

                    // make sure bluetooth is enabled
                    if (GMBluetoothGatt.mBluetoothAdapter != null) {
                        if (!GMBluetoothGatt.mBluetoothAdapter.isEnabled()) {
                            this.alertBluetoothIsNotTurnedOn();
                        }
                        else {
                            // The last character of the action is the slot: "GARAGE_3" gives 3. A
                            // non-digit there would make parseInt throw.
                            garageNum = Integer.parseInt(action.substring(action.length() - 1));
                            this.isOpenGarage = true;
                            this.performOpen(rec);
                        }
                    }
                    else {
                        this.alertPleaseRestartTheApp();
                    }
                }

            }
        }

        super.onReceive(context, intent);
    }

    /*=========================================================*
     *                        Handler                          *
     *=========================================================*/
    public static class MainHandler extends Handler {

        /**
         * A weak reference, so pending messages do not keep the provider instance alive.
         */
        private final WeakReference<WidgetView> mActivity;

        public MainHandler(WidgetView activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WidgetView activity = mActivity.get();
            // The shared GMBluetoothGatt client is only closed and cleared in the
            // MSG_ON_GATT_DISCONNECT case; MSG_DISCONNECT_GATT only starts the disconnect, and the
            // stack's disconnect callback then sends the cleanup.
            switch (msg.what) {
                case Constant.MSG_NOT_IN_RANGE_RECEIVER:
                    // receiver not reachable
                    activity.handleReceiverNotInRange();
                    break;
                case Constant.MSG_DISCONNECT_GATT:
                    // disconnect from the receiver
                    activity.isOpenGarage = false;
                    if (GMBluetoothGatt.mBluetoothGatt != null)
                        GMBluetoothGatt.mBluetoothGatt.disconnect();
                    break;
                case Constant.MSG_VACATION_MODE_STATUS:
                    activity.alertIsInVacationMode();
                    break;
                case Constant.MSG_MAINBUTTON_FADEOUT:
                    activity.resetGarages();
                    break;
                case Constant.MSG_PASSCODE_REQUIRED:
                    activity.alertPasscodeRequired();
                    break;
                case Constant.MSG_ON_GATT_DISCONNECT:
                    // connection closed: reset the widget and release the GATT client
                    activity.isOpenGarage = false;
                    // Queued behind the current message, so the widget is reset after this cleanup
                    // has finished.
                    activity.mHandler.sendEmptyMessage(Constant.MSG_MAINBUTTON_FADEOUT);
                    // Cancels the pending 8-second timeout so that it cannot fire a second cleanup
                    // after a normal finish.
                    removeCallbacks(activity.rwTimeoutTask);
                    if (GMBluetoothGatt.mBluetoothGatt != null) {
                        GMBluetoothGatt.mBluetoothGatt.close();
                        GMBluetoothGatt.mBluetoothGatt = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Common fills the shared remoteViews for the given receivers; the caller pushes the result
     * with updateAppWidget.
     */
    private void initializeGarages(List<Receiver> receivers) {
        Common.refreshWidgetGarages(this.ctx, remoteViews, receivers);
    }


    /**
     * Chains that end in an open: connect, discover services, read one characteristic, possibly
     * write an answer, then disconnect. Each GATT failure status sends the not-in-range toast and
     * a disconnect.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            // Service discovery is started only after a successful connect; a successful
            // disconnect goes straight to cleanup.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    if (newState == BluetoothProfile.STATE_DISCONNECTED)
                        mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                    else if (newState == BluetoothProfile.STATE_CONNECTED)
                        gatt.discoverServices();
                    break;
                default:
                    mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                    // On a failed status, a link that is already dropping is cleaned up at once;
                    // otherwise an explicit disconnect is asked for first.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING)
                        mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                    else
                        mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Each new connection starts the FF83 exchange at its challenge step.
            ff83StateCounter = 0;

            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    if (gatt == null) {
                        mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                        mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                    }
                    else {
                        BluetoothGattCharacteristic GmCharacteristic;
                        String pwdText = gmReceiver.getPrivateKey();

                        // A receiver without a usable private key is opened through service 1815.
                        // One whose private key is set uses the FF83 command characteristic on
                        // service FF80.
                        if (pwdText == null || pwdText.matches("0000000000000000")) {
                            GmCharacteristic = gatt.getService(Constant.GM_OPEN_GARAGE_SERVICE_1815).getCharacteristic(Constant.GM_OPEN_GARAGE_CHAR_2A58);
                            // 2A57 replaces 2A58 when the receiver lacks 2A58 or the app is in
                            // fast-connect mode.
                            if (GmCharacteristic == null || Common.isFastConnectMode(ctx))
                                GmCharacteristic = gatt.getService(Constant.GM_OPEN_GARAGE_SERVICE_1815).getCharacteristic(Constant.GM_OPEN_GARAGE_CHAR_2A57);
                        }
                        else {
                            GmCharacteristic = gatt.getService(Constant.GM_PAIR_SERVICE_FF80).getCharacteristic(Constant.GM_COMMAND_CHAR_FF83);
                        }

                        // Only a read is issued here; the answer arrives in onCharacteristicRead,
                        // which routes it by UUID.
                        gatt.readCharacteristic(GmCharacteristic);
                    }

                    break;
                default:
                    mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                    mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                    break;
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    // After a 2A58 write the exchange is done; after an FF83 write the same
                    // characteristic is read again to get the receiver's status.
                    if (characteristic.getUuid().compareTo(Constant.GM_OPEN_GARAGE_CHAR_2A58) == 0)
                        onCharacteristic2A58Write(gatt, characteristic, status);
                    else if (characteristic.getUuid().compareTo(Constant.GM_COMMAND_CHAR_FF83) == 0)
                        gatt.readCharacteristic(characteristic);
                    break;
                default:
                    mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                    mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                    break;
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    // A read of any other UUID falls through without a message, leaving the
                    // 8-second timeout to clean up.
                    if (characteristic.getUuid().compareTo(Constant.GM_OPEN_GARAGE_CHAR_2A57) == 0)
                        onCharacteristic2A57Read(gatt, characteristic, status);
                    else if (characteristic.getUuid().compareTo(Constant.GM_OPEN_GARAGE_CHAR_2A58) == 0)
                        onCharacteristic2A58Read(gatt, characteristic, status);
                    else if (characteristic.getUuid().compareTo(Constant.GM_COMMAND_CHAR_FF83) == 0)
                        onCharacteristicFF83Read(gatt, characteristic, status);
                    break;
                default:
                    mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                    mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                    break;
            }

        }

        public void onCharacteristic2A57Read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            byte[] charValue = characteristic.getValue();
            // A first byte of 0xff reports vacation mode; either way the connection is closed
            // after this single read.
            if (charValue[0] == (byte)0xff)
                mHandler.sendEmptyMessage(Constant.MSG_VACATION_MODE_STATUS);
            mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);

        }

        public void onCharacteristic2A58Write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // 2A58 successful write, disconnect it now
            mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
        }

        public void onCharacteristic2A58Read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            int receiverKey;
            byte[] charValue = characteristic.getValue();
            // Three 0xff bytes report vacation mode, and nothing is written back.
            if (charValue[0] == (byte)0xff && charValue[1] == (byte)0xff && charValue[2] == (byte) 0xff)
            {
                mHandler.sendEmptyMessage(Constant.MSG_VACATION_MODE_STATUS);
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            } else {

                // The three bytes read from the receiver are padded to one 16-byte block for the
                // cipher.
                byte[] buttonData = new byte[] {charValue[0], charValue[1], charValue[2], 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

                // 2A58
                byte[] privateKeyFor2A58 = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

                // Characters 2 to 5 of the device name are read as a decimal number: a name like
                // "GM1234xx" gives 1234, which Common turns into the receiver key.
                receiverKey = Common.deriveReceiverKey(Integer.parseInt(gatt.getDevice().getName().substring(2, 6)));

                // Only the low three bytes of the key are used, each masked to 7 bits: a key of
                // 0x00C3A5F1 gives 0x71, 0x25 and 0x43 as the first three key bytes.
                privateKeyFor2A58[0] = (byte) (receiverKey & 0x7f);
                privateKeyFor2A58[1] = (byte) ((receiverKey >> 8) & 0x7f);
                privateKeyFor2A58[2] = (byte) ((receiverKey >> 16) & 0x7f);

                byte[] encryResult = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

                // "AES" with no mode uses the provider's default mode and padding; a 16-byte key
                // selects AES-128.
                SecretKeySpec sks = new SecretKeySpec(privateKeyFor2A58, "AES");
                try {
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, sks);
                    encryResult = cipher.doFinal(buttonData);
                } catch(Exception e) {
                }

                // Only the first three encrypted bytes are sent, followed by 0x01; if the cipher
                // throws, the preset array's bytes are sent instead. A successful write triggers
                // the disconnect in onCharacteristic2A58Write.
                characteristic.setValue(new byte[]{encryResult[0], encryResult[1], encryResult[2], (byte) 0x01});
                gatt.writeCharacteristic(characteristic);
            }

        }

        public void onCharacteristicFF83Read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            int receiverKey;
            // First read: the receiver's challenge. The counter is raised before anything else, so
            // the read that follows the write takes the status branch.
            if (ff83StateCounter == 0) {
                ff83StateCounter++;
                byte[] charValue = characteristic.getValue();
                // The first eight challenge bytes fill half a 16-byte block; the rest stays zero.
                byte[] buttonData = new byte[] {charValue[0], charValue[1], charValue[2], charValue[3], charValue[4], charValue[5], charValue[6], charValue[7], 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

                byte[] priKey = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                String pwdText = gmReceiver.getPrivateKey();

                // The stored key is read as hex pairs, and only its first 16 characters are used:
                // "A1..." makes byte 0 equal to 0xA1. A shorter or non-hex string throws here.
                for (int pi = 0; pi < 8; pi++) {
                    String hexByte = "0x"+pwdText.substring(pi * 2, pi * 2 + 2);
                    int k = Integer.decode(hexByte);
                    priKey[pi] = (byte) k;
                }

                byte[] encryResult = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                SecretKeySpec sks = new SecretKeySpec(priKey, "AES");

                try {
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, sks);
                    encryResult = cipher.doFinal(buttonData);
                } catch(Exception e) {
                }

                // The same name-derived receiver key as in the 2A58 path is computed here.
                receiverKey = Common.deriveReceiverKey(Integer.parseInt(gatt.getDevice().getName().substring(2, 6)));

                // The three masked key bytes are XORed over encrypted bytes 0 to 7 in a repeating
                // pattern: low, middle, high, low, middle, high, low, middle.
                encryResult[0] = (byte) ((receiverKey & 0x7f) ^ encryResult[0]);
                encryResult[1] = (byte) (((receiverKey >> 8) & 0x7f) ^ encryResult[1]);
                encryResult[2] = (byte) (((receiverKey >> 16) & 0x7f) ^ encryResult[2]);

                encryResult[3] = (byte) ((receiverKey & 0x7f) ^ encryResult[3]);
                encryResult[4] = (byte) (((receiverKey >> 8) & 0x7f) ^ encryResult[4]);
                encryResult[5] = (byte) (((receiverKey >> 16) & 0x7f) ^ encryResult[5]);

                encryResult[6] = (byte) ((receiverKey & 0x7f) ^ encryResult[6]);
                encryResult[7] = (byte) (((receiverKey >> 8) & 0x7f) ^ encryResult[7]);

                // index
                String index = gmReceiver.getUserId().substring(1, 2);
                // The second character of the user id is read as a decimal digit: an id of "x7"
                // gives user index 7.
                int r = Integer.valueOf(index);
                byte rbyte = (byte) r;

                // Only the first byte of the command constant's hex form is sent.
                byte brcode = Common.hex2Byte(Constant.GM_USER_CLICK_COMMAND)[0];

                // The answer is ten bytes: the eight masked cipher bytes, then the user index,
                // then the command byte. A successful write leads to a second read of FF83.
                characteristic.setValue(new byte[]{encryResult[0], encryResult[1], encryResult[2], encryResult[3], encryResult[4], encryResult[5], encryResult[6], encryResult[7], rbyte, brcode});
                gatt.writeCharacteristic(characteristic);
            } else {
                // Byte 8 of the status read is checked: zero shows the failure toast; any other
                // value disconnects quietly.
                int devStatus = characteristic.getValue()[8];
                if (devStatus == 0x00)
                    mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);

                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            }

        }

    };

    /**
     * Receivers with a password are refused, and guest users are refused; in other cases the UI is
     * locked and the connection is started.
     */
    private void performOpen(Receiver rec) {
        boolean isGuest;
        String pwdText = rec.getPassword();

        // An empty password is handled like a missing one.
        if (pwdText == null || pwdText.length() == 0) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            isGuest = prefs.getBoolean("SP_IS_GUEST_PERMISSION", false);
            if (isGuest) {
                this.alertNoGuestAccess();
            }
            else {

                // Only slots 1 to 5 exist in the layout; any other number leaves every button
                // unhighlighted.
                switch (garageNum) {
                    case 1:
                        remoteViews.setImageViewResource(R.id.garage1ImageButton, R.drawable.widget_garage_on);
                        remoteViews.setTextColor(R.id.garage1TextView, Color.argb (255, 255, 229, 0));
                        break;
                    case 2:
                        remoteViews.setImageViewResource(R.id.garage2ImageButton, R.drawable.widget_garage_on);
                        remoteViews.setTextColor(R.id.garage2TextView, Color.argb (255, 255, 229, 0));
                        break;
                    case 3:
                        remoteViews.setImageViewResource(R.id.garage3ImageButton, R.drawable.widget_garage_on);
                        remoteViews.setTextColor(R.id.garage3TextView, Color.argb (255, 255, 229, 0));
                        break;
                    case 4:
                        remoteViews.setImageViewResource(R.id.garage4ImageButton, R.drawable.widget_garage_on);
                        remoteViews.setTextColor(R.id.garage4TextView, Color.argb (255, 255, 229, 0));
                        break;
                    case 5:
                        remoteViews.setImageViewResource(R.id.garage5ImageButton, R.drawable.widget_garage_on);
                        remoteViews.setTextColor(R.id.garage5TextView, Color.argb (255, 255, 229, 0));
                        break;
                    default:
                        break;
                }
                // All five buttons are disabled so no second tap can start another connection
                // while this one runs; resetGarages enables them again.
                remoteViews.setBoolean(R.id.garage1ImageButton, "setEnabled", false);
                remoteViews.setBoolean(R.id.garage2ImageButton, "setEnabled", false);
                remoteViews.setBoolean(R.id.garage3ImageButton, "setEnabled", false);
                remoteViews.setBoolean(R.id.garage4ImageButton, "setEnabled", false);
                remoteViews.setBoolean(R.id.garage5ImageButton, "setEnabled", false);

                manager = AppWidgetManager.getInstance(this.ctx);
                // A partial update keeps the widget's other views as they are and applies only
                // these changes.
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);

                if (GMBluetoothGatt.mBluetoothAdapter != null) {
                    BluetoothDevice device = GMBluetoothGatt.mBluetoothAdapter.getRemoteDevice(rec.getAddress());
                    if (device != null) {
                        // The timeout is armed before connecting so that a connection that never
                        // reports back still ends in cleanup.
                        mHandler.postDelayed(rwTimeoutTask, 8000);
                        // Connect to Gatt server
                        GMBluetoothGatt.mBluetoothGatt = device.connectGatt(this.ctx, false, mBluetoothGattCallback);
                    }
                    else {
                        this.alertPleaseRestartTheApp();
                        this.resetGarages();
                    }
                }
                else {
                    this.alertPleaseRestartTheApp();
                    this.resetGarages();
                }
            }
        }
        else {
            this.alertPasscodeRequired();
        }



    }

    /**
     * Shown by the timeout and by GATT failures; the widget is redrawn in its idle state.
     */
    private void handleReceiverNotInRange() {
        this.alertNotInRangeReceiver();
        this.resetGarages();
    }

    /**
     * Resets the button styles and enables taps, then reloads the receiver list through onUpdate
     * with the stored widget ids.
     */
    private void resetGarages() {
        Common.enableTapAndResetWidgetStyles(remoteViews);
        manager = AppWidgetManager.getInstance(this.ctx);
        manager.updateAppWidget(thisWidget, remoteViews);
        onUpdate(this.ctx, manager, appWidgetIds);
    }

    /**
     * Each alert is a long toast in the context of the current broadcast.
     */
    private void alertNotInRangeReceiver() {
        Toast.makeText(this.ctx, "Failed to connect. Please try again.", Toast.LENGTH_LONG).show();
    }

    private void alertPasscodeRequired() {
        Toast.makeText(this.ctx, "Widget does not yet support password protected garages.", Toast.LENGTH_LONG).show();
    }

    private void alertNoGarages() {
        Toast.makeText(this.ctx, "You have not yet paired a GarageMate receiver.", Toast.LENGTH_LONG).show();
    }

    private void alertIsInVacationMode() {
        Toast.makeText(this.ctx, "This Garage is in Vacation Mode.", Toast.LENGTH_LONG).show();
    }

    private void alertNoGuestAccess() {
        Toast.makeText(this.ctx, "As guest you can not use this widget. Sorry.", Toast.LENGTH_LONG).show();
    }

    private void alertBluetoothIsNotTurnedOn() {
        Toast.makeText(this.ctx, "Your Bluetooth if OFF. Please turn it ON and try again.", Toast.LENGTH_LONG).show();
    }

    private void alertPleaseRestartTheApp() {
        Toast.makeText(this.ctx, "A Widget failure occurred. Please restart the GarageMate App to reset this Widget.", Toast.LENGTH_LONG).show();
    }

    private void alertNoBleSupport() {
        Toast.makeText(this.ctx, "Your phone does not have Bluetooth4.0.", Toast.LENGTH_LONG).show();
    }

}
