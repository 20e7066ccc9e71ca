// Stand-in for Firestore's document reference (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    /**
     * Completes at once with a copy of the stored data; Firestore completes this task later, from
     * server or cache.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, db.read(path)));
    }

    public Task<Void> set(Map<String, Object> data) {
        db.write(path, data, false);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        db.write(path, data, options.merge);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        db.delete(path);
        return Tasks.forResult(null);
    }
}
