// Stand-in for Chat SDK's FirebasePaths (the Chat SDK is not served here).
package co.chatsdk.firebase;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import co.chatsdk.core.session.Configuration;
import co.chatsdk.core.session.ChatSDK;

/** Where the chat data lives in the database: &lt;root path&gt;/users/&lt;uid&gt; and &lt;root path&gt;/threads/&lt;tid&gt;. */
public class FirebasePaths {
    /** The child named by the configuration's firebaseRootPath (the database root without one). */
    public static DatabaseReference firebaseRef() {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        Configuration config = ChatSDK.config();
        return config == null || config.firebaseRootPath == null ? root : root.child(config.firebaseRootPath);
    }

    public static DatabaseReference userRef(String uid) {
        return firebaseRef().child("users").child(uid);
    }

    public static DatabaseReference threadRef(String tid) {
        return firebaseRef().child("threads").child(tid);
    }
}
