package com.cyritix.top60simpleringtones;

import android.net.Uri;

/*
* Builds the URIs that the app's web screens hand to other apps.
*/
public final class IntentFactory {

    /**
     * Returns the URI to launch for a link that leaves the app. The back action code tells which
     * kind of app the link opens; the app returns to the web screen on back, so the URI goes out
     * as it is.
     */
    public static Uri appendBackAction(Uri uri, int backAction) {
        return uri;
    }

    /**
     * The URI of a custom-scheme link as another app takes it.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
