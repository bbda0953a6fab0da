// Stand-in for Chat SDK's ChatSDK facade (the Chat SDK is not served here).
package co.chatsdk.core.session;

import android.content.Context;

import co.chatsdk.core.dao.LocalStore;
import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.dao.User;
import co.chatsdk.firebase.FirebaseAuthenticationHandler;
import co.chatsdk.firebase.FirebaseContactHandler;
import co.chatsdk.firebase.FirebaseCoreHandler;
import co.chatsdk.firebase.FirebaseEventHandler;
import co.chatsdk.firebase.FirebaseNetworkAdapter;
import co.chatsdk.firebase.FirebaseThreadHandler;
import co.chatsdk.ui.manager.BaseInterfaceAdapter;

import timber.log.Timber;

/**
 * Static entry point: initialize() sets the configuration, the network adapter (whose handlers
 * keep the data in the Firebase database stand-in) and the interface adapter. The handlers are
 * null before initialize(). The local store (db()) lives for the whole process.
 */
public class ChatSDK {
    private static final ChatSDK INSTANCE = new ChatSDK();
    private static final LocalStore STORE = new LocalStore();

    private Context context;
    private Configuration config;
    private FirebaseNetworkAdapter networkAdapter;
    private BaseInterfaceAdapter interfaceAdapter;

    /** Read receipts module: not active here, so readReceipts() gives null. */
    public interface ReadReceiptHandler {
        void markRead(Thread thread);
    }

    /** Profile pictures module: not active here, so profilePictures() gives null. */
    public interface ProfilePicturesHandler {
        void startProfilePicturesActivity(Context context, String userEntityID);
    }

    /** Makes the adapters through their no-argument and (Context) constructors. */
    public static ChatSDK initialize(Context context, Configuration config,
                                     Class<? extends FirebaseNetworkAdapter> networkAdapterClass,
                                     Class<? extends BaseInterfaceAdapter> interfaceAdapterClass) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            FirebaseNetworkAdapter network = networkAdapterClass.getConstructor().newInstance();
            BaseInterfaceAdapter ui = interfaceAdapterClass.getConstructor(Context.class).newInstance(app);
            synchronized (INSTANCE) {
                INSTANCE.context = app;
                INSTANCE.config = config;
                INSTANCE.networkAdapter = network;
                INSTANCE.interfaceAdapter = ui;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the chat adapters", e);
        }
        return INSTANCE;
    }

    public static ChatSDK shared() {
        return INSTANCE;
    }

    public Context context() {
        return context;
    }

    public void setInterfaceAdapter(BaseInterfaceAdapter adapter) {
        interfaceAdapter = adapter;
    }

    public static Configuration config() {
        return INSTANCE.config;
    }

    /** The network adapter; null before initialize(). */
    public static FirebaseNetworkAdapter a() {
        return INSTANCE.networkAdapter;
    }

    public static BaseInterfaceAdapter ui() {
        return INSTANCE.interfaceAdapter;
    }

    public static LocalStore db() {
        return STORE;
    }

    public static FirebaseCoreHandler core() {
        return a() == null ? null : a().core;
    }

    public static FirebaseAuthenticationHandler auth() {
        return a() == null ? null : a().auth;
    }

    public static FirebaseThreadHandler thread() {
        return a() == null ? null : a().thread;
    }

    /** Contact cards are sent by the thread handler. */
    public static FirebaseThreadHandler contactMessage() {
        return thread();
    }

    public static FirebaseContactHandler contact() {
        return a() == null ? null : a().contact;
    }

    /** User search is done by the contact handler. */
    public static FirebaseContactHandler search() {
        return contact();
    }

    public static FirebaseEventHandler events() {
        return a() == null ? null : a().events;
    }

    public static ReadReceiptHandler readReceipts() {
        return null;
    }

    public static ProfilePicturesHandler profilePictures() {
        return null;
    }

    /** null when no one is signed in. */
    public static User currentUser() {
        return STORE.currentUser();
    }

    public static String currentUserID() {
        User user = currentUser();
        return user == null ? null : user.getEntityID();
    }

    public static void logError(Throwable t) {
        Timber.e(t);
    }
}
