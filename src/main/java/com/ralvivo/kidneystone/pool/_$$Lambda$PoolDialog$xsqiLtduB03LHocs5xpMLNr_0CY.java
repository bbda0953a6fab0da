package com.ralvivo.kidneystone.pool;

import android.content.DialogInterface;

public final /* synthetic */ class _$$Lambda$PoolDialog$xsqiLtduB03LHocs5xpMLNr_0CY implements DialogInterface.OnClickListener {
    public static final /* synthetic */ _$$Lambda$PoolDialog$xsqiLtduB03LHocs5xpMLNr_0CY INSTANCE = new _$$Lambda$PoolDialog$xsqiLtduB03LHocs5xpMLNr_0CY();

    private /* synthetic */ _$$Lambda$PoolDialog$xsqiLtduB03LHocs5xpMLNr_0CY() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Unlike dismiss, cancel also runs any cancel listener set on the dialog before it closes.
        dialogInterface.cancel();
    }
}
