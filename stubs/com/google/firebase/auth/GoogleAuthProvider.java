// Stand-in for Firebase Authentication's Google provider (see FirebaseAuth). A Google ID token is
// a JSON Web Token: the account it stands for is the "email" claim of its payload.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        try {
            String payload = idToken.split("\\.")[1];
            JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
            return new AuthCredential(claims.optString("email", null));
        } catch (Exception e) {
            return new AuthCredential(null);
        }
    }
}
