// Stand-in for Chat SDK's ThreadMetaValue (the Chat SDK is not served here).
package co.chatsdk.core.dao;

/** The value of one entry of a thread's meta map. */
public class ThreadMetaValue {
    private final String value;

    public ThreadMetaValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
