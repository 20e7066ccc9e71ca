// Stand-in for a short Firebase Dynamic Link (see FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {

    public static class Suffix {
        public static final int SHORT = 2;
    }

    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
