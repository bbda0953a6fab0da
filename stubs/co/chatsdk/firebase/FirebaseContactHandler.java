// Stand-in for Chat SDK's Firebase contact and search handlers (the Chat SDK is not served here).
package co.chatsdk.firebase;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

import co.chatsdk.core.dao.LocalStore;
import co.chatsdk.core.dao.User;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.core.types.ConnectionType;

import io.reactivex.Completable;
import io.reactivex.Observable;

import timber.log.Timber;

/** The current user's contacts (users/&lt;uid&gt;/contacts/&lt;contact uid&gt; = connection type) and user search. */
public class FirebaseContactHandler {

    public List<User> contacts() {
        return ChatSDK.db().contacts();
    }

    public boolean exists(User user) {
        return contacts().contains(user);
    }

    public Completable addContact(User user, ConnectionType type) {
        return Completable.create(emitter -> {
            String me = ChatSDK.currentUserID();
            if (me == null) {
                emitter.onError(new IllegalStateException("No chat user is signed in"));
                return;
            }
            FirebasePaths.userRef(me).child("contacts").child(user.getEntityID())
                    .setValue(type.name(), (error, ref) -> FirebaseCoreHandler.complete(emitter, error));
        });
    }

    /** Every user on the server, the current one included, whose meta value under one of indexes equals value. */
    public Observable<User> usersForIndexes(String value, String... indexes) {
        return Observable.create(emitter -> FirebasePaths.firebaseRef().child("users")
                .addListenerForSingleValueEvent(FirebaseCoreHandler.listener(snapshot -> {
                    LocalStore store = ChatSDK.db();
                    for (DataSnapshot child : snapshot.getChildren()) {
                        for (String index : indexes) {
                            if (value != null && value.equals(LocalStore.string(child.child("meta").child(index)))) {
                                User user = store.user(child.getKey());
                                if (!user.isMe())
                                    user.updateFrom(child);
                                emitter.onNext(user);
                                break;
                            }
                        }
                    }
                    emitter.onComplete();
                }, emitter::onError)));
    }

    /** Keeps the local contact list, and each contact, up to date. */
    static void listenContacts(User me) {
        LocalStore store = ChatSDK.db();
        store.listen(FirebasePaths.userRef(me.getEntityID()).child("contacts"), FirebaseCoreHandler.listener(snapshot -> {
            List<User> list = new ArrayList<>();
            for (DataSnapshot child : snapshot.getChildren())
                list.add(store.user(child.getKey()));
            store.setContacts(list);
            for (User user : list)
                FirebaseCoreHandler.listenUser(user.getEntityID());
        }, Timber::e));
    }
}
