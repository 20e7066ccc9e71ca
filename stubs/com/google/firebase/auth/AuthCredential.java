// Stand-in for a Firebase Authentication credential (see FirebaseAuth): the account's email.
package com.google.firebase.auth;

public class AuthCredential {

    final String email;

    AuthCredential(String email) {
        this.email = email;
    }
}
