// Stand-in for Chat SDK's BaseInterfaceAdapter (the Chat SDK is not served here).
package co.chatsdk.ui.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

/**
 * Which activities the chat opens. The stand-in brings no screens of its own: the chat screen is
 * the one set by setChatActivity, the main screen is the app's launcher activity.
 */
public class BaseInterfaceAdapter {
    /** Intent extra: the entity id of the thread the chat screen shows. */
    public static final String THREAD_ENTITY_ID = "thread-entity-id";
    /** Intent extra: the entity id of the user the profile screen shows. */
    public static final String USER_ENTITY_ID = "user-entity-id";

    protected final Context context;
    private Class chatActivity;
    private Class profileActivity;

    public BaseInterfaceAdapter(Context context) {
        this.context = context;
    }

    public void setChatActivity(Class chatActivity) {
        this.chatActivity = chatActivity;
    }

    public Class getChatActivity() {
        return chatActivity;
    }

    public void setProfileActivity(Class profileActivity) {
        this.profileActivity = profileActivity;
    }

    /** null when no profile screen is set. */
    public Class getProfileActivity() {
        return profileActivity;
    }

    /** Opens the chat screen for the thread; from a context that is not an activity, in a new task. */
    public void startChatActivityForID(Context context, String threadEntityID) {
        if (getChatActivity() == null) {
            Timber.w("No chat activity set");
            return;
        }
        Intent intent = new Intent(context, getChatActivity());
        intent.putExtra(THREAD_ENTITY_ID, threadEntityID);
        start(context, intent);
    }

    /** Opens the app's launcher activity. */
    public void startMainActivity(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            Timber.w("No launcher activity in %s", context.getPackageName());
            return;
        }
        start(context, intent);
    }

    /** The main screen is the app's own, which has no chat tabs: nothing to remove. */
    public void removeTab(int index) {
    }

    /** Only group threads have editable details, and the app makes 1-to-1 threads: no such screen here. */
    public void startThreadEditDetailsActivity(Context context, String threadEntityID) {
        Timber.w("No thread details screen for %s", threadEntityID);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
