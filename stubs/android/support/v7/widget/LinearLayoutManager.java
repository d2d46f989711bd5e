/*
 * Stand-in for the support library's LinearLayoutManager: reads and sets which row of the
 * RecyclerView stand-in is at the top of its scrolled viewport.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /**
     * The first row lying wholly inside the viewport (padding excluded); NO_POSITION when there
     * is none or nothing is laid out yet.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = recyclerView;

        if (!view.isLaidOut()) {
            return RecyclerView.NO_POSITION;
        }

        int viewportTop = view.getScrollY() + view.getPaddingTop();
        int viewportBottom = view.getScrollY() + view.getHeight() - view.getPaddingBottom();

        for (int position = 0; position < view.getRowCount(); position++) {
            View row = view.getRow(position);

            if (!row.isLaidOut()) {
                continue;
            }

            int top = view.getRowTop(position);

            if (top >= viewportTop && top + row.getHeight() <= viewportBottom) {
                return position;
            }
        }

        return RecyclerView.NO_POSITION;
    }

    /**
     * Scrolls so that row is at the top of the viewport (as far as the content allows). While
     * rows wait for layout the scroll waits too, and is made after the next layout pass; a
     * position with no row then is dropped.
     */
    public void scrollToPosition(int position) {
        pendingPosition = position;

        RecyclerView view = recyclerView;

        if (view.isLaidOut() && !view.isLayoutRequested()) {
            applyPendingScroll();
        }
    }

    @Override
    void onLayoutCompleted() {
        if (pendingPosition != RecyclerView.NO_POSITION) {
            applyPendingScroll();
        }
    }

    private void applyPendingScroll() {
        RecyclerView view = recyclerView;
        int position = pendingPosition;

        pendingPosition = RecyclerView.NO_POSITION;

        if (position >= 0 && position < view.getRowCount()) {
            view.scrollTo(view.getScrollX(), view.getRowTop(position) - view.getPaddingTop());
        }
    }
}
