package com.fenridor.songs.lasthits;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook and styles the
 * action bar from the theme (colorPrimary for the bar, the toolbar_theme style's text colour for
 * what is drawn on it).
 */
public abstract class AndromoActivity extends Activity {

    // -1 while the theme gives no colour
    private int actionBarColor = -1;
    private int menuColor = -1;
    // menuColor may be white, which is -1 too
    private boolean hasMenuColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        actionBarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            menuColor = ThemeUtils.getOnColor(ThemeUtils.resolveStyle(this, toolbarTheme));
            hasMenuColor = true;
        }

        ActionBar actionBar = getActionBar();

        if (isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

            if (actionBarColor != -1) {
                actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
            }
        }
        else {
            actionBar.hide();
        }
    }

    /**
     * The swatch is reported here rather than in onCreate, so that a subclass has made its views
     * by then. The delayed ad load waits for the first layout of the window.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        onToolbarSwatchReady(actionBarColor, menuColor);

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the screen's title, which the action bar shows.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called by a subclass's onCreateOptionsMenu once it has filled the menu. The icons shown on
     * the action bar take the on colour so they read on the bar's colour. This class adds no
     * items of its own, so addDefaultItems changes nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        if (hasMenuColor) {
            for (int n = 0; n < menu.size(); n++) {
                Drawable icon = menu.getItem(n).getIcon();

                if (icon != null) {
                    icon.mutate().setColorFilter(menuColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @SuppressWarnings("deprecation")
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * The object to hand to the next instance across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Runs once, after the window's first layout.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the layout (through setContentView(int)).
     */
    protected abstract void setContentView();

    /**
     * True when the screen colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True when the screen shows the Up arrow to a parent.
     */
    protected abstract boolean isParentReachable();

    /**
     * Called with the action bar colour and the colour for what is drawn on it (-1 for one the
     * theme does not give).
     */
    protected abstract void onToolbarSwatchReady(int actionBarColor, int menuColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * The app's top-level activities, as class names relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    public static class NavigationHelper {

        /**
         * True when the activity is not one of the app's top-level activities, so it has a parent
         * to go up to. The style names the look of the Up arrow and does not change the answer.
         */
        public boolean isParentReachable(Activity activity, String style) {
            String name = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";

            for (String topLevel : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (name.equals(prefix + topLevel)) {
                    return false;
                }
            }

            return true;
        }
    }
}
