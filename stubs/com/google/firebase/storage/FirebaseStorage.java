// Stand-in for Firebase Storage (the SDK and its file server are not served here): files live in a
// local folder, named by the system property kidneystone.storage.dir (default:
// java.io.tmpdir/kidneystone-storage), read at each access.
package com.google.firebase.storage;

import java.io.File;

/** Entry point: references into the storage folder. */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** Every bucket is the same folder here. */
    public static FirebaseStorage getInstance(String bucketUrl) {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File folder() {
        return new File(System.getProperty("kidneystone.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "kidneystone-storage").getPath()));
    }
}
