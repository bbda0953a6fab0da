// Stand-in for Chat SDK's Message entity (the Chat SDK is not served here).
package co.chatsdk.core.dao;

import com.google.firebase.database.DataSnapshot;

import java.util.Date;

/**
 * A message of a thread, as the server keeps it under threads/&lt;tid&gt;/messages/&lt;mid&gt;:
 * text, sender (user entity id), date (epoch ms) and, for a contact card, contact (the entity id
 * of the user it shows; its text is that user's name). Read is a local flag: messages from the
 * current user start read.
 */
public class Message {
    private final Long id;
    private final String entityID;
    private final Thread thread;
    private final User sender;
    private final String text;
    private final Date date;
    private final String contactEntityID;
    private volatile boolean read;

    Message(Long id, Thread thread, DataSnapshot snapshot, LocalStore store) {
        this.id = id;
        this.entityID = snapshot.getKey();
        this.thread = thread;
        String senderID = LocalStore.string(snapshot.child("sender"));
        this.sender = senderID == null ? null : store.user(senderID);
        this.text = LocalStore.string(snapshot.child("text"));
        Object time = snapshot.child("date").getValue();
        this.date = new Date(time instanceof Number ? ((Number) time).longValue() : 0);
        this.contactEntityID = LocalStore.string(snapshot.child("contact"));
        this.read = sender != null && sender.isMe();
    }

    /** The local id. */
    public Long getId() {
        return id;
    }

    public String getEntityID() {
        return entityID;
    }

    public Thread getThread() {
        return thread;
    }

    public User getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    /** The entity id of the user a contact card shows; null for a text message. */
    public String getContactEntityID() {
        return contactEntityID;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
