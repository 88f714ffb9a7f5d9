package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.net.Uri;

/**
 * Builds the data URIs of the intents the HTML screen starts.
 */
final class UriIntents {
    private UriIntents() {
    }

    /**
     * flags names the caller's intent profile (5432 dial, message and store links; 5418 mail and
     * map links; 5383 video links); each profile takes the link as it is, with its scheme in lower
     * case.
     */
    static Uri build(Uri uri, int flags) {
        return uri.normalizeScheme();
    }

    /** The URI handed to another app for a link the WebView does not keep. */
    static Uri toIntentUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
