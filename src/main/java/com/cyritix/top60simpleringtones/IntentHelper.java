package com.cyritix.top60simpleringtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/*
* Starts the activities that the app's web screens open for links.
*/
public final class IntentHelper {
    static final String EXTRA_NAVIGATION_PAGE = "com.cyritix.top60simpleringtones.NAVIGATION_PAGE";

    /**
     * The intent for an sms: or smsto: link, which a messaging app takes.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens an app screen for a link such as "andromo://Html35544/page.html": the host names the
     * screen's class, and the path, when there is one, the archive page that it shows. Returns
     * false when no such screen exists or it cannot be started.
     */
    public static boolean handleAndromoUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty())
            return false;
        try {
            Class<?> screenClass = Class.forName(activity.getPackageName() + "." + screen);
            if (!Activity.class.isAssignableFrom(screenClass))
                return false;
            Intent intent = new Intent(activity, screenClass);
            String page = uri.getPath();
            if (page != null && page.length() > 1)
                intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | RuntimeException e) {
            return false;
        }
    }
}
