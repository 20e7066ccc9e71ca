// Stand-in for the Cloud Firestore client, which no registry here serves: a working document
// database held in memory for the life of the process. Results come back as play-services Tasks.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Every document by its full path, such as "user/u1/items/i1", in the order written. */
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : new LinkedHashMap<>(data);
    }

    synchronized void write(String path, Map<String, Object> data, boolean merge) {
        Map<String, Object> stored = merge && documents.containsKey(path) ? documents.get(path) : new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Only top-level values are normalized; Firestore also turns numbers inside maps and
            // lists into Long or Double.
            stored.put(entry.getKey(), normalize(entry.getValue()));
        }
        documents.put(path, stored);
    }

    synchronized void delete(String path) {
        documents.remove(path);
    }

    /** The paths of the documents directly inside a collection. */
    synchronized List<String> children(String collectionPath) {
        List<String> paths = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (String path : documents.keySet()) {
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                paths.add(path);
            }
        }
        return paths;
    }

    /** Firestore keeps whole numbers as Long and other numbers as Double. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }
}
