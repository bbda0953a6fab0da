// Stand-in for Chat SDK's StringChecker (the Chat SDK is not served here).
package co.chatsdk.core.utils;

public class StringChecker {
    public static boolean isNullOrEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
