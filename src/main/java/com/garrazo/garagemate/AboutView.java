/*
 * Runs the About screen, where the user can erase all app data after confirming. onCreate runs in
 * a fixed order: it installs the font hook, inflates the layout, builds the database and
 * preference helpers, sets up an action bar that goes back to SetupView, and switches Bluetooth on
 * if an adapter exists and is off. Confirming the erase removes receivers, clears preferences,
 * refreshes the widget, deletes the database, raises Common.isErasedAllAppData and starts
 * MainView.
 */
package com.garrazo.garagemate;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.commonclass.GMActionBar;
import com.garrazo.garagemate.dialog.Alert;
import com.garrazo.garagemate.dialog.IAlert;

public class AboutView extends Activity {
    private Context context = this;
    private GMActionBar gmActionBar;
    private GMSharedPreferences mSharedPreferences;
    private BluetoothAdapter mBluetoothAdapter;

    private DBTools db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so it is in place before any view of
        // this screen is inflated.
        FontUtils.loadLayoutInflaterForFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_view);

        // Must run before any handler that uses db or mSharedPreferences, which stay null until
        // this point.
        init();
        loadActionBar();
        checkBluetoothLEAvailable();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing here means that leaving this screen ends it, so coming back needs a new
        // instance.
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mSharedPreferences.checkGarageAutoOpen();
    }

    private void init() {
        db = new DBTools(context);
        mSharedPreferences = new GMSharedPreferences(context);
    }

    private void loadActionBar() {
        gmActionBar = new GMActionBar(this);
        gmActionBar.setTitle(getString(R.string.SetupViewMenuAbout));
        gmActionBar.setTargetBackPage(SetupView.class);
        gmActionBar.show();
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key to the action bar's handler, whose back target was set to
        // SetupView in loadActionBar.
        gmActionBar.onAbBackButtonClickHandler();
    }

    /**
     * With no manager, only a toast is shown and mBluetoothAdapter stays null; that null is later
     * passed to Common.removeAllReceivers during an erase.
     */
    private void checkBluetoothLEAvailable() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            Toast.makeText(context, "No Bluetooth LE Support.", Toast.LENGTH_LONG).show();
        } else {
            mBluetoothAdapter = manager.getAdapter();
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                // Switches the adapter on directly, with no system prompt to the user.
                mBluetoothAdapter.enable();
            }
        }
    }

    /**
     * Public with a single View parameter, the form a layout onClick handler needs.
     */
    public void onAvEraseButtonClick(View v) {
        alertEraseAllAppData();
    }

    private void alertSuccessEraseAllAppData() {
        Alert.successEraseAllAppData(context, new IAlert.Null() {
            @Override
            public void positive(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private void alertEraseAllAppData() {
        Alert.eraseAllAppData(context, new IAlert.Null() {
            @Override
            public void negative(DialogInterface dialog, int which) {
                dialog.cancel();
            }

            @Override
            public void positive(DialogInterface dialog, int which) {
                // Runs only on the positive button, in this order; refreshWidget comes after
                // clearAll, so the refresh runs against the cleared preferences.
                Common.removeAllReceivers(context, mBluetoothAdapter);
                mSharedPreferences.clearAll(context);
                Common.refreshWidget(AboutView.this);
                db.deleteDatabase();
                goBackToMainView();
            }
        });
    }

    private void goBackToMainView() {
        Intent toMainViewIntent = new Intent(context, MainView.class);
        // Set before startActivity, so the flag is already true when MainView starts.
        Common.isErasedAllAppData = true;
        startActivity(toMainViewIntent);
    }
}
