// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): accounts held in
// memory for the life of the process, with email and password or a Google ID token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    /**
     * Held only in memory, so a restart signs out, unlike Firebase, which keeps the signed-in
     * user.
     */
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Does nothing here; Firebase uses the app's language for the emails it sends.
     */
    public void useAppLanguage() {
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            // Fails with IllegalStateException where Firebase gives a
            // FirebaseAuthUserCollisionException, and no check of the email form or password
            // strength is made.
            return Tasks.forException(new IllegalStateException("The email address is already in use by another account."));
        }
        passwords.put(email, password);
        return signIn(newAccount(email));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!accounts.containsKey(email) || !password.equals(passwords.get(email))) {
            return Tasks.forException(new IllegalArgumentException("The email or the password is not valid."));
        }
        return signIn(accounts.get(email));
    }

    /** A Google credential signs in the account of its email, which the first sign-in creates. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.email == null) {
            return Tasks.forException(new IllegalArgumentException("The credential holds no account."));
        }
        FirebaseUser user = accounts.get(credential.email);
        return signIn(user != null ? user : newAccount(credential.email));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new IllegalArgumentException("There is no user with this email."));
        }
        // Sends no email; the task just succeeds.
        return Tasks.forResult(null);
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        accounts.remove(user.getEmail());
        passwords.remove(user.getEmail());
        if (user == currentUser) {
            currentUser = null;
        }
        return Tasks.forResult(null);
    }

    private FirebaseUser newAccount(String email) {
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email);
        accounts.put(email, user);
        return user;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
        });
    }
}
