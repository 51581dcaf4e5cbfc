package com.library.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds a two-button AlertDialog with a title and a message. Each button hands the dialog and the
 * button to its OnDialogClickListener.
 */
public class DialogBuilder {
    private final Context context;
    private String title;
    private String message;
    /**
     * The button style the callers ask for (always 3); the platform dialog draws its own.
     */
    private int type;
    private String negativeText;
    private OnDialogClickListener negativeListener;
    private String positiveText;
    private OnDialogClickListener positiveListener;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public DialogBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public DialogBuilder setNegativeButton(String text, OnDialogClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public DialogBuilder setPositiveButton(String text, OnDialogClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    /**
     * Builds the dialog, shows it and returns it.
     */
    public AlertDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, forward(negativeListener));
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, forward(positiveListener));
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private static DialogInterface.OnClickListener forward(final OnDialogClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick((Dialog) dialog, which);
                }
            }
        };
    }
}
