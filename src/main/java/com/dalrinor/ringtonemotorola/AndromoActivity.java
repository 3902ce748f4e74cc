/*
 * Gives every screen one shared start-up path. onCreate first lets the subclass set its layout,
 * then hides or keeps the action bar and turns on the Up arrow from the subclass's answers. It
 * reads colorPrimary and colorPrimaryDark from the theme and hands them to onToolbarSwatchReady.
 * Last, it posts the ad load, so the load runs only after the subclass's own onCreate has
 * returned; onDestroy removes that post if it has not run yet. Up starts the first parent class
 * with CLEAR_TOP and SINGLE_TOP and then finishes the current screen.
 */
package com.dalrinor.ringtonemotorola;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, navigates Up to the parent screen,
 * hands the toolbar colours to the screen and asks it to load its ad once it is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which themes the device offers.
     */
    public static class ThemeHelper {

        /**
         * @param name a theme family such as "material"
         * @return true when the platform has the theme {@code Theme.<Name>}
         */
        public boolean isThemeAvailable(Context context, String name) {
            // For "material" the style name becomes "Theme.Material". An empty name throws from
            // charAt(0).
            String style = "Theme." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // getIdentifier returns 0 when the platform package has no such style, and that is the
            // only case that gives false.
            return context.getResources().getIdentifier(style, "style", "android") != 0;
        }
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Class names of the screens that Up may return to, the first being the parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called with the toolbar's colours once they are known.
     */
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
    }

    /**
     * Called once the screen is shown, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Uses the same two conditions that onOptionsItemSelected checks, so the arrow shows
            // exactly when a tap on it will be handled.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
        TypedArray colors = obtainStyledAttributes(new int[] {
                android.support.v7.appcompat.R.attr.colorPrimary, android.support.v7.appcompat.R.attr.colorPrimaryDark});
        // -1 is handed over for an attribute the theme does not resolve.
        onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
        // The array goes back to the pool here and must not be read after this call.
        colors.recycle();
        // A subclass calls super.onCreate first, so this post runs only after the rest of its
        // onCreate, once the looper is free again.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Without this, an ad load still queued could run on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends a screen's own onCreateOptionsMenu after it has inflated its menu. The app has no default
     * menu items, so {@code inflateDefault} adds none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        // The inflater and inflateDefault are not used, and the platform's answer decides whether
        // the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        if (item.getItemId() == android.R.id.home && isParentReachable() && parents.length > 0) {
            Intent up = new Intent().setClassName(this, parents[0]);
            // An existing parent instance is brought forward and the screens above it are cleared,
            // instead of a new parent being stacked on top.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
