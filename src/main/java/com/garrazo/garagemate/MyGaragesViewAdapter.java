/*
 * Binds a list of garage receivers to list rows and turns row gestures into dialogs that change
 * stored data. Each row shows a garage name, highlighted when its address matches the active
 * receiver read from shared preferences when the adapter is built. A tap offers to make a garage
 * active or read it, a long press offers a rename, and the delete button offers removal. Changes
 * go to DBTools, GMSharedPreferences or Common.removeReceiver, and the parent MyGaragesView is
 * then asked to loadReceivers. Receivers pass from row to dialog through view tags rather than
 * list positions.
 */
package com.garrazo.garagemate;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrazo.garagemate.PersistentData.DBTools;
import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.GMBluetoothGatt;
import com.garrazo.garagemate.dialog.Alert;
import com.garrazo.garagemate.dialog.IAlert;
import com.garrazo.garagemate.entity.Receiver;

import java.util.ArrayList;

/**
 * Adapter whose data lives in the receivers field rather than in the ArrayAdapter's own storage,
 * so getItem and getCount read that list directly.
 */
public class MyGaragesViewAdapter extends ArrayAdapter<Receiver> {

    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<Receiver> receivers;
    /**
     * Active receiver as read from preferences in the constructor; getView and the dialogs compare
     * addresses against it, and the rename path updates its garage name.
     */
    private Receiver activeReceiver;

    private GMSharedPreferences sharedPreferences;

    private DBTools db;

    private MyGaragesView mgParent;

    /**
     * Holds the delete button of the row most recently inflated; the delete listener takes its
     * receiver from the clicked button's tag, not from this field.
     */
    private ImageButton delImageButton;


    public MyGaragesViewAdapter(Context context, int textViewResourceId, ArrayList<Receiver> receivers, MyGaragesView parent) {
        // The superclass gets no item list, which is why getItem and getCount are overridden to
        // use receivers.
        super(context, textViewResourceId);

        this.context = context;
        this.receivers = receivers;
        mgParent = parent;
        sharedPreferences = new GMSharedPreferences(context);
        activeReceiver = sharedPreferences.getActiveReceiver();
        db = new DBTools(context);
    }


    @Override
    public Receiver getItem(int i) {
        // No bounds check of its own; a position outside 0..size-1 throws from ArrayList.get.
        return receivers.get(i);
    }

    @Override
    public int getCount() {
        return receivers.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused untouched only while the list holds at most four receivers and
        // the row already shows this receiver; any other row is inflated again.
        if (convertView == null || getCount() > 4
                || convertView.findViewById(R.id.mgGarageNameTextView).getTag() != receivers.get(position)) {
            Receiver receiver = receivers.get(position);

            // A receiver whose id is "0" gets the empty layout with only its name and tag set, so
            // that row has no click, long-click or delete listener.
            if (receiver.get_id().equals("0")) {
                convertView = LayoutInflater.from(context).inflate(R.layout.mygarages_view_item_empty, null);
                TextView idTextView = (TextView) convertView.findViewById(R.id.mgIdTextView);
                TextView nameTextView = (TextView) convertView.findViewById(R.id.mgGarageNameTextView);
                if (nameTextView != null) {
                    nameTextView.setText(receiver.getGarageName());
                    nameTextView.setTag(receiver);
                }
            } else {
                int backgroundColor;
                int textColor;


                // Example: with the active receiver at address A, the row for A gets the
                // scan-button color and white text while every other row gets the item colors; the
                // delete button takes the same background so the row reads as one block.
                if (receiver.getAddress().equals(activeReceiver.getAddress())) {
                    backgroundColor = mgParent.getResources().getColor(R.color.MyGaragesScanButtonColor);
                    textColor = Color.WHITE;
                } else {
                    backgroundColor = mgParent.getResources().getColor(R.color.MyGaragesItemColor);
                    textColor = mgParent.getResources().getColor(R.color.MyGaragesItemTextColor);
                }

                convertView = LayoutInflater.from(context).inflate(R.layout.mygarages_view_item, null);
                TextView nameTextView = (TextView) convertView.findViewById(R.id.mgGarageNameTextView);
                delImageButton = (ImageButton) convertView.findViewById(R.id.mgDelButton);


                if (nameTextView != null) {
                    nameTextView.setBackgroundColor(backgroundColor);
                    nameTextView.setTextColor(textColor);
                    nameTextView.setOnClickListener(onSetActiveClick);
                    nameTextView.setOnLongClickListener(onRenameLongClick);

                    nameTextView.setText(receiver.getGarageName());
                    // The tag links this view to its receiver; the tap and long-press listeners
                    // read it to know which garage to act on.
                    nameTextView.setTag(receiver);
                }
                if (delImageButton != null) {
                    delImageButton.setBackgroundColor(backgroundColor);
                    delImageButton.setTag(receiver);
                    delImageButton.setOnClickListener(onDeleteClick);
                }
            }
        }

        return convertView;
    }


    // Event Listeners


    private View.OnClickListener onSetActiveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked view is the name TextView itself, and View.findViewById matches a view's
            // own id, so this returns that view and its tag holds the row's receiver.
            final TextView nameTextView = (TextView) view.findViewById(R.id.mgGarageNameTextView);
            final Receiver receiverTag = (Receiver) nameTextView.getTag();
            alertChangeActiveReceiver(receiverTag);
        }
    };

    private View.OnLongClickListener onRenameLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final TextView nameTextView = (TextView) view.findViewById(R.id.mgGarageNameTextView);
            final Receiver receiverTag = (Receiver) nameTextView.getTag();
            alertChangeReceiverName(receiverTag);
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            return true;
        }
    };

    private View.OnClickListener onDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ImageButton delButton = (ImageButton) view.findViewById(R.id.mgDelButton);
            final Receiver receiverTag = (Receiver) delButton.getTag();
            alertConfirmDelete(receiverTag);
        }
    };

        /*
    *
    *   AlertDialogs
    *
    * */

    private void alertChangeReceiverName(final Receiver receiverTag) {
        // The edit box starts with the current name, so confirming it unchanged saves nothing
        // further down.
        final EditText editText = new EditText(context);
        editText.setText(receiverTag.getGarageName());
        editText.setPadding(20, 20, 20, 20);
        Alert.changeReceiverName(context, editText, new IAlert.Null() {

            @Override
            public void negative(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }

            @Override
            public void positive(DialogInterface dialogInterface, int i) {
                String name;

                // Names are judged after trimming: "  Main Door  " counts as 9 characters, while
                // any trimmed name over 20 characters only raises the too-long alert and saves
                // nothing.
                if (editText.getText().toString().trim().length() > 20) {
                    alertTooLongName();
                } else {

                    if (editText.getText().toString().trim().length() < 1 || TextUtils.isEmpty(editText.getText().toString().trim())) {
                        // A blank name becomes "No Name" only when db.getGarageNoName() returns
                        // null; a non-null result shows the empty-name alert and leaves the stored
                        // name as it was.
                        String emptyName = db.getGarageNoName();
                        if (emptyName != null) {
                            alertEmptyName();
                            return;
                        } else {
                            name = "No Name";
                        }
                    } else {
                        name = editText.getText().toString().trim();
                    }

                    // Nothing is saved when the name is unchanged; a new name already found by
                    // checkIfReceiverNameExists raises the invalid-name alert instead of being
                    // written.
                    if (!name.equals(receiverTag.getGarageName())) {
                        if (db.checkIfReceiverNameExists(name)) {
                            alertInvalidName(name);
                        } else {
                            db.changeReceiverName(receiverTag.get_id(), name);
                            // When the renamed receiver is the active one, the new name is also
                            // written to preferences so the stored active receiver agrees with the
                            // database.
                            if (receiverTag.getAddress().equals(activeReceiver.getAddress())) {
                                activeReceiver.setGarageName(name);
                                sharedPreferences.setActiveReceiver(activeReceiver);
                            }
                            // Reload so the parent rebuilds the list with the new name.
                            mgParent.loadReceivers();
                        }
                    }
                }

            }


        });
    }

    /**
     * Each of these small alerts has one button that only dismisses it; the rename path returns or
     * skips saving after showing them.
     */
    private void alertTooLongName() {
        Alert.tooLongName(context, new IAlert.Null() {
            @Override
            public void positive(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

    private void alertEmptyName() {
        Alert.emptyName(context, new IAlert.Null() {
            @Override
            public void positive(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The rejected name is passed in so the alert can show which name is already taken.
     */
    private void alertInvalidName(final String name) {
        Alert.invalidName(context, name, new IAlert.Null() {
            @Override
            public void positive(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

    private void alertChangeActiveReceiver(final Receiver receiverTag) {
        // Receivers are matched by address, not by object identity or id.
        if (receiverTag.getAddress().equals(activeReceiver.getAddress())) {
            // For the receiver that is already active, the dialog either cancels or, through
            // neutral, reads it; preferences are left unchanged.
            Alert.retainAsActiveReceiver(context, receiverTag.getGarageName() + " (" + receiverTag.getName() + ")", new IAlert.Null() {
                @Override
                public void negative(DialogInterface dialog, int id) {
                    dialog.cancel();
                }

                @Override
                public void neutral(DialogInterface dialog, int id) {
                    // Read Active Receiver
                    mgParent.readActiveReceiver(receiverTag);
                }
            });
        } else {
            // For any other receiver, positive makes it active, and neutral makes it active and
            // then reads it.
            Alert.changeToActiveReceiver(context, receiverTag.getGarageName() + " (" + receiverTag.getName() + ")", new IAlert.Null() {
                @Override
                public void negative(DialogInterface dialog, int id) {
                    dialog.cancel();
                }

                @Override
                public void positive(DialogInterface dialog, int id) {
                    // Change Active Receiver
                    sharedPreferences.setActiveReceiver(receiverTag);
                    mgParent.loadReceivers();
                }

                @Override
                public void neutral(DialogInterface dialog, int id) {
                    // Change Active Receiver and Read It
                    sharedPreferences.setActiveReceiver(receiverTag);
                    mgParent.loadReceivers();
                    // Reading comes after the preference write and the reload, so the receiver
                    // being read is already stored as active.
                    mgParent.readActiveReceiver(receiverTag);
                }
            });

        }


    }

    private void passwordRequired(final Receiver receiverTag) {
        final EditText passwordEditText = new EditText(context);
        Alert.requirePassword(context, activeReceiver.getGarageName(), passwordEditText, new IAlert.Null() {
            @Override
            public void positive(DialogInterface dialog, int id) {
                if (!TextUtils.isEmpty(passwordEditText.getText().toString().trim())
                        && activeReceiver.getPassword().equals(passwordEditText.getText().toString().trim())) {
                    mgParent.readActiveReceiver(receiverTag);
                } else {
                    // Invalid Password
                    Alert.invalidPassword(context,
                            activeReceiver.getGarageName(), new IAlert.Null() {
                        @Override
                        public void negative(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            }
        });
    }

    private void alertConfirmDelete(final Receiver receiverTag) {
        // The label joins garage name and receiver name, for example "Front (R1)" for garage Front
        // on receiver R1.
        Alert.confirmDelete(context, receiverTag.getGarageName() + " (" + receiverTag.getName() + ")", new IAlert.Null() {
            @Override
            public void negative(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }

            @Override
            public void positive(DialogInterface dialogInterface, int i) {
                try {
                    // attempt to remove the receiver
                    Common.removeReceiver(context, GMBluetoothGatt.mBluetoothAdapter, receiverTag.get_id().toString());
                    // The reload and the deleted alert run only if removeReceiver returns without
                    // throwing; an exception skips both.
                    mgParent.loadReceivers();
                    alertGarageDeleted(receiverTag);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        });
    }

    private void alertGarageDeleted(final Receiver receiver) {
        String privateKey = receiver.getPrivateKey();
        // Defaults to true, so a receiver with a null private key keeps it true.
        Boolean resetItem = true;

        // resetItem stays true when the deleted receiver has no private key or its key is the
        // sixteen-zero string (paired natively); any other key turns it false.
        if (privateKey != null && !privateKey.matches("0000000000000000")) {
            resetItem = false;
        }

        // The dialog receives both the deleted receiver and resetItem; its only button dismisses
        // it.
        Alert.garageDeleted(context, receiver, resetItem, new IAlert.Null() {
            @Override
            public void positive(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

}
