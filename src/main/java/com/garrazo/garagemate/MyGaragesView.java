/*
 * Lists the saved garage receivers and guides the user through finding and pairing a new one over
 * Bluetooth LE. On start it looks up the Bluetooth adapter, offers a bonded receiver that is not
 * yet saved, and warns when the list is empty. A scan filtered by the open-garage service runs for
 * a fixed timeout, and then readNewReceiver offers the first unsaved device that advertises it is
 * ready to pair. Accepting connects GATT, and the callback chain (connect, discover services, then
 * write or read a characteristic) posts each outcome to MainHandler, which shows dialogs, saves to
 * the database and disconnects on the main thread. The adapter, GATT handle, scan callback and
 * scan results live in static fields of GMBluetoothGatt, while privateKey, userId and version
 * carry pairing results from the callbacks to saveNewReceiver.
 */
package com.garrazo.garagemate;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.Constant;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.commonclass.GMActionBar;
import com.garrazo.garagemate.commonclass.GMBluetoothDevice;
import com.garrazo.garagemate.commonclass.GMBluetoothGatt;
import com.garrazo.garagemate.dialog.Alert;
import com.garrazo.garagemate.dialog.IAlert;
import com.garrazo.garagemate.entity.Receiver;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MyGaragesView extends ListActivity {

    private Context context = this;
    private Activity activity = this;
    private MyGaragesViewAdapter adapter;
    GMActionBar gmActionBar;

    private DBTools db;
    private BluetoothManager manager;

    /**
     * Set from the scan record of the device being offered, then passed to the pairing dialogs,
     * the passcode dialog and the pin computation, so it describes the device readNewReceiver
     * chose last.
     */
    private boolean hasDefaultPasscode = false;

    private GMSharedPreferences mSharedPreferences;
    private SparseArray<GMBluetoothDevice> mDevices;
    /**
     * Set when the user declines a ready device; readNewReceiver reads it when the last device is
     * not ready, shows the no-other-receivers alert instead of the not-ready one, and clears it.
     */
    private boolean isSkippedPairing;

    /**
     * Eight bytes filled during enhanced-mode pairing and hex-encoded into the saved receiver; it
     * is zeroed before each scan and before saving a bonded receiver, so a key from an earlier
     * attempt is not stored with a different device.
     */
    private byte[] privateKey =  new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Created while the activity is constructed on the main thread, so its messages run there; the
     * GATT callbacks arrive on a background thread and post to it instead of touching the UI.
     */
    private final MainHandler mHandler = new MainHandler(this);
    /**
     * Bounds the zeroing loops and matches the 8-byte privateKey array; raising it without
     * enlarging the array would make those loops run past the end.
     */
    private int PRIVATE_KEY_LENGTH = 8;

    /**
     * The device the user accepted, kept for the Bluetooth-settings dialog and as the name source
     * for the pin when the GATT object has no device.
     */
    private BluetoothDevice btDevice;
    private boolean shouldDisconnect = true;
    /**
     * Written by onCharacteristicRead on the callback thread, together with version, and read by
     * the handler on the main thread when MSG_PAIRING_SUCCESS arrives.
     */
    private String userId;
    private String version;

    /**
     * Re-read from shared preferences on each readNewReceiver pass; a scanned device with its
     * address is never offered.
     */
    private Receiver activeReceiver;


    /**
     * Set once the bonded-receiver dialog is shown, so that alertEmptyReceiverList, which onStart
     * calls right after, does not stack a second dialog; this class never resets it.
     */
    private boolean shouldPreventGeneralAlert = false;

    /**
     * Static, so a value set while this view is in the background survives until the same or a new
     * instance resumes; onResume consumes it.
     */
    private static int messageFromFinishingActivity = 0;

    /**
     * Called by a dialog activity as it finishes; the message is acted on when this view resumes.
     */
    public static void setMessageFromFinishingActivity(int message) {
        messageFromFinishingActivity = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The font-aware inflater is installed before super.onCreate and setContentView so the
        // layout is inflated with it.
        FontUtils.loadLayoutInflaterForFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mygarages_view);

        // Must come first, because loadReceivers reads through db.
        init();
        loadActionBar();
        loadReceivers();

        shouldDisconnect = true;

    }

    /**
     * Public with a View parameter so the layout can bind it as a click handler; onResume calls it
     * with null. Clearing the key and the local device list keeps results from a previous scan
     * from being paired.
     */
    public void onMgScanButtonClick(View view){
        for(int i=0;i<PRIVATE_KEY_LENGTH;i++) privateKey[i] = 0;
        mDevices.clear();
        startScan();
    }

    /**
     * initialize class variable
     */
    private void init(){
        db = new DBTools(context);
        mDevices = new SparseArray<>();
        mSharedPreferences = new GMSharedPreferences(context);
    }

    /**
     * initialize the callback on BLE scan
     */
    private void initLeScanCallback(){
        // Delegates to GMBluetoothGatt, which owns the shared scan callback that startScan and
        // onPause pass to the adapter.
        GMBluetoothGatt.initLeScanCallback();
    }


    /**
     * check whether  the device has BLE or not
     */
    private void checkBluetoothLE() {
        manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without the service the adapter field keeps its previous value; startScan and onPause
        // check it for null before use.
        if (manager == null) {
            Toast.makeText(context, "No Bluetooth LE Support.", Toast.LENGTH_LONG).show();
        }else{
            GMBluetoothGatt.mBluetoothAdapter = manager.getAdapter();
            // The system enable prompt appears only for an adapter that exists but is switched
            // off.
            if (GMBluetoothGatt.mBluetoothAdapter != null && !GMBluetoothGatt.mBluetoothAdapter.isEnabled() ) {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, 1);
            }
        }
    }


    private void loadActionBar() {
        // Built once per onCreate; onBackPressed routes through this instance, whose back target
        // is SetupView.
        gmActionBar = new GMActionBar(this);
        gmActionBar.setTitle(getString(R.string.MyGaragesViewTitle));
        gmActionBar.setTargetBackPage(SetupView.class);
        gmActionBar.show();
    }


    /**
     * load a list of all saved receivers and show them in the activity
     */
    protected void loadReceivers() {
        // A new adapter is built on every call rather than updated, so calling this after a save
        // shows the new row; this activity is passed in so the adapter can call back into it.
        adapter = new MyGaragesViewAdapter(context, R.layout.mygarages_view_item, getReceivers(), this);
        setListAdapter(adapter);
        try {
            Common.refreshWidget(this);
        }catch (Exception e){
            //Ignore widget update failure
        }


    }


    /**
     * get a list of all saved receivers
     */
    private ArrayList<Receiver> getReceivers() {
        // Copies the saved rows, then appends one placeholder row with id "0", so the list is
        // never empty: with two saved garages it returns three rows, the last reading "No other
        // garages...", and with none it returns only "No garages...". A null database result
        // counts as empty.
        ArrayList<Receiver> items = new ArrayList<>();
        List <Receiver> list = null;

        list = db.getReceivers();

        if (list != null && list.size() > 0) {
            for (Receiver r : list) {
                items.add(r);
            }
        }

        if (items.size() > 0) {
            items.add(new Receiver("0", null, null, null, null, "No other garages...", null, null, null, null , null));
        } else {
            items.add(new Receiver("0", null, null, null, null, "No garages...", null, null, null, null, null));
        }

        return items;
    }

    /**
     * check the GM devices that has already paired
     */
    private void checkBondedDevice(){
        BluetoothDevice bondedDevice = null;
        boolean isExists = false;


        // Only bonded devices whose name has length Constant.GM_LENGTH and starts with the
        // two-character Constant.GM_PREFIX are considered; the first one not already in the
        // database is chosen, and any others wait until the next start.
        if (GMBluetoothGatt.mBluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = GMBluetoothGatt.mBluetoothAdapter.getBondedDevices();
            if(bondedDevices.size() > 0){
                for (BluetoothDevice device : bondedDevices) {
                    if(device.getName() != null && device.getName().length() == Constant.GM_LENGTH && device.getName().substring(0, 2).equals(Constant.GM_PREFIX)){

                        isExists = db.isReceiverExists(device.getAddress());

                        if(isExists == true){
                            continue;
                        }

                        bondedDevice = device;
                        break;
                    }
                }
            }
        }

        if(bondedDevice != null){
            final BluetoothDevice device = bondedDevice;
            // Accepting saves the device with a zeroed key and null user id and version, then
            // reloads the list; the negative button opens the system Bluetooth settings instead.
            Alert.foundBondedReceiver(context, bondedDevice, new IAlert.Null(){
                @Override
                public void positive(DialogInterface dialog, int id) {
                    for(int i=0;i<PRIVATE_KEY_LENGTH;i++) privateKey[i] = 0;
                    saveNewReceiver(device, null, null);
                    loadReceivers();
                }

                @Override
                public void negative(DialogInterface dialog, int id) {
                    context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                }

                @Override
                public void neutral(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            shouldPreventGeneralAlert = true;

        }

    }

    /**
     * store a newly discovered garages (Receiver)
     */
    private void saveNewReceiver(BluetoothDevice device, String userId, String version){

        final Receiver newReceiver = new Receiver();
        // The receiver id is the string form of the device's Bluetooth class.
        newReceiver.setReceiverId(device.getBluetoothClass().toString());
        newReceiver.setName(device.getName());
        // Name and sequence both come from db.maxValue() read before the insert; if it returns 3,
        // the row is named "Garage 3" with sequence "3". These are two separate calls.
        newReceiver.setGarageName("Garage " + db.maxValue());
        newReceiver.setAddress(device.getAddress());
        newReceiver.setSequence(String.valueOf(db.maxValue()));
        // The bonded-device path passes null for both values, which stores "Pending" and
        // "Unknown"; the extended pairing path passes the values decoded from the receiver's
        // reply.
        if(userId == null){
            newReceiver.setUserId("Pending");
        }else{
            newReceiver.setUserId(userId);
        }


        if(version == null){
            newReceiver.setVersion("Unknown");
        }else{
            newReceiver.setVersion(version);
        }


        // Each byte becomes two uppercase hex digits, high nibble first. Masking before the shift
        // keeps negative bytes right: (byte)0xA7, which is -89, gives (0xA0 >> 4) = 10, so 'A',
        // then 7, so '7'. Eight bytes yield 16 characters, all '0' for a zeroed key.
        final StringBuilder privateKeySB = new StringBuilder(privateKey.length * 2);
        final String HEXES = "0123456789ABCDEF";

        for ( byte b : privateKey ) {
            privateKeySB.append( HEXES.charAt( ( b & 0xF0 ) >> 4 ) ).append( HEXES.charAt( ( b & 0x0F ) ) );
        }

        newReceiver.setPrivateKey(privateKeySB.toString());

        db.insertReceiver(newReceiver);
        // The inserted row, looked up by db.getIdentity(), becomes the active receiver, so later
        // readNewReceiver passes skip its address.
        mSharedPreferences.setActiveReceiver(db.getReceiverById(String.valueOf(db.getIdentity())));

    }

    /**
     * Clears shouldDisconnect, then leaves through the action bar's exit handler with true;
     * switchToMainView passes false and leaves the flag as it is.
     */
    private void triggerMvMainButtonClick(){
        GMActionBar gmab = new GMActionBar(activity);
        shouldDisconnect = false;
        gmab.onAbExitButtonClickHandler(true);
    }

    private void switchToMainView(){

        GMActionBar gmab = new GMActionBar(activity);
        gmab.onAbExitButtonClickHandler(false);
    }

    /**
     * The selected receiver is not used; choosing any saved row leaves through
     * triggerMvMainButtonClick.
     */
    protected void readActiveReceiver(Receiver selectedReceiver)
    {
        triggerMvMainButtonClick();
    }


    private void readNewReceiver(){


        activeReceiver =  mSharedPreferences.getActiveReceiver();
        // Replaces the local list with what the shared scan callback collected since startScan
        // cleared it.
        mDevices = GMBluetoothGatt.getScannedDevices();
        List<Receiver> currentReceivers = db.getReceivers();


        // Drops devices that are already saved, matching by address; for each saved receiver only
        // the first match is removed, using the SparseArray key equal to the device's hash code.
        for(Receiver currentReceiver: currentReceivers){
            for(int i = 0; i < mDevices.size(); i++){
                BluetoothDevice device = mDevices.valueAt(i).getDevice();
                if(currentReceiver.getAddress().equals(device.getAddress())){
                    mDevices.remove(device.hashCode());
                    break;
                }
            }

        }


        // Visits the remaining devices in SparseArray order and stops at the first one ready to
        // pair. The not-ready alerts appear only at the last index: with three devices and none
        // ready, the alert fires at i = 2, because size 3 equals i + 1.
        if(mDevices.size() > 0){
            for (int i = 0; i < mDevices.size(); i++) {

                BluetoothDevice device = null;
                GMBluetoothDevice gmDevice = mDevices.valueAt(i);
                device = gmDevice.getDevice();
                // The two branches differ only in the address test: with no active receiver, every
                // remaining device is a candidate.
                if(activeReceiver == null){


                    byte[] scanRecord = gmDevice.getScanRecord();

                    if(Common.isReadyToPair(scanRecord)){

                        // Both readiness and passcode type come from the advertising bytes
                        // captured during the scan, so no connection is needed to decide.
                        hasDefaultPasscode = Common.hasDefaultPasscode(scanRecord);

                        alertFoundReceiverAndReadyToPair(device, i);
                        break;
                    }else{
                        if(mDevices.size() == i+1){

                            if(!isSkippedPairing){
                                // The progress indicator is hidden before the alert so the two do
                                // not overlap.
                                mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);
                                alertFoundReceiverButNotReadyToPair();
                            }else{
                                // Reset so the next scan starts with the ordinary not-ready alert
                                // again.
                                isSkippedPairing = false;
                                alertNoOtherReceiversToPair();
                            }

                            break;

                        }
                    }

                }else if(activeReceiver != null && !device.getAddress().equals(activeReceiver.getAddress())){

                    byte[] scanRecord = gmDevice.getScanRecord();

                    if(Common.isReadyToPair(scanRecord)){

                        hasDefaultPasscode = Common.hasDefaultPasscode(scanRecord);

                        alertFoundReceiverAndReadyToPair(device, i);

                        break;

                    }else{
                        if(mDevices.size() == i+1){
                            if(!isSkippedPairing){
                                mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);
                                alertFoundReceiverButNotReadyToPair();
                            }else{
                                isSkippedPairing = false;
                                alertNoOtherReceiversToPair();
                            }

                            break;

                        }
                    }

                }
            }
        }else{
            // No unsaved device was seen during the scan window.
            alertNoReceiverFound();
        }



    }

    private void alertEmptyReceiverList(){
        // Shown only when nothing is saved and the bonded-receiver dialog did not just appear.
        if(db.getReceivers().size() < 1 && !shouldPreventGeneralAlert)
            Alert.myGaragesEmpty(context, new IAlert.Null() {
                @Override
                public void negative(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
    }


    private void alertFoundReceiverAndReadyToPair(final BluetoothDevice device, final int index){
        device.getName();

        // The dialog wording depends on hasDefaultPasscode, which readNewReceiver set just before
        // calling this.
        Alert.foundReceiverAndReadyToPair(device, context, new IAlert.Null(){

            @Override
            public void negative(DialogInterface dialog, int id) {

                // Declining removes the device at its index and re-runs readNewReceiver over the
                // rest, where isSkippedPairing turns a final not-ready result into the
                // no-other-receivers alert.
                isSkippedPairing = true;
                mDevices.removeAt(index);

                if(mDevices.size() > 0){
                    readNewReceiver();
                }else{
                    alertNoOtherReceiversToPair();
                }
            }

            @Override
            public void positive(DialogInterface dialog, int id){

                btDevice = device;

                // A bonded device is connected directly. In alternate or enhanced mode an unbonded
                // device is connected too, and rwTimeoutTask is scheduled after 30 s (30 * 1000
                // ms) unless a disconnect cancels it first. Otherwise the user is sent to pair in
                // system settings.
                if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_SHOW);
                    // autoConnect false makes a direct connection attempt; the handle goes into
                    // the shared GMBluetoothGatt.mBluetoothGatt that MainHandler later disconnects
                    // and closes.
                    GMBluetoothGatt.mBluetoothGatt = device.connectGatt(context, false, mBluetoothGattCallback);
                } else if( Common.isAlternatePairingMode(context)  || Common.isEnhancedAndroidCompatibilityMode(context)) {

                    mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_SHOW);
                    GMBluetoothGatt.mBluetoothGatt = device.connectGatt(context, false, mBluetoothGattCallback);
                    mHandler.postDelayed(rwTimeoutTask, 30 * 1000);

                }else{
                    alertFoundReceiverGotoBluetoothSettings();
                }
            }
        }, hasDefaultPasscode);

    }

    private void alertFoundReceiverGotoBluetoothSettings(){
        Alert.foundReceiverGotoBluetoothSettings(btDevice, context, new IAlert.Null() {
            @Override
            public void positive(DialogInterface dialog, int id) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        }, hasDefaultPasscode);
    }

    private void alertFoundReceiverButNotReadyToPair(){
        Alert.foundReceiverButNotReadyToPair(context, new IAlert.Null() {

            @Override
            public void negative(DialogInterface dialog, int id){
                dialog.cancel();
            }

            @Override
            public void positive(DialogInterface dialog, int id) {
                // Confirming opens the info dialog rather than retrying the scan.
                alertInfo();
            }
        });
    }


    private void alertInfo(){
        Alert.info(context, new IAlert.Null() {

            @Override
            public void negative(DialogInterface dialog, int id){
                dialog.dismiss();
            }

        });
    }
    private void alertNoReceiverFound(){

        Alert.notFoundReceiver(context, new IAlert.Null(){
            @Override
            public void positive(DialogInterface dialog, int id){

                // Clears the shared erased-data flag before opening AboutView with a left-slide
                // animation.
                Common.isErasedAllAppData = false;
                Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
                Intent goToAboutViewIntent = new Intent(context, AboutView.class);
                startActivity(goToAboutViewIntent, bundle);
            }

            @Override
            public void negative(DialogInterface dialog, int id){
                dialog.cancel();
            }
        });

    }

    private void alertNoOtherReceiversToPair(){

        Alert.noOtherReceiversToPair(context, new IAlert.Null() {

            @Override
            public void negative(DialogInterface dialog, int id) {
                dialog.cancel();

            }

        });

    }

    private void alertNotInRangeReceiver(){
        String errorString = "430";
        Alert.notInRangeReceiver(errorString, context, new IAlert.Null() {
            @Override
            public void negative(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private void alertNewReceiverPairedSuccess(final Receiver newReceiver){
        Alert.newReceiverPairedSuccess(context, newReceiver, new IAlert.Null() {
            @Override
            public void positive(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void alertFailedToPair(String passCode){
        Alert.failedToPair(passCode, context, new IAlert.Null() {
            @Override
            public void negative(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void alertSuccessExtendedPairing(String userId){
        Receiver newReceiver = null;
        // A null receiver is passed, so the dialog gets only the decoded user id.
        Alert.successExtendedPairing(userId, context,newReceiver, new IAlert.Null(){
            @Override
            public void positive(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Order matters: the adapter must be looked up before checkBondedDevice reads it, and
        // checkBondedDevice must run before alertEmptyReceiverList so its flag can suppress the
        // empty-list dialog.
        checkBluetoothLE();
        checkBondedDevice();

        alertEmptyReceiverList();

        // Clears any indicator or blocker left over from another screen or an earlier scan.
        Common.hideActivityIndicator();
        mHandler.sendEmptyMessage(Constant.MSG_HIDE_BLOCKER);
        initLeScanCallback();

    }


    @Override
    protected void onResume(){
        super.onResume();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "No Bluetooth LE Support on this device.", Toast.LENGTH_SHORT).show();
        }
        // Continue in the pairing guide with in-app pairing on: scan for the new receiver
        if (messageFromFinishingActivity == 42) {
            // Cleared before scanning so a later resume does not start another scan.
            messageFromFinishingActivity = 0;
            onMgScanButtonClick(null);
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        mHandler.sendEmptyMessage(Constant.MSG_HIDE_BLOCKER);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Cancelling the pending stop keeps readNewReceiver and its dialogs from running while
        // paused, so the scan is stopped directly here.
        mHandler.removeCallbacks(mStopRunnable);
        mHandler.removeCallbacks(mStartRunnable);

        // The adapter is null when the device has no Bluetooth manager or adapter.
        if (GMBluetoothGatt.mBluetoothAdapter != null) {
            GMBluetoothGatt.mBluetoothAdapter.stopLeScan(GMBluetoothGatt.mLeScanCallback);
        }
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);

    }


    public void startScan(){
        if (GMBluetoothGatt.mBluetoothAdapter == null) {
            return;
        }
        // Results are cleared first so readNewReceiver sees only devices found in this window.
        GMBluetoothGatt.clearScannedDevices();
        // Only advertisers of the open-garage service are reported; the progress indicator stays
        // up until mStopRunnable fires after Constant.SCANNING_TIMEOUT.
        GMBluetoothGatt.mBluetoothAdapter.startLeScan(new UUID[]{Constant.GM_OPEN_GARAGE_SERVICE_1815}, GMBluetoothGatt.mLeScanCallback);
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_SHOW);
        mHandler.postDelayed(mStopRunnable, Constant.SCANNING_TIMEOUT);

    }
    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    public void onBackPressed(){
        // Navigates through the action bar, then finishes so this view does not stay in the back
        // stack.
        gmActionBar.onAbBackButtonClickHandler();
        finish();
    }

    public void stopScan(){
        // Runs from mStopRunnable, which only startScan schedules after its adapter check has
        // passed.
        GMBluetoothGatt.mBluetoothAdapter.stopLeScan(GMBluetoothGatt.mLeScanCallback);
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);
        // The results are evaluated only after the scan has stopped.
        readNewReceiver();
    }

    /**
     * The three messages run in order: the not-in-range alert, a disconnect request, and then the
     * close that clears the GATT handle. Cleanup therefore does not wait for a later disconnect
     * callback.
     */
    private Runnable rwTimeoutTask = new Runnable(){
        @Override
        public void run() {
            mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
            mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
        }
    };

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
     * Selects the open-garage read in onServicesDiscovered; the handler sets it to false on every
     * disconnect.
     */
    private boolean isOpenGarage;

    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        @Override

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any failure status reports not-in-range. If the link is already down it goes
            // straight to the close; otherwise it first requests a disconnect, whose own state
            // change comes back here.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING) {
                    mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                } else {
                    mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                }
                return;
            } else {
                if(newState == BluetoothProfile.STATE_DISCONNECTED){
                    mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Connecting only triggers service discovery; onServicesDiscovered continues
                    // the chain.
                    gatt.discoverServices();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic characteristic = null;
                if (isOpenGarage) {
                    characteristic = gatt.getService(Constant.GM_OPEN_GARAGE_SERVICE_1815).getCharacteristic(Constant.GM_OPEN_GARAGE_CHAR_2A57);
                    gatt.readCharacteristic(characteristic);
                } else {

                    // Enhanced mode looks for command characteristic FF83 under pairing service
                    // FF80. getService returns null when the service is absent, and the resulting
                    // exception is caught, leaving characteristic null so the next mode is tried.
                    if(Common.isEnhancedAndroidCompatibilityMode(context)){

                        try {
                            characteristic = gatt.getService(Constant.GM_PAIR_SERVICE_FF80).getCharacteristic(Constant.GM_COMMAND_CHAR_FF83);

                        }catch(Exception e){
                            // service or characteristic missing: fall back to the other pairing modes
                        }
                    }

                    if (characteristic != null) {

                        for(int i=0;i<PRIVATE_KEY_LENGTH;i++) privateKey[i] = 0;


                        String uniqueId = Settings.Secure.getString(getContentResolver(),
                                android.provider.Settings.Secure.ANDROID_ID);


                        // Nine random bytes are drawn, but only indices 3 to 8 are used.
                        byte[] randomBytes = new byte[9];

                        SecureRandom rand = new SecureRandom();

                        rand.nextBytes(randomBytes);

                        // Key bytes 0 to 2 are characters 1, 5 and 3 of the ANDROID_ID string, and
                        // bytes 3 to 7 are random bytes 3 to 7; the ID must have at least six
                        // characters.
                        privateKey[0] = uniqueId.getBytes()[1];
                        privateKey[1] = uniqueId.getBytes()[5];
                        privateKey[2] = uniqueId.getBytes()[3];
                        privateKey[3] = randomBytes[3];
                        privateKey[4] = randomBytes[4];
                        privateKey[5] = randomBytes[5];
                        privateKey[6] = randomBytes[6];
                        privateKey[7] = randomBytes[7];

                        // The 10-byte payload carries the key in the order 7, 5, 3, 1, 0, 2, 4, 6,
                        // followed by random byte 8 and the fixed byte 0x63.
                        byte[] value = {privateKey[7], privateKey[5], privateKey[3], privateKey[1], privateKey[0], privateKey[2], privateKey[4], privateKey[6], randomBytes[8], 0x63};

                        characteristic.setValue(value);
                        // A successful write leads onCharacteristicWrite to read the same
                        // characteristic back for the receiver's reply.
                        gatt.writeCharacteristic(characteristic);

                    } else if(Common.isAlternatePairingMode(context)) {
                        // Alternate mode reads FF81; because that is not FF83, its result is
                        // handled by onCharacteristicRead's other two branches.
                        characteristic = gatt.getService(Constant.GM_PAIR_SERVICE_FF80).getCharacteristic(Constant.GM_PAIR_CHAR_FF81);
                        gatt.readCharacteristic(characteristic);
                    } else {
                        // With neither mode available, the link is dropped and the user is pointed
                        // to system settings.
                        mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                        mHandler.sendEmptyMessage(Constant.MSG_FOUND_RECEIVER_TO_PAIR_GOTO_BLUETOOTH_SETTINGS);
                        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);
                    }

                }

            } else {
                // Failed discovery is reported as out of range after the disconnect request.
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Three outcomes: an FF83 reply is decoded; any other failed read, except encryption,
            // authentication or read-permission errors, computes the pin to show; everything else,
            // including those three errors, disconnects and returns to the main view.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().compareTo(Constant.GM_COMMAND_CHAR_FF83) == 0) {
                byte[] value = characteristic.getValue();

                // Byte 8 equal to 1 means the receiver accepted the key.
                if(value[8] == 0x01){
                    mHandler.sendEmptyMessage(Constant.MSG_HIDE_BLOCKER);

                    // The low nibble of byte 9 plus 48 gives the user-id digit and the high nibble
                    // gives the minor version, so 0x23 yields "A3" and "1.2".
                    userId = "A" + Character.toString((char) ((value[9] & 0x0F) + 48 ));
                    version = "1." + Character.toString((char) (((value[9] & 0xF0) >> 4 ) + 48));

                    BluetoothDevice device = gatt.getDevice();
                    // The save message is queued before the disconnect, so the handler stores the
                    // receiver, with privateKey still filled, before the link is torn down.
                    mHandler.sendMessage(Message.obtain(null, Constant.MSG_PAIRING_SUCCESS, device));
                    mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);

                }else{
                    mHandler.sendEmptyMessage(Constant.MSG_HIDE_BLOCKER);
                    mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                    mHandler.sendMessage(Message.obtain(null, Constant.MSG_PAIRING_FAILED, ""));
                }

            } else if(status != BluetoothGatt.GATT_SUCCESS && status != BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION
                         && status != BluetoothGatt.GATT_READ_NOT_PERMITTED && status != BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION){

                String passCode = "";
                if(gatt != null && gatt.getDevice() != null){
                    // Characters 2 to 5 of the device name are parsed as an integer (for example
                    // "0042" gives 42) and passed with hasDefaultPasscode. The name comes from the
                    // GATT device, falling back to btDevice.
                    passCode = Common.computePairingPin(Integer.parseInt(gatt.getDevice().getName().substring(2, 6)), hasDefaultPasscode);
                }else if(btDevice != null){
                    passCode = Common.computePairingPin(Integer.parseInt(btDevice.getName().substring(2, 6)), hasDefaultPasscode);
                }
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                mHandler.sendEmptyMessage(Constant.MSG_HIDE_BLOCKER);
                mHandler.sendMessage(Message.obtain(null, Constant.MSG_PAIRING_FAILED, passCode));
            } else {
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_HIDE);
                switchToMainView();
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Only a successful FF83 write continues to the read-back; any other write outcome is
            // reported as not in range.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().compareTo(Constant.GM_COMMAND_CHAR_FF83) == 0) {
                gatt.readCharacteristic(characteristic);
            } else {
                mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
            }
        }
    };




    /**
     * Static, holding only a weak reference, so queued messages do not keep a finished activity in
     * memory.
     */
    public static class MainHandler extends Handler {

		private final WeakReference<MyGaragesView> mActivity;


        public MainHandler(MyGaragesView activity) {
			mActivity = new WeakReference<MyGaragesView>(activity);
		}


		@Override
		public void handleMessage(Message msg) {

            BluetoothGatt gatt;

			MyGaragesView activity = mActivity.get();

			switch (msg.what) {

                case Constant.MSG_FOUND_RECEIVER_TO_PAIR:

                    gatt = (BluetoothGatt) msg.obj;
                    BluetoothDevice device = gatt.getDevice();
                    break;
                case Constant.MSG_SHOW_PASSCODE:
                    gatt = (BluetoothGatt) msg.obj;
                    device = gatt.getDevice();
                    // Shows the passcode dialog for the GATT's device, using the passcode type of
                    // the device last offered.
                    Common.showDialogPassCode(activity, device, activity.hasDefaultPasscode);
                    break;
                case Constant.MSG_PROGRESS_SHOW:
                    Common.showActivityIndicator(activity);
                    break;
                case Constant.MSG_PROGRESS_HIDE:
                    Common.hideActivityIndicator();
                    break;
                case Constant.MSG_PAIRING_SUCCESS:{

                    final BluetoothDevice btd = (BluetoothDevice)msg.obj;
                    // Saves with the user id and version decoded by onCharacteristicRead, then
                    // rebuilds the list and shows the success dialog.
                    activity.saveNewReceiver(btd, activity.userId, activity.version);
                    activity.loadReceivers();
                    activity.alertSuccessExtendedPairing(activity.userId);

                    break;
                }
                case Constant.MSG_PAIRING_FAILED:{

                    String passCode = (String)msg.obj;
                    // The passcode is empty for a rejected enhanced-mode key and the computed pin
                    // for a failed alternate-mode read.
                    activity.alertFailedToPair(passCode);

                    break;
                }
                case Constant.MSG_NOT_IN_RANGE_RECEIVER:
                    activity.alertNotInRangeReceiver();
                    break;

                case Constant.MSG_DISCONNECT_GATT:

                    // This only requests a disconnect; the close happens under
                    // MSG_ON_GATT_DISCONNECT once the callback reports the link down.
                    activity.isOpenGarage = false;
                    if (GMBluetoothGatt.mBluetoothGatt != null) GMBluetoothGatt.mBluetoothGatt.disconnect();
                    break;
                case Constant.MSG_FOUND_RECEIVER_TO_PAIR_GOTO_BLUETOOTH_SETTINGS:
                    activity.alertFoundReceiverGotoBluetoothSettings();
                    break;
                case Constant.MSG_ON_GATT_DISCONNECT:
                    // Cancels the 30-second timeout, then closes and clears the shared handle so
                    // the next connect starts fresh. The null check lets a repeated message, such
                    // as the one from rwTimeoutTask after a disconnect, pass without error.
                    activity.mHandler.removeCallbacks(activity.rwTimeoutTask);
                    activity.isOpenGarage = false;
                    Common.hideActivityIndicator();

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

}
