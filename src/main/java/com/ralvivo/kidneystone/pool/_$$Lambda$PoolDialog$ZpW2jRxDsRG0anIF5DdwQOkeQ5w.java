package com.ralvivo.kidneystone.pool;

/**
 * Shared stateless instance. Running it hides the dialog held in PoolDialog.dialog rather than
 * dismissing it.
 */
public final /* synthetic */ class _$$Lambda$PoolDialog$ZpW2jRxDsRG0anIF5DdwQOkeQ5w implements Runnable {
    public static final /* synthetic */ _$$Lambda$PoolDialog$ZpW2jRxDsRG0anIF5DdwQOkeQ5w INSTANCE = new _$$Lambda$PoolDialog$ZpW2jRxDsRG0anIF5DdwQOkeQ5w();

    private /* synthetic */ _$$Lambda$PoolDialog$ZpW2jRxDsRG0anIF5DdwQOkeQ5w() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        PoolDialog.dialog.hide();
    }
}
