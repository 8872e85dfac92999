// Stand-in for the support library's MenuItemCompat in its shrunk form (android.support.v4.view.g),
// which no registry serves at the version the app uses. The screens call b(item) to start the refresh
// item's progress action view and a(item) to stop it; both hand on to the framework MenuItem, so a
// running spinner shows as item.isActionViewExpanded(). The item needs an action view (for example an
// actionLayout holding an indeterminate ProgressBar) and showAsAction collapseActionView.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Collapses the item's action view (MenuItemCompat.collapseActionView). */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view (MenuItemCompat.expandActionView). */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
