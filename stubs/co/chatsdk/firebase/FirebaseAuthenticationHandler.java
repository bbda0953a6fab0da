// Stand-in for Chat SDK's Firebase authentication handler (the Chat SDK is not served here).
package co.chatsdk.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;

import co.chatsdk.core.dao.LocalStore;
import co.chatsdk.core.dao.User;
import co.chatsdk.core.session.ChatSDK;

import io.reactivex.Completable;

/** Signs the FirebaseAuth user into the chat. */
public class FirebaseAuthenticationHandler {

    /**
     * Loads users/&lt;uid&gt; of FirebaseAuth's current user, or creates it from the sign-in data,
     * then loads the user's threads and contacts and keeps listening to them. Another chat user
     * signed in before is signed out first. Runs on the subscribing thread.
     */
    public Completable authenticate() {
        return Completable.create(emitter -> {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser == null) {
                emitter.onError(new IllegalStateException("No user is signed in to Firebase"));
                return;
            }
            String uid = firebaseUser.getUid();
            if (uid.equals(ChatSDK.currentUserID())) {
                emitter.onComplete();
                return;
            }
            LocalStore store = ChatSDK.db();
            store.clear();
            DatabaseReference ref = FirebasePaths.userRef(uid);
            ref.addListenerForSingleValueEvent(FirebaseCoreHandler.listener(snapshot -> {
                User me = store.user(uid);
                if (snapshot.exists()) {
                    me.updateFrom(snapshot);
                } else {
                    me.setName(firebaseUser.getDisplayName());
                    me.setEmail(firebaseUser.getEmail());
                    me.setPhoneNumber(firebaseUser.getPhoneNumber());
                    me.setAvatarURL(firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString()
                            : ChatSDK.config() == null ? null : ChatSDK.config().defaultUserAvatarUrl);
                    ref.child("meta").setValue(me.metaMap());
                }
                store.setCurrentUser(me);
                FirebaseCoreHandler.markOnline();
                FirebaseContactHandler.listenContacts(me);
                FirebaseThreadHandler.listenThreads(me);
                emitter.onComplete();
            }, emitter::onError));
        });
    }

    /** True while a chat user is signed in. */
    public boolean isAuthenticated() {
        return ChatSDK.currentUser() != null;
    }

    /** True while the signed-in chat user is FirebaseAuth's current user. */
    public boolean isAuthenticatedThisSession() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        return firebaseUser != null && firebaseUser.getUid().equals(ChatSDK.currentUserID());
    }

    /** Records the last online time, then forgets the local data and stops listening. Done at once. */
    public Completable logout() {
        FirebaseCoreHandler.markOnline();
        ChatSDK.db().clear();
        return Completable.complete();
    }
}
