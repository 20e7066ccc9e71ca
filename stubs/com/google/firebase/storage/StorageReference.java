// Stand-in for a Firebase Storage reference (see FirebaseStorage).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = path.isEmpty() ? childPath : path + "/" + childPath;
        return new StorageReference(storage, joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    private File file() {
        return new File(storage.root, path);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File file = file();
        if (path.isEmpty() || !file.isFile()) {
            // Firebase reports a missing object as a StorageException with code object-not-found,
            // not a FileNotFoundException.
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new IndexOutOfBoundsException("the maximum allowed size was exceeded"));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        if (!file().isFile() || !file().delete()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(null);
    }

    /**
     * The metadata is dropped here; Firebase stores it with the object.
     */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        File file = file();
        try {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(bytes.length)));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }
}
