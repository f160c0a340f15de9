/*
 * Shows the stored activity log of the active garage receiver and downloads newer records from it
 * over Bluetooth LE. On start, the records saved in the database fill a table, and an alert offers
 * a download. Accepting it scans briefly, connects by the receiver's address, reads characteristic
 * FF8A, writes to FFC0 in the same FF80 service, and then reads FFC0 repeatedly, one record per
 * read. The GATT callbacks touch no views and no database; they post messages to MainHandler,
 * which stores and shows the collected records, closes the connection and manages a timeout. That
 * timeout is pushed back after each successful read or write, and if it fires it shows the
 * download-failed alert.
 */
package com.garrazo.garagemate;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.Constant;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.commonclass.GMActionBar;
import com.garrazo.garagemate.commonclass.GMBluetoothGatt;
import com.garrazo.garagemate.dialog.Alert;
import com.garrazo.garagemate.dialog.IAlert;
import com.garrazo.garagemate.entity.ActivityLog;
import com.garrazo.garagemate.entity.Receiver;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ActivityLogView extends Activity{
	private Context context = this;
	private GMActionBar gmActionBar;
	private ScrollView alvContentScrollView;
	private LinearLayout alvContentLinearLayout;
	private TableLayout alvTable;
	private TextView alvHeading;
	private TextView alvActiveGarageName;
	private GMSharedPreferences mSharedPreferences;
    private Receiver activeReceiver;
    /**
     * Created on the main thread with the activity, so its messages run there.
     * BluetoothGattCallback methods run on a binder thread and use this handler to reach views,
     * the database and the timeout.
     */
    private final MainHandler mHandler = new MainHandler(this);
    private DBTools db;
    private static final int MSG_ALV_SHOW_ACTIVITY_INDICATOR = 3;
    private static final int MSG_ALV_HIDE_ACTIVITY_INDICATOR = 4;
    private static final int MSG_ALV_SHOW_NO_GMC = 11;
    private static final int MSG_ALV_PRESENT_LAST_ACTIVITY = 16;
    private static final int MSG_ALV_COMPLETE = 33;
    private static final int MSG_ALV_RW = 35;
    /**
     * Last value read from FF8A. Each stored log record is built from it together with its own
     * FFC0 value, so it is read before any FFC0 record. Until that read it holds four 0xFF bytes.
     */
    private byte[] charFF8AValue = {(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF};
    /**
     * Highest record id already in the database for the receiver. The FFC0 read loop stops at the
     * first record whose id is not above it, so only newer records are kept.
     */
    private int maxRecordId = 0;
    /**
     * Records read in the current download, with the most recently read at index 0.
     * connectToActiveReceiver replaces it with a new list, and it is emptied once its records are
     * stored.
     */
    private ArrayList<byte[]> charFFC0Values;
    private int connectionReattemptCounter = Constant.MAX_NUM_OF_CONNECTION_REATTEMPTS;
    /**
     * Number of FFC0 reads in the current download, including the read that ends it.
     */
    private int downloadedRecordCount = 0;
    /**
     * Set when a GATT step fails. While it is set, MSG_ALV_COMPLETE leaves the pending timeout in
     * place, so the timeout fires and shows the download-failed alert, which then clears the flag.
     */
    private boolean shouldAlertNotInRange = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	FontUtils.loadLayoutInflaterForFont(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitylog_view);
		init();
	}

    @Override
    protected void onStart(){
        super.onStart();
    }

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends the activity, so onDestroy closes any connection still open.
		finish();
	}

	/**
	 * A download left running is dropped with the screen: its timeout alert and the connection's
	 * callbacks would otherwise reach a finished activity.
	 */
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(rwTimeoutTask);
		if (GMBluetoothGatt.mBluetoothGatt != null) {
			GMBluetoothGatt.mBluetoothGatt.close();
			GMBluetoothGatt.mBluetoothGatt = null;
		}
		super.onDestroy();
	}
	
	private void init(){
		db = new DBTools(context);
		alvContentScrollView = (ScrollView)findViewById(R.id.alvContentScrollView2);
		alvContentLinearLayout = (LinearLayout)findViewById(R.id.alvContentLinearLayout2);
		alvTable = (TableLayout)findViewById(R.id.alvTable2);
		alvActiveGarageName = (TextView)findViewById(R.id.alvActiveGarageName);

        mSharedPreferences = new GMSharedPreferences(context);
        // May be null when no receiver is set; init then shows the no-garage text and passes false
        // to the alert.
        activeReceiver = mSharedPreferences.getActiveReceiver();

		// Must run before any download: it sets the shared adapter, and connectToActiveReceiver
		// does nothing while that adapter is null.
		checkBluetoothLEAvailable();
		loadActionBar();
		configureTableHeader();

        if(activeReceiver != null){
            populateActivityLogTable();
            alvActiveGarageName.setText(String.format("Activity for %s", activeReceiver.getGarageName()));

            // An empty table means no records were downloaded before
            boolean isFirstDownload = false;
            if(alvTable.getChildCount() == 0){
                isFirstDownload = true;
            }

            alertViewActivityLog(true, isFirstDownload);
        } else {
            alvActiveGarageName.setText("No Garage");
            alertViewActivityLog(false, false);
        }
	}
	
	private void loadActionBar(){
		gmActionBar = new GMActionBar(this);
		gmActionBar.setTitle(getString(R.string.ActivityLogViewTitle));
		gmActionBar.setTargetBackPage(SetupView.class);
		gmActionBar.show();
	}
	
	@Override
	public void onBackPressed(){
		gmActionBar.onAbBackButtonClickHandler();
	}

	private void populateActivityLogTable(){
        // Each record is inserted at the top of the table, so the list's last record is shown
        // first; records returned as A, B, C appear as C, B, A from the top.
        List<ActivityLog> activityLogs = db.getActivityLogsByReceiverId(activeReceiver.get_id());
        for (ActivityLog al : activityLogs) {
            prependActivityLogRecord(al);
        }
    }
	
	private void prependActivityLogRecord(ActivityLog al){
        TableRow row = new TableRow(this);
        TextView col = new TextView(this);
        row = new TableRow(this);

        String rowString = al.getDateString() + " " + al.getTimeString() + " " + al.getDescriptionString();
        TextView rowTextView = formatColTextView(row, rowString);
        row.addView(rowTextView);
        // Index 0 puts the row above all existing rows.
        alvTable.addView(row, 0);
	}

    private TextView formatColTextView(TableRow row, String value){
        row.setBackgroundColor(context.getResources().getColor(R.color.ActivityLogBackgroundColor));
        row.setBackground(context.getResources().getDrawable(R.drawable.activity_log_record_border));

        TextView col = null;
        col = new TextView(this);
        col.setText(value);
        col.setPadding(10, 20, 5, 20);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dp = 13f;
        // The size is set in pixels, so 13 dp is converted by hand; at a density of 2.0 this gives
        // 26 px.
        float fpixels = metrics.density * dp;
        col.setTextSize(TypedValue.COMPLEX_UNIT_PX, fpixels);
        col.setTextColor(Color.BLACK);
        col.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DroidSansMono.ttf"));

        return col;
    }
	
	private void configureTableHeader(){
		alvHeading = (TextView)findViewById(R.id.alvHeading);
		alvHeading.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/courbd.ttf"));
	}

    /**
     * Combines the current charFF8AValue with this FFC0 value and the receiver id. The record is
     * returned so the caller can also add it to the table.
     */
    private ActivityLog insertLastDownloadedActivityLogRecord(byte[] charFFC0Value){
        ActivityLog al = new ActivityLog();
        al.setActivityLogByCharValues(charFF8AValue, charFFC0Value, activeReceiver.get_id());
        db.insertActivityLogRecord(al);
        return al;
    }

    private void alertActivityLogDownloadFailedTryAgain(){
        Alert.activityLogDownloadFailedTryAgain(context, new IAlert.Null() {
            @Override
            public void negative(DialogInterface dialog, int id) {
                dialog.dismiss();
            }

            @Override
            public void positive(DialogInterface dialog, int id) {
                connectToActiveReceiver();
            }
        });
    }

    private void alertViewActivityLog(boolean hasReceiver, boolean isFirstTimeDownload){
        Alert.viewActivityLog(hasReceiver, isFirstTimeDownload, context, new IAlert.Null() {
            @Override
            public void negative(DialogInterface dialog, int id) {
                dialog.dismiss();
            }

            @Override
            public void positive(DialogInterface dialog, int id) {
                connectToActiveReceiver();
            }
        });
    }
	
	/**
	 * Runs when no successful read or write has arrived in time. It stores whatever was collected,
	 * closes the connection through MSG_ALV_COMPLETE, shows the retry alert and clears the
	 * not-in-range flag. Because it is posted to mHandler, it runs on the main thread.
	 */
	private Runnable rwTimeoutTask = new Runnable() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(MSG_ALV_PRESENT_LAST_ACTIVITY);
            mHandler.sendEmptyMessage(MSG_ALV_COMPLETE);
            alertActivityLogDownloadFailedTryAgain();
            shouldAlertNotInRange = false;
		}
	};
	
	public void connectToActiveReceiver(){
        if(GMBluetoothGatt.mBluetoothAdapter == null){
            return;
        }

        // Reads the receiver again and resets the per-download state, so a retry after a failure
        // starts with an empty list and a zero count.
        activeReceiver = mSharedPreferences.getActiveReceiver();

        maxRecordId = 0;
        downloadedRecordCount = 0;
        connectionReattemptCounter = Constant.MAX_NUM_OF_CONNECTION_REATTEMPTS;
        charFFC0Values = new ArrayList<byte[]>();

        BluetoothDevice device = null;
        if(activeReceiver.getAddress() != null){
            device = GMBluetoothGatt.mBluetoothAdapter.getRemoteDevice(activeReceiver.getAddress());
        }

        if (device != null) {
            maxRecordId = this.db.getMaxRecordIdByReceiverId(activeReceiver.get_id()); // Retrieve the max recordId to look for larger recordIds on download
            Common.showBlocker(this.context); // lock the screen
            mHandler.sendEmptyMessage(MSG_ALV_SHOW_ACTIVITY_INDICATOR); // show spinner while receiver connection is attempted

            // The scan is filtered to service 1815 and stopped after 300 ms. The connection is
            // then made from the stored address whether or not the scan saw the receiver.
            GMBluetoothGatt.clearScannedDevices();
            GMBluetoothGatt.mBluetoothAdapter.startLeScan(new UUID[]{ Constant.GM_OPEN_GARAGE_SERVICE_1815 }, GMBluetoothGatt.mLeScanCallback);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GMBluetoothGatt.mBluetoothAdapter.stopLeScan(GMBluetoothGatt.mLeScanCallback);
                    activeReceiver = mSharedPreferences.getActiveReceiver();
                    BluetoothDevice device = GMBluetoothGatt.mBluetoothAdapter.getRemoteDevice(activeReceiver.getAddress());
                    // autoConnect is false, so this is a direct connection attempt; its result
                    // arrives in mBluetoothGattCallback.
                    GMBluetoothGatt.mBluetoothGatt = device.connectGatt(context, false, mBluetoothGattCallback);
                }
            }, 300L);

            // Deadline of 6.5 s covering the scan, the connection and service discovery. From the
            // first successful read or write on, MSG_ALV_RW replaces it with a 2.5 s deadline.
            mHandler.postDelayed(rwTimeoutTask, 6500L);
        }
    }

     private void checkBluetoothLEAvailable(){
        final BluetoothManager mBluetoothManager =
                (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            Toast.makeText(context, "No Bluetooth LE Support.", Toast.LENGTH_LONG).show();
        } else {
            GMBluetoothGatt.mBluetoothAdapter = mBluetoothManager.getAdapter();
            // A present but disabled adapter is switched on without asking the user; if there is
            // no BluetoothManager, only a toast is shown.
            if(GMBluetoothGatt.mBluetoothAdapter != null && !GMBluetoothGatt.mBluetoothAdapter.isEnabled()) {
                GMBluetoothGatt.mBluetoothAdapter.enable();
            }
        }
    }

    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A clean disconnect, such as the one requested by MSG_ALV_PRESENT_LAST_ACTIVITY, ends
            // the download; a clean connect moves on to service discovery.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) { // disconnected
                    mHandler.sendEmptyMessage(MSG_ALV_COMPLETE);
                } else if (newState == BluetoothProfile.STATE_CONNECTED) { // connected
                    gatt.discoverServices();
                }
            } else {
                mHandler.sendEmptyMessage(MSG_ALV_SHOW_NO_GMC); // set flag to display receiver not in range alert
                if (newState != BluetoothProfile.STATE_DISCONNECTED && newState != BluetoothProfile.STATE_DISCONNECTING) {
                    // Still connected or connecting: store what was downloaded so far
                    mHandler.sendEmptyMessage(MSG_ALV_PRESENT_LAST_ACTIVITY);
                    mHandler.sendEmptyMessage(MSG_ALV_COMPLETE);
                } else {
                    // Already disconnected, so the connection is only closed. Records still in the
                    // list stay there until the timeout, left pending by the flag, stores them.
                    mHandler.sendEmptyMessage(MSG_ALV_COMPLETE);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The read chain starts with FF8A so that its value is known before any FFC0
                // record is stored.
                BluetoothGattCharacteristic timeCharacteristic = gatt.getService(Constant.GM_PAIR_SERVICE_FF80).getCharacteristic(Constant.GM_TIME_CHAR_FF8A);
                gatt.readCharacteristic(timeCharacteristic);
            } else {
                // A failure sets the not-in-range flag and requests a disconnect. The disconnect
                // callback then sends MSG_ALV_COMPLETE, and the timeout left pending shows the
                // retry alert.
                mHandler.sendEmptyMessage(MSG_ALV_SHOW_NO_GMC);
                mHandler.sendEmptyMessage(MSG_ALV_PRESENT_LAST_ACTIVITY);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Each successful read restarts the 2.5 s timeout, so a long download fails only
                // if a single step stalls.
                mHandler.sendEmptyMessage(MSG_ALV_RW);
            }
            // Result of a characteristic read operation
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(MSG_ALV_SHOW_NO_GMC);
                mHandler.sendEmptyMessage(MSG_ALV_PRESENT_LAST_ACTIVITY);
            } else {
                if (characteristic.getUuid().compareTo(Constant.GM_TIME_CHAR_FF8A) == 0) {
                    onCharacteristicFF8ARead(gatt, characteristic);
                } else if (characteristic.getUuid().compareTo(Constant.GM_LOG_CHAR_FFC0) == 0) {
                    onCharacteristicFFC0Read(gatt, characteristic);
                } else {
                    mHandler.sendEmptyMessage(MSG_ALV_SHOW_NO_GMC);
                    mHandler.sendEmptyMessage(MSG_ALV_PRESENT_LAST_ACTIVITY);
                }
            }
        }

        public void onCharacteristicFF8ARead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
            // Keeps the FF8A value and writes nine 0xFF bytes to FFC0; the first FFC0 read follows
            // only after that write succeeds.
            charFF8AValue = characteristic.getValue();
            BluetoothGattCharacteristic logCharacteristic = gatt.getService(Constant.GM_PAIR_SERVICE_FF80).getCharacteristic(Constant.GM_LOG_CHAR_FFC0);
            logCharacteristic.setValue(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
            gatt.writeCharacteristic(logCharacteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(MSG_ALV_RW);
            }
            // Result of a characteristic write operation
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(MSG_ALV_SHOW_NO_GMC);
                mHandler.sendEmptyMessage(MSG_ALV_PRESENT_LAST_ACTIVITY);
            } else {
                // A write to FFC0 is the only expected write; its success triggers the first FFC0
                // record read.
                if (characteristic.getUuid().compareTo(Constant.GM_LOG_CHAR_FFC0) == 0) {
                    gatt.readCharacteristic(characteristic);
                } else {
                    mHandler.sendEmptyMessage(MSG_ALV_SHOW_NO_GMC);
                    mHandler.sendEmptyMessage(MSG_ALV_PRESENT_LAST_ACTIVITY);
                }
            }
        }

        public void onCharacteristicFFC0Read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
            byte[] charFFC0Value = characteristic.getValue();
            // The record id is made from the first two bytes, low byte first, widened to an int.
            // For value bytes 0x34 0x12 the buffer holds 00 00 12 34, and getInt returns 4660.
            byte[] recordIdBytes = {(byte) 0x00, (byte) 0x00, charFFC0Value[1], charFFC0Value[0]};

            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.put(recordIdBytes);
            bb.flip();
            int recordId = bb.getInt();

            downloadedRecordCount++;

            // The count is raised before this test, so at most MAX_NUM_OF_RECORDS_PER_DOWNLOAD
            // minus one records are kept. With a limit of 3, the first two newer records are kept
            // and the third read ends the loop. Each kept record triggers another read of the same
            // characteristic.
            if (downloadedRecordCount < Constant.MAX_NUM_OF_RECORDS_PER_DOWNLOAD && recordId > maxRecordId) {
                charFFC0Values.add(0, charFFC0Value);
                gatt.readCharacteristic(characteristic);
            } else {
                connectionReattemptCounter = 0;
                // The record that ends the loop, being either not newer or over the limit, is not
                // stored. The collected list is stored and the connection is dropped.
                mHandler.sendEmptyMessage(MSG_ALV_PRESENT_LAST_ACTIVITY);
            }
        }

    };

    public static class MainHandler extends Handler {
        /**
         * Held weakly so that queued messages and the timeout do not keep a finished activity in
         * memory.
         */
        private final WeakReference<ActivityLogView> mActivity;

        public MainHandler(ActivityLogView activity) {
            mActivity = new WeakReference<ActivityLogView>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityLogView activity = mActivity.get();
            switch (msg.what) {
                case MSG_ALV_SHOW_ACTIVITY_INDICATOR:
                    Common.showActivityIndicator(activity);
                    break;

                case MSG_ALV_HIDE_ACTIVITY_INDICATOR:
                    Common.hideActivityIndicator();
                    break;

                case MSG_ALV_PRESENT_LAST_ACTIVITY:
                    // The disconnect is asynchronous; its callback later sends MSG_ALV_COMPLETE,
                    // after the list below has been written.
                    if (GMBluetoothGatt.mBluetoothGatt != null) {
                        GMBluetoothGatt.mBluetoothGatt.disconnect();
                    }
                    ActivityLog al = null;
                    // The list holds the last-read record first, and each insert goes to the top
                    // of the table. So the first record read is written to the database last and
                    // ends up at the top.
                    for(byte[] charFFC0Value : activity.charFFC0Values){
                        al = activity.insertLastDownloadedActivityLogRecord(charFFC0Value);
                        activity.prependActivityLogRecord(al);
                    }
                    // stored once: a later failure report or timeout finds nothing left to store
                    activity.charFFC0Values.clear();
                    break;

                case MSG_ALV_COMPLETE:
                    Common.hideBlocker();
                    Common.hideActivityIndicator();
                    // Normally this cancels the pending timeout; after a failure the timeout is
                    // left to fire so that the retry alert appears.
                    if(!activity.shouldAlertNotInRange){
                        removeCallbacks(activity.rwTimeoutTask);
                    }
                    if(GMBluetoothGatt.mBluetoothGatt != null){
                        GMBluetoothGatt.mBluetoothGatt.close();
                        GMBluetoothGatt.mBluetoothGatt = null;
                    }
                    break;

                case MSG_ALV_RW:
                    // Replaces any pending timeout, including the initial 6.5 s one, with a fresh
                    // 2.5 s one counted from this read or write.
                    removeCallbacks(activity.rwTimeoutTask);
                    postDelayed(activity.rwTimeoutTask, 2500);
                    break;

                case MSG_ALV_SHOW_NO_GMC:
                    activity.shouldAlertNotInRange = true;
                    break;

                default:
                    break;
            }
        }
    }
}
