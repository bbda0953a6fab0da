package com.ralvivo.kidneystone.pool;

import android.content.DialogInterface;

/**
 * Shared stateless instance whose click does nothing, so pressing the button does no work here.
 */
public final /* synthetic */ class _$$Lambda$PoolDialog$_pQRahFBMcOegEnhT9mUsejp5E4 implements DialogInterface.OnClickListener {
    public static final /* synthetic */ _$$Lambda$PoolDialog$_pQRahFBMcOegEnhT9mUsejp5E4 INSTANCE = new _$$Lambda$PoolDialog$_pQRahFBMcOegEnhT9mUsejp5E4();

    private /* synthetic */ _$$Lambda$PoolDialog$_pQRahFBMcOegEnhT9mUsejp5E4() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
