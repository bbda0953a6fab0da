// Stand-in for Chat SDK's Thread entity (the Chat SDK is not served here).
package co.chatsdk.core.dao;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import co.chatsdk.core.events.EventType;
import co.chatsdk.core.events.NetworkEvent;

/**
 * A chat thread, one instance per entity id (see LocalStore). The server keeps it under
 * threads/&lt;tid&gt;: type (ThreadType bits), creator, name, users (entity id: true), meta and
 * messages. setMetaValue changes the local copy only: ChatSDK.thread().pushThreadMeta writes it.
 */
public class Thread {
    private final Long id;
    private final String entityID;
    private volatile int type;
    private volatile String creatorEntityId;
    private volatile String name;
    private volatile boolean loaded;
    private final List<User> users = new CopyOnWriteArrayList<>();
    private final Map<String, String> meta = new ConcurrentHashMap<>();
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    Thread(Long id, String entityID) {
        this.id = id;
        this.entityID = entityID;
    }

    /** The local id. */
    public Long getId() {
        return id;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getName() {
        return name;
    }

    /** The name, or for an unnamed thread the other user's name. */
    public String getDisplayName() {
        if (name != null && !name.isEmpty())
            return name;
        User other = otherUser();
        return other == null ? "" : other.getName();
    }

    /** True when the thread has every bit of the given ThreadType. */
    public boolean typeIs(int type) {
        return (this.type & type) == type;
    }

    public String getCreatorEntityId() {
        return creatorEntityId;
    }

    /** True once the server's copy has arrived. */
    public boolean isLoaded() {
        return loaded;
    }

    public List<User> getUsers() {
        return new ArrayList<>(users);
    }

    /** The first member that is not the current user; null if there is none. */
    public User otherUser() {
        for (User user : users)
            if (!user.isMe())
                return user;
        return null;
    }

    /** null when the key is not set. */
    public ThreadMetaValue metaValueForKey(String key) {
        String value = meta.get(key);
        return value == null ? null : new ThreadMetaValue(value);
    }

    /** A null value removes the key. */
    public void setMetaValue(String key, String value) {
        if (value == null)
            meta.remove(key);
        else
            meta.put(key, value);
    }

    /** A copy of the meta map, as pushThreadMeta writes it. */
    public Map<String, Object> metaMap() {
        return new HashMap<>(meta);
    }

    /** Saves the local copy: the objects are the local store, so there is nothing more to do. */
    public void update() {
    }

    /** Oldest first. */
    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    /** null when there are no messages. */
    public Message lastMessage() {
        List<Message> list = getMessages();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** null when there are no messages. */
    public Date getLastMessageAddedDate() {
        Message last = lastMessage();
        return last == null ? null : last.getDate();
    }

    /** True when there is no message, or the last one is read or was sent by the current user. */
    public boolean isLastMessageWasRead() {
        Message last = lastMessage();
        return last == null || last.isRead() || (last.getSender() != null && last.getSender().isMe());
    }

    /** Marks the thread gone from the server; true if it was there. */
    public synchronized boolean unload() {
        boolean was = loaded;
        loaded = false;
        return was;
    }

    /**
     * Takes the server's copy (threads/&lt;tid&gt;) and returns the events it makes: ThreadAdded when
     * it arrives, ThreadRemoved when it goes, else one for each kind of change. Server meta is
     * merged into the local meta, so values not pushed yet stay.
     */
    public synchronized List<NetworkEvent> updateFrom(DataSnapshot snapshot, LocalStore store) {
        List<NetworkEvent> events = new ArrayList<>();
        if (!snapshot.exists()) {
            if (unload())
                events.add(new NetworkEvent(EventType.ThreadRemoved, this, null, null));
            return events;
        }
        Object t = snapshot.child("type").getValue();
        int newType = t instanceof Number ? ((Number) t).intValue() : 0;
        String newCreator = LocalStore.string(snapshot.child("creator"));
        String newName = LocalStore.string(snapshot.child("name"));
        boolean details = newType != type || !Objects.equals(newCreator, creatorEntityId) || !Objects.equals(newName, name);
        type = newType;
        creatorEntityId = newCreator;
        name = newName;

        List<User> newUsers = new ArrayList<>();
        for (DataSnapshot user : snapshot.child("users").getChildren())
            newUsers.add(store.user(user.getKey()));
        boolean usersChanged = !newUsers.equals(users);
        if (usersChanged) {
            users.clear();
            users.addAll(newUsers);
        }

        boolean metaChanged = false;
        for (DataSnapshot entry : snapshot.child("meta").getChildren()) {
            String value = LocalStore.string(entry);
            if (!value.equals(meta.put(entry.getKey(), value)))
                metaChanged = true;
        }

        Set<String> known = new HashSet<>();
        for (Message m : messages)
            known.add(m.getEntityID());
        Set<String> present = new HashSet<>();
        List<Message> added = new ArrayList<>();
        for (DataSnapshot m : snapshot.child("messages").getChildren()) {
            present.add(m.getKey());
            if (!known.contains(m.getKey()))
                added.add(new Message(store.nextId(), this, m, store));
        }
        List<Message> removed = new ArrayList<>();
        for (Message m : messages)
            if (!present.contains(m.getEntityID()))
                removed.add(m);
        messages.removeAll(removed);
        messages.addAll(added);

        if (!loaded) {
            loaded = true;
            events.add(new NetworkEvent(EventType.ThreadAdded, this, null, null));
            return events;
        }
        if (details)
            events.add(new NetworkEvent(EventType.ThreadDetailsUpdated, this, null, null));
        if (usersChanged)
            events.add(new NetworkEvent(EventType.ThreadUsersChanged, this, null, null));
        if (metaChanged)
            events.add(new NetworkEvent(EventType.ThreadMetaUpdated, this, null, null));
        for (Message m : removed)
            events.add(new NetworkEvent(EventType.MessageRemoved, this, m, null));
        for (Message m : added)
            events.add(new NetworkEvent(EventType.MessageAdded, this, m, null));
        return events;
    }
}
