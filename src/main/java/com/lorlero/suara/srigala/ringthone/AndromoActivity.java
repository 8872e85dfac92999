/*
 * Base activity for the app's screens. onCreate first calls the subclass's setContentView hook,
 * then shows the toolbar's up arrow when the subclass enables the toolbar and a parent activity is
 * reachable. Pressing up with a reachable parent starts the first parent class name and finishes
 * this screen. The platform's retained non-configuration object is routed through an overridable
 * hook, which returns null unless a subclass changes it. ParentChecker decides reachability by
 * asking the package manager to resolve each parent class name.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends Activity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout hook runs before the action bar is queried, so a subclass can find its views
        // as soon as super.onCreate returns.
        setContentView();
        if (isToolbarEnabled() && getActionBar() != null) {
            // The up arrow is enabled only when ParentChecker finds an installed parent, so the
            // home branch below is reachable only in that case.
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showHome) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            // Only the first class name is the up target, although ParentChecker accepts any entry
            // that resolves.
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance from the back
            // stack instead of stacking a new copy on top of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    static class ParentChecker {

        /**
         * Returns true as soon as any listed class resolves to an installed activity, and false
         * for an empty array. The theme argument does not affect the result. The cast requires an
         * AndromoActivity; any other activity type throws ClassCastException.
         */
        boolean isParentReachable(Activity activity, String theme) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
