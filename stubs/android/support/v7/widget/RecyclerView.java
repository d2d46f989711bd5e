/*
 * Stand-in for the support library's RecyclerView: a ScrollView over one vertical LinearLayout
 * that holds one row view per adapter item. Rows are made through the adapter's
 * onCreateViewHolder and filled through onBindViewHolder; notifyDataSetChanged re-binds the rows
 * kept, makes the missing ones and drops the surplus. Nothing is recycled while scrolling.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout container;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A size hint for the real widget; every row is laid out here, so it changes nothing.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter<?> newAdapter) {
        adapter = newAdapter;
        newAdapter.recyclerView = this;
        rebuildRows();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    void rebuildRows() {
        Adapter<ViewHolder> rowAdapter = (Adapter<ViewHolder>) adapter;
        int count = rowAdapter.getItemCount();

        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            container.removeViewAt(container.getChildCount() - 1);
        }

        for (int position = 0; position < count; position++) {
            ViewHolder holder;

            if (position < holders.size()) {
                holder = holders.get(position);
            } else {
                holder = rowAdapter.onCreateViewHolder(container, 0);
                holders.add(holder);
                container.addView(holder.itemView);
            }

            rowAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutManager.onLayoutCompleted();
    }

    int getRowCount() {
        return container.getChildCount();
    }

    /**
     * The row of that adapter position.
     */
    View getRow(int position) {
        return container.getChildAt(position);
    }

    /**
     * The top of that row in the scrolled content's coordinates, as getScrollY counts them.
     */
    int getRowTop(int position) {
        return container.getTop() + container.getChildAt(position).getTop();
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuildRows();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        /**
         * Called after each layout pass of the view it is set on.
         */
        void onLayoutCompleted() {
        }
    }
}
