/*
 * Serves as the callback of an ItemTouchHelper, built with its drag and swipe direction flags.
 * Each completed swipe is forwarded to the listener with the row's adapter position, and the
 * listener decides what happens to the row.
 */
package com.lannodor.identify.utilitary.helper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes each swiped row, with its adapter position, to the listener. Rows are not dragged.
 */
public class RecycleItemTouchHelperInspeccion extends ItemTouchHelper.SimpleCallback {

    private final RecycleItemTouchHelperListenerInspeccion listener;

    public RecycleItemTouchHelperInspeccion(int dragDirs, int swipeDirs, RecycleItemTouchHelperListenerInspeccion listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning false means a drag never reorders rows.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition is -1 (NO_POSITION) when the adapter changed before layout, so the
        // listener should check it.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }
}
