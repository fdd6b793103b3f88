/*
 * Lists color swatches in a RecyclerView and tracks one selected index. Each item is a ColorCircle
 * filled with the color at its position, and an outer ring marks the selected position. A click
 * clears the ring on the previously selected item if its holder is on screen, stores the new
 * position, tells the select listener, rings the clicked item and then tells the click listener.
 * The adapter must be attached to a RecyclerView and have a select listener before any click or
 * setSelectedPosition call, because both are used without null checks.
 */
package com.elvalia.beautylib;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import drarerel.makeupcamera.R;

@SuppressLint("InflateParams")
public class ColorAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public int[] colors;
    int sizeLimit = 100;
    boolean enableOverlay = false;
    ColorClickListener clickListener;
    RecyclerView recyclerView;
    /**
     * Starts at 0, so the first swatch shows its ring before any click.
     */
    private int selectedPosition;
    ColorSelectListener selectListener;
    View selectedView;

    public ColorAdapter(int[] colors, ColorClickListener clickListener, int sizeLimit, boolean enableOverlay) {
        this.colors = colors;
        this.clickListener = clickListener;

        this.sizeLimit = sizeLimit;
        this.enableOverlay = enableOverlay;
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createColorViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindColor((ColorViewHolder) viewHolder, i);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setSelectListener(ColorSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * The ring state is set on every bind, so a recycled view never keeps the ring from the
     * position it showed before.
     */
    public void bindColor(ColorViewHolder viewHolder, int i) {
        viewHolder.setColor(colors[i]);


        if (selectedPosition == i) {
            viewHolder.colorCircle.showOuterRing = true;
            viewHolder.colorCircle.invalidate();
        } else {
            viewHolder.colorCircle.showOuterRing = false;
            viewHolder.colorCircle.invalidate();
        }
    }

    public ColorViewHolder createColorViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the root's own layout parameters are not applied. onClick
        // needs this root to be a RelativeLayout whose first child is the ColorCircle.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.beauty_viewitem, null);
        ColorViewHolder holder = new ColorViewHolder(view);

        // Clicks are reported by the adapter's onClick, registered below, through the adapter's
        // own clickListener.
        holder.setClickListener(clickListener);

        view.setOnClickListener(this);

        return holder;
    }


    /**
     * Changes no view. The ring moves only when items are bound again, while the select listener
     * is told at once.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        selectListener.onColorSelected(this.selectedPosition);
    }

    @Override
    public void onClick(View v) {
        // A view no longer tied to a position yields RecyclerView.NO_POSITION (-1), which is then
        // stored and passed to both listeners.
        int selectedListItem = recyclerView.getChildAdapterPosition(v);

        // The old selection is looked up by position. If it has scrolled off it has no holder, and
        // its ring is reset when it is bound again.
        RecyclerView.ViewHolder holder =  recyclerView.findViewHolderForAdapterPosition(this.selectedPosition);

        if (holder != null) {
            RelativeLayout item = (RelativeLayout) holder.itemView;
            if (item != null) {

                ColorCircle colorCircle = (ColorCircle) item.getChildAt(0);
                colorCircle.showOuterRing = false;
                item.getChildAt(0).invalidate();
            }
        }

        if (selectedView != null) {
            Log.d("Adapter", "selectedListItem " + selectedListItem);
        }
        Log.d("Adapter", "selectedListItem " + selectedListItem);
        this.selectedPosition = selectedListItem;
        selectListener.onColorSelected(this.selectedPosition);

        ColorCircle colorCircle = (ColorCircle) ((RelativeLayout) v).getChildAt(0);
        colorCircle.showOuterRing = true;
        ((RelativeLayout) v).getChildAt(0).invalidate();

        selectedView = v;

        Log.d("Adapter", "onClick " + selectedListItem);

        clickListener.onColorClicked(selectedListItem);
    }

    public interface ColorSelectListener {
        public void onColorSelected(int position);
    }

    public interface ColorClickListener {

        public void onColorClicked(int position);
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {
        ColorClickListener clickListener;
        public ColorCircle colorCircle;

        public ColorViewHolder(View view) {
            super(view);
            colorCircle = view.findViewById(R.id.color_picker);

            if (colorCircle.fillPaint == null)
                colorCircle.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        public void setClickListener(ColorClickListener listener) {
            clickListener = listener;
        }

        /**
         * Only the fill paint changes; the two ring paints keep their colors.
         */
        public void setColor(final int color) {
            colorCircle.fillPaint.setColor(color);
            colorCircle.invalidate();
        }
    }

}
