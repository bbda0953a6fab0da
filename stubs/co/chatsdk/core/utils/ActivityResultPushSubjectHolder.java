// Stand-in for Chat SDK's ActivityResultPushSubjectHolder (the Chat SDK is not served here).
package co.chatsdk.core.utils;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** Where activities hand on the results that SDK pieces (such as the image picker) wait for. */
public class ActivityResultPushSubjectHolder {
    private static final Subject<ActivityResult> SUBJECT = PublishSubject.<ActivityResult>create().toSerialized();

    public static Subject<ActivityResult> shared() {
        return SUBJECT;
    }
}
