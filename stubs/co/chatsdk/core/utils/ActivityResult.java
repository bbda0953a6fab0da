// Stand-in for Chat SDK's ActivityResult (the Chat SDK is not served here).
package co.chatsdk.core.utils;

import android.content.Intent;

/** The arguments of one onActivityResult call. */
public class ActivityResult {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
