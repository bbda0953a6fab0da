// Stand-in for Chat SDK's EventType (the Chat SDK is not served here).
package co.chatsdk.core.events;

/** What a NetworkEvent reports. */
public enum EventType {
    ThreadAdded,
    ThreadRemoved,
    MessageAdded,
    MessageRemoved,
    ThreadUsersChanged,
    UserMetaUpdated,
    ThreadDetailsUpdated,
    ThreadMetaUpdated
}
