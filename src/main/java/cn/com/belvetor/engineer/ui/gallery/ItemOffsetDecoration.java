/*
 * A RecyclerView decoration that pads each item by a fixed number of pixels on all four sides.
 * Neighbours sit twice the offset apart: with 4 px, adjacent items are 8 px apart and 4 px from
 * the list edges.
 */
package cn.com.belvetor.engineer.ui.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same offset on every side of each item.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int offset;

    public ItemOffsetDecoration(Context context, int dimenResId) {
        // The dimension resource is converted to whole pixels once, here.
        offset = context.getResources().getDimensionPixelSize(dimenResId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(offset, offset, offset, offset);
    }
}
