/*
 * Presents a security menu for the active garage receiver and, once the user confirms an action,
 * scans over Bluetooth LE for that receiver, connects over GATT and sends the chosen command. A
 * list tap records the pending command in SecurityType and opens a confirmation dialog whose
 * positive button starts a timed scan; when the scan stops, readActiveReceiver decides whether to
 * connect. The GATT callback picks the FF82 or FF83 characteristic from the stored private key:
 * FF82 takes a plain write (or a read when deleting guests), while FF83 needs a challenge read, an
 * AES-encrypted and masked reply, and a second read for the result. Callbacks post messages to
 * MainHandler, which shows alerts and disconnects and closes the GATT connection shared through
 * GMBluetoothGatt.
 */
package com.garrazo.garagemate;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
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
import com.garrazo.garagemate.dialog.IAlert.Null;
import com.garrazo.garagemate.entity.Receiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements LeScanCallback so the activity itself receives scan results in onLeScan while
 * startScan's scan runs.
 */
public class SecurityView extends ListActivity implements BluetoothAdapter.LeScanCallback {

    /**
     * Set in checkBluetoothLEAvailable; stays null when the system returns no BluetoothManager.
     */
    protected BluetoothAdapter  mBluetoothAdapter;

    private Context             context                    = this;
    /**
     * Every GATT callback routes its UI work and disconnect steps through this handler as
     * messages.
     */
    private final MainHandler   mHandler                   = new MainHandler(this);
    private DBTools             db;
    private GMSharedPreferences mSharedPreferences;
    private GMActionBar         gmActionBar;
    /**
     * Devices seen during the current scan, limited by onLeScan to the active receiver's address;
     * cleared at each startScan.
     */
    private SparseArray<GMBluetoothDevice> mDevices;
    private Receiver            activeReceiver;
    private SecurityViewAdapter adapter;
    private TextView            sevStatusTextView;

    /**
     * Pending command name: one of "ENABLE_VACATION_MODE", "DELETE_GUESTS", "DELETE_USER_OR_GUEST"
     * or "DISABLE_ACTIVITY_LOG". It is set on a list tap and read later by the GATT callbacks to
     * pick the command bytes and the success message.
     */
    private String              SecurityType;
    /**
     * Hex command built from the entered user id in alertEnterUserToDelete; consumed and reset to
     * empty when onServicesDiscovered writes it.
     */
    private String              deleteUserOrGuestCommandValue = "";
    /**
     * For the FF83 path, 0 means the next read is the challenge and 1 means it is the result;
     * reset to 0 in onServicesDiscovered.
     */
    private int                 ff83StateCounter              = 0;
    /**
     * Error code passed to the invalid-private-key alert and set back to "-1" right after it is
     * shown.
     */
    private String              errorString                   = "-1";
    /**
     * True when the receiver uses the FF82 characteristic, false for FF83; decided in
     * onServicesDiscovered and read by the write and read callbacks.
     */
    private boolean             isNativePairedReceiver;
    /**
     * Guest count shown by alertDeleteGuestsSuccess; set by onCharacteristicRead on either path.
     */
    private int                 numberOfDeletedGuests         = 0;

    /**
     * Static, so it survives between instances of this activity; onResume acts on it once and
     * clears it to 0.
     */
    private static int          messageFromFinishingActivity  = 0;

    /**
     * Called by a dialog activity as it finishes; the message is acted on when this view resumes.
     */
    public static void setMessageFromFinishingActivity(int message) {
        messageFromFinishingActivity = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so the inflater it prepares is in place
        // when the layout is inflated.
        FontUtils.loadLayoutInflaterForFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_view);
        // Must run before loadListItems, which reads activeReceiver, and before any scan, which
        // uses mDevices.
        init();
        checkBluetoothLEAvailable();
        loadActionBar();
        loadListItems();
    }

    /**
     * Runs after each scan stops. It re-reads the active receiver and looks for its address among
     * the scanned devices; a match connects if its scan record says it is ready to pair, else
     * shows the not-ready alert. Because onLeScan stores only devices matching the active
     * receiver's address, an entry here is normally that receiver.
     */
    private void readActiveReceiver() {
        activeReceiver = mSharedPreferences.getActiveReceiver();
         
        // No device stored during the scan window means the receiver was not heard, so the
        // not-in-range alert is shown.
        if (mDevices.size() > 0) {            
            for (int i = 0; i < mDevices.size(); i++) {
                BluetoothDevice device = mDevices.valueAt(i).getDevice();
            
                if (device.getAddress().equals(activeReceiver.getAddress())) {
                    if (Common.isReadyToPair(mDevices.valueAt(i).getScanRecord())) {
                        connectToReceiver(device);
                    } else {
                        // Returns after the first matching device, so at most one connection or
                        // alert results.
                        alertNotReadyToPair();
                    } return;
                }

            }
        } else {
            alertNotInRangeReceiver ();
        }
    }

    private void init() {
        db = new DBTools(context);
        mSharedPreferences = new GMSharedPreferences(context);
        mDevices = new SparseArray<GMBluetoothDevice>();
        sevStatusTextView = (TextView)findViewById(R.id.sevStatusTextView);
        
        // Null when no garage is saved; the label then falls back to "No Garage" and each menu
        // action shows the no-garage alert.
        activeReceiver = mSharedPreferences.getActiveReceiver();
        if (activeReceiver != null) {
        	sevStatusTextView.setText (activeReceiver.getGarageName());
        } else { 
        	sevStatusTextView.setText ("No Garage");
        }
    }

    /**
     * If the adapter is off it is switched on directly with enable(), without a user prompt.
     */
    private void checkBluetoothLEAvailable() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Toast.makeText(context, "No Bluetooth LE Support.", Toast.LENGTH_LONG).show();
        } else {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        }
    }

    private void loadActionBar () {
        gmActionBar = new GMActionBar(this);
        gmActionBar.setTitle(getString(R.string.SetupViewMenuSecurity));
        gmActionBar.setTargetBackPage(SetupView.class);
        gmActionBar.show();
    }

    @Override
    public void onBackPressed() {
        gmActionBar.onAbBackButtonClickHandler();
    }

    private void loadListItems() {
        ListView sevListView = getListView();
        sevListView.setOnItemClickListener(onSvListViewItemClickListener);

        // Rebuilt after savePassword so the first row switches from the add-password to the
        // reset-password text.
        adapter = new SecurityViewAdapter(context, getListItems());
        setListAdapter(adapter);
    }

    /**
     * Always yields five rows: a password row chosen by the receiver's state, then four fixed rows
     * whose order matches ids 1 to 4 in the click listener.
     */
    private ArrayList<String> getListItems() {
        ArrayList<String> list = new ArrayList<String>();
        
        // No receiver or an empty password gives the add row; a non-empty password gives the reset
        // row.
        if (activeReceiver == null) 
        	list.add(getString(R.string.SecurityViewMenuAddPassword));
        else if (activeReceiver != null && !TextUtils.isEmpty(activeReceiver.getPassword())) 
        	list.add(getString(R.string.SecurityViewMenuResetPassword));
        else if (activeReceiver != null && TextUtils.isEmpty(activeReceiver.getPassword())) 
        	list.add(getString(R.string.SecurityViewMenuAddPassword));
        
        list.add(getString(R.string.SecurityViewMenuEnableVacationMode));
        list.add(getString(R.string.SecurityViewMenuDeleteAllGuests));
        list.add(getString(R.string.SecurityViewMenuDeleteUserOrGuest));
        list.add(getString(R.string.SecurityViewMenuDisableActivityLog));

        return list;
    }

    private AdapterView.OnItemClickListener onSvListViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        	// Ids 0 to 4 map to the rows in the order getListItems adds them.
        	switch ((int)id) {
        	case 0:
        		// Row 0 works locally on the stored password and never starts a scan, so it sets
        		// no SecurityType.
        		if (activeReceiver == null) 
        			alertNoGarage ();
        		else if (TextUtils.isEmpty(activeReceiver.getPassword()))
        			enterPassword ();
        		else
        			passwordExists ();
        		break;
        	case 1:
        		// SecurityType is set before the dialog so the GATT callbacks, which run after the
        		// scan, know which command to send.
        		SecurityType = "ENABLE_VACATION_MODE";
        		if (activeReceiver == null) 
        			alertNoGarage ();
        		else
        			alertEnableVacationMode();
        		break;
        	case 2:
        		SecurityType = "DELETE_GUESTS";
        		if (activeReceiver == null) 
        			alertNoGarage ();
        		else
        			alertDeleteGuests();
        		break;
        	case 3:
        		SecurityType = "DELETE_USER_OR_GUEST";
        		if (activeReceiver == null) 
        			alertNoGarage ();
        		else if (activeReceiver.getPrivateKey() == null || activeReceiver.getPrivateKey().matches("0000000000000000"))
        			alertEnterUserToDelete ();
        		else
        			alertNotAvailableUnlessNativelyPaired ();
        		break;
        	case 4:
        		SecurityType = "DISABLE_ACTIVITY_LOG";
        		if (activeReceiver == null) 
        			alertNoGarage ();
        		else
        			alertDisableActivityLog ();
        		break;
        	}
        }
    };
    
    private void alertNoGarage () {
    	Alert.noGarage(context, new Null() {
			@Override
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
    }
    
    private void passwordExists () {
    	Alert.resetPassword (context, new Null() {
			@Override
			public void negative(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
    }
    
    /**
     * Whitespace-only input counts as empty and goes to failedPassword; otherwise the trimmed text
     * is saved.
     */
    private void enterPassword () {
    	final EditText passwordEditText = new EditText(context);
    	Alert.enterPassword(context, activeReceiver.getGarageName(), passwordEditText, new Null() {
			@Override
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
			@Override
			public void positive(DialogInterface dialog, int id) {
				if (TextUtils.isEmpty(passwordEditText.getText().toString().trim())) {
					failedPassword ();
				} else {
					savePassword (passwordEditText.getText().toString().trim());
				}
			}
		});
    }
    
    private void failedPassword () {
    	Alert.failedPassword(context, new Null() {
			@Override
			public void negative(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
    }
    
    private void alertNotInRangeReceiver () {
    	// A local code, separate from the errorString field used by alertInvalidPrivateKey.
    	String errorString = "311";
    	Alert.notInRangeReceiver(errorString, context, new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
    }
    
	private void alertDeleteGuests () {
		Alert.deleteGuests(context, activeReceiver, new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
			@Override
			public void positive(DialogInterface dialog, int id) {
				startScan ();
			}
		});
	}
	
	/**
	 * Turns a typed user id into deleteUserOrGuestCommandValue and asks for confirmation; bad
	 * input shows the invalid-id alert and sends nothing.
	 */
	private void alertEnterUserToDelete () {
		final EditText userToDeleteEditText = new EditText(context);
		Alert.enterUserToDelete(context, activeReceiver.getGarageName(), userToDeleteEditText,  new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
			@Override
			public void positive(DialogInterface dialog, int id) {
				String userId = userToDeleteEditText.getText().toString().trim();
				
				//-> Input can be 0n or An (n = 0-9), optionally prefixed with User or Guest
				Boolean isValid;
				
				// With a User, user, Guest or guest prefix only the last two characters are kept,
				// e.g. "User05" becomes "05" and "Guest 123" becomes "23", which then fails the
				// check below.
				if (userId.startsWith("User") || userId.startsWith("user") || userId.startsWith("Guest") || userId.startsWith("guest")) userId = userId.substring(userId.length() - 2, userId.length());
				
				// Valid only as exactly two characters: '0', 'A' or 'a' followed by a digit, e.g.
				// "05", "A3" or "a7"; "12" or "A" is rejected.
				isValid = (userId.length() == 2 && (userId.charAt(0) == '0' || userId.charAt(0) == 'A' || userId.charAt(0) == 'a') && (userId.charAt(1) >= '0' && userId.charAt(1) <= '9'));
				
				if (isValid) {
					// An A-form id maps to "E" plus the digit and a 0-form id to "F" plus the
					// digit, e.g. "a7" gives "E7" and "05" gives "F5".
					if (userId.charAt(0) == 'A' || userId.charAt(0) == 'a') { 
						userId = userId.toUpperCase();
						deleteUserOrGuestCommandValue = "E" + userId.charAt(1);
					} else {
						deleteUserOrGuestCommandValue = "F" + userId.charAt(1);
					}
					
					// The command value stays in the field until onServicesDiscovered writes it
					// after the confirmed scan.
					confirmDeleteUserOrGuest (userId);
				} else
					Alert.invalidUserId(context, new Null() {
						@Override
						public void negative(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			}
		});
	}

	/**
	 * Confirming starts the scan; cancelling leaves deleteUserOrGuestCommandValue set until a
	 * later write consumes it.
	 */
	private void confirmDeleteUserOrGuest(String userId) {
		Alert.confirmUserToDelete(context, activeReceiver.getGarageName(), userId, new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
			@Override
			public void positive(DialogInterface dialog, int id) {
				startScan ();
			} 
		});
	}
	   
	private void alertNotAvailableUnlessNativelyPaired () {
		Alert.notAvailableUnlessNativelyPaired(context, new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	}
	
	private void alertDisableActivityLog () { 
		Alert.disableActivityLog(context, activeReceiver, new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
			@Override
			public void positive(DialogInterface dialog, int id) {
				startScan ();
			}
		});
	}
	
	private void alertDisableActivityLogSuccess () {
		Alert.disableActivityLogSuccess(context, new Null() {
			@Override 
			public void positive(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
	}
    
	/**
	 * Shown by readActiveReceiver when the receiver is found but its scan record is not ready to
	 * pair.
	 */
	private void alertNotReadyToPair () {
		Alert.deleteGuestsNotReadyToPair(context, activeReceiver, new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Shows the count stored by onCharacteristicRead, e.g. 3 becomes "3".
	 */
	private void alertDeleteGuestsSuccess () {
		String numberOfGuestsString = Integer.toString(numberOfDeletedGuests);
		Alert.deleteGuestsSuccess(context, numberOfGuestsString, new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
	}
	
	private void alertDeleteUserOrGuestSuccess() {
		Alert.deleteUserOrGuestSuccess(context, new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
	}
	
	private void alertEnableVacationMode () {
		Alert.enableVacationMode(context, activeReceiver, new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
			@Override
			public void positive(DialogInterface dialog, int id) {
				startScan ();
			}
		});
	}
	
    private void alertEnableVacationModeEnabled () {
		Alert.enableVacationModeEnabled(context, activeReceiver, new Null() {
			@Override 
			public void positive(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
    }
    
    /**
     * Shows the current error code, then resets it to "-1" for the next time.
     */
    private void alertInvalidPrivateKey () {
    	Alert.invalidPrivateKey(errorString, context,  new Null() {
			@Override 
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
    	errorString = "-1";
    }
    
    /**
     * Writes the password to the database row for the receiver's id, then copies it into the
     * active receiver held in shared preferences so both stores agree. It then rebuilds the menu
     * and refreshes the widget before confirming.
     */
    private void savePassword (String password) {
    	activeReceiver.get_id();
    	db.updateReceiverPassword(activeReceiver.get_id(), password);
    	// Re-reads the receiver from preferences so the copy written back below starts from the
    	// stored state.
    	activeReceiver = mSharedPreferences.getActiveReceiver();
        activeReceiver.setPassword (password);
        mSharedPreferences.setActiveReceiver(activeReceiver);
        loadListItems ();
        Common.refreshWidget(context);
        Alert.savedPassword(context, activeReceiver.getGarageName(), password, new Null() {
			@Override 
			public void positive(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
    }
    
    /* The methods below handle BT-Le scan and the GATT comm
     * 
    * */

    @Override 
    protected void onStop() {
        super.onStop();
    	// Finishes whenever the activity stops being visible, so a later visit starts again from
    	// onCreate.
    	finish();
    }

    @Override
    protected void onStart() {
    	super.onStart ();
    	// Clears any progress indicator still showing when the activity starts.
    	Common.hideActivityIndicator();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // location permission granted: scan for the receiver the pending command waits for
        if (messageFromFinishingActivity == 45) {
            messageFromFinishingActivity = 0;
            // Clears the message first so the scan starts only once per message.
            startScan();
        }
    }
    
    /**
     * Results are not acted on as they arrive: the scan always runs for Constant.SCANNING_TIMEOUT,
     * and then stopScan decides what to do with whatever mDevices holds.
     */
    public void startScan () {
        mDevices.clear();
        mHandler.sendEmptyMessage(Constant.MSG_PROGRESS_SHOW);
        mBluetoothAdapter.startLeScan(this);
        mHandler.postDelayed(mStopRunnable, Constant.SCANNING_TIMEOUT);
    }

    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan ();
        }
    };

    /**
     * Called by mStopRunnable when the timeout expires; readActiveReceiver must follow stopLeScan
     * so it sees the final set of scanned devices.
     */
    public void stopScan () {
        mBluetoothAdapter.stopLeScan(this);
        Common.hideActivityIndicator();
        readActiveReceiver();
    }

    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            startScan ();
        }
    };

    /**
     * The 8000 ms timeout is posted before connecting and is removed only when
     * MSG_ON_GATT_DISCONNECT is handled. If no disconnect completes in that time, rwTimeoutTask
     * tears the connection down and reports the receiver as out of range. autoConnect is false, so
     * a direct connection is attempted, and the GATT object is kept in the shared static field
     * that MainHandler later disconnects and closes.
     */
    private void connectToReceiver (BluetoothDevice device) {
    	if (mBluetoothAdapter != null) {
    		activeReceiver = mSharedPreferences.getActiveReceiver();
            if (device != null)  {
                mHandler.postDelayed(rwTimeoutTask, 8000);
                GMBluetoothGatt.mBluetoothGatt = device.connectGatt(context, false, mBluetoothGattCallback);
            }
        }
    }
    
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device.getAddress().equals(activeReceiver.getAddress())) {
        	// Keyed by the device's hashCode, so repeated advertisements from the same device
        	// replace one entry with the latest rssi and scan record.
        	mDevices.put(device.hashCode(), new GMBluetoothDevice (device, rssi, scanRecord));
        }
    }

    // disconnect, release the GATT connection and report the error
    private Runnable rwTimeoutTask = new Runnable() {
        // The three messages are handled in order: request a disconnect, close and clear the GATT
        // object, then show the not-in-range alert.
        @Override
        public void run() {
            mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
            mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
        }
    };
    
    /**
     * Each step hands off to the next callback: connect, then discover services, then write or
     * read, then read the result, with every failure or finish ending in a disconnect message.
     */
    public BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On a failed status the error is reported first; a link already down is closed
            // directly, otherwise a disconnect is requested and the later DISCONNECTED callback
            // closes it.
            if (status != BluetoothGatt.GATT_SUCCESS) {
            	mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
                if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING) {
                    mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                } else {
                	mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
                }
            } else {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                	mHandler.sendEmptyMessage(Constant.MSG_ON_GATT_DISCONNECT);
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Service discovery continues in onServicesDiscovered.
                    gatt.discoverServices();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Resets the FF83 state so the first read is treated as the challenge, and assumes
            // FF82 until the key says otherwise.
            ff83StateCounter = 0;
            isNativePairedReceiver = true;
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	String privateKey = activeReceiver.getPrivateKey();
            	Boolean writeRequired = false;
            	BluetoothGattCharacteristic commandCharacteristic;
            	String command_hex = "";
            	
        		// A null key or one matching the zero string selects FF82 and the plain protocol;
        		// any other key selects FF83 and the encrypted one.
        		if (privateKey == null ||privateKey.matches("0000000000000000")) {
        			commandCharacteristic = gatt.getService(Constant.GM_PAIR_SERVICE_FF80).getCharacteristic(Constant.GM_COMMAND_CHAR_FF82);
        		} else {
        			commandCharacteristic = gatt.getService(Constant.GM_PAIR_SERVICE_FF80).getCharacteristic(Constant.GM_COMMAND_CHAR_FF83);
        			isNativePairedReceiver = false;
        		}
            	
        		if (isNativePairedReceiver) {
        			// On FF82, deleting guests is a read; onCharacteristicRead adds up the value's
        			// bytes to get the count of deleted guests.
        			if (SecurityType.equalsIgnoreCase("DELETE_GUESTS"))
        				gatt.readCharacteristic(commandCharacteristic);
        			else {
        				if (SecurityType.equalsIgnoreCase("ENABLE_VACATION_MODE")) {
        					writeRequired = true;
        					command_hex = Constant.ENABLE_VACATION_MODE_COMMAND_VALUE;
        				} else if (SecurityType.equalsIgnoreCase("DISABLE_ACTIVITY_LOG")) {
        					writeRequired = true;
        					command_hex = Constant.DISABLE_ACTIVITY_LOG_COMMAND_VALUE;
        				} else if (SecurityType.equalsIgnoreCase("DELETE_USER_OR_GUEST")) {
        					writeRequired = true; 
        					// Cleared once taken so a later run cannot resend the same user
        					// deletion.
        					command_hex = deleteUserOrGuestCommandValue;
        					deleteUserOrGuestCommandValue = "";
        				}
        				
        				// If SecurityType matches none of the three, nothing is written and only
        				// the connection timeout ends the session.
        				if (writeRequired) {
    		            commandCharacteristic.setValue(Common.hex2Byte(command_hex));
    		            gatt.writeCharacteristic(commandCharacteristic);
        				}
        			}
        		} else {
        			// On FF83 every command begins by reading the challenge that
        			// onCharacteristicRead answers.
        			gatt.readCharacteristic(commandCharacteristic);
        		}
            } else {
            	mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
            	mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            }
        }

        // On FF82 a successful write is the end: the success message for the pending type is sent,
        // then a disconnect. On FF83 the write was the encrypted reply, so the same characteristic
        // is read back; ff83StateCounter is already 1, which sends that read to the result branch.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	if (isNativePairedReceiver) {
            		if (SecurityType.equalsIgnoreCase("ENABLE_VACATION_MODE"))
                    	mHandler.sendEmptyMessage(Constant.MSG_ENABLE_VACATION_MODE_SUCCESS);
                    else if (SecurityType.equalsIgnoreCase("DISABLE_ACTIVITY_LOG"))
                    	mHandler.sendEmptyMessage(Constant.MSG_DISABLE_ACTIVITY_LOG_SUCCESS);
                    else if (SecurityType.equalsIgnoreCase("DELETE_USER_OR_GUEST"))
                    	mHandler.sendEmptyMessage(Constant.MSG_DELETE_USER_OR_GUEST_SUCCESS);
            		mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            	} else {
                	gatt.readCharacteristic(characteristic);
                }
            } else {
            	mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
            	mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	// Adds each byte's signed value, e.g. a value of {0x02, 0x01} gives 3 deleted
            	// guests.
            	if (SecurityType.equalsIgnoreCase("DELETE_GUESTS") && isNativePairedReceiver) {
            		numberOfDeletedGuests = 0;
                    for (byte b : characteristic.getValue())
                    	numberOfDeletedGuests = numberOfDeletedGuests + Integer.parseInt(String.valueOf(b));
                    mHandler.sendEmptyMessage(Constant.MSG_DELETE_GUESTS_SUCCESS);
                    mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            	} else {
            		// First FF83 read: the value is the challenge to encrypt; the counter moves to
            		// 1 so the read after the write is handled as the result.
            		if (ff83StateCounter == 0) {
	                	++ff83StateCounter;
	                	byte[] order = characteristic.getValue();
		                // The first eight challenge bytes padded with eight zeros form one 16-byte
		                // AES block; the read value must hold at least eight bytes.
		                byte[] orderFull = { order[0], order[1], order[2], order[3], order[4], order[5], order[6], order[7], 0, 0, 0, 0, 0, 0, 0, 0 };
		                // A 16-byte AES-128 key whose first eight bytes come from the private
		                // key's 16 hex digits and whose last eight stay zero.
		                byte[] aesKeyBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
		                // Each pair of hex digits is decoded with a "0x" prefix and narrowed to a
		                // byte, e.g. "A5" gives 165, stored as the byte -91.
		                String aes_hex = "0x" + activeReceiver.getPrivateKey().substring(0, 2);
		                int aes_int = Integer.decode(aes_hex);
		                aesKeyBytes[0] = (byte) aes_int;
	
		                aes_hex = "0x" + activeReceiver.getPrivateKey().substring(2, 4);
		                aes_int = Integer.decode(aes_hex);
		                aesKeyBytes[1] = (byte) aes_int;
	
		                aes_hex = "0x" + activeReceiver.getPrivateKey().substring(4, 6);
		                aes_int = Integer.decode(aes_hex);
		                aesKeyBytes[2] = (byte) aes_int;
	
		                aes_hex = "0x" + activeReceiver.getPrivateKey().substring(6, 8);
		                aes_int = Integer.decode(aes_hex);
		                aesKeyBytes[3] = (byte) aes_int;
	
		                aes_hex = "0x" + activeReceiver.getPrivateKey().substring(8, 10);
		                aes_int = Integer.decode(aes_hex);
		                aesKeyBytes[4] = (byte) aes_int;
	
		                aes_hex = "0x" + activeReceiver.getPrivateKey().substring(10, 12);
		                aes_int = Integer.decode(aes_hex);
		                aesKeyBytes[5] = (byte) aes_int;
	
		                aes_hex = "0x" + activeReceiver.getPrivateKey().substring(12, 14);
		                aes_int = Integer.decode(aes_hex);
		                aesKeyBytes[6] = (byte) aes_int;
	
		                aes_hex = "0x" + activeReceiver.getPrivateKey().substring(14, 16);
		                aes_int = Integer.decode(aes_hex);
		                aesKeyBytes[7] = (byte) aes_int;
	
		                byte[] aesBytesEncoded = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
		                // Only the first eight bytes of the cipher output are sent. If
		                // getInstance, init or doFinal throws, the empty catch leaves
		                // aesBytesEncoded with its initial contents.
		                SecretKeySpec secretKeySpec = new SecretKeySpec(aesKeyBytes, "AES");
		                Cipher cipher;
	
		                try {
		                    cipher = Cipher.getInstance("AES");
		                    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		                    aesBytesEncoded = cipher.doFinal(orderFull);
		                } catch (Exception e) {
		                }
	
		                // derive the XOR mask from the numeric part of the device name
		                int receiverKey = Common.deriveReceiverKey(Integer.parseInt(gatt.getDevice().getName().substring(2, 6)));
	
		                // XOR the encrypted bytes with the mask
		                aesBytesEncoded[0] = (byte) (aesBytesEncoded[0] ^ (receiverKey & 0x7F));
		                // Characters 2 to 5 of the device name are parsed as a decimal number.
		                // Bytes 0 to 7 are then XORed in turn with the low, second and third bytes
		                // of receiverKey, each cut to seven bits, so the top bit of every encoded
		                // byte is unchanged; e.g. receiverKey 0x123456 gives masks 0x56, 0x34,
		                // 0x12, 0x56, 0x34, 0x12, 0x56, 0x34.
		                aesBytesEncoded[1] = (byte) (aesBytesEncoded[1] ^ ((receiverKey >> 8) & 0x7F));
		                aesBytesEncoded[2] = (byte) (aesBytesEncoded[2] ^ ((receiverKey >> 16) & 0x7F));
	
		                aesBytesEncoded[3] = (byte) (aesBytesEncoded[3] ^ (receiverKey & 0x7F));
		                aesBytesEncoded[4] = (byte) (aesBytesEncoded[4] ^ ((receiverKey >> 8) & 0x7F));
		                aesBytesEncoded[5] = (byte) (aesBytesEncoded[5] ^ ((receiverKey >> 16) & 0x7F));
	
		                aesBytesEncoded[6] = (byte) (aesBytesEncoded[6] ^ (receiverKey & 0x7F));
		                aesBytesEncoded[7] = (byte) (aesBytesEncoded[7] ^ ((receiverKey >> 8) & 0x7F));
		                
		                // The second character of the stored user id is read as a digit, e.g. an
		                // id of "A3" gives 3.
		                int userNumber = Integer.valueOf(activeReceiver.getUserId().substring(1, 2));
		                byte userNumber_b = (byte)userNumber;

		                String command_hex = "";
		                // Deleting a single user is offered only on the FF82 path, so it has no
		                // branch here.
		                if (SecurityType.equalsIgnoreCase("DELETE_GUESTS"))
		                	command_hex = Constant.GM_DELETE_ALL_GUESTS_COMMAND;
		                else if (SecurityType.equalsIgnoreCase("ENABLE_VACATION_MODE"))
		                	command_hex = Constant.GM_ENABLE_VACATION_MODE_COMMAND;
		                else if (SecurityType.equalsIgnoreCase("DISABLE_ACTIVITY_LOG"))
		                	command_hex = Constant.GM_DISABLE_ACTIVITY_LOG_COMMAND;
		                // Only the first byte of the command is sent.
		                byte[] command = Common.hex2Byte(command_hex);
	
		                // The 10-byte reply is the eight masked cipher bytes, the user number and
		                // the command byte.
		                characteristic.setValue(new byte[]{
		                        aesBytesEncoded[0],
		                        aesBytesEncoded[1],
		                        aesBytesEncoded[2],
		                        aesBytesEncoded[3],
		                        aesBytesEncoded[4],
		                        aesBytesEncoded[5],
		                        aesBytesEncoded[6],
		                        aesBytesEncoded[7],
		                        userNumber_b,
		                        command[0]});
		                // onCharacteristicWrite reads the characteristic back, and with the
		                // counter now at 1 that read reaches the result branch below.
		                gatt.writeCharacteristic(characteristic);
            		} else {
	                	byte[] value = characteristic.getValue();
	                	
	                	// A zero at index 8 of the result is reported as an invalid private key;
	                	// any other value is a success for the pending type.
	                	if (value[8] == 0) {
	                		mHandler.sendEmptyMessage(Constant.MSG_INVALID_PRIVATE_KEY);
	                	} else {
		                	if (SecurityType.equalsIgnoreCase("ENABLE_VACATION_MODE"))
		                		mHandler.sendEmptyMessage(Constant.MSG_ENABLE_VACATION_MODE_SUCCESS);
		                	else if (SecurityType.equalsIgnoreCase("DISABLE_ACTIVITY_LOG"))
		                		mHandler.sendEmptyMessage(Constant.MSG_DISABLE_ACTIVITY_LOG_SUCCESS);	
		                	else if (SecurityType.equalsIgnoreCase("DELETE_GUESTS")) {
		                		// Masking with 0xF0 before shifting keeps the sign bit out, e.g.
		                		// 0x3A gives 3 and 0xA0 gives 10.
		                		int msn = (value[9] & 0xF0) >> 4;
		                		// the upper nibble of value[9] holds the number of deleted guests
		                    	numberOfDeletedGuests = msn;
		                		mHandler.sendEmptyMessage(Constant.MSG_DELETE_GUESTS_SUCCESS);
		                	}
	                	}
	                	
	                    // Disconnects after the result, whether it was a success or an invalid
	                    // key.
	                    mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            		}
                }
            } else {
            	// A failed read ends the session the same way as a failed write or failed service
            	// discovery.
            	mHandler.sendEmptyMessage(Constant.MSG_NOT_IN_RANGE_RECEIVER);
            	mHandler.sendEmptyMessage(Constant.MSG_DISCONNECT_GATT);
            }
        }
    };
    
    /**
     * Static with a weak reference so queued messages do not hold the activity; it is created on
     * the main thread during field setup, so messages are handled on the main looper.
     */
    public static class MainHandler extends Handler {
        private final WeakReference<SecurityView> mActivity;

        public MainHandler(SecurityView activity) {
            mActivity = new WeakReference<SecurityView>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SecurityView activity = mActivity.get();
            
            switch (msg.what) {
	            case Constant.MSG_PROGRESS_SHOW: 
	            	Common.showActivityIndicator(activity);
	                break;
	            case Constant.MSG_PROGRESS_HIDE:
	            	Common.hideActivityIndicator();
	            	break;
	            case Constant.MSG_NOT_IN_RANGE_RECEIVER:
	            	// Also hides the blocker so the alert is not left covered.
	            	activity.alertNotInRangeReceiver ();
	            	Common.hideBlocker();
	            	break;
	            // Only requests a disconnect; the close happens when onConnectionStateChange
	            // reports DISCONNECTED and posts MSG_ON_GATT_DISCONNECT.
	            case Constant.MSG_DISCONNECT_GATT:
	            	if (GMBluetoothGatt.mBluetoothGatt != null) 
	            		GMBluetoothGatt.mBluetoothGatt.disconnect();
	            	break;
	            case Constant.MSG_ON_GATT_DISCONNECT:
	            	// Cancels the pending timeout first so it cannot report an error after a
	            	// normal finish.
	            	activity.mHandler.removeCallbacks(activity.rwTimeoutTask);
	            	Common.hideActivityIndicator();
	                if (GMBluetoothGatt.mBluetoothGatt != null) {
	                	GMBluetoothGatt.mBluetoothGatt.close();
	                	// Clearing the shared reference makes later disconnect messages skip it.
	                	GMBluetoothGatt.mBluetoothGatt = null;
	                }
	            	break;
	            case Constant.MSG_INVALID_PRIVATE_KEY:
	            	activity.alertInvalidPrivateKey ();
	            	break;
	            case Constant.MSG_DELETE_GUESTS_SUCCESS:
	            	activity.alertDeleteGuestsSuccess();
	            	break;
	            case Constant.MSG_DELETE_USER_OR_GUEST_SUCCESS:
	            	activity.alertDeleteUserOrGuestSuccess ();
	            	break;
	            case Constant.MSG_ENABLE_VACATION_MODE_SUCCESS:
	            	activity.alertEnableVacationModeEnabled ();
	            	break;
	            case Constant.MSG_DISABLE_ACTIVITY_LOG_SUCCESS:
	            	// Records in preferences that the activity log is disabled before showing the
	            	// success alert.
	            	activity.mSharedPreferences.putBoolean("SP_DISABLE_ACTIVITY_LOG", true);
	            	activity.alertDisableActivityLogSuccess();
	            	break;
           }
        }
    }
}
