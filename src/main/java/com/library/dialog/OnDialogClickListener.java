package com.library.dialog;

import android.app.Dialog;

/**
 * Told when a DialogBuilder dialog's button is tapped.
 */
public interface OnDialogClickListener {
    /**
     * @param dialog the dialog shown
     * @param which  DialogInterface.BUTTON_POSITIVE or DialogInterface.BUTTON_NEGATIVE
     */
    void onClick(Dialog dialog, int which);
}
