// Stand-in for Chat SDK's Firebase push module (the Chat SDK is not served here).
package co.chatsdk.firebase.push;

/** Client push. */
public class FirebasePushModule {
    /** Nothing to set up here: delivering a push to the phone is the device's part (the app's broadcast receiver gets it). */
    public static void activate() {
    }
}
