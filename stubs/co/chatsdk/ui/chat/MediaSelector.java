// Stand-in for Chat SDK's MediaSelector (the Chat SDK is not served here).
package co.chatsdk.ui.chat;

public class MediaSelector {
    /** How a picked image is to be cropped. */
    public enum CropType {
        Square
    }
}
