// Stand-in for the support library's RecyclerView, which no registry serves at the version the app
// uses: a vertical framework LinearLayout that creates and binds one view per adapter item (no
// recycling) and re-binds them on notifyDataSetChanged. The item views are its direct children, in
// adapter order. Scrolling (by the LayoutManager) moves the view's scroll offset.
package android.support.v7.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerViews.remove(this);
        }
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerViews.add(this);
            bindAll();
        }
    }

    @SuppressWarnings("rawtypes")
    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
            requestLayout();
        }
    }

    /** Every item has its own view here: there is nothing to optimise. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Creates (or re-binds, when the view type is unchanged) one child per adapter item. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void bindAll() {
        Adapter a = adapter;
        if (a == null) {
            return;
        }
        int count = a.getItemCount();
        for (int i = 0; i < count; i++) {
            int viewType = a.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.viewType != viewType) {
                if (holder != null) {
                    holder.position = NO_POSITION;
                    removeViewAt(i);
                }
                holder = a.onCreateViewHolder(this, viewType);
                holder.viewType = viewType;
                if (i < holders.size()) {
                    holders.set(i, holder);
                } else {
                    holders.add(holder);
                }
                addView(holder.itemView, i);
            }
            holder.position = i;
            a.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            int last = holders.size() - 1;
            holders.remove(last).position = NO_POSITION;
            removeViewAt(last);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Items keep their full height even when they do not fit; the rest is reached by scrolling.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getMeasuredWidth(), resolveSize(getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager != null) {
            layoutManager.onLayoutCompleted();
        }
    }

    /** The largest vertical scroll offset that still keeps the viewport within the items. */
    int getMaxScrollY() {
        int count = getChildCount();
        if (count == 0) {
            return 0;
        }
        int contentBottom = getChildAt(count - 1).getBottom() + getPaddingBottom();
        return Math.max(0, contentBottom - getHeight());
    }

    /** The adapter calls this on notifyDataSetChanged. */
    void onDataSetChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindAll();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bindAll();
                }
            });
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        final List<RecyclerView> recyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView recyclerView : new ArrayList<>(recyclerViews)) {
                recyclerView.onDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The adapter position this holder was last bound to, or NO_POSITION. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        /** Called after the recycler has laid out its children. */
        void onLayoutCompleted() {
        }
    }
}
