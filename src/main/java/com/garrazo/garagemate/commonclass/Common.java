package com.garrazo.garagemate.commonclass;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.R;
import com.garrazo.garagemate.WidgetView;
import com.garrazo.garagemate.entity.Receiver;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * App-wide flags and helpers: the progress and PIN dialogs, the touch blocker, the communication
 * modes, the receiver's advertisement, key derivation and the home-screen widget.
 */
public class Common {

    public static boolean isErasedAllAppData = false;
    /**
     * Armed at launch, so the first resume of the main screen runs its auto-open check.
     */
    public static boolean shouldTriggerAutoclickIfEnabled = true;
    public static boolean shouldExitAfterAutoClick = false;

    private static final String DEFAULT_PASSCODE = "000000";

    private static final int[] WIDGET_SLOTS = {R.id.garage1LinearLayout, R.id.garage2LinearLayout, R.id.garage3LinearLayout, R.id.garage4LinearLayout, R.id.garage5LinearLayout};
    private static final int[] WIDGET_BUTTONS = {R.id.garage1ImageButton, R.id.garage2ImageButton, R.id.garage3ImageButton, R.id.garage4ImageButton, R.id.garage5ImageButton};
    private static final int[] WIDGET_TEXTS = {R.id.garage1TextView, R.id.garage2TextView, R.id.garage3TextView, R.id.garage4TextView, R.id.garage5TextView};

    private static Dialog activityIndicator;
    private static Dialog passCodeDialog;
    private static WeakReference<Activity> blockedActivity;

    /**
     * A spinner over the screen; replaces one that is already shown.
     */
    public static void showActivityIndicator(Activity activity) {
        hideActivityIndicator();
        if (activity != null && !activity.isFinishing()) {
            activityIndicator = showDialog(activity, R.layout.activity_indicator);
        }
    }

    public static void hideActivityIndicator() {
        dismiss(activityIndicator);
        activityIndicator = null;
    }

    /**
     * No touch reaches the activity's window until hideBlocker is called.
     */
    public static void showBlocker(Context context) {
        hideBlocker();
        if (context instanceof Activity) {
            blockedActivity = new WeakReference<Activity>((Activity) context);
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public static void hideBlocker() {
        Activity activity = blockedActivity == null ? null : blockedActivity.get();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        blockedActivity = null;
    }

    /**
     * Shows the pairing PIN of the device.
     */
    public static void showDialogPassCode(Activity activity, BluetoothDevice device, boolean hasDefaultPasscode) {
        String passCode = computePairingPin(Integer.parseInt(device.getName().substring(2, 6)), hasDefaultPasscode);
        showDialogPassCode(activity, String.format("%s PIN: %s", device.getName(), passCode), 0L);
    }

    /**
     * Shows the message; a positive duration in milliseconds dismisses it after that time.
     */
    public static void showDialogPassCode(Activity activity, String message, long duration) {
        dismissDialogPassCode();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Dialog dialog = showDialog(activity, R.layout.passcode_view);
        TextView passCodeTextView = (TextView) dialog.findViewById(R.id.passCodeTextView);
        passCodeTextView.setText(message);
        passCodeDialog = dialog;
        if (duration > 0) {
            passCodeTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (passCodeDialog == dialog) {
                        dismissDialogPassCode();
                    }
                }
            }, duration);
        }
    }

    public static void dismissDialogPassCode() {
        dismiss(passCodeDialog);
        passCodeDialog = null;
    }

    private static Dialog showDialog(Activity activity, int layout) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.show();
        return dialog;
    }

    private static void dismiss(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // its activity is already gone
        }
    }

    public static boolean isFastConnectModeDefaultValue() {
        return false;
    }

    public static boolean isAlternatePairingModeDefaultValue() {
        return false;
    }

    public static boolean isEnhancedAndroidCompatibilityModeDefaultValue() {
        return false;
    }

    public static boolean isFastConnectMode(Context context) {
        return new GMSharedPreferences(context).getBoolean("SP_ENABLE_FAST_CONNECT_MODE", isFastConnectModeDefaultValue());
    }

    public static boolean isAlternatePairingMode(Context context) {
        return new GMSharedPreferences(context).getBoolean("SP_ENABLE_ALTERNATE_PAIRING_MODE", isAlternatePairingModeDefaultValue());
    }

    public static boolean isEnhancedAndroidCompatibilityMode(Context context) {
        return new GMSharedPreferences(context).getBoolean("SP_ENABLE_ENHANCED_ANDROID_COMPATIBILITY", isEnhancedAndroidCompatibilityModeDefaultValue());
    }

    /**
     * Only My Garages pairs in-app, so with either in-app mode on the main screen sends the user
     * there instead of scanning itself.
     */
    public static boolean shouldRedirectToMyGaragesToPair(Context context) {
        return isAlternatePairingMode(context) || isEnhancedAndroidCompatibilityMode(context);
    }

    /**
     * The advertisement (scan record) is a list of AD structures: a length byte counting the type
     * and data bytes, a type byte, then the data; a zero length ends it. The receiver's status is
     * the byte after the two-byte company identifier of the manufacturer specific data (type
     * 0xFF): in the low nibble 0x04 ready to pair, 0x08 vacation mode, 0x01 the receiver still
     * uses the default PIN; the high nibble holds the number of users. 0 when there is none.
     */
    public static int receiverStatus(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            if ((scanRecord[i + 1] & 0xFF) == 0xFF && length >= 4 && i + 4 < scanRecord.length) {
                return scanRecord[i + 4] & 0xFF;
            }
            i += length + 1;
        }
        return 0;
    }

    public static boolean isReadyToPair(byte[] scanRecord) {
        return (receiverStatus(scanRecord) & 0x04) != 0;
    }

    public static boolean hasDefaultPasscode(byte[] scanRecord) {
        return (receiverStatus(scanRecord) & 0x01) != 0;
    }

    /**
     * The six-digit pairing PIN of the receiver named GM + these four digits, or the default PIN.
     */
    public static String computePairingPin(int receiverDigits, boolean hasDefaultPasscode) {
        if (hasDefaultPasscode) {
            return DEFAULT_PASSCODE;
        }
        return String.format(Locale.US, "%06d", deriveReceiverKey(receiverDigits ^ 0x5A5A) % 1000000);
    }

    /**
     * Key material derived from the four digits of the receiver's name: three 7-bit groups, in
     * bits 0-6, 8-14 and 16-22. Never 0, which callers read as no key.
     */
    public static int deriveReceiverKey(int receiverDigits) {
        int receiverKey = receiverDigits * 0x9E3779B1 + 0x7F4A7C15;
        receiverKey ^= receiverKey >>> 15;
        receiverKey *= 0x2C1B3C6D;
        receiverKey ^= receiverKey >>> 12;
        receiverKey &= 0x007F7F7F;
        return receiverKey == 0 ? 1 : receiverKey;
    }

    /**
     * "FD" gives {(byte) 0xFD}; two hex digits a byte.
     */
    public static byte[] hex2Byte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Asks every placed widget to redraw from the stored receivers.
     */
    public static void refreshWidget(Context context) {
        Intent intent = new Intent(context, WidgetView.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetView.class)));
        context.sendBroadcast(intent);
    }

    /**
     * Slots 1 to 5 show the first five garages; a tap sends WidgetView the action GARAGE_n with
     * that receiver as "garage". With none stored, slot 1 alone shows, and its tap carries none.
     */
    public static void refreshWidgetGarages(Context context, RemoteViews views, List<Receiver> receivers) {
        for (int i = 0; i < WIDGET_BUTTONS.length; i++) {
            Receiver receiver = i < receivers.size() ? receivers.get(i) : null;
            Intent intent = new Intent(context, WidgetView.class);
            intent.setAction("GARAGE_" + (i + 1));
            if (receiver != null) {
                intent.putExtra("garage", receiver);
            }
            views.setOnClickPendingIntent(WIDGET_BUTTONS[i], PendingIntent.getBroadcast(context, i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            views.setTextViewText(WIDGET_TEXTS[i], receiver != null ? receiver.getGarageName() : "No Garage");
            views.setViewVisibility(WIDGET_SLOTS[i], receiver != null || i == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public static void enableTapAndResetWidgetStyles(RemoteViews views) {
        for (int i = 0; i < WIDGET_BUTTONS.length; i++) {
            views.setBoolean(WIDGET_BUTTONS[i], "setEnabled", true);
            views.setImageViewResource(WIDGET_BUTTONS[i], R.drawable.widget_garage_off);
            views.setTextColor(WIDGET_TEXTS[i], Color.WHITE);
        }
    }

    /**
     * Deletes the receiver and its activity log records. When it was the active one, the first
     * other stored receiver becomes active, or none.
     */
    public static void removeReceiver(Context context, BluetoothAdapter bluetoothAdapter, String id) {
        DBTools db = new DBTools(context);
        GMSharedPreferences sharedPreferences = new GMSharedPreferences(context);
        db.deleteReceiver(id);

        Receiver activeReceiver = sharedPreferences.getActiveReceiver();
        if (activeReceiver != null && id.equals(activeReceiver.get_id())) {
            List<Receiver> receivers = db.getReceivers();
            sharedPreferences.setActiveReceiver(receivers.isEmpty() ? null : receivers.get(0));
        }
        refreshWidget(context);
    }

    public static void removeAllReceivers(Context context, BluetoothAdapter bluetoothAdapter) {
        for (Receiver receiver : new DBTools(context).getReceivers()) {
            removeReceiver(context, bluetoothAdapter, receiver.get_id());
        }
    }
}
