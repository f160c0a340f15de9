/*
 * Asks for fine location permission and routes the outcome by the caller and purpose codes read
 * from the launching intent. The request button calls requestLocationPermissions, which closes at
 * once if permission is already held and otherwise shows the system prompt.
 * onRequestPermissionsResult then either reports to MainView or SecurityView through their static
 * setters, opens PairingInfographicDialog for the pairing caller, or shows a denial alert whose
 * negative button closes this activity.
 */
package com.garrazo.garagemate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.dialog.Alert;
import com.garrazo.garagemate.dialog.IAlert;

public class PairingRequestLocationDialog extends Activity {
    private Context context = this;
    /**
     * Both default to 0 when the extras are missing, which matches none of the grant branches.
     */
    private int viewNameMsgOfCaller = 0;
    private int purposeMsgOfCaller = 0;

    private GMSharedPreferences sharedPreferences;

    private DBTools db;
    private String candidateReceiverName;

    /**
     * Any value works as long as requestPermissions and onRequestPermissionsResult use the same
     * one.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 63;

    private ProgressBar spinner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        viewNameMsgOfCaller = getIntent().getIntExtra("MSG_CALLER_NAME", 0);
        purposeMsgOfCaller = getIntent().getIntExtra("MSG_CALLER_PURPOSE", 0);

        FontUtils.loadLayoutInflaterForFont(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.pairing_request_location_dialog);

        findViewById(R.id.pnlCancelButton).setOnClickListener(onPnlCancelButtonClick);

        setViewByOsVerions();
    }

    /**
     * The request button gets its listener only here, so this must run after setContentView.
     */
    private void setViewByOsVerions() {
        findViewById(R.id.pnlPermissionReasonNewOs).setVisibility(View.VISIBLE);
        findViewById(R.id.pnlRequestPermissionButton).setVisibility(View.VISIBLE);
        findViewById(R.id.pnlRequestPermissionButton).setOnClickListener(onPnlRequestPermissionButtonClick);
    }

    public View.OnClickListener onPnlRequestPermissionButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("GM", "onPnlRequestPermissionButtonClick");
            requestLocationPermissions();
        }
    };

    public View.OnClickListener onPnlContinueToAppSettingsButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
            context.startActivity(appSettingsIntent);
        }
    };

    public View.OnClickListener onPnlCancelButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private void requestLocationPermissions() {

        // Only fine location is checked and requested. If it is already granted, the dialog
        // closes without reporting anything back to the caller.
        int result = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        if(result == PackageManager.PERMISSION_GRANTED) {
            Log.d("GM", "Permissions already granted. Nothing to do.");
            finish();
        }
        else {
            String[] permissionNames = {Manifest.permission.ACCESS_FINE_LOCATION};
            // Activity.requestPermissions needs API 23 or later; the answer arrives later in
            // onRequestPermissionsResult with this request code.
            requestPermissions(permissionNames, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
            Log.d("GM", "requesting permissions 99");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
                // An empty grantResults means the request was interrupted, and it falls through to
                // the denial branch like a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // A grant is routed by caller codes. The pair 38/38 reports 39 to MainView,
                    // 40/41 opens the infographic, and caller 44 reports 45 to SecurityView
                    // whatever its purpose. Any other pair leaves this dialog open.
                    if (viewNameMsgOfCaller == 38 &&
                            purposeMsgOfCaller == 38) {
                        MainView.setMessageFromFinishingActivity(39);
                        finish();

                    } else
                    if (viewNameMsgOfCaller == 40 &&
                            purposeMsgOfCaller == 41) {

                        // The flag is written only when neither mode is already on. A failure
                        // while writing is caught, so the infographic still opens.
                        if (!Common.isAlternatePairingMode(context) && !Common.isEnhancedAndroidCompatibilityMode(context)) {
                            try {
                                sharedPreferences = new GMSharedPreferences(context);
                                sharedPreferences.putBoolean("SP_ENABLE_ENHANCED_ANDROID_COMPATIBILITY", true);
                            } catch (Exception ex) {
                                String msg = ex.getMessage();
                                msg += msg;
                            }
                        }

                        // Started before finish, so the launch uses a live activity context.
                        Intent infographicIntent = new Intent(context, PairingInfographicDialog.class);
                        infographicIntent.putExtra("MSG_CALLER_NAME", 40);
                        infographicIntent.putExtra("MSG_CALLER_PURPOSE", 41);

                        startActivity(infographicIntent);

                        finish();
                    } else
                    if (viewNameMsgOfCaller == 44) {
                        SecurityView.setMessageFromFinishingActivity(45);
                        finish();
                    }
                } else {
                    // Only the caller code is checked here, so caller 40 with any purpose gets the
                    // pairing alert and every other caller gets the settings alert. Only the
                    // negative button is overridden, and it closes this activity.
                    if (viewNameMsgOfCaller == 40) {

                        IAlert alert = new IAlert.Null() {
                            public void negative(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                                PairingRequestLocationDialog.this.finish();
                            }
                        };

                        Alert.locationPermissionForPairingDenied(context, alert);

                    } else {

                        IAlert alert = new IAlert.Null() {
                            public void negative(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                                PairingRequestLocationDialog.this.finish();
                            }
                        };

                        Alert.locationPermissionDeniedGotoSettings(context, alert);
                    }
                }
            }
        }
    }

}
