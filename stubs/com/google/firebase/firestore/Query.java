// Stand-in for Firestore's query (see FirebaseFirestore): an equality filter on one field.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore db;
    final String path;
    private final String field;
    private final Object value;

    Query(FirebaseFirestore db, String path, String field, Object value) {
        this.db = db;
        this.path = path;
        this.field = field;
        this.value = FirebaseFirestore.normalize(value);
    }

    /**
     * Replaces any earlier filter, where Firestore would apply both.
     */
    public Query whereEqualTo(String field, Object value) {
        return new Query(db, path, field, value);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (String documentPath : db.children(path)) {
            Map<String, Object> data = db.read(documentPath);
            if (data != null && (field == null || (data.containsKey(field) && equal(data.get(field), value)))) {
                found.add(new QueryDocumentSnapshot(new DocumentReference(db, documentPath), data));
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }

    private static boolean equal(Object stored, Object wanted) {
        // Long 1 and Double 1.0 differ here, though Firestore's equality matches them.
        return stored == null ? wanted == null : stored.equals(wanted);
    }
}
