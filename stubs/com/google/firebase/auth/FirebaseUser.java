// Stand-in for a Firebase Authentication user (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String uid, String email) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Deletes at once, without Firebase's possible recent-sign-in check.
     */
    public Task<Void> delete() {
        return auth.delete(this);
    }
}
