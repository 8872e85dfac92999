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

    /**
     * Scrolls as little as needed to show the item completely (aligned to the top if it is taller
     * than the list). Before the list is laid out, the scroll happens after its next layout.
     */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        RecyclerView recycler = recyclerView;
        if (recycler != null) {
            if (recycler.isLaidOut() && !recycler.isLayoutRequested()) {
                onLayoutCompleted();
            } else {
                recycler.requestLayout();
            }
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
        RecyclerView recycler = recyclerView;
        if (recycler == null) {
            return;
        }
        int scrollY = recycler.getScrollY();
        int position = pendingScrollPosition;
        if (position != RecyclerView.NO_POSITION && recycler.getChildCount() > 0) {
            pendingScrollPosition = RecyclerView.NO_POSITION;
            if (position >= 0 && position < recycler.getChildCount()) {
                View child = recycler.getChildAt(position);
                int viewTop = scrollY + recycler.getPaddingTop();
                int viewBottom = scrollY + recycler.getHeight() - recycler.getPaddingBottom();
                if (child.getTop() < viewTop
                        || child.getHeight() > viewBottom - viewTop) {
                    scrollY = child.getTop() - recycler.getPaddingTop();
                } else if (child.getBottom() > viewBottom) {
                    scrollY += child.getBottom() - viewBottom;
                }
            }
        }
        scrollY = Math.max(0, Math.min(scrollY, recycler.getMaxScrollY()));
        if (scrollY != recycler.getScrollY()) {
            recycler.scrollTo(recycler.getScrollX(), scrollY);
        }
    }
}
