// Stand-in for Chat SDK's Configuration (the Chat SDK is not served here).
package co.chatsdk.core.session;

import java.util.ArrayList;
import java.util.List;

/** Settings handed to ChatSDK.initialize; made with Configuration.Builder. */
public class Configuration {
    /** The child of the database root that holds all chat data (see FirebasePaths). */
    public String firebaseRootPath = "";
    /** The user fields (meta keys) the app searches by; search looks in the fields it is asked for. */
    public List<String> searchIndexes = new ArrayList<>();
    public boolean disconnectFromFirebaseWhenInBackground = true;
    public boolean inboundPushHandlingEnabled = true;
    public boolean showLocalNotifications;
    /** The avatar a new user starts with when the sign-in gives no photo. */
    public String defaultUserAvatarUrl;
    public int logoDrawableResourceID;
    public boolean debugModeEnabled;
    public int pushNotificationImageDefaultResourceId;
    public boolean clientPushEnabled;
    public int messageColorMe;
    public int messageColorReply;

    public static class Builder {
        private final Configuration config = new Configuration();

        public Builder firebaseRootPath(String path) {
            config.firebaseRootPath = path;
            return this;
        }

        public Builder searchIndexes(List<String> indexes) {
            config.searchIndexes = new ArrayList<>(indexes);
            return this;
        }

        public Builder disconnectFromFirebaseWhenInBackground(boolean value) {
            config.disconnectFromFirebaseWhenInBackground = value;
            return this;
        }

        public Builder inboundPushHandlingEnabled(boolean value) {
            config.inboundPushHandlingEnabled = value;
            return this;
        }

        public Builder showLocalNotifications(boolean value) {
            config.showLocalNotifications = value;
            return this;
        }

        public Builder defaultUserAvatarUrl(String url) {
            config.defaultUserAvatarUrl = url;
            return this;
        }

        public Builder logoDrawableResourceID(int resId) {
            config.logoDrawableResourceID = resId;
            return this;
        }

        public Builder debugModeEnabled(boolean value) {
            config.debugModeEnabled = value;
            return this;
        }

        public Builder pushNotificationImageDefaultResourceId(int resId) {
            config.pushNotificationImageDefaultResourceId = resId;
            return this;
        }

        public Builder clientPushEnabled(boolean value) {
            config.clientPushEnabled = value;
            return this;
        }

        public Builder messageColorMe(int color) {
            config.messageColorMe = color;
            return this;
        }

        public Builder messageColorReply(int color) {
            config.messageColorReply = color;
            return this;
        }

        public Configuration build() {
            return config;
        }
    }
}
