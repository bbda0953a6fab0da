/*
 * A single shared, stateless listener for dialog buttons that cancels the dialog whatever button
 * was pressed.
 */
package com.ralvivo.kidneystone.pool;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public static final CancelClickListener INSTANCE = new CancelClickListener();

    private CancelClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Cancelling also runs any cancel listener set on the dialog.
        dialogInterface.cancel();
    }
}
