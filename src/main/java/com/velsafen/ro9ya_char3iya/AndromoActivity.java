/*
 * Gives every screen the same onCreate sequence. The subclass's setContentView hook runs first.
 * The up arrow is then turned on in the action bar when the subclass reports a parent, and tapping
 * that arrow just finishes the screen. Subclasses supply the parent check, the classes array and
 * the analytics title and type. ParentNavigator offers one way to answer the parent check from
 * that array.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view, the action bar with its title and the
 * up button when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called once from onCreate. */
    protected abstract void setContentView();

    /**
     * Asked in onCreate after the layout is set; true shows the up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * Read by ParentNavigator, which treats entry 0 as the screen without a parent and matches the
     * other entries against package-qualified class names.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // The support action bar is null for a theme without one, so it is checked before the flag
        // is set.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the options menu set-up of a subclass that inflated its own items. The flag asks for
     * the base class's items too, of which there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once an ad may be loaded after a delay; the ad stand-in loads none. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow. Finishing returns to whatever screen lies below in
        // the back stack, rather than starting the parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go up to: any screen of the app's classes array but
     * the first, which is the home screen.
     */
    public static class ParentNavigator {
        public boolean isParentReachable(AndromoActivity activity, String style) {
            String[] classNames = activity.getParentClassNamesArray();
            String prefix = activity.getPackageName() + ".";
            String className = activity.getClass().getName();
            // Starts at 1 so the first entry never matches. For example, with package p and
            // entries {Home, List}, p.List is reachable and p.Home is not.
            for (int k = 1; k < classNames.length; ++k) {
                if (className.equals(prefix + classNames[k])) {
                    return true;
                }
            }
            return false;
        }
    }
}
