/*
 * Draws a solid bar in a given colour under list rows and reserves room for it. The theme's
 * listDivider drawable is used only for its intrinsic height, which sets the bar's thickness.
 * getItemOffsets adds that height as bottom space under a row, and onDrawOver paints a rectangle
 * of the same height into that space after the rows are drawn. includeLast decides whether the
 * final row also gets a bar.
 */
package com.belsatec.imusic.mp3.player.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;
    private Paint paint;
    private boolean includeLast = true;

    public DividerItemDecoration(Context context, boolean includeLast, int color) {
        // Only index 0 is read, the single entry in ATTRS, and the TypedArray is recycled at once
        // because only the drawable's height is needed later.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        paint = new Paint();
        paint.setColor(color);

        this.includeLast = includeLast;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawDividers(c, parent);
    }

    public void drawDividers(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Dropping one from the count skips the last attached child view, so the bottom-most row
        // on screen gets no bar.
        if (!includeLast)
            childCount--;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bar starts below the child's bottom margin, inside the space that getItemOffsets
            // reserved.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean shouldAdd = includeLast;
        if (!shouldAdd) {
            int pos = parent.getChildAdapterPosition(view);
            // getChildAdapterPosition gives -1 for a view with no adapter position, so such a view
            // gets no space. With 5 items, positions 0 to 3 get the space and position 4 does not.
            if (pos > -1 && pos < state.getItemCount() - 1) // Every item but the last one
                shouldAdd = true;
        }

        if (shouldAdd)
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }
}
