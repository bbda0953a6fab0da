// Stand-in for Chat SDK's FirebaseNetworkAdapter (the Chat SDK is not served here).
package co.chatsdk.firebase;

/**
 * The handlers ChatSDK hands out. They keep no state of their own (that is ChatSDK.db()), so
 * initializing again replaces them without losing the signed-in user.
 */
public class FirebaseNetworkAdapter {
    public final FirebaseCoreHandler core = new FirebaseCoreHandler();
    public final FirebaseAuthenticationHandler auth = new FirebaseAuthenticationHandler();
    public final FirebaseThreadHandler thread = new FirebaseThreadHandler();
    public final FirebaseContactHandler contact = new FirebaseContactHandler();
    public final FirebaseEventHandler events = new FirebaseEventHandler();
}
