// Stand-in for Chat SDK's NetworkEvent (the Chat SDK is not served here).
package co.chatsdk.core.events;

import co.chatsdk.core.dao.Message;
import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.dao.User;

import io.reactivex.functions.Predicate;

/** A change seen on the server: its type and the thread, message or user it concerns. */
public class NetworkEvent {
    public final EventType type;
    public final Thread thread;
    public final Message message;
    public final User user;

    public NetworkEvent(EventType type, Thread thread, Message message, User user) {
        this.type = type;
        this.thread = thread;
        this.message = message;
        this.user = user;
    }

    public static Predicate<NetworkEvent> filterType(EventType... types) {
        return event -> {
            for (EventType t : types)
                if (event.type == t)
                    return true;
            return false;
        };
    }

    public static Predicate<NetworkEvent> filterThreadEntityID(String entityID) {
        return event -> event.thread != null && event.thread.getEntityID().equals(entityID);
    }
}
