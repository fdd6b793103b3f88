/*
 * Shows a row of filter thumbnails, given as drawable resource ids, in a RecyclerView, and marks
 * one as selected by switching between two background resources. Items past the threshold index
 * get a pro badge when proEnabled is set. A click resets the background of the previously selected
 * item if its holder is visible, stores the new position, tells the select listener, highlights
 * the clicked view and then tells the click listener. selectItem does the same for a given
 * position without calling the click listener. Both paths need a select listener and an attached
 * RecyclerView first.
 */
package com.elvalia.beautylib;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import drarerel.makeupcamera.R;

@SuppressLint("InflateParams")
public class FilterAdapter extends RecyclerView.Adapter  implements View.OnClickListener{

   private static final String TAG = FilterAdapter.class.getSimpleName();
    public int[] filters;
    public int threshold = 100;
    boolean proEnabled = false;
    FilterClickListener clickListener;
    RecyclerView recyclerView;
    /**
     * Defaults to 0, so the first thumbnail has the selected background until another one is
     * chosen.
     */
    private int selectedPosition;
    FilterSelectListener selectListener;
    int normalBackgroundRes;
    int selectedBackgroundRes;
    /**
     * The view last highlighted by a click or by selectItem; selectItem uses it to remove that
     * highlight.
     */
    View selectedView;

    public FilterAdapter(int[] filters, FilterClickListener clickListener, int normalBackgroundRes, int selectedBackgroundRes, int threshold, boolean proEnabled) {
        this.filters = filters;
        this.clickListener = clickListener;
        this.normalBackgroundRes = normalBackgroundRes;
        this.selectedBackgroundRes = selectedBackgroundRes;
        this.threshold = threshold;
        this.proEnabled = proEnabled;
    }

    @Override
    public int getItemCount() {
        return filters.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createFilterViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder filterViewHolder, int i) {
        bindFilter((FilterViewHolder) filterViewHolder, i);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setSelectListener(FilterSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void bindFilter(FilterViewHolder viewHolder, int i) {
        boolean isPro;

        // The comparison is strict: with threshold 100, index 100 has no badge and index 101 has
        // one. With proEnabled false, no item has a badge.
        isPro = proEnabled && i > threshold;

        viewHolder.bindImage(filters[i], isPro);

        // Set on every bind, so recycled views match the stored selection.
        if(selectedPosition == i)
            viewHolder.itemView.setBackgroundResource(selectedBackgroundRes);
         else
            viewHolder.itemView.setBackgroundResource(normalBackgroundRes);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public FilterViewHolder createFilterViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent. The root becomes itemView and takes the background resources,
        // and its clicks go to the adapter's onClick.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lyrebird_library_viewitem, null);
        FilterViewHolder holder = new FilterViewHolder(view);

        holder.setClickListener(clickListener);

        view.setOnClickListener(this);


        return holder;
    }

    /**
     * Only stores and announces the position; backgrounds do not change until items are bound
     * again.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        selectListener.onFilterSelected(this.selectedPosition);
    }

    public void selectItem(int position){
        if(selectedView != null){
            selectedView.setBackgroundResource(normalBackgroundRes);
        }

        // If the position is not laid out there is no holder, so only the stored position changes,
        // and its background comes from the next bind.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        selectedView = holder != null ? holder.itemView : null;
        if(selectedView != null)
            selectedView.setBackgroundResource(selectedBackgroundRes);

        setSelectedPosition(position);

    }

    @Override
    public void onClick(View v) {
        // Can be RecyclerView.NO_POSITION (-1) for a view no longer tied to an item; that value is
        // then stored and passed to both listeners.
        int selectedListItem = recyclerView.getChildAdapterPosition(v);

        RecyclerView.ViewHolder holder =  recyclerView.findViewHolderForAdapterPosition(this.selectedPosition);

        if (holder != null) {
            View item = holder.itemView;
            if (item != null) {
                item.setBackgroundResource(normalBackgroundRes);

            }
        }

        // Both branches store the position, notify the select listener, highlight v, remember it
        // and notify the click listener, in that order.
        if(selectedView != null){
                this.selectedPosition = selectedListItem;
                selectListener.onFilterSelected(this.selectedPosition);
                v.setBackgroundResource(selectedBackgroundRes);

                selectedView = v;

                clickListener.onFilterClicked(selectedListItem);
        }else{
            this.selectedPosition = selectedListItem;
            selectListener.onFilterSelected(this.selectedPosition);
            v.setBackgroundResource(selectedBackgroundRes);

            selectedView = v;

            clickListener.onFilterClicked(selectedListItem);
        }
    }

    public interface FilterSelectListener {
        public void onFilterSelected(int position);
    }

    public interface FilterClickListener {
        public void onFilterClicked(int position);
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {

        private static final String TAG = FilterViewHolder.class.getSimpleName();
        public ImageView imageView, proBadge;
        FilterClickListener clickListener;

        public FilterViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.filter_image);
            proBadge = (ImageView) view.findViewById(R.id.pro_imageview);
        }

        public void setClickListener(FilterClickListener listener) {
            clickListener = listener;
        }

        public void bindImage(final int filter, boolean isPro) {
            imageView.setImageResource(filter);

            // Only pro items are given the badge image here.
            if(isPro)
                proBadge.setImageResource(R.drawable.pro);
        }
    }

}
