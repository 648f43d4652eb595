/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager. The support library is served only
 * as AARs, which Maven puts on no class path. This keeps the members the app calls, over the
 * RecyclerView stand-in it is set on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * Scrolls a vertical RecyclerView and reports its visible rows.
 */
public class LinearLayoutManager {

    /**
     * Set by RecyclerView.setLayoutManager.
     */
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /**
     * The adapter position of the first row shown whole, or NO_POSITION when there is none.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ListView list = recyclerView.list;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Rows are measured against the list's full height here, not against the area inside
            // its padding as in the support class.
            if (child.getTop() >= 0 && child.getBottom() <= list.getHeight()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Brings the row at this adapter position to the top of the list.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.list.setSelection(position);
        }
    }
}
