/*
 * Builds its content view in code, as one horizontal row holding a spinner and the message text.
 */
package com.obveren.szy.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog with a spinner and a message, shown while a request runs.
 */
public class LoadingDialog extends AlertDialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        // 16 dp in pixels, truncated to int: density 2 gives 32 px. Used around the row and
        // between the spinner and the text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);
        // Set in the constructor, so it is in place before the dialog can be shown.
        setView(layout);
    }
}
