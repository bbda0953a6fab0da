/*
 * A single shared list item listener that passes each tapped item and its position to PoolDialog's
 * static onMenuItemSelected, leaving the tapped view unused.
 */
package com.ralvivo.kidneystone.pool;

import android.view.View;

public final class PoolMenuItemClickListener implements PoolListAdapter.OnItemClickListener {
    public static final PoolMenuItemClickListener INSTANCE = new PoolMenuItemClickListener();

    private PoolMenuItemClickListener() {
    }

    @Override
    public final void onItemClick(View view, PoolListAdapter.ListItem listItem, int position) {
        PoolDialog.onMenuItemSelected(listItem, position);
    }
}
