/*
 * Shows a read-only profile of one user loaded from the local database by the id in the intent,
 * closing at once when the id is missing or unknown. Text rows are filled through showRow, and the
 * avatar is loaded with Glide.
 */
package com.ralvivo.kidneystone;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.chatsdk.core.dao.User;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.ui.main.BaseActivity;
import co.chatsdk.ui.manager.BaseInterfaceAdapter;

import com.bumptech.glide.Glide;

import org.apache.commons.lang3.StringUtils;

/**
 * Read-only profile of the user whose entity id is in the USER_ENTITY_ID extra: name, avatar,
 * description, phones and location. Rows with no value are hidden.
 */
public class KidneyChatProfileActivity extends BaseActivity {

    public User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kidney_chat_profile);

        String userId = getIntent().getStringExtra(BaseInterfaceAdapter.USER_ENTITY_ID);
        // A missing extra and an unknown id both leave user null, and the screen closes without
        // any message.
        user = userId != null ? ChatSDK.db().fetchUserWithEntityID(userId) : null;
        if (user == null) {
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(user.getName());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ((TextView) findViewById(R.id.name)).setText(user.getName());
        // The same id is passed as row and text, so here the text view itself is hidden when there
        // is no description.
        showRow(R.id.description, R.id.description, user.metaStringForKey(MainActivity.META_KEY_DESCRIPTION));
        showRow(R.id.lyt_phones, R.id.phone, user.getPhoneNumber());
        showRow(R.id.lyt_work_phone, R.id.public_phone, user.metaStringForKey(MainActivity.META_KEY_WORK_PHONE));
        showRow(R.id.lyt_location, R.id.location, user.getLocation());

        ImageView avatar = findViewById(R.id.image);
        // Glide loads the URL asynchronously, tied to this activity, and shows the placeholder
        // until the image is ready.
        Glide.with(this).load(user.getAvatarURL()).placeholder(R.drawable.ic_avatar_placeholder).into(avatar);
    }

    /**
     * Puts the value into the text view, or hides the row when the value is empty.
     */
    private void showRow(int rowId, int textId, String value) {
        // isEmpty treats null and "" alike, so either one hides the row; the text is still set
        // either way.
        findViewById(rowId).setVisibility(StringUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(textId)).setText(value);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
