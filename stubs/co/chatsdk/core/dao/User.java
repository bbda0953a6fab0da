// Stand-in for Chat SDK's User entity (the Chat SDK is not served here).
package co.chatsdk.core.dao;

import com.google.firebase.database.DataSnapshot;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import co.chatsdk.core.session.ChatSDK;

/**
 * A chat user, one instance per entity id (see LocalStore). Name, email, phone, location and
 * avatar are entries of the meta map, so the server keeps them under users/&lt;uid&gt;/meta where
 * search finds them; lastOnline sits beside it. Setters change the local copy only:
 * ChatSDK.core().pushUser() writes the current user to the server.
 */
public class User {
    private final Long id;
    private final String entityID;
    private final Map<String, String> meta = new ConcurrentHashMap<>();
    private volatile Date lastOnline;

    User(Long id, String entityID) {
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
        return metaStringForKey("name");
    }

    public void setName(String name) {
        setMetaValue("name", name);
    }

    public String getEmail() {
        return metaStringForKey("email");
    }

    public void setEmail(String email) {
        setMetaValue("email", email);
    }

    public String getPhoneNumber() {
        return metaStringForKey("phone");
    }

    public void setPhoneNumber(String phone) {
        setMetaValue("phone", phone);
    }

    public String getLocation() {
        return metaStringForKey("location");
    }

    public void setLocation(String location) {
        setMetaValue("location", location);
    }

    public String getAvatarURL() {
        return metaStringForKey("avatarURL");
    }

    public void setAvatarURL(String url) {
        setMetaValue("avatarURL", url);
    }

    /** When the user was last seen online; null if never. */
    public Date getLastOnline() {
        return lastOnline;
    }

    /** null when the key is not set. */
    public String metaStringForKey(String key) {
        return meta.get(key);
    }

    /** null when the key is not set. */
    public UserMetaValue metaValueForKey(String key) {
        String value = meta.get(key);
        return value == null ? null : new UserMetaValue(value);
    }

    /** A null value removes the key. */
    public void setMetaValue(String key, String value) {
        if (value == null)
            meta.remove(key);
        else
            meta.put(key, value);
    }

    /** A copy of the meta map, as pushUser writes it. */
    public Map<String, Object> metaMap() {
        return new HashMap<>(meta);
    }

    public boolean isMe() {
        return entityID.equals(ChatSDK.currentUserID());
    }

    /** Saves the local copy: the objects are the local store, so there is nothing more to do. */
    public void update() {
    }

    /** Takes the server's copy (users/&lt;uid&gt;); true when something changed. */
    public synchronized boolean updateFrom(DataSnapshot snapshot) {
        Map<String, String> fresh = new HashMap<>();
        for (DataSnapshot entry : snapshot.child("meta").getChildren())
            fresh.put(entry.getKey(), LocalStore.string(entry));
        Object online = snapshot.child("lastOnline").getValue();
        Date date = online instanceof Number ? new Date(((Number) online).longValue()) : null;
        boolean changed = !fresh.equals(meta) || !Objects.equals(date, lastOnline);
        meta.keySet().retainAll(fresh.keySet());
        meta.putAll(fresh);
        lastOnline = date;
        return changed;
    }
}
