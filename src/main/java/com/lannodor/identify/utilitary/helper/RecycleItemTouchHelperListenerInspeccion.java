/*
 * Receives each swiped row, its swipe direction and its adapter position.
 */
package com.lannodor.identify.utilitary.helper;

import androidx.recyclerview.widget.RecyclerView;

public interface RecycleItemTouchHelperListenerInspeccion {
    void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
}
