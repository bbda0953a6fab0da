// Stand-in for Chat SDK's ConnectionType (the Chat SDK is not served here).
package co.chatsdk.core.types;

/** How a contact is connected to the current user; stored by name in the user's contact list. */
public enum ConnectionType {
    Contact
}
