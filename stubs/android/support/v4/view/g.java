/*
 * Stand-in for the support library's menu-item helper, under the short name the app's code uses:
 * b shows an indeterminate progress wheel as the item's action view, a removes it.
 */
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

public final class g {

    private g() {
    }

    public static void b(MenuItem item) {
        View current = item.getActionView();

        if (current == null) {
            // A MenuItem hands out no Context, but a layout set by id is inflated with the menu's
            // own (themed) context: borrow it from a small platform layout, then replace that.
            item.setActionView(android.R.layout.simple_list_item_1);
            current = item.getActionView();
        }

        Context context = current.getContext();
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
