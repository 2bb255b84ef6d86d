package com.pelberix.soundeffects;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, makes the
 * layout's toolbar the action bar, reports the toolbar colour to onToolbarSwatchReady, and
 * navigates up to the first class named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether an activity's up navigation has somewhere to go.
     */
    public static class ActivityHelper {

        /**
         * True when the activity names a parent class that is an activity of this app other than
         * itself. The theme names the up-arrow style the caller uses; every style has the arrow.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity) || theme == null) {
                return false;
            }
            final String parent = ((AndromoActivity) activity).getParentClassName();
            if (parent == null || parent.equals(activity.getClass().getName())) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null && this.isToolbarEnabled()) {
            this.setSupportActionBar(toolbar);
            final ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null && this.isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Once the screen has built its views, the toolbar's background colour is handed to
     * onToolbarSwatchReady; the text colour is left to the theme (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        int background = -1;
        if (toolbar != null) {
            final Drawable drawable = toolbar.getBackground();
            if (drawable instanceof ColorDrawable) {
                background = ((ColorDrawable) drawable).getColor();
            }
        }
        this.onToolbarSwatchReady(background, -1);
    }

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens above this one; the first is where up navigation goes. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar's colours once the views exist; -1 stands for a colour that is not
     * known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called when the ad service is ready to fill the screen's ad slot. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringRes) {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
        else {
            this.setTitle(stringRes);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items. The base adds no items
     * of its own, so addBaseItems (false on every screen) changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && this.isParentReachable()) {
            final Intent intent = new Intent();
            intent.setClassName(this, this.getParentClassName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getParentClassName() {
        final String[] parents = this.getParentClassNamesArray();
        return parents != null && parents.length > 0 ? parents[0] : null;
    }
}
