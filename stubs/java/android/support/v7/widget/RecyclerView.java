/*
 * Stand-in for the support library's RecyclerView, which no registry serves: a plain list that
 * creates and binds one holder per adapter item and lays them out in the layout manager's
 * orientation.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        setOrientation(layoutManager.orientation);
    }

    public void setItemAnimator(DefaultItemAnimator animator) {
    }

    /** Replaces the shown items with one bound holder per item of the adapter (none for null). */
    public void setAdapter(Adapter adapter) {
        removeAllViews();
        holders.clear();
        if (adapter == null) {
            return;
        }
        adapter.onAttachedToRecyclerView(this);
        // This binds every item up front, unlike the support library, which binds only visible
        // items and recycles them.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The view type is always 0 here; the support library asks the adapter's
            // getItemViewType.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    /** The adapter position of a child view, or -1. */
    public int getChildAdapterPosition(View child) {
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).itemView == child) {
                return i;
            }
        }
        return -1;
    }

    /** The holder at an adapter position, or null. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    public abstract static class Adapter {
        public abstract int getItemCount();

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        /** Called when the adapter is attached to a list. */
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
