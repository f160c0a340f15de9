/*
 * Shows a screen where the user can switch to guest permissions, saved as SP_IS_GUEST_PERMISSION
 * in GMSharedPreferences. onCreate loads the layout, the preferences and the action bar, and
 * onResume reads the flag and restyles the button when it is set. A button click asks for
 * confirmation, and the positive choice restyles the button, saves the flag, updates isGuest and
 * shows a success dialog. Nothing in this class sets the flag back to false.
 */
package com.garrazo.garagemate;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.commonclass.GMActionBar;
import com.garrazo.garagemate.commonclass.GMBluetoothDevice;
import com.garrazo.garagemate.dialog.Alert;
import com.garrazo.garagemate.dialog.IAlert;
import com.garrazo.garagemate.entity.Receiver;

public class GuestPermissionsView extends Activity
{
	private Context context;
	private Receiver activeReceiver;
	private GMSharedPreferences mSharedPreferences;
	private GMActionBar gmActionBar;
	
	private Button gvConvertToGuestButton;
	
	protected BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private SparseArray<GMBluetoothDevice> mDevices;
    
    private boolean isGuest;
	
	public GuestPermissionsView()
	{
		// The activity is its own context, used for preferences and dialogs once onCreate has run.
		this.context = this;	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs ahead of super.onCreate and setContentView, so it is in place before the layout is
		// inflated.
		FontUtils.loadLayoutInflaterForFont(this);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.guestpermissions_view);
		init();
		loadActionBar();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		this.mSharedPreferences.checkGarageAutoOpen();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Finishing on stop means leaving the screen ends the activity, so returning builds it
		// again through onCreate.
		finish();
	}
	
	public void onBackPressed()
	{
		// Back is routed through the action bar, whose back target is set to SetupView in
		// loadActionBar.
		gmActionBar.onAbBackButtonClickHandler();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		GMSharedPreferences settings = mSharedPreferences;
		// Read on every resume so the button shows the converted look whenever the saved flag is
		// true; otherwise the layout's default look stays.
		isGuest = settings.getBoolean("SP_IS_GUEST_PERMISSION", false);
		
		if(isGuest)
			guestPermissionsStyleButton();
	}
	
	private void init()
	{
		this.gvConvertToGuestButton = (Button)findViewById(R.id.gvConvertToGuestButton);
		
		this.mSharedPreferences = new GMSharedPreferences(this.context);
		this.mDevices = new SparseArray<GMBluetoothDevice>();
		
		activeReceiver = mSharedPreferences.getActiveReceiver();
	}
	
	private void loadActionBar()
	{
		this.gmActionBar = new GMActionBar(this);
		this.gmActionBar.setTitle(this.getString(R.string.GuestPermissionViewTitle));
		this.gmActionBar.setTargetBackPage(SetupView.class);
 		this.gmActionBar.show();
	}
	
	public void onGvConvertToGuestButtonClick(View v)
	{
		// Ask to convert to guest permissions unless already a guest
		if(!isGuest)
		{
			// isGuest comes from onResume or from a confirmed conversion, so a second click after
			// converting does nothing.
			newAlertConvertToGuest();
		}
	}
	
	private void newAlertConvertToGuest()
	{
		Alert.convertToGuest(context, new IAlert.Null()
		{
			public void negative(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
			
			public void positive(DialogInterface dialog, int id)
			{
				guestPermissionsStyleButton();
				
				GMSharedPreferences settings = mSharedPreferences;
				settings.putBoolean("SP_IS_GUEST_PERMISSION", true);
				isGuest = true;
				
				newAlertConvertToGuestSuccess();
			}			
		});
	}

	private void guestPermissionsStyleButton()
	{
		gvConvertToGuestButton.setBackground(getResources().getDrawable(R.drawable.guestpermission_view_convert_button_converted));
		gvConvertToGuestButton.setText(getString(R.string.GuestPermissionsViewConvertButtonConvertedText));
	}
	
	private void newAlertConvertToGuestSuccess()
	{
		Alert.convertToGuestSuccess(context, new IAlert.Null()
		{
			public void positive(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
	}
}
