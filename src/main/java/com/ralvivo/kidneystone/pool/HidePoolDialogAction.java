/*
 * A single shared Runnable that hides PoolDialog's static dialog, which must be set before run is
 * called.
 */
package com.ralvivo.kidneystone.pool;

public final class HidePoolDialogAction implements Runnable {
    public static final HidePoolDialogAction INSTANCE = new HidePoolDialogAction();

    private HidePoolDialogAction() {
    }

    @Override
    public final void run() {
        PoolDialog.dialog.hide();
    }
}
