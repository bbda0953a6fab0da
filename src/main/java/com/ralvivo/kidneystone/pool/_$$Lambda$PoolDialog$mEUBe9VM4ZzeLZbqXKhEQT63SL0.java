package com.ralvivo.kidneystone.pool;

import android.view.View;

/**
 * Shared stateless instance. It passes the clicked list item and its position to
 * PoolDialog.onMenuItemSelected and ignores the clicked view.
 */
public final /* synthetic */ class _$$Lambda$PoolDialog$mEUBe9VM4ZzeLZbqXKhEQT63SL0 implements PoolListAdapter.OnItemClickListener {
    public static final /* synthetic */ _$$Lambda$PoolDialog$mEUBe9VM4ZzeLZbqXKhEQT63SL0 INSTANCE = new _$$Lambda$PoolDialog$mEUBe9VM4ZzeLZbqXKhEQT63SL0();

    private /* synthetic */ _$$Lambda$PoolDialog$mEUBe9VM4ZzeLZbqXKhEQT63SL0() {
    }

    @Override // com.ralvivo.kidneystone.pool.PoolListAdapter.OnItemClickListener
    public final void onItemClick(View view, PoolListAdapter.ListItem listItem, int i) {
        PoolDialog.onMenuItemSelected(listItem, i);
    }
}
