package com.renravex.animedorama;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

/**
 * The host's part that Robolectric leaves out: every start is a new process, so the services'
 * singletons start empty, and FirebaseInitProvider initializes FirebaseApp before Manager.onCreate.
 */
public class TestManager extends Manager {

    @Override
    public void onCreate() {
        // Each listed class's static instance is cleared, so every start rebuilds its singleton
        // for this run.
        for (String name : new String[]{"com.google.firebase.firestore.FirebaseFirestore", "com.google.firebase.auth.FirebaseAuth",
                "com.google.firebase.storage.FirebaseStorage", "com.google.firebase.dynamiclinks.FirebaseDynamicLinks",
                "com.renravex.animedorama.ui.Internet_Connection"}) {
            try {
                Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A class or field that is not found fails the start, so stale state does not
                // carry over unnoticed.
                throw new IllegalStateException(e);
            }
        }
        // FirebaseApp is reset and initialized before super.onCreate, which relies on it.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
