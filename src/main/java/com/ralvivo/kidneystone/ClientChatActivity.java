/*
 * Shows one chat thread and sends typed text into it. onCreate resolves the thread from the
 * intent, builds the message list and the input, subscribes to message add and remove events for
 * that thread, then does a first reload. Every reload replaces the adapter's list with the
 * thread's messages and scrolls to the newest one. A sent message is never added locally; it
 * appears only through the event subscription. The menu starts the recommendations screen, the
 * notes dialog or the other user's profile.
 */
package com.ralvivo.kidneystone;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.chatsdk.core.dao.Message;
import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.events.EventType;
import co.chatsdk.core.events.NetworkEvent;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.ui.main.BaseActivity;
import co.chatsdk.ui.manager.BaseInterfaceAdapter;
import co.chatsdk.ui.utils.ToastHelper;

import com.ralvivo.kidneystone.ui.TextInputViewKidney;
import com.ralvivo.kidneystone.util.DialogHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The chat screen of the thread in the "thread-entity-id" extra: its messages, oldest first, and
 * the text input. The menu opens the thread's recommendations, the notes dialog and, where the
 * interface adapter has a profile screen, the other user's profile.
 */
public class ClientChatActivity extends BaseActivity {

    public Thread thread;
    public RecyclerView mMessagesView;
    public MessagesAdapter mAdapter;
    public TextInputViewKidney mTextInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_chat);

        // The extra may be absent; then thread stays null and the check below closes the screen.
        String threadEntityId = getIntent().getStringExtra(BaseInterfaceAdapter.THREAD_ENTITY_ID);
        if (threadEntityId != null) {
            thread = ChatSDK.db().fetchThreadWithEntityID(threadEntityId);
        }
        // This covers both a missing extra and an id the local database does not know; the early
        // return matters because the rest of onCreate dereferences thread.
        if (thread == null) {
            ToastHelper.show(this, R.string.error_thread_not_found);
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(thread.getDisplayName());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mMessagesView = findViewById(R.id.list_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the
        // input, as in a chat.
        layoutManager.setStackFromEnd(true);
        mMessagesView.setLayoutManager(layoutManager);
        mAdapter = new MessagesAdapter();
        mMessagesView.setAdapter(mAdapter);

        mTextInput = findViewById(R.id.chat_text_input);
        mTextInput.setMessageSendListener(this::sendMessage);

        // Events arrive on the main thread, so reloadMessages may touch views directly; the
        // filters keep only added or removed messages of this thread, and the subscription is kept
        // in disposableList with the screen's other subscriptions.
        disposableList.add(ChatSDK.events().sourceOnMain()
                .filter(NetworkEvent.filterType(EventType.MessageAdded, EventType.MessageRemoved))
                .filter(NetworkEvent.filterThreadEntityID(thread.getEntityID()))
                .subscribe(event -> reloadMessages(), Timber::e));
        // The first load is needed because the subscription only reports changes made after it
        // starts.
        reloadMessages();
    }

    public void reloadMessages() {
        // The whole list is swapped rather than diffed, so every row is rebound; with 12 messages
        // the scroll goes to position 11.
        mAdapter.messages = thread.getMessages();
        mAdapter.notifyDataSetChanged();
        // For an empty thread this skips scrollToPosition(-1).
        if (mAdapter.getItemCount() > 0) {
            mMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    /**
     * The message shows up in the list when the server's copy comes back as a MessageAdded event.
     */
    public void sendMessage(String text) {
        // The result is only logged: success as a verbose line, failure through Timber.e, with
        // nothing shown to the user.
        disposableList.add(ChatSDK.thread().sendMessageWithText(text, thread)
                .subscribe(() -> Timber.v("Message sent"), Timber::e));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_client_chat, menu);
        // The profile item is hidden when the interface adapter has no profile screen or the
        // thread has no other user, which also keeps otherUser() non-null when that item is
        // chosen.
        menu.findItem(R.id.action_profile)
                .setVisible(ChatSDK.ui().getProfileActivity() != null && thread.otherUser() != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled branch falls through to return true; any other id goes to the superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_recommendations) {
            Intent intent = new Intent(this, DoctorTaskActivity.class);
            intent.putExtra(BaseInterfaceAdapter.THREAD_ENTITY_ID, thread.getEntityID());
            intent.putExtra("animate-exit", true);
            startActivity(intent);
            // The new screen slides in from the bottom while this one uses R.anim.dummy for its
            // exit.
            overridePendingTransition(R.anim.slide_bottom_top_in, R.anim.dummy);
        } else if (id == R.id.action_notes) {
            DialogHelper.showProfileNoteDialog(this, thread, null);
        } else if (id == R.id.action_profile) {
            Intent intent = new Intent(this, ChatSDK.ui().getProfileActivity());
            intent.putExtra(BaseInterfaceAdapter.USER_ENTITY_ID, thread.otherUser().getEntityID());
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * One two-line row a message: the text, then the sender and time. The current user's messages
     * have the "me" colour of the chat configuration.
     */
    public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageHolder> {
        /**
         * It starts empty so getItemCount returns 0 before the first reload replaces it.
         */
        public List<Message> messages = new ArrayList<>();
        /**
         * Short date and short time in the device's default locale.
         */
        public DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        public class MessageHolder extends RecyclerView.ViewHolder {
            public TextView text;
            public TextView details;

            public MessageHolder(View view) {
                super(view);
                // The two ids come from the platform layout simple_list_item_2 inflated in
                // onCreateViewHolder.
                text = view.findViewById(android.R.id.text1);
                details = view.findViewById(android.R.id.text2);
            }
        }

        @NonNull
        @Override
        public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
            Message message = messages.get(position);
            // A message with no sender counts as not mine and shows an empty name, so its details
            // start with ", " and then the time.
            boolean mine = message.getSender() != null && message.getSender().isMe();
            String sender = message.getSender() != null ? message.getSender().getName() : "";
            holder.text.setText(message.getText());
            holder.details.setText(sender + ", " + dateFormat.format(message.getDate()));
            // The colour is set on every bind because recycled holders would otherwise keep the
            // previous row's background.
            holder.itemView.setBackgroundColor(getResources().getColor(mine ? R.color.whatsapp_color : R.color.white));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
