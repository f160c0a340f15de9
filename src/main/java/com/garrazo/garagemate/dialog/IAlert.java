/*
 * Callback contract for a dialog's positive, negative and neutral buttons, each receiving the
 * dialog and the clicked id.
 */
package com.garrazo.garagemate.dialog;

import android.content.DialogInterface;

public interface IAlert {
    public void positive(DialogInterface dialog, int id);
    public void negative(DialogInterface dialog, int id);
    public void neutral(DialogInterface dialog, int id);

    /**
     * A no-op implementation for callers that must pass a listener but need no reaction.
     */
    public static class Null implements IAlert {

        @Override
        public void negative(DialogInterface dialog, int id) {

        }

        @Override
        public void positive(DialogInterface dialog, int id) {

        }

        @Override
        public void neutral(DialogInterface dialog, int id) {

        }
    }
}
