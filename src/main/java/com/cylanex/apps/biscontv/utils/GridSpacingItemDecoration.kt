/*
 * Derives each item's insets from its adapter position alone, so no state is kept between calls.
 */
package com.cylanex.apps.biscontv.utils

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Equal spacing between the items of a grid with spanCount columns, and also along its edges
 * when includeEdge is true. Each column takes its share of the gaps, so all cells keep one width.
 */
class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount

        if (includeEdge) {
            // Example, spanCount 3 and spacing 30: columns 0, 1, 2 get left 30, 20, 10 and right
            // 10, 20, 30, so every cell loses 40 and neighbours share a 30 gap.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        } else {
            // With the same numbers: left 0, 10, 20 and right 20, 10, 0, so every cell loses 20
            // and nothing goes to the outer edges.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }
}
