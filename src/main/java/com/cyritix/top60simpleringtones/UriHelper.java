package com.cyritix.top60simpleringtones;

import android.net.Uri;

/*
* Tests and display forms of the URIs that the app's web screens handle.
*/
public final class UriHelper {
    private static final int MAX_DISPLAY_LENGTH = 40;

    public static boolean isAndromoUri(Uri uri) {
        return uri != null && "andromo".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The URI without its web scheme, for example "example.com/a" for "https://example.com/a".
     */
    public static String getDisplayUrl(Uri uri) {
        String url = uri.toString();
        return isWebUri(uri) ? url.substring(url.indexOf("://") + 3) : url;
    }

    public static String shortenDisplayUrl(String url) {
        return url.length() > MAX_DISPLAY_LENGTH ? url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026" : url;
    }

    /**
     * A tel: URI that the dialer takes, for example "tel:555" for "tel://555".
     */
    public static Uri getDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/"))
            number = number.substring(1);
        return Uri.fromParts("tel", number, null);
    }
}
