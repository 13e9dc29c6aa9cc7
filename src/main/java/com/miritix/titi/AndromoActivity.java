/*
 * The base keeps no fields, so everything it does runs through the abstract hooks its subclasses
 * fill in. On creation the order is fixed: the framework's onCreate, then the subclass layout
 * hook, then the action bar setup; later, onPostCreate passes the theme colour to the swatch hook.
 * Subclasses that override onCreate must call super first, so that their views exist before they
 * look them up. The parent screen is found at run time by class name, so both the Up action and
 * ParentChecker depend on a name in the subclass's array loading with Class.forName.
 */
package com.miritix.titi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate sets the action bar up around the screen's layout
 * (the setContentView() hook), onPostCreate hands the theme's colorPrimary to
 * onToolbarSwatchReady, and Up opens the screen's parent, the first class of
 * getParentClassNamesArray() that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent can be opened: an AndromoActivity whose
     * getParentClassNamesArray() names a class that exists.
     */
    public static class ParentChecker {

        /** style is the screen's UI style ("material"); the answer does not depend on it. */
        public boolean isReachable(Activity activity, String style) {
            // Only an AndromoActivity can answer true, because only it can supply a parent list;
            // for it, reachability comes down to whether findParentClass can load any name in that
            // list.
            return activity instanceof AndromoActivity
                    && findParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout hook runs before the action bar is read, so the subclass's views are
        // installed before the bar is configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With the toolbar enabled, Up is shown exactly when the subclass reports a reachable
            // parent; with it disabled, the whole bar is hidden and Up never appears.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swatch is the theme's colorPrimary, and -1 as the text colour tells the hook that no
        // text colour was chosen, leaving the subclass to pick its own.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP reuses an instance of the parent that already exists in this task and
                // drops the screens above it, instead of stacking a new copy; finish() then ends
                // this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Any other item, and Up when no parent class loads, fall through to the framework's
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /** The first class of names that exists, or null. */
    private static Class<?> findParentClass(String[] names) {
        if (names != null) {
            for (String name : names) {
                try {
                    // Names are tried in array order and the first one that loads is returned, so
                    // an earlier entry that exists always wins over a later one.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        return null;
    }

    /** Called after onCreate with the toolbar's colour and its text colour; -1 = none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Whether the screen shows the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the action bar shows Up. */
    protected abstract boolean isParentReachable();

    /** The screen's title for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's type for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screen's parent, first choice first. */
    public abstract String[] getParentClassNamesArray();

    /** The screen's layout hook, called by onCreate. */
    protected abstract void setContentView();

    /** Whether the screen is a detail screen. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours its own window. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The hook for an ad that loads late; AdManager has none to load here. */
    public void onDelayedAdLoad() {
    }

    /** Ends the screen's onCreateOptionsMenu; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }
}
