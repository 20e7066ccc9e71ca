// Stand-in for Firebase Dynamic Links, which no registry here serves: a working link shortener that
// remembers, for the life of the process, the long link each short link stands for.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    private final Map<String, Uri> longLinks = new HashMap<>();

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    synchronized Uri shorten(Uri longLink) {
        String path = "/" + Integer.toString(longLinks.size() + 1, 36) + Integer.toHexString(longLink.hashCode());
        Uri shortLink = new Uri.Builder().scheme(longLink.getScheme()).authority(longLink.getAuthority()).path(path).build();
        // Held only in memory, so short links stop resolving after the process ends, unlike
        // Firebase.
        longLinks.put(shortLink.toString(), longLink);
        return shortLink;
    }

    /** The deep link (the long link's "link" parameter) of the link the intent opened, if any. */
    public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri opened = intent == null ? null : intent.getData();
        if (opened == null) {
            return Tasks.forResult(null);
        }
        Uri longLink = longLinks.containsKey(opened.toString()) ? longLinks.get(opened.toString()) : opened;
        String deepLink = longLink.getQueryParameter("link");
        return Tasks.forResult(deepLink == null ? null : new PendingDynamicLinkData(Uri.parse(deepLink)));
    }
}
