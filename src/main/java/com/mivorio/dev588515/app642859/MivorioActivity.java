/*
 * Template for the app's screens. onCreate calls the subclass's setContentView hook before it
 * reads the support action bar, then hides the bar or turns on the Up arrow as the hooks say. Up
 * starts the intent given in the extras on a cleared stack and finishes this screen. The
 * toolbar-colour hooks default to the theme's colours and an empty callback.
 */
package com.mivorio.dev588515.app642859;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, shows the toolbar (the AppCompat
 * action bar) and goes Up to the "UP_INTENT" extra when the parent is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Defaults to false, which hides the Up arrow and also makes onOptionsItemSelected ignore the
     * home item.
     */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[]{};
    }

    protected boolean isAutomaticBackgroundColorEnabled(Context context) {
        return false;
    }

    protected boolean usingToolbarColorsFromTheme() {
        return true;
    }

    protected void onToolbarColorsReady(int backgroundColor, int titleColor) {
    }

    /**
     * Hands the theme's toolbar background (colorPrimary) and title colour to onToolbarColorsReady.
     */
    protected void onToolbarColorsFromTheme() {
        // Attribute ids in ascending order, as obtainStyledAttributes needs them.
        TypedArray colors = obtainStyledAttributes(new int[]{android.R.attr.textColorPrimaryInverse, R.attr.colorPrimary});
        // Index 1 is colorPrimary, used as background, and index 0 the inverse text colour, used
        // for the title, matching the array order; a missing attribute yields 0.
        onToolbarColorsReady(colors.getColor(1, 0), colors.getColor(0, 0));
        // A TypedArray must be recycled after reading because the framework pools it.
        colors.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set first so the action bar is read after the layout is in place.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            }
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent upIntent = getIntent().getParcelableExtra("UP_INTENT");
            if (upIntent != null) {
                // CLEAR_TOP brings a running instance of the parent to the front and removes the
                // screens above it, instead of stacking a new copy.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
            }
            // This screen finishes even when the extra is missing, so Up always leaves it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
