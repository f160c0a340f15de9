/*
 * Builds and shows the app's modal dialogs, one static method per situation, so screens do not
 * assemble dialogs themselves. Nearly every method wraps the caller's context in the shared theme
 * and fills an AlertDialog.Builder with fixed text and any values the caller passes. It then
 * attaches button listeners and shows the dialog before returning. Button taps arrive later, on
 * the UI thread, through the caller's IAlert: positive, negative or neutral receive the dialog and
 * the id Android passes, and the caller decides what each answer does. Apart from the theme field
 * the class keeps no state; some methods first derive a pairing PIN from a Bluetooth device name
 * through Common, one counts stored receivers through DBTools, and one inflates a custom layout
 * with its own close button.
 */
package com.garrazo.garagemate.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.R;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.entity.Receiver;

/**
 * Holds only static methods and the theme field, and nothing is cached between calls: each call
 * creates a new dialog and new listeners that capture that call's target, so two calls in a row
 * show two stacked dialogs.
 */
public class Alert {

    /**
     * Theme applied to builder dialogs through ContextThemeWrapper. It is static, non-final and
     * package-visible, so a change made anywhere in this package restyles every dialog built
     * afterwards, while dialogs already showing keep their look. activeGarageInfo does not read
     * it.
     */
    static int dialogTheme = android.R.style.Theme_Holo_Dialog;

    /**
     * Shows the active garage's details in a custom layout and reports nothing back, since it
     * takes no IAlert. A non-null receiver supplies garage name, receiver name, firmware version
     * and user id. With a null receiver the name line shows a placeholder and most detail fields
     * are set to empty strings. The dialog is not cancelable, so back and outside taps do nothing
     * and the close button is the only way out.
     */
    public static void activeGarageInfo(Context context, Receiver activeReceiver) {
        // A plain Dialog built from the caller's context rather than a themed builder, so the
        // layout alone decides what is drawn.
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        // The no-title feature must be requested before setContentView; Android rejects feature
        // requests once content has been added, so this call cannot move below the layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout draw its own backdrop, and a dim amount
        // of 0 leaves the screen behind the dialog at full brightness instead of darkened.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setDimAmount(0);
        dialog.setContentView(R.layout.active_garage_info_dialog);

        // findViewById only finds these views after setContentView has inflated the layout; called
        // earlier it returns null and setTypeface would throw. Each field gets the default font
        // from FontUtils, with either bold-italic or italic style chosen per field.
        TextView infoGarageNameTextView = (TextView) dialog.findViewById(R.id.infoGarageNameTextView);
        infoGarageNameTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), Typeface.BOLD_ITALIC);

        TextView infoReceiverIdTextView = (TextView) dialog.findViewById(R.id.infoReceiverIdTextView);
        infoReceiverIdTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), Typeface.ITALIC);

        TextView infoUserIdTextView = (TextView) dialog.findViewById(R.id.infoUserIdTextView);
        infoUserIdTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), Typeface.ITALIC);

        TextView infoReceiverStatusTextView = (TextView) dialog.findViewById(R.id.infoReceiverStatusTextView);
        infoReceiverStatusTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), Typeface.BOLD_ITALIC);

        TextView infoTotalUsersTextView = (TextView) dialog.findViewById(R.id.infoTotalUsersTextView);
        infoTotalUsersTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), Typeface.ITALIC);

        TextView infoAutoClickTextView = (TextView) dialog.findViewById(R.id.infoAutoClickTextView);
        infoAutoClickTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), Typeface.BOLD_ITALIC);

        TextView infoFwVersionTextView = (TextView) dialog.findViewById(R.id.infoFwVersionTextView);
        infoFwVersionTextView.setTypeface(FontUtils.getFonts(context, FontUtils.getDefaultFont()), Typeface.BOLD_ITALIC);

        // The listener captures the final dialog so the tap can dismiss it; dismissal is its only
        // effect and no caller is told.
        ImageButton imageButton = (ImageButton) dialog.findViewById(R.id.mvInfoCloseButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Only four fields are written in this branch; the status, total-users and auto-click
        // fields are not touched here.
        if (activeReceiver != null) {
            infoGarageNameTextView.setText(activeReceiver.getGarageName());
            infoReceiverIdTextView.setText(activeReceiver.getName());
            infoFwVersionTextView.setText(activeReceiver.getVersion());
            infoUserIdTextView.setText(activeReceiver.getUserId());
        } else {
            // With no receiver, the name line reads a placeholder and the other cleared fields
            // display nothing.
            infoGarageNameTextView.setText("No Garage...");
            infoReceiverIdTextView.setText("");
            infoUserIdTextView.setText("");
            infoReceiverStatusTextView.setText("");
            infoTotalUsersTextView.setText("");
            infoAutoClickTextView.setText("");
        }

        dialog.show();
    }

    /**
     * Lets the user pick one entry of items, with nothing preselected because the checked index is
     * -1. Tapping an entry calls target.positive with that entry's index, so the third item
     * arrives as 2. A single-choice list does not close on its own when an entry is tapped, so the
     * positive handler has to dismiss the dialog. Cancel calls target.negative. Unlike most
     * methods here this dialog stays cancelable, so back closes it without calling target at all.
     */
    public static void localSelection(Context context, final CharSequence[] items, final IAlert target) {
        // ContextThemeWrapper applies dialogTheme to the builder's views while the caller's
        // context still supplies the window; the same pattern repeats in every builder below.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setTitle("Greetings!\nPlease select your language.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        // In this list callback the second argument is the tapped row's zero-based index, not a
        // button id, so positive receives values from 0 up to items.length - 1.
        builder.setSingleChoiceItems(items, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        target.positive(dialog, item);
                    }
                });
        // create() followed by show() displays the dialog at once and returns; answers come later
        // through target, so code after this call runs before any tap.
        builder.create().show();
    }

    /**
     * Asks whether to start pairing when none exists. Pair reports through positive and Cancel
     * through negative.
     */
    public static void noActiveReceiver(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setTitle("Welcome");
        // setCancelable(false) removes back-button and outside-tap dismissal, so the dialog closes
        // only through one of its buttons; each method below that makes this call behaves the same
        // way.
        builder.setCancelable(false);
        builder.setMessage("You have not yet paired a GarageMate receiver.\n\nWould you like to pair your GarageMate Receiver to your Android ?");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        // Android passes BUTTON_POSITIVE (-1) as id here and BUTTON_NEGATIVE (-2) for Cancel, so a
        // target that shares one handler can still tell the two buttons apart.
        builder.setPositiveButton("Pair", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Same two-button shape as noActiveReceiver but sends the user to the scan on the My Garages
     * page; OK maps to positive and Cancel to negative, and the dialog closes only through them.
     */
    public static void gotoMyGaragesToPair(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setTitle("Alternate Pairing Mode");
        builder.setCancelable(false);
        builder.setMessage("You have not yet paired your phone to a GarageMate Receiver.\n\nTap OK to visit the My Garages page and then tap \"Scan for your new GarageMate Receivers.\"\n\n");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Reports a connection failure with a single OK that is wired to negative, so callers handle
     * it in their negative branch. The context is cast to Activity, so any other Context type
     * throws ClassCastException before anything is shown.
     */
    public static void notInRangeReceiver(String errorString, Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setInverseBackgroundForced(true);
        builder.setTitle("Failed To Connect");
        builder.setCancelable(false);
        builder.setMessage("Failed to connect. You may be too far away.\n\n Please wait a few seconds and try again.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        // The dialog is shown only while the activity is not finishing, because showing a dialog
        // for a finishing activity can fail with a window token error. When it is skipped nothing
        // appears and target is never called, so a caller must not rely on a callback arriving.
        if (!((Activity) context).isFinishing())
            builder.create().show();
    }

    /**
     * Says a command is unavailable for a receiver paired in-app. As in notInRangeReceiver, it
     * needs an Activity context, reports OK through negative, and shows nothing while that
     * activity is finishing.
     */
    public static void notAvailableUnlessNativelyPaired(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setInverseBackgroundForced(true);
        builder.setTitle("Command Unavailable");
        builder.setCancelable(false);
        builder.setMessage("Sorry, but this command is currently unavailable because Enhanced Pairing was used to pair your receiver.\n\n");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        if (!((Activity) context).isFinishing())
            builder.create().show();
    }

    /**
     * Rejects a malformed user or guest id; the message gives the expected form, two digits such
     * as 01. OK goes to negative, an Activity context is required for the cast, and nothing is
     * shown if that activity is finishing.
     */
    public static void invalidUserId(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setInverseBackgroundForced(true);
        builder.setTitle("Invalid User or Guest ID. Try Again.");
        builder.setCancelable(false);
        builder.setMessage("A valid ID is two numbers, such as 01.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        if (!((Activity) context).isFinishing())
            builder.create().show();
    }

    /**
     * Shows a fixed connection error text that includes an error code, with its single OK routed
     * to negative. There is no finishing-activity check here, so it is shown whatever state the
     * activity is in.
     */
    public static void invalidPrivateKey(String errorString, Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setInverseBackgroundForced(true);
        builder.setTitle("Failed To Connect");
        builder.setCancelable(false);
        builder.setMessage("Connection error. Please try again.\n\nError code: 188");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Reports a compatibility problem; OK is the only button, it reports through negative, and the
     * dialog cannot close any other way.
     */
    public static void receiverNotSupported(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setInverseBackgroundForced(true);
        builder.setTitle("Compatibility Error");
        builder.setCancelable(false);
        builder.setMessage("Your GarageMate Receiver may not be compatible with this mobile device. Please try again.\n\nIf you see this error again please contact us as its is likely we can solve this issue. info@vendor.example.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Announces a receiver that is ready to pair and shows its name and derived PIN in both title
     * and message. hasDefaultPasscode is passed unchanged to Common.computePairingPin, which
     * produces the PIN string; this method only formats and displays it. Continue calls positive
     * and Cancel calls negative.
     */
    public static void foundReceiverAndReadyToPair(BluetoothDevice device, Context context, final IAlert target, boolean hasDefaultPasscode) {
        String receiverName = device.getName();
        // The device name must be non-null, at least 6 characters long, and have only digits at
        // positions 2 to 5. Otherwise getName(), substring or parseInt throws before any dialog is
        // built. For example, "AB0042" yields parseInt("0042") = 42, so leading zeros are dropped
        // before the value reaches computePairingPin.
        String passCode = Common.computePairingPin(Integer.parseInt(device.getName().substring(2, 6)), hasDefaultPasscode);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        // Both values go through %s, so the PIN appears exactly as computePairingPin returns it,
        // and the name appears as the device reports it.
        builder.setTitle(String.format("Receiver: %s PIN: %s", receiverName, passCode));
        builder.setMessage(String.format("Your receiver's name is %s. If your Android requires a pairing PIN, enter: %s. Please tap Continue.", receiverName, passCode));
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }


    /**
     * Shows the PIN and asks the user to pair in the system Bluetooth settings, deriving the PIN
     * from the device name the same way as foundReceiverAndReadyToPair. The same name rules apply,
     * and a name that does not fit throws here before anything is shown. There is a single button
     * and the dialog is not cancelable, so OK, reported through positive, is the only callback
     * this dialog produces.
     */
    public static void foundReceiverGotoBluetoothSettings(BluetoothDevice device, Context context, final IAlert target, boolean hasDefaultPasscode) {
        String receiverName = device.getName();
        // For a name such as AB1234, substring(2, 6) takes 1234 and parseInt gives the integer
        // 1234, which goes to computePairingPin together with hasDefaultPasscode.
        String passCode = Common.computePairingPin(Integer.parseInt(device.getName().substring(2, 6)), hasDefaultPasscode);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle(String.format("Your PIN is:%s", passCode));
        builder.setMessage(String.format("Tap OK to go to your Android's Bluetooth Settings. Then tap \"Scan for Devices\" and choose %s. If prompted for a PIN, enter: %s. Then tap the back button to return to GarageMate.", receiverName, passCode));

        builder.setPositiveButton("OK, Go to Bluetooth Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });

        builder.create().show();
    }

    /**
     * Confirms in-app pairing and names the user's id in the message; userId is inserted with %s,
     * so a value of 02 shows as 02 with its leading zero. OK, the only button, reports through
     * positive.
     */
    public static void successExtendedPairing(String userId, Context context, Receiver receiver, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("In-App Pairing Success");
        builder.setMessage(String.format("You have successfully paired. You are User %s.\n\nPlease note, this receiver will NOT appear as a paired device under your Android's Bluetooth settings.  This is normal and expected.", userId));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Confirms a first pairing using the receiver's garage name. receiver must be non-null,
     * because getGarageName is called while the message is built, before any dialog exists. OK
     * reports through positive.
     */
    public static void initialPairingSuccess(Context context, Receiver receiver, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Success Pairing");
        builder.setMessage(String.format("You have successfully paired %s. Tap the garage button on the main page to open.", receiver.getGarageName()));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }

        });
        builder.create().show();
    }

    /**
     * Tells the user pairing failed and repeats the passcode the caller supplies. Cancel is the
     * only button, routed to negative, and there is no other way to close the dialog. The
     * BluetoothDevice overload below also ends here, after it derives the passcode.
     */
    public static void failedToPair(String passCode, Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Failed To Pair");
        builder.setMessage(String.format("Failed to pair with the GarageMate receiver. You may have entered the wrong passcode. The passcode, %s, needs to be entered within 30 seconds. Please try again.", passCode));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }



    /**
     * Derives the PIN the same way as the pairing dialogs and forwards to the String overload, so
     * both overloads show the same dialog; for a name like AB1234 the number 1234 goes to
     * computePairingPin. Java picks this overload for a BluetoothDevice first argument and the
     * other one for a String.
     */
    public static void failedToPair(final BluetoothDevice device, Context context, final IAlert target, boolean hasDefaultPasscode) {
        String passCode = Common.computePairingPin(Integer.parseInt(device.getName().substring(2, 6)), hasDefaultPasscode);
        failedToPair(passCode, context, target);
    }

    /**
     * Reports that no new receivers were found and states how many are stored. The count comes
     * from a new DBTools instance queried on the calling thread before the dialog is built, so it
     * reflects storage at that moment; with none stored the text reads 0 receiver(s). Cancel
     * reports through negative.
     */
    public static void noOtherReceiversToPair(Context context, final IAlert target) {
        int numReceivers = new DBTools(context).getReceivers().size();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("No Other Receivers");
        // %d needs an integer argument; numReceivers is a list size, so it is zero or more.
        builder.setMessage(String.format("No other GarageMate Receivers were found. You have currently paired to %d receiver(s)", numReceivers));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Explains the button-hold timing the receiver needs before pairing, including the accepted
     * range; Cancel is the only button and reports through negative.
     */
    public static void foundReceiverButNotReadyToPair(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Receiver Not Ready to Pair");
        builder.setMessage("Please release the receiver's blue button after holding it for 4 seconds.\n\nFor security reasons the receiver checks that you have held the button for at least 3 seconds but no longer than 6 seconds. So hold for approximately 4 seconds and let go.\n\nThen tap \"Scan for New GarageMate Receivers\" on the My Garages setup page.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Shows the pairing instructions. The single Cancel button goes to negative, and no other
     * dismissal is possible.
     */
    public static void info(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("How To Pair");
        builder.setMessage("To pair a GarageMate receiver to your Android, hold the receiver's blue button for 4 seconds and release. Please be sure to let go of the blue button after 4 seconds. For security reasons the receiver checks that you have held the button for at least 3 seconds but no longer than 6 seconds. So there is a little room for error.\n\nThen tap \"Scan for New GarageMate Receivers\" on the My Garages setup page.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Shows a fixed warning about a device software update, with one Cancel button wired to
     * negative. Whether and how often it appears is up to the code that calls it; this method
     * records nothing about having been shown.
     */
    public static void alertOnLoadNotification(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("VERIZON WARNING");
        builder.setMessage("The latest Android update from Verizon will cause Bluetooth4.0 devices like GarageMate, Fitbits, etc. to stop working with your phone. This only affects the S5 and Note 4 from Verizon. Please visit the support page of our website, www.vendor.example, for more information. This notice will appear twice.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Builds its own title view instead of calling setTitle, so the text can be centered and
     * enlarged; the dialog has no message. setTextSize with one argument uses scaled pixels, so 24
     * follows the user's font scale, while the padding of 20 above and below is in raw pixels.
     * Cancel is the only button and reports through negative.
     */
    public static void cancelledAutoClick(Context context, final IAlert target) {
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(24);
        title.setPadding(0, 20, 0, 20);
        title.setText("Auto-click aborted");

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setCustomTitle(title);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Confirms that auto-click at start was turned off; OK reports through positive. This method
     * changes no setting and only shows the notice.
     */
    public static void disabledOpenAtStart(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Disable Auto-click");
        builder.setMessage("You have just disabled the Auto-click when App starts feature.\n\n");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Shown after a scan finds no receiver; About reports through positive and Cancel through
     * negative.
     */
    public static void notFoundReceiver(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("No Receiver Found");
        builder.setMessage("Make sure your GarageMate Receiver is plugged in, is within range, and is ready to pair.\n\nTap \"About\" for information about pairing and general information about this App.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("About", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Explains what the My Garages screen is for; its single OK is wired to negative, so callers
     * handle the close in their negative handler.
     */
    public static void myGaragesEmpty(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("My Garages");
        builder.setMessage("This screen allows you to add new garages, rename or delete existing garages, and set which garage you are currently opening and closing.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Reports that a receiver's Bluetooth link was lost, putting device.getName() at the start of
     * the message by plain concatenation, so a null name shows as the word null. A null device
     * throws before the builder is created. Cancel is the only button, routed to negative.
     */
    public static void activeGarageNotBonded(Context context, final BluetoothDevice device, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Receiver Disconnected");
        builder.setMessage(device.getName() + " garage has been disconnected from Bluetooth.\n\nTo re-pair with this receiver tap \"Pair\". You will be then asked to enter a Code. The Code is %. You will not need this Code again.\n\n");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }

        });
        builder.create().show();
    }

    /**
     * Asks the user to confirm deleting a receiver from the app; receiverName is concatenated into
     * the text, so null shows as the word null. Delete reports through positive and Cancel through
     * negative, and nothing is deleted by this method.
     */
    public static void confirmDelete(Context context, String receiverName, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you want to delete " + receiverName + " from this App?");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });

        builder.create().show();
    }

    /**
     * Confirms a deletion and picks the message by isNativePairing. When it is true, the text adds
     * instructions to unpair in the system Bluetooth settings and names the device by
     * receiver.getName(); when it is false, only the garage name appears. isNativePairing is a
     * Boolean that the if unboxes, so null throws NullPointerException. OK calls positive with the
     * which value Android supplies.
     */
    public static void garageDeleted(Context context, final Receiver receiver, Boolean isNativePairing, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Receiver Deleted");
        if (isNativePairing) {
            builder.setMessage(String.format("%s is deleted. You should also remove the receiver from your Android's Bluetooth Settings. Look for a device named %s and choose \"Unpair\".", receiver.getGarageName(), receiver.getName()));
        } else {
            builder.setMessage(String.format("%s is deleted.", receiver.getGarageName()));
        }

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                target.positive(dialog, which);
            }
        });
        builder.create().show();
    }

    /**
     * Offers three answers: OK calls positive, OK and Click calls neutral, and Cancel calls
     * negative. Each listener forwards the id Android passes for its button, for example
     * BUTTON_NEUTRAL (-3) for OK and Click, so a caller with one shared handler can still tell
     * them apart.
     */
    public static void changeToActiveReceiver(Context context, String receiverName, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Change Active Garage");
        builder.setMessage("Do you want to make  " + receiverName + " the current active garage?\n\nChoose \"OK and Click\" to also open (or close) this garage right now.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }

        });
        builder.setNeutralButton("OK and Click", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.neutral(dialog, id);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }

        });
        builder.create().show();
    }

    /**
     * Used when the chosen garage is already active, so there is no plain OK: only OK and Click
     * (neutral) and Cancel (negative) are offered, and positive is never called from this dialog.
     */
    public static void retainAsActiveReceiver(Context context, String receiverName, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Change Active Garage");
        builder.setMessage(receiverName + " is the current active garage.\n\nChoose \"OK and Click\" to also open (or close) this garage right now.");
        builder.setNeutralButton("OK and Click", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.neutral(dialog, id);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }

        });
        builder.create().show();
    }

    /**
     * Places the caller's EditText in the dialog as its body. The caller keeps the reference and
     * can read the new name from it when Rename calls positive; Cancel calls negative. setView
     * adds the EditText to the dialog's layout, and Android allows a view only one parent, so
     * reusing the same instance while it is still attached to an earlier dialog throws
     * IllegalStateException.
     */
    public static void changeReceiverName(Context context, final EditText editText, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setView(editText);
        builder.setTitle("Change Garage Name");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        // #ffffff parses to opaque white. The color is set on the caller's own EditText, so it
        // stays white wherever the caller uses that view afterwards.
        editText.setTextColor(Color.parseColor("#ffffff"));
        builder.create().show();
    }

    /**
     * Tells the user a name exceeded the 20-character limit stated in the text; this method
     * performs no length check itself. OK reports through positive.
     */
    public static void tooLongName(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Name Too Long");
        builder.setMessage("Name should not be greater than 20 characters long.\nPlease try again.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Reports that an empty name was rejected; OK reports through positive, and nothing is
     * validated here.
     */
    public static void emptyName(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Name is Empty");
        builder.setMessage("You have already an empty name to one of the garages. The next garage name should not be empty.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Reports a duplicate name, quoting the name exactly as passed; OK reports through positive.
     */
    public static void invalidName(Context context, String name, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Name Exists");
        builder.setMessage("\"" + name + "\" already exists. Please try again.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Asks the user to confirm wiping all app data; ERASE reports through positive and Cancel
     * through negative, and nothing is erased by this method.
     */
    public static void eraseAllAppData(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Erase All App Data");
        builder.setMessage("By erasing all the App data you will reset GarageMate as if it were newly installed.\n\nAre you sure you want to do this?");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("ERASE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();

    }

    /**
     * Shown once the wipe has finished; it lists the steps still left to the user, and OK reports
     * through positive.
     */
    public static void successEraseAllAppData(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Success");
        builder.setMessage("All data for this App has been erased.\n\nPlease go to your Android's Bluetooth settings and \"Unpair\" any GarageMate receivers from the \"Paired Devices\" list.\n\nAlso note, this operation has not affected your GarageMate receiver. To perform a factory-reset on your receiver, please see the About Page in this App.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Greets the user and offers the About page: About reports through positive and Cancel through
     * negative.
     */
    public static void welcomeEraseAllAppData(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Welcome");
        builder.setMessage("Thank you for installing GarageMate.\n\nPlease tap \"About\" to learn more about this App.");
        builder.setPositiveButton("About", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });

        builder.create().show();
    }

    /**
     * Stops password setup while no garage exists; Cancel is the only button, routed to negative.
     */
    public static void noGarage(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("No Garage");
        builder.setMessage("You must add a garage before you can add a password.\n\nVisit the My Garages setup page to add a garage.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);

            }
        });
        builder.create().show();
    }

    /**
     * Shows the caller's EditText under a message naming garageName; COMMIT reports through
     * positive and Cancel through negative. The field is forced to a single line, so Enter cannot
     * add a newline, and it gets blue text on a white background. These changes stay on the
     * caller's view after the dialog closes. The one-parent rule described for changeReceiverName
     * also applies to this EditText.
     */
    public static void enterPassword(Context context, String garageName, final EditText passwordEditText, final IAlert target) {
        passwordEditText.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Set Password");
        builder.setView(passwordEditText);
        // Setting both the text and background colors fixes the field's look regardless of what
        // dialogTheme would give it.
        passwordEditText.setTextColor(Color.parseColor("#0062CC"));
        passwordEditText.setBackgroundColor(Color.parseColor("#ffffff"));
        builder.setMessage("The password you enter will be required for " + garageName + " whenever you start this App.\n\nThis password only applies to this Phone and will not affect other users.\n\nIf you forget your password, please delete and re-pair this receiver.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("COMMIT", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Collects the id of a user or guest to delete in the caller's EditText, which gets the same
     * single-line and color treatment as in enterPassword. CONTINUE reports through positive and
     * Cancel through negative. This method reads nothing from the field; checking the entry is up
     * to whoever handles positive.
     */
    public static void enterUserToDelete(Context context, String garageName, final EditText userToDeleteEditText, final IAlert target) {
        userToDeleteEditText.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Delete User Or Guest");
        builder.setView(userToDeleteEditText);
        userToDeleteEditText.setTextColor(Color.parseColor("#0062CC"));
        userToDeleteEditText.setBackgroundColor(Color.parseColor("#ffffff"));
        builder.setMessage("Enter the User ID or Guest ID associated with the phone you wish to delete from "
                + garageName
                + ". It is OK to just enter the last two numbers since these numbers are always unique even between guests and users. For example to delete User 02, enter the numbers 02.\n\nNote, you should review the Activity Log to confirm the User ID by having the phone open/close the garage one last time.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }


    /**
     * Confirms the delete command and inserts userId twice; with userId 02 the text reads User02
     * (or Guest02), with no space, because the concatenation adds none. DELETE reports through
     * positive and Cancel through negative.
     */
    public static void confirmUserToDelete(Context context, String garageName, String userId, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Delete User or Guest");
        builder.setMessage("You are about to send your "
                + garageName
                + " receiver a command to delete User"
                + userId
                + " (or Guest"
                + userId
                + ").\n\nBefore continuing you must make the receiver ready-to-pair by holding the receiver's blue button for 4 to 5 seconds.\n\nThen tap DELETE.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Reports that an empty password was rejected; the single OK goes to negative.
     */
    public static void failedPassword(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Failed. Try Again.");
        builder.setMessage("Password must have one or more characters.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Shows the saved password in plain text in the message, after the garage name; OK reports
     * through positive.
     */
    public static void savedPassword(Context context, String garageName, String password, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);

        builder.setTitle("Password saved");
        builder.setMessage("The password for " + garageName + " is:\n\n" + password);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Asks for a password with only a Submit button and no Cancel. Because the dialog is not
     * cancelable, positive is the only callback and the user cannot leave without submitting. The
     * field is made single-line but, unlike in enterPassword, keeps the theme's colors.
     */
    public static void requirePassword(Context context, String garageName, final EditText passwordEditText, final IAlert target) {
        passwordEditText.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Password Required");
        builder.setView(passwordEditText);
        builder.setMessage(garageName + " requires a password.");
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Reports a wrong password using fixed text, with one Cancel button routed to negative.
     */
    public static void invalidPassword(Context context, String garageName, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Invalid Password");
        builder.setMessage("The password you have entered is invalid.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Explains that resetting the password means deleting and re-pairing the receiver; Cancel is
     * the only button, routed to negative.
     */
    public static void resetPassword(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Reset Password");
        builder.setMessage("To reset your password, you will need to delete this receiver. Then you need to pair to this receiver again. Pairing to the receiver requires you be inside your garage.\n\nGo to My Garages to delete and then pair to this receiver.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }
    /**
     * Confirms that auto-click at start was turned on and describes its safeguards; OK reports
     * through positive.
     */
    public static void enableAutoClickWhenAppStarts(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Enabled Auto-click");
        builder.setMessage("You have just enabled the Auto-click when App starts feature.\n\nThis feature is most useful when combined with App launchers like NFC Taskers, IFTTT, etc.\n\nNote, after the auto-click, the GarageMate App will exit after 10 seconds of inactivity.\n\nAs a safeguard, the auto-click is only triggered if the GarageMate App is not currently running in the background. On most Androids you can end a background App by using the Recent App button.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * States that automatic communication settings are in use. Its only button, labelled OK, sits
     * in the negative slot, but its listener calls positive, so callers receive the tap in their
     * positive handler.
     */
    public static void restoreDefaultCommunicationSettings(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Communication Settings");
        builder.setMessage("GarageMate will automatically use the optimal communication settings.\n ");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Offers to change the communication settings: MODIFY reports through positive and Cancel
     * through negative.
     */
    public static void modifyDefaultCommunicationSettings(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Modify Comm Settings");
        builder.setMessage("Some Androids manufactured in 2014 will not stay paired to GarageMate. Modifying the communication settings can fix this issue.\n\nTap MODIFY to change the communication settings. Or tap Cancel (recommended) and GarageMate will automatically use the optimal communication settings.");
        builder.setPositiveButton("MODIFY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Asks before enabling fast connect mode: ENABLE calls positive and Cancel calls negative, and
     * no setting is changed here.
     */
    public static void enableFastConnectMode(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Fast Connect Mode");
        builder.setMessage("This feature may increase performance for some newer Androids. Unfortunately for some Androids made in 2014, enabling this feature may unpair your Android after a few days. For most Androids this setting makes no difference.\n\nMost users should keep this setting OFF by tapping Cancel.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }
    /**
     * Asks before enabling alternate pairing mode: ENABLE calls positive and Cancel calls
     * negative.
     */
    public static void enableAlternatePairingMode(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Warning: Alternate Pairing");
        builder.setMessage("Some Androids will not display your GarageMate Receiver in the Bluetooth Settings during the pairing process. This rare problem makes pairing impossible.\n\nIf you experience this issue, tap ENABLE and you can pair directly within the App.");

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }


    /**
     * Asks before enabling enhanced pairing: ENABLE calls positive and Cancel calls negative.
     */
    public static void enableEnhancedAndroidCompatibility(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Enhanced Pairing");
        builder.setMessage("Enabling this setting will improve compatibility with older and less common Androids. Tap ENABLE if your phone has trouble pairing or staying paired.\n\nNote, this setting has no effect for receivers purchased prior to May 2016.");

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Explains that auto-click at start did not run because a setup screen was open; OK reports
     * through negative.
     */
    public static void abortAutoClickWhenAppStarts(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Aborted Auto Open");
        builder.setMessage("As a safeguard, the \"Auto-click when App Starts\" feature does not occur when you are on a Setup screen.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Refuses a feature because no receiver exists yet; OK reports through negative.
     */
    public static void cannotEnableFeature(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Cannot Enable Feature");
        builder.setMessage("You must have at least one GarageMate Receiver to enable this feature.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Tells the user the feature is not available; OK reports through negative.
     */
    public static void unavailableActivityLog(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Available in Future Release");
        builder.setMessage("We apologize but this feature is not yet available for Android.\n\nIt will be available in a future release.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Confirms deleting all guests. activeReceiver must be non-null, since its garage name is read
     * while the message is formatted. DELETE reports through positive and Cancel through negative.
     */
    public static void deleteGuests(Context context, Receiver activeReceiver, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Delete Guests");
        builder.setMessage(String.format("You are about to delete all guests accounts from %s. You can always re-add guests by pairing them to the receiver again.\n\nBefore continuing, make the receiver ready-to-pair by holding the receiver's blue button for 4 to 5 seconds. When you have done this, tap DELETE.", activeReceiver.getGarageName()));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Explains the ready-to-pair requirement and names the garage; activeReceiver must be non-null
     * for the same reason. Cancel is the only button, routed to negative.
     */
    public static void deleteGuestsNotReadyToPair(Context context, Receiver activeReceiver, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Please Try Again");
        builder.setMessage(String.format("For security reasons the receiver must be \"ready to pair\" when performing this action.\n\nYou can verify the receiver is ready to pair by tapping the %s link under the garage button on the main page and checking the status.\n\n", activeReceiver.getGarageName()));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Reports how many guests were deleted. guests is a String concatenated as given, so passing 3
     * yields You deleted 3 guest users. Cancel is the only button, routed to negative.
     */
    public static void deleteGuestsSuccess(Context context, String guests, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Success");
        builder.setMessage("You deleted " + guests + " guest users.\n\nNote that guest accounts that have not yet opened or closed the garage door have not been deleted since the receiver does not yet know they were converted to guests.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Confirms that a user or guest was deleted; Cancel is the only button, routed to negative.
     */
    public static void deleteUserOrGuestSuccess(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Success");
        builder.setMessage("You have successfully deleted a user from your GarageMate receiver.\n\nPLEASE BE KIND. Let the person know their phone was deleted.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Asks before enabling vacation mode and tells the user to make the receiver ready first; OK
     * calls positive and Cancel calls negative. activeReceiver must be non-null.
     */
    public static void enableVacationMode(Context context, Receiver activeReceiver, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Vacation Mode");
        builder.setMessage(String.format("Enabling vacation mode will disable anyone from opening %s with a GarageMate App.\n\nBefore continuing, make the receiver ready-to-pair by holding a coin between the two gold pins on the receiver. Hold for 4 to 5 seconds and then release. When you have done this, click OK.", activeReceiver.getGarageName()));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Confirms that vacation mode is on for the active garage; OK calls positive. activeReceiver
     * must be non-null.
     */
    public static void enableVacationModeEnabled(Context context, Receiver activeReceiver, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Vacation Mode Enabled");
        builder.setMessage(String.format("%s is now in vacation mode.\n\nTo exit vacation mode, click the receiver's blue button.", activeReceiver.getGarageName()));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }
    /**
     * Reports that the active garage is in vacation mode; Cancel is the only button, routed to
     * negative. activeReceiver must be non-null.
     */
    public static void isInVacationMode(Context context, Receiver activeReceiver, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Security");
        builder.setMessage(String.format("%s is currently in vacation mode.\n\nTo cancel vacation mode, click the receiver's blue button (see note at bottom of the About Page if there is no blue button).", activeReceiver.getGarageName()));

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Asks before disabling the activity log; DISABLE calls positive and Cancel calls negative.
     * activeReceiver must be non-null, because its garage name is formatted into the text.
     */
    public static void disableActivityLog(Context context, Receiver activeReceiver, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Disable Activity Log");
        builder.setMessage(String.format("You are about do disable the Activity Log for %s.\n\nYou will need to perform a factory reset if you ever wish to re-enable the log file.\n\nBefore continuing, make the receiver ready-to-pair by holding the receiver's blue button for 4 to 5 seconds. When you have done this, tap DISABLE.", activeReceiver.getGarageName()));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("DISABLE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Confirms that the activity log was disabled; OK calls positive.
     */
    public static void disableActivityLogSuccess(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));

        builder.setCancelable(false);
        builder.setTitle("Success");
        builder.setMessage("You have successfully disabled the Activity Log.\n\nIf you wish to share why you chose to disable this feature, please e-mail info@vendor.example.\nWe hope to hear from you.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Asks before limiting this phone to guest permissions: CONVERT calls positive and Cancel
     * calls negative.
     */
    public static void convertToGuest(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Convert To Guest");
        builder.setMessage("You are about to restrict this Android Phone to have only guest permissions.\n\nAre you sure you want to do this?");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setPositiveButton("CONVERT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Explains when the guest conversion takes effect on the receiver; OK calls positive.
     */
    public static void convertToGuestSuccess(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Success");
        builder.setMessage("This Android Phone is now restricted to guest permissions, however, the GarageMate receiver(s) won't know you are a guest until the next time you attempt to open/close the garage. Until that happens \"Delete All Guests\" will not affect this Android.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Blocks a page for a phone with guest permissions; Cancel is the only button, routed to
     * negative.
     */
    public static void restrictedGuest(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Restricted Guest");
        builder.setMessage("You do not have permission to view this page.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Confirms pairing using receiver.getName() rather than the garage name; receiver must be
     * non-null. OK calls positive.
     */
    public static void newReceiverPairedSuccess(Context context, Receiver receiver, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Success");
        builder.setMessage(String.format("Thank you. You have successfully paired to your GarageMate Receiver (%s)", receiver.getName()));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Offers three outcomes for a bonded receiver that the app does not yet list. The mapping does
     * not follow the labels: OK calls positive, Settings calls negative, and Cancel calls neutral.
     * A caller's negative handler therefore receives Settings taps, and its neutral handler
     * receives Cancel.
     */
    public static void foundBondedReceiver(Context context, BluetoothDevice device, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Paired Receiver Found");
        builder.setMessage(String.format("A paired receiver (%s) has been found but not yet added to the GarageMate App.\n\nChoose \"OK\" to add, or choose \"Settings\" to go to your Android's Bluetooth Settings to unpair.", device.getName()));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.neutral(dialog, id);
            }

        });
        builder.create().show();

    }

    /**
     * Offers a retry after a failed log download: Try Again calls positive and Cancel calls
     * negative.
     */
    public static void activityLogDownloadFailedTryAgain(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Connection Failed");
        builder.setMessage("Sorry. You may need to move closer to your GarageMate receiver to download the Activity Log.");
        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.positive(dialog, id);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Builds one of three dialogs. hasReceiver is checked first, so when it is false
     * isFirstTimeDownload is ignored and only an OK routed to negative appears; for example,
     * (false, true) shows the pairing hint. With a receiver, both remaining branches offer
     * Download Now (positive) and No (negative) and differ only in their text: the first-download
     * text adds a note on how long that download can take.
     */
    public static void viewActivityLog(boolean hasReceiver, boolean isFirstTimeDownload, Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Activity Log");

        if (!hasReceiver) {
            builder.setMessage("This screen lets you view past activity, such as when a user last opened/closed the garage or when a new user pairs to your GarageMate receiver.\n\n Please pair a GarageMate receiver to your phone to enable this feature.");

            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    target.negative(dialog, id);
                }
            });
        } else if (isFirstTimeDownload) {
            builder.setMessage("This screen lets you view past activity, such as when a user last opened/closed the garage or when a new user pairs to your GarageMate receiver.\n\nDo you wish to download the latest activity records ? Note a first time download can take up to 30 seconds.");

            builder.setPositiveButton("Download Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    target.positive(dialog, id);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    target.negative(dialog, id);
                }
            });
        } else {
            builder.setMessage("Do you wish to download the latest activity records ?");

            builder.setPositiveButton("Download Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    target.positive(dialog, id);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    target.negative(dialog, id);
                }
            });
        }
        builder.create().show();
    }

    /**
     * Explains why in-app pairing needs location access; OK reports through negative.
     */
    public static void locationPermissionForPairingDenied(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Location Permission Denied");
        builder.setMessage("In-App pairing needs the location permission to scan for your receiver.\n\nPlease allow location when asked, or pair in your Android's Bluetooth Settings instead.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }

    /**
     * Tells the user how to allow location access in the system settings; OK reports through
     * negative, and this method opens no settings screen itself.
     */
    public static void locationPermissionDeniedGotoSettings(Context context, final IAlert target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                dialogTheme));
        builder.setCancelable(false);
        builder.setTitle("Location Permission Denied");
        builder.setMessage("Without the location permission your Android cannot scan for your receiver.\n\nTo allow it, open your Android's Settings, then Apps, choose this App and turn on Location under Permissions.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                target.negative(dialog, id);
            }
        });
        builder.create().show();
    }
}
