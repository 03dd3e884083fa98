/*
 * Gives every grid cell the same inset on all four sides, so two neighbouring cells together sit
 * one full spacing apart.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Spaces the cells of a grid evenly: half the spacing on each side of every cell. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration
{
    private final int halfSpacing;

    public GridSpacingDecoration(final Context context, final float spacingDp)
    {
        // The dp value is converted to pixels, then halved and rounded. For example, 8 dp at
        // density 2 gives 16 px, so each side gets 8 px.
        halfSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, context.getResources().getDisplayMetrics()) / 2);
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
    {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
