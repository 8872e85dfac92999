// Stand-in for the support library's LinearLayoutManager, which no registry serves at the version the
// app uses: vertical only. It scrolls the RecyclerView stand-in it is attached to (a framework
// LinearLayout) through the view's scroll offset and reads visibility from the child bounds.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the item to the top of the list, after the next layout. */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    /** The first item whose view lies completely inside the list's visible area, else NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView recycler = recyclerView;
        if (recycler == null || !recycler.isLaidOut()) {
            return RecyclerView.NO_POSITION;
        }
        int top = recycler.getScrollY() + recycler.getPaddingTop();
        int bottom = recycler.getScrollY() + recycler.getHeight() - recycler.getPaddingBottom();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    void onLayoutCompleted() {
        int position = pendingScrollPosition;
        if (position >= 0 && position < recyclerView.getChildCount()) {
            pendingScrollPosition = RecyclerView.NO_POSITION;
            int scrollY = recyclerView.getChildAt(position).getTop() - recyclerView.getPaddingTop();
            recyclerView.scrollTo(recyclerView.getScrollX(), Math.max(0, Math.min(scrollY, recyclerView.getMaxScrollY())));
        }
    }
}
