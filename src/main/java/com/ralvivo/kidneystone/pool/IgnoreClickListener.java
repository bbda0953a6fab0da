/*
 * A single shared dialog click listener whose onClick does nothing, whatever dialog or button it
 * gets.
 */
package com.ralvivo.kidneystone.pool;

import android.content.DialogInterface;

public final class IgnoreClickListener implements DialogInterface.OnClickListener {
    public static final IgnoreClickListener INSTANCE = new IgnoreClickListener();

    private IgnoreClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
