// Stand-in for Chat SDK's Firebase event handler (the Chat SDK is not served here).
package co.chatsdk.firebase;

import co.chatsdk.core.events.NetworkEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Events made by the database listeners of the other handlers (threads added, removed and changed,
 * messages added and removed, users changed). They are raised on the thread of the database write.
 */
public class FirebaseEventHandler {
    private static final Subject<NetworkEvent> SOURCE = PublishSubject.<NetworkEvent>create().toSerialized();

    static void emit(NetworkEvent event) {
        SOURCE.onNext(event);
    }

    /** The events, delivered on the main thread. */
    public Observable<NetworkEvent> sourceOnMain() {
        return SOURCE.observeOn(AndroidSchedulers.mainThread());
    }
}
