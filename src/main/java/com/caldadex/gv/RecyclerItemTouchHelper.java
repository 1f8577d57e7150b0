/*
 * Swipe and drag callback for RecyclerView rows backed by DataListAdapter.MyViewHolder. Each row's
 * viewForeground layout is selected, drawn and cleared through ItemTouchHelper's default UI
 * helper, and the helper translates it during a swipe. Whatever sits behind that layout stays in
 * place and shows through as the row slides. A completed swipe is handed to a
 * RecyclerItemTouchHelperListener together with the row's adapter position.
 */
package com.caldadex.gv;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.RelativeLayout;

class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    private final RecyclerItemTouchHelperListener listener;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null) {
            // The holder is null when a selection ends, so only a real selection is forwarded.
            final RelativeLayout viewForeground = ((DataListAdapter.MyViewHolder) viewHolder).viewForeground;
            ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(viewForeground);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Every holder is cast to DataListAdapter.MyViewHolder, so a RecyclerView using any other
        // holder type throws ClassCastException here.
        final RelativeLayout viewForeground = ((DataListAdapter.MyViewHolder) viewHolder).viewForeground;
        ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, viewForeground, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final RelativeLayout viewForeground = ((DataListAdapter.MyViewHolder) viewHolder).viewForeground;
        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(viewForeground);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final DataListAdapter.MyViewHolder holder = ((DataListAdapter.MyViewHolder) viewHolder);
        final RelativeLayout viewForeground = holder.viewForeground;

        // Swipe hints change only while imgBorrar is GONE. A rightward swipe (dX above 0) shows
        // the approve icon and text, and a leftward swipe shows the deny pair. While imgBorrar is
        // visible, these labels are left as they are.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && holder.imgBorrar.getVisibility() == View.GONE) {
            if (dX > 0) {
                holder.imgDenegar.setVisibility(View.GONE);
                holder.tvDenegar.setVisibility(View.GONE);
                holder.imgAprobar.setVisibility(View.VISIBLE);
                holder.tvAprobar.setVisibility(View.VISIBLE);
            } else {
                holder.imgDenegar.setVisibility(View.VISIBLE);
                holder.tvDenegar.setVisibility(View.VISIBLE);
                holder.imgAprobar.setVisibility(View.GONE);
                holder.tvAprobar.setVisibility(View.GONE);
            }
        }
        ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, viewForeground, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can be RecyclerView.NO_POSITION if the row is no longer bound when
        // the swipe completes.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return true;
    }

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
