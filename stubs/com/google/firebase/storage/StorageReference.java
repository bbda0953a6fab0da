// Stand-in for Firebase Storage's StorageReference (the SDK is not served here): a file under the
// folder FirebaseStorage names. Tasks returned are already complete.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** A path in the storage folder, such as "files/patient.png". */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String path) {
        String joined = (this.path + "/" + path).replaceAll("/+", "/");
        return new StorageReference(joined.replaceAll("^/|/$", ""));
    }

    /** e.g. "/files/patient.png". */
    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    /** A file Uri of the stored file; fails when there is none. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile())
            return Tasks.forException(new FileNotFoundException("Object does not exist at location " + getPath()));
        return Tasks.forResult(Uri.fromFile(file));
    }

    /** Stores a local file (file: Uri). */
    public Task<StorageReference> putFile(Uri localFile) {
        try {
            File file = file();
            file.getParentFile().mkdirs();
            Files.copy(new File(localFile.getPath()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(this);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<StorageReference> putBytes(byte[] data) {
        try {
            File file = file();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            return Tasks.forResult(this);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
