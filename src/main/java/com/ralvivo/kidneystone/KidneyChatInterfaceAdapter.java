/*
 * Plugs into the chat SDK's base interface adapter, replacing only which activity opens user
 * profiles.
 */
package com.ralvivo.kidneystone;

import android.content.Context;

import co.chatsdk.ui.manager.BaseInterfaceAdapter;

public class KidneyChatInterfaceAdapter extends BaseInterfaceAdapter {

    public KidneyChatInterfaceAdapter(Context context) { super(context); }

    @Override
    public Class getProfileActivity() { return KidneyChatProfileActivity.class; }
}
