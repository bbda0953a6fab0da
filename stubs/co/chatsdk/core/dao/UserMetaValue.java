// Stand-in for Chat SDK's UserMetaValue (the Chat SDK is not served here).
package co.chatsdk.core.dao;

/** The value of one entry of a user's meta map. */
public class UserMetaValue {
    private final String value;

    public UserMetaValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
