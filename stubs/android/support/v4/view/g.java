// Stand-in for a name no served jar holds: the served MenuItemCompat showing or hiding a menu
// item's progress spinner as its action view.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.velsafen.ro9ya_char3iya.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, (android.view.View) null);
    }
}
