// Stand-in for Chat SDK's ImagePickerUploader (the Chat SDK is not served here).
package co.chatsdk.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.core.utils.ActivityResult;
import co.chatsdk.core.utils.ActivityResultPushSubjectHolder;
import co.chatsdk.firebase.file_storage.FirebaseFileStorageModule;
import co.chatsdk.ui.chat.MediaSelector;

import io.reactivex.Single;

/**
 * Lets the user pick an image and uploads it. The picked image is kept as it is (the stand-in does
 * no cropping).
 */
public class ImagePickerUploader {
    /** The request code of the picker; the activity hands its result to ActivityResultPushSubjectHolder. */
    public static final int CHOOSE_PHOTO = 1703;

    /** uri: the path of the local copy of the image; url: its download URL in the file storage. */
    public static class Result {
        public final String uri;
        public final String url;

        public Result(String uri, String url) {
            this.uri = uri;
            this.url = url;
        }
    }

    public ImagePickerUploader(MediaSelector.CropType cropType) {
    }

    /**
     * Starts an ACTION_GET_CONTENT picker for images, copies the chosen one into the activity's
     * cache and uploads it to files/&lt;uid&gt;/; fails when nothing was chosen.
     */
    public Single<Result> choosePhoto(Activity activity) {
        return Single.create(emitter -> {
            emitter.setDisposable(ActivityResultPushSubjectHolder.shared()
                    .filter(result -> result.requestCode == CHOOSE_PHOTO)
                    .firstOrError()
                    .subscribe(result -> {
                        try {
                            emitter.onSuccess(upload(activity, result));
                        } catch (Exception e) {
                            emitter.onError(e);
                        }
                    }, emitter::onError));
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, CHOOSE_PHOTO);
        });
    }

    private static Result upload(Activity activity, ActivityResult result) throws Exception {
        Uri uri = result.data == null ? null : result.data.getData();
        if (result.resultCode != Activity.RESULT_OK || uri == null)
            throw new Exception("No image was chosen");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        File local = new File(activity.getCacheDir(), "image_" + System.currentTimeMillis());
        try (OutputStream out = new FileOutputStream(local)) {
            bytes.writeTo(out);
        }
        String url = FirebaseFileStorageModule.upload(bytes.toByteArray(),
                "files/" + ChatSDK.currentUserID() + "/" + local.getName());
        return new Result(local.getPath(), url);
    }
}
