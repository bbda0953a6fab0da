// Stand-in for Chat SDK's Firebase file storage module (the Chat SDK is not served here).
package co.chatsdk.firebase.file_storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/** Once activated, uploads go to the Firebase Storage stand-in. */
public class FirebaseFileStorageModule {
    private static volatile boolean active;

    public static void activate() {
        active = true;
    }

    /** Stores data at path (e.g. "files/&lt;uid&gt;/a.jpg") and gives its download URL. */
    public static String upload(byte[] data, String path) throws Exception {
        if (!active)
            throw new IllegalStateException("No file storage module is active");
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(path);
        Task<?> put = ref.putBytes(data);
        if (!put.isSuccessful())
            throw put.getException();
        Task<Uri> url = ref.getDownloadUrl();
        if (!url.isSuccessful())
            throw url.getException();
        return url.getResult().toString();
    }
}
