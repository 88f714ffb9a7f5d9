package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.net.Uri;

/**
 * Reads the links the HTML screen routes.
 */
final class UriSchemes {
    private UriSchemes() {
    }

    /** andromo://Screen[/page.html] names a screen of this app (see ExternalLinks.tryOpen). */
    static boolean isAndromoUri(Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** tel:N, tel://N -> tel:N */
    static Uri getPhoneNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** True for the URIs the WebView shows itself: pages of the app, blank pages and scripts. */
    static boolean isInternalUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme);
    }

    /** The %s argument of failed_to_open_url. */
    static Object formatUrlArg(String url) {
        return url;
    }
}
