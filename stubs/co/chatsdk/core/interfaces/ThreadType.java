// Stand-in for Chat SDK's ThreadType (the Chat SDK is not served here).
package co.chatsdk.core.interfaces;

/** Thread type bits: a private 1-to-1 thread is also a private thread. */
public class ThreadType {
    public static final int Private = 1;
    public static final int Private1to1 = Private | 2;
}
