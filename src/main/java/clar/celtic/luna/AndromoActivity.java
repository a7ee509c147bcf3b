/*
 * Shared screen behaviour for the app's activities, driven by the abstract hooks each subclass
 * answers. The lifecycle calls them in a fixed order: onCreate needs the subclass's content before
 * it can find the toolbar, onPostCreate reads the finished toolbar's colours, and onResume and
 * onPause arm and cancel the one-shot ad callback on the main thread. The up button goes through
 * onOptionsItemSelected, which either finishes a detail screen or resolves a parent class by name
 * with ParentReachability and brings that screen forward. Icon tinting in the menu helper reuses
 * the same title-colour lookup as onPostCreate.
 */
package clar.celtic.luna;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens. onCreate lets the subclass set its content, makes the layout's
 * Toolbar (R.id.toolbar) the action bar and shows the up arrow when a parent screen exists. Once
 * the subclass's onCreate has run, onToolbarSwatchReady hands it the toolbar's colours, and a
 * while after the screen first resumes onDelayedAdLoad lets it load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after the first resume onDelayedAdLoad runs, so ads never hold up the screen. */
    static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the main looper, so onDelayedAdLoad runs on the UI thread even though it is posted
     * with a delay.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only when the callback actually runs. A pause before then cancels it, and the next
     * resume posts it again with the full delay, so ads wait for one uninterrupted second of being
     * resumed.
     */
    private boolean adLoadDone;
    /**
     * One Runnable instance kept for the screen's life, because removeCallbacks in onPause cancels
     * by that identity.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            adLoadDone = true;
            onDelayedAdLoad();
        }
    };

    /** Sets this screen's content view; called first thing in onCreate. */
    protected abstract void setContentView();

    /** The screen's type and title as analytics would name them (no analytics is sent here). */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when a parent screen exists to go up to; the toolbar then shows the up arrow. */
    protected abstract boolean isParentReachable();

    /** Class names of the possible parent screens, tried in order. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes up by finishing, back to the list that opened it. */
    protected abstract boolean isDetailActivity();

    /** True when the subclass colours the window itself; otherwise the status bar takes colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * When false, onCreate does no toolbar setup and onPostCreate reports -1 for both colours.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the subclass's onCreate has run, with the toolbar's background colour and its
     * title colour; -1 stands for a colour that is not known (no toolbar, or no plain colour).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which finds nothing until the subclass has set its
        // layout.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is tolerated; the action bar and up-arrow steps are
            // then skipped.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // setStatusBarColor exists only from Lollipop (API 21), hence the version check. A
        // resolved colour of 0 is not applied.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusColor = ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark);
            if (statusColor != 0) getWindow().setStatusBarColor(statusColor);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 marks an unknown colour, as onToolbarSwatchReady expects. A background that is not a
        // plain ColorDrawable, such as a gradient or an image, leaves swatchColor at -1, while the
        // title colour may still be found.
        int swatchColor = -1;
        int textColor = -1;
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) swatchColor = ((ColorDrawable) background).getColor();
            textColor = getTitleColor(toolbar);
        }
        onToolbarSwatchReady(swatchColor, textColor);
    }

    /** The colour of the toolbar's title view, or -1 while it shows no title. */
    private static int getTitleColor(Toolbar toolbar) {
        CharSequence title = toolbar.getTitle();
        // With no title there is nothing to match a child view against.
        if (title == null) return -1;
        // The title view is found by its content: the first TextView child whose text equals the
        // title. A custom child with the same text that comes earlier would be the one read.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && title.toString().equals(String.valueOf(((TextView) child).getText()))) {
                return ((TextView) child).getCurrentTextColor();
            }
        }
        return -1;
    }

    protected void setToolbarTitle(int titleRes) {
        // Sets both titles so they agree; without an action bar only the activity title changes.
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(titleRes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-posted on every resume until it has run once.
        if (!adLoadDone) handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        // Cancelled before super.onPause, so the ad load never fires while the screen is paused.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Runs once per screen, AD_LOAD_DELAY_MS after it first resumes; subclasses load ads here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends the subclass's onCreateOptionsMenu. With tintIcons, every item's icon takes the
     * toolbar title's colour, for icons drawn black on a dark toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // Without tintIcons, or when no toolbar or title view is found, color stays -1 and the
        // icons keep their own colours.
        Toolbar toolbar = tintIcons ? (Toolbar) findViewById(R.id.toolbar) : null;
        int color = toolbar != null ? getTitleColor(toolbar) : -1;
        if (color != -1) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                // mutate() gives this icon its own drawable state, so the filter does not reach
                // other uses of the same icon resource. SRC_IN keeps the icon's shape and replaces
                // its colours.
                if (icon != null) icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) button is handled, and only when a parent exists; everything else
        // goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen finishes instead of starting its parent, so the screen beneath it in
            // the back stack is shown again.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            Class<?> parent = ParentReachability.findParent(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task: screens above it
                // are closed and it receives the intent through onNewIntent instead of being
                // recreated. When no parent is in the task, a new instance starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Finishing this screen too keeps it from staying behind a newly started parent.
                finish();
                return true;
            }
        }
        // Also reached when no listed parent class loads, so up then does whatever the default
        // handling does.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen can go up: true when one of the class names its
     * getParentClassNamesArray() lists is a class of this app.
     */
    public static class ParentReachability {

        /**
         * style is the caller's theme family (e.g. "material"); parents do not depend on it
         * here. A context that is not an AndromoActivity has no parents.
         */
        public boolean isReachable(Context context, String style) {
            if (!(context instanceof AndromoActivity)) return false;
            return findParent(((AndromoActivity) context).getParentClassNamesArray()) != null;
        }

        static Class<?> findParent(String[] classNames) {
            if (classNames == null) return null;
            // Names are tried in array order and the first one that loads wins. For example,
            // {null, "", "p.Missing", "p.Home"} with only p.Home present skips the first two,
            // fails on p.Missing and returns p.Home.
            for (String name : classNames) {
                if (name == null || name.length() == 0) continue;
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next name.
                }
            }
            return null;
        }
    }
}
