// Stand-in for Chat SDK's Firebase core handler (the Chat SDK is not served here).
package co.chatsdk.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.function.Consumer;

import co.chatsdk.core.dao.LocalStore;
import co.chatsdk.core.dao.User;
import co.chatsdk.core.events.EventType;
import co.chatsdk.core.events.NetworkEvent;
import co.chatsdk.core.session.ChatSDK;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

import timber.log.Timber;

/** The current user on the server, and the listeners that keep other users up to date. */
public class FirebaseCoreHandler {

    /** Writes the current user's meta map (name, email, phone, location, avatar and the rest). */
    public Completable pushUser() {
        return Completable.create(emitter -> {
            User me = ChatSDK.currentUser();
            if (me == null) {
                emitter.onError(new IllegalStateException("No chat user is signed in"));
                return;
            }
            FirebasePaths.userRef(me.getEntityID()).child("meta")
                    .setValue(me.metaMap(), (error, ref) -> complete(emitter, error));
        });
    }

    /** The database is in memory and always connected: records that the user is online now. */
    public void goOnline() {
        markOnline();
    }

    /** Records the time the user was last online. */
    public void goOffline() {
        markOnline();
    }

    static void markOnline() {
        User me = ChatSDK.currentUser();
        if (me != null)
            FirebasePaths.userRef(me.getEntityID()).child("lastOnline").setValue(System.currentTimeMillis());
    }

    /**
     * Keeps another user's local copy up to date from users/&lt;uid&gt;. The current user is left
     * out: their local changes are the newer ones until pushUser writes them.
     */
    static void listenUser(String uid) {
        if (uid.equals(ChatSDK.currentUserID()))
            return;
        LocalStore store = ChatSDK.db();
        User user = store.user(uid);
        store.listen(FirebasePaths.userRef(uid), listener(snapshot -> {
            if (snapshot.exists() && user.updateFrom(snapshot))
                FirebaseEventHandler.emit(new NetworkEvent(EventType.UserMetaUpdated, null, null, user));
        }, Timber::e));
    }

    static ValueEventListener listener(Consumer<DataSnapshot> onData, Consumer<Exception> onError) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                onData.accept(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                onError.accept(error.toException());
            }
        };
    }

    static void complete(CompletableEmitter emitter, DatabaseError error) {
        if (error == null)
            emitter.onComplete();
        else
            emitter.onError(error.toException());
    }
}
