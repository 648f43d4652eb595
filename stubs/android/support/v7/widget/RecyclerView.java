/*
 * Stand-in for android.support.v7.widget.RecyclerView. The support library is served only as
 * AARs, which Maven puts on no class path. This keeps the members the app calls and shows the
 * adapter's rows in a plain framework ListView. (It holds the ListView rather than being one,
 * because ListView's own getAdapter() returns a different type.)
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * A scrolling list of the rows an {@link Adapter} makes.
 */
public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The rows are measured by the list either way.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * The layout manager scrolls this list and reports its visible rows.
     */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
        // Only the manager's back-reference is set, unlike the support class, which also detaches
        // any previous manager and throws if this one is already attached to another RecyclerView.
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.rows = null;
        }
        this.adapter = adapter;
        if (adapter == null) {
            list.setAdapter(null);
        } else {
            RowAdapter rows = new RowAdapter(adapter);
            adapter.rows = rows;
            list.setAdapter(rows);
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Makes and binds the rows of a list.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        private BaseAdapter rows;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Rebinds the shown rows.
         */
        public final void notifyDataSetChanged() {
            if (rows != null) {
                rows.notifyDataSetChanged();
            }
        }
    }

    /**
     * One row's view.
     */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * Lets the ListView ask the adapter for its rows, reusing each row's holder.
     */
    private static final class RowAdapter extends BaseAdapter {
        private final Adapter adapter;
        private final Map<View, ViewHolder> holders = new HashMap<View, ViewHolder>();

        RowAdapter(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                // The parent passed is the inner ListView and the view type is always 0, whereas
                // the support RecyclerView passes itself and the type from the adapter's
                // getItemViewType.
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
