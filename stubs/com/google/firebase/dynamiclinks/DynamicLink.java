// Stand-in for a Firebase Dynamic Links link (see FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {

    public static class Builder {
        private final FirebaseDynamicLinks links;
        private Uri longLink;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        /**
         * Ignores the suffix and shortens locally; the public service makes short links on its
         * servers.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (longLink == null || longLink.getAuthority() == null) {
                return Tasks.forException(new IllegalArgumentException("A long link is needed."));
            }
            return Tasks.forResult(new ShortDynamicLink(links.shorten(longLink)));
        }
    }
}
