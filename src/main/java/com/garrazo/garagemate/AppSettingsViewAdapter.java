/*
 * Builds the rows of an app settings list, one row per code in the given list, and ties each row's
 * switch to a saved preference. getView inflates the layout for a code, loads the switch from
 * GMSharedPreferences or Common, and attaches that row's listener. Turning a switch on mostly
 * opens a confirmation dialog whose callbacks write the preference, while turning it off writes it
 * at once. The switch and row fields set in getView are shared state that the listeners and dialog
 * callbacks read later. Constructing the adapter also asks for Bluetooth to be switched on.
 */
package com.garrazo.garagemate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.Toast;

import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.Constant;
import com.garrazo.garagemate.commonclass.GMBluetoothDevice;
import com.garrazo.garagemate.dialog.Alert;
import com.garrazo.garagemate.dialog.IAlert;
import com.garrazo.garagemate.entity.Receiver;

import java.util.ArrayList;

public class AppSettingsViewAdapter extends ArrayAdapter
{
	// Member Variables
	protected BluetoothAdapter mBluetoothAdapter;
	
	private Context context;
	/**
	 * Row kind codes in display order. getCount returns the size of this list, and each value
	 * picks both the row layout in getView and the view type.
	 */
	private ArrayList<Integer> items;
	
	/**
	 * Each switch and table row below stays null until its row is first inflated in getView. The
	 * listeners and dialog callbacks reach the views only through these fields.
	 */
	private Switch asvOpenAppStartsSwitch;
	private Switch asvShowCommunicationSettingsSwitch;
	private Switch asvFastConnectModeSwitch;
	private Switch asvAlternatePairingModeSwitch;
	private Switch asvEnhancedAndroidCompatibilitySwitch;
	
	private TableRow asvFastConnectModeTableRow;
	private TableRow asvAlternatePairingModeTableRow;
	private TableRow asvEnhancedAndroidCompatibilityTableRow;
	
    private BluetoothGatt mBluetoothGatt;
    private Receiver activeReceiver;
    private GMSharedPreferences sharedPreferences;
    private SparseArray<GMBluetoothDevice> mDevices;
	
	/**
	 * Holds the SP_SHOW_COMMUNICATION_SETTINGS value read when the communication settings row was
	 * last built. Rows 3 to 5 take their starting visibility from it, while the listeners change
	 * the preference and row visibility directly and leave this field as it was.
	 */
	private boolean shouldShowCommunicationSettings;
	private boolean isAutoOpen;
	
	private View cv;
   
	public AppSettingsViewAdapter(Context context, int textViewResourceId, ArrayList<Integer> items)
	{
		// Only the resource id goes to the superclass and the row codes are kept in items, which
		// is why getCount is overridden to count them.
		super(context, textViewResourceId);

		this.context = context;
		this.items = items;
		
		// The Bluetooth check runs as part of building the adapter, so creating this list can turn
		// Bluetooth on.
		init();
		checkBluetoothLEAvailable();
	}
	
	private void init()
	{
		sharedPreferences = new GMSharedPreferences(this.context);
		// The active receiver is read once here; the auto-open listener asks sharedPreferences
		// again on every press instead of using this copy.
		activeReceiver = sharedPreferences.getActiveReceiver();
		sharedPreferences = new GMSharedPreferences(context);
		
		mDevices = new SparseArray<GMBluetoothDevice>();
	}
	
	  @Override
	  public int getCount()
	  {
	    return this.items.size();
	  }
	  
	  
	  // Each row kind is its own view type, so the list recycles a row only for a row of its kind.
	  @Override
	  public int getViewTypeCount()
	  {
	    return 5;
	  }

	  @Override
	  public int getItemViewType(int position)
	  {
	    // Codes are expected to run from 1 to 5 so that the type lies in 0 to 4, the range
	    // getViewTypeCount allows. For example, code 3 gives type 2.
	    return this.items.get(position) - 1;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
		  // Rows are only built when no recycled view is passed in, and a recycled view, always of
		  // the same kind, is returned untouched. The switch fields therefore always point at the
		  // most recently inflated row of each kind.
		  if(convertView == null)
		  {
			  cv = convertView;
			  Integer item = items.get(position);
			  GMSharedPreferences settings;
			  // The first two cases read their state straight from preferences, and the last three
			  // read it through Common.
			  switch(item)
			  {
			  	case Constant.APP_SETTINGS_VIEW_OPEN_WHEN_APP_STARTS:
			  	  
			  		convertView = LayoutInflater.from(context).inflate(R.layout.appsettings_view_item_openappstarts, null);
					
					asvOpenAppStartsSwitch = (Switch) convertView.findViewById(R.id.asvOpenAppStartsSwitch);
					
					settings = sharedPreferences;
					
					boolean openWhenAppStarts = settings.getBoolean("SP_OPEN_WHEN_APP_STARTS", false);
					
					// setChecked runs before the listener is attached, so loading the saved value
					// does not fire the listener.
					asvOpenAppStartsSwitch.setChecked(openWhenAppStarts);
					asvOpenAppStartsSwitch.setOnCheckedChangeListener(onAsvOpenAppStartsCheckedChange);
	
			  		break;
			  		
			  	case Constant.APP_SETTINGS_USE_DEFAULT_COMMUNICATION_SETTINGS:
			  	  
			  		convertView = LayoutInflater.from(context).inflate(R.layout.appsettings_view_item_showcommunicationsettings, null);
					
					asvShowCommunicationSettingsSwitch = (Switch)convertView.findViewById(R.id.asvShowCommunicationSettingsSwitch);
					
					settings = sharedPreferences;
					
					// Kept in a field rather than a local because the three later rows read it. If
					// one of them is inflated before this row, the field is still false and that
					// row starts hidden.
					shouldShowCommunicationSettings = settings.getBoolean("SP_SHOW_COMMUNICATION_SETTINGS", false);
					
					asvShowCommunicationSettingsSwitch.setChecked(shouldShowCommunicationSettings);
					asvShowCommunicationSettingsSwitch.setOnCheckedChangeListener(onAsvShowCommunicationSettingsCheckedChange);
					
			  		break;
			  		
			  	case Constant.APP_SETTINGS_VIEW_FAST_CONNECT_MODE:
			  		
			  		convertView = LayoutInflater.from(context).inflate(R.layout.appsettings_view_item_fastconnectmode, null);

					asvFastConnectModeSwitch = (Switch)convertView.findViewById(R.id.asvFastConnectModeSwitch);
					asvFastConnectModeSwitch.setChecked(Common.isFastConnectMode(context));
					asvFastConnectModeSwitch.setOnCheckedChangeListener(onAsvFastConnectModeCheckedChange);

					asvFastConnectModeTableRow = (TableRow)convertView.findViewById(R.id.asvFastConnectModeTableRow);
					// INVISIBLE hides the row but keeps its space in the layout.
					if(shouldShowCommunicationSettings)
						asvFastConnectModeTableRow.setVisibility(View.VISIBLE);
					else
						asvFastConnectModeTableRow.setVisibility(View.INVISIBLE);

					break;
					
			  	case Constant.APP_SETTINGS_VIEW_ALTERNATE_PAIRING_MODE:
			  		
			  		convertView = LayoutInflater.from(context).inflate(R.layout.appsettings_view_item_alternatepairingmode, null);

					asvAlternatePairingModeSwitch = (Switch)convertView.findViewById(R.id.asvAlternatePairingModeSwitch);
					asvAlternatePairingModeSwitch.setChecked(Common.isAlternatePairingMode(context));
					asvAlternatePairingModeSwitch.setOnCheckedChangeListener(onAsvAlternatePairingModeCheckedChange);

					asvAlternatePairingModeTableRow = (TableRow)convertView.findViewById(R.id.asvAlternatePairingModeTableRow);
					if(shouldShowCommunicationSettings)
						asvAlternatePairingModeTableRow.setVisibility(View.VISIBLE);
					else
						asvAlternatePairingModeTableRow.setVisibility(View.INVISIBLE);

					break;
					
			  	case Constant.APP_SETTINGS_VIEW_ENHANCED_ANDROID_COMPATIBILITY:

			  		convertView = LayoutInflater.from(context).inflate(R.layout.appsettings_view_item_enhancedandroidcompatibility, null);
	
					asvEnhancedAndroidCompatibilitySwitch = (Switch)convertView.findViewById(R.id.asvEnhancedAndroidCompatibilitySwitch);
					asvEnhancedAndroidCompatibilitySwitch.setChecked(Common.isEnhancedAndroidCompatibilityMode(context));
					asvEnhancedAndroidCompatibilitySwitch.setOnCheckedChangeListener(onAsvEnhancedAndroidCompatibilityCheckedChange);
	
					asvEnhancedAndroidCompatibilityTableRow = (TableRow)convertView.findViewById(R.id.asvEnhancedAndroidCompatibilityTableRow);
					if(shouldShowCommunicationSettings)
						asvEnhancedAndroidCompatibilityTableRow.setVisibility(View.VISIBLE);
					else
						asvEnhancedAndroidCompatibilityTableRow.setVisibility(View.INVISIBLE);
	
					break;
			  }
		  }
		  
		  return convertView;
	  }
	  
	 
	/**
	 * <ul>
	 * <li>CheckBluetoothLEAvailable() -Function to check if Bluetooth LE is available</li>
	 * </ul>
	 */
	private void checkBluetoothLEAvailable()
	{
		// A null system service only shows a toast, a null adapter is skipped without notice, and
		// a disabled adapter is asked to enable. BluetoothAdapter.enable returns before Bluetooth
		// is actually on.
		final BluetoothManager btManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (btManager == null)
		{
			Toast.makeText(context, "No Bluetooth LE Support.", Toast.LENGTH_LONG).show();
		}
		else
		{
			mBluetoothAdapter = btManager.getAdapter();
			if(mBluetoothAdapter != null)
			{
				if(!mBluetoothAdapter.isEnabled())
					mBluetoothAdapter.enable();
			}
		}
	}
	 
	/**
	 * The isPressed test limits the listener to touches by the user, so setChecked calls made from
	 * dialog callbacks do not act here. Turning on with no active receiver flips the switch back
	 * and explains why. With a receiver, the preference is written only from the confirmation
	 * dialog's positive choice.
	 */
	private CompoundButton.OnCheckedChangeListener onAsvOpenAppStartsCheckedChange = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if(buttonView.isPressed() && isChecked)
			{
				if(sharedPreferences.getActiveReceiver() == null)
				{
					buttonView.setChecked(false);
					
					//alert Auto Open cannot be enabled without selection of receiver
					newAlertCannotEnableFeature();
				}
				else
				{
					//alert pop up for whether user wants to auto open feature
					newAlertEnableAutoClick();
				}
			}
			
			// Turning off writes false at once without asking, then shows a dialog that only
			// informs.
			if(buttonView.isPressed() && !isChecked)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_OPEN_WHEN_APP_STARTS", false);
				//alert Auto Open DISABLED
				newAlertDisabledOpenAtStart();
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener onAsvShowCommunicationSettingsCheckedChange = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Turning on only opens a dialog; the preference and the visibility of rows 3 to 5
			// change only in its positive callback.
			if(buttonView.isPressed() && isChecked)
				newAlertModifyDefaultCommunicationSettings();
			
			// Turning this off hides rows 3 to 5 and resets their three preferences and switches to
			// the Common defaults, not to false. These row fields are only set once rows 3 to 5
			// have been built.
			if(buttonView.isPressed() && !isChecked)
			{
				asvFastConnectModeTableRow.setVisibility(View.INVISIBLE);
				asvAlternatePairingModeTableRow.setVisibility(View.INVISIBLE);
				asvEnhancedAndroidCompatibilityTableRow.setVisibility(View.INVISIBLE);
				
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_SHOW_COMMUNICATION_SETTINGS", false);

				settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_ALTERNATE_PAIRING_MODE", Common.isAlternatePairingModeDefaultValue());

				settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_FAST_CONNECT_MODE", Common.isFastConnectModeDefaultValue());
				
				settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_ENHANCED_ANDROID_COMPATIBILITY", Common.isEnhancedAndroidCompatibilityModeDefaultValue());

				// These calls come from code while this switch, not the three mode switches, is
				// pressed, so the mode switches' own listeners ignore them.
				asvFastConnectModeSwitch.setChecked(Common.isFastConnectModeDefaultValue());
				asvAlternatePairingModeSwitch.setChecked(Common.isAlternatePairingModeDefaultValue());
				asvEnhancedAndroidCompatibilitySwitch.setChecked(Common.isEnhancedAndroidCompatibilityModeDefaultValue());
				
				newAlertRestoreDefaultCommunicationSettings();
			}
		}
	};

	/**
	 * Each mode switch follows the same pattern: on opens a confirm dialog that writes the
	 * preference, and off writes false right away.
	 */
	private CompoundButton.OnCheckedChangeListener onAsvFastConnectModeCheckedChange = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if(buttonView.isPressed() && isChecked)
				newAlertEnableFastConnectMode();
			
			if(buttonView.isPressed() && !isChecked)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_FAST_CONNECT_MODE", false);
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener onAsvAlternatePairingModeCheckedChange = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if(buttonView.isPressed() && isChecked)
				newAlertEnableAlternatePairingMode();
			
			if(buttonView.isPressed() && !isChecked)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_ALTERNATE_PAIRING_MODE", false);
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener onAsvEnhancedAndroidCompatibilityCheckedChange = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if(buttonView.isPressed() && isChecked)
				newAlertEnableEnhancedAndroidCompatibility();
			
			if(buttonView.isPressed() && !isChecked)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_ENHANCED_ANDROID_COMPATIBILITY", false);
			}
		}
	};
	
	/**
	 * Positive stores true. Negative stores false and unchecks the switch, which its listener
	 * ignores because the switch is not pressed, so the switch ends up matching the stored value.
	 */
	private void newAlertEnableEnhancedAndroidCompatibility()
	{
		Alert.enableEnhancedAndroidCompatibility(context, new IAlert.Null()
		{
			public void positive(final DialogInterface dialog, final int id)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_ENHANCED_ANDROID_COMPATIBILITY", true);
			}
			
			public void negative(final DialogInterface dialog, final int id)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_ENHANCED_ANDROID_COMPATIBILITY", false);
				
				asvEnhancedAndroidCompatibilitySwitch.setChecked(false);
				dialog.cancel();
			}
		});
	}
	/**
	 * Explains why auto-open was refused; the only handler given closes the dialog.
	 */
	private void newAlertCannotEnableFeature()
	{
		Alert.cannotEnableFeature(this.context, new IAlert.Null()
		{
			public void negative(final DialogInterface dialog, final int id)
			{
				dialog.cancel();
			}
		});
	}

	/**
	 * Only the positive callback is supplied, and it is the one place in this class that stores
	 * SP_OPEN_WHEN_APP_STARTS as true.
	 */
	private void newAlertEnableAutoClick()
	{
		Alert.enableAutoClickWhenAppStarts(this.context, new IAlert.Null()
		{
			public void positive(final DialogInterface dialog, final int id)
			{
				//set AutoOpen to true
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_OPEN_WHEN_APP_STARTS", true);
			}
		});
	}

	private void newAlertRestoreDefaultCommunicationSettings()
	{
		Alert.restoreDefaultCommunicationSettings(this.context, new IAlert.Null()
		{
			public void negative(final DialogInterface dialog, final int id)
			{
				dialog.cancel();
			}
		});
	}

	/**
	 * Positive shows rows 3 to 5, so those rows must already have been built. Negative stores
	 * false and turns the communication switch back off.
	 */
	private void newAlertModifyDefaultCommunicationSettings()
	{
		Alert.modifyDefaultCommunicationSettings(this.context, new IAlert.Null()
		{
			public void positive(final DialogInterface dialog, final int id)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_SHOW_COMMUNICATION_SETTINGS", true);
				
				asvFastConnectModeTableRow.setVisibility(View.VISIBLE);
				asvAlternatePairingModeTableRow.setVisibility(View.VISIBLE);
				asvEnhancedAndroidCompatibilityTableRow.setVisibility(View.VISIBLE);
			}
			
			public void negative(final DialogInterface dialog, final int id)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_SHOW_COMMUNICATION_SETTINGS", false);
				
				asvShowCommunicationSettingsSwitch.setChecked(false);
				dialog.cancel();
			}
		});
	}

	/**
	 * Same flow as the enhanced compatibility dialog, applied to SP_ENABLE_FAST_CONNECT_MODE and
	 * its switch.
	 */
	private void newAlertEnableFastConnectMode()
	{
		Alert.enableFastConnectMode(context, new IAlert.Null()
		{
			public void positive(final DialogInterface dialog, final int id)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_FAST_CONNECT_MODE", true);
			}
			
			public void negative(final DialogInterface dialog, final int id)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_FAST_CONNECT_MODE", false);
				
				asvFastConnectModeSwitch.setChecked(false);
				dialog.cancel();
			}
		});
	}

	/**
	 * Same flow as the enhanced compatibility dialog, applied to SP_ENABLE_ALTERNATE_PAIRING_MODE
	 * and its switch.
	 */
	private void newAlertEnableAlternatePairingMode()
	{
		Alert.enableAlternatePairingMode(context, new IAlert.Null()
		{
			public void positive(final DialogInterface dialog, final int id)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_ALTERNATE_PAIRING_MODE", true);
			}
			
			public void negative(final DialogInterface dialog, final int id)
			{
				GMSharedPreferences settings = sharedPreferences;
				settings.putBoolean("SP_ENABLE_ALTERNATE_PAIRING_MODE", false);
				
				asvAlternatePairingModeSwitch.setChecked(false);
				dialog.cancel();
			}
		});
	}

	/**
	 * Shown after auto-open has been turned off; positive only closes the dialog.
	 */
	private void newAlertDisabledOpenAtStart()
	{
		Alert.disabledOpenAtStart(this.context, new IAlert.Null()
		{
			public void positive(final DialogInterface dialog, final int id)
			{
				dialog.dismiss();
			}
		});
	}
	
	
}
