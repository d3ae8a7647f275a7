package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

/*
* Stand-in for the support library's menu item helper, which no package serves under this name: it
* marks an item as loading with an indeterminate progress bar in its place, and as done again.
*/
public final class g {

    /** Marks the item done: its own icon or title shows again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Marks the item loading. */
    public static void b(MenuItem item) {
        ProgressBar progress = new ProgressBar(ActivityThread.currentApplication());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }
}
