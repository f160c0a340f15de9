/*
 * Guides the user through native Bluetooth pairing and closes itself once a receiver has been
 * added while the user was away. onCreate records how many receivers DBTools holds. The continue
 * button opens the system Bluetooth settings, and on return onRestart and onResume compare the
 * current count with that baseline and finish if it grew. Another button hands off to
 * PairingRequestLocationDialog with caller codes 40 and 41; that dialog opens the infographic once
 * location permission is granted.
 */
package com.garrazo.garagemate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.commonclass.FontUtils;

public class PairingNativeWoLocationDialog extends Activity {
    private Context context = this;

    /**
     * Static, so all instances share one baseline, and each onCreate overwrites it with the count
     * at that moment.
     */
    private static int initialNumberOfReceivers;
    private DBTools db;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        FontUtils.loadLayoutInflaterForFont(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.pairing_native_wo_location_dialog);

        findViewById(R.id.pnwolvContinueToBluetoothSettingsButton).setOnClickListener(onPnwolContinueButtonClick);
        findViewById(R.id.pnwolvCancelButton).setOnClickListener(onPnwolCancelButtonClick);
        findViewById(R.id.pnwolvContinueToNonNativePairingButton).setOnClickListener(onPnwolvContinueToNonNativePairingButtonClick);


        String model = "";
        try { model = Build.MODEL; } catch (Exception e) { }

        // The model must start with "sm-a" in any case; a model with "sm-a" later in the string
        // does not match. An empty or unreadable model is treated like a match, and INVISIBLE
        // keeps the hidden button's space in the layout.
        if (model.toLowerCase().indexOf("sm-a") == 0 || model.isEmpty()) { // check first for Samsung but ...
            findViewById(R.id.pnwolvWariningSamsungSeriesA).setVisibility(View.VISIBLE); // set the warning to visible
            findViewById(R.id.pnwolvContinueToNonNativePairingButton).setVisibility(View.INVISIBLE); // and hide the 2nd button to continue
        }

        findViewById(R.id.pnwolvReceiverFoundLayout).setVisibility(View.VISIBLE);

        findViewById(R.id.pnwolvReceiverFoundButtons).setVisibility(View.VISIBLE);

        db = new DBTools(context);
        initialNumberOfReceivers = db.getReceivers().size();
    }

    public View.OnClickListener onPnwolContinueButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent call_bluetooth_dialog = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            context.startActivity(call_bluetooth_dialog);
        }
    };

    public View.OnClickListener onPnwolvContinueToNonNativePairingButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
            Log.d("GM", "On click already tried but failed.");
            Intent call_pairing_location_dialog = new Intent(context, PairingRequestLocationDialog.class);
            call_pairing_location_dialog.putExtra("MSG_CALLER_NAME", 40);
            call_pairing_location_dialog.putExtra("MSG_CALLER_PURPOSE", 41);
            startActivity(call_pairing_location_dialog);
        }
    };

    public View.OnClickListener onPnwolCancelButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Only growth closes the dialog. An unchanged or smaller count keeps it open, and so does
        // any exception from the database read, which is ignored.
        try {
            int currentNumberOfReceivers = db.getReceivers().size(); // get the latest of the receiver in the database
            int countChange = currentNumberOfReceivers - initialNumberOfReceivers;
            if (countChange > 0) { // if some was added, finish activity
                finish();
            }
        } catch (Exception e) { }
    }

    @Override
    protected void onRestart() {
        // onRestart runs before onResume when the user returns from settings, so the same check
        // can run twice in a row.
        super.onRestart();

        try {
            int currentNumberOfReceivers = db.getReceivers().size(); // get the latest of the receiver in the database
            int countChange = currentNumberOfReceivers - initialNumberOfReceivers;
            if (countChange > 0) { // if some was added, finish activity
                finish();
            }
        } catch (Exception e) { }
    }

}
