/*
 * Places children left to right in wrapping rows, centring each row horizontally and each child
 * vertically within its row. onMeasure adds up row heights and keeps the widest row unless a side
 * is EXACTLY. onLayout scans ahead to find where a row ends and how wide it is, then rewinds the
 * loop index to place that row. Margins are read through MarginLayoutParams, which the
 * generateLayoutParams overrides supply.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DFlowLayout extends ViewGroup {

    public DFlowLayout(Context context) {
        this(context, null);
    }
    public DFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public DFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // With both sizes exact, the children are measured but not summed.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(widthSize, heightSize);
        }else{
            int paddingLeftRight = getPaddingLeft() + getPaddingRight();
            int validWidth = widthSize - paddingLeftRight;
            int actualWidth = 0; int actualHeight = 0;

            int lineWidth = 0;
            int lineHeight = 0;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    measureChild(child,widthMeasureSpec,heightMeasureSpec);
                    MarginLayoutParams lp = (MarginLayoutParams)
                            child.getLayoutParams();
                    int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                    int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

                    // A child that would pass the usable width starts a new row, and the finished
                    // row is folded into the totals. For example, usable width 300 with children
                    // 200 and 150 wide gives two rows and a widest row of 200.
                    if((lineWidth + w) > validWidth){
                        actualWidth = Math.max(actualWidth, lineWidth);
                        actualHeight += lineHeight;
                        lineWidth = w;
                        lineHeight = h;
                    } else {
                        lineHeight = Math.max(lineHeight,h);
                        lineWidth += w;
                    }
                }
                // The last row is added only here, at the last index, even when that child is
                // GONE.
                if(i == (count - 1)) {
                    actualWidth = Math.max(actualWidth, lineWidth);
                    actualHeight += lineHeight;
                }
            }

            if (widthMode == MeasureSpec.EXACTLY) actualWidth = widthSize;
            else actualWidth += paddingLeftRight;
            if (heightMode == MeasureSpec.EXACTLY) actualHeight = heightSize;
            else actualHeight += getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(actualWidth, actualHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int valid = width - getPaddingLeft() - getPaddingRight();

        // 每一行(hang)的左边界
        int x = 0;
        // 每一行(hang)的上边界
        int y = getPaddingTop();

        // true: 正在计算这一行能放下哪些子View; false: 正在布局这一行
        boolean newLine = true;
        int lineStart = 0;
        int lineEnd = -1;
        int lineWidth = 0;
        // 每一行的高度
        int lineHeight = 0;
        int count = getChildCount();
        // Trailing GONE children are left out, so the last shown child closes the last line.
        while (count > 0 && getChildAt(count - 1).getVisibility() == GONE) count--;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // 计算上下左右边界
            int w = lp.leftMargin+childWidth+lp.rightMargin;
            int h = lp.topMargin+childHeight+lp.bottomMargin;

            // Placement phase: children before lineEnd go left to right from x, each centred
            // vertically by half the row's spare height.
            if (!newLine) {
                if (i < lineEnd) {
                    int viewLeft = x + lp.leftMargin;
                    int viewTop = y + (lineHeight - h) / 2 + lp.topMargin;
                    child.layout(viewLeft, viewTop, viewLeft + childWidth, viewTop + childHeight);
                    x += w;
                } else {
                    /* 换行, 当前子View作为新一行的第一个重新计算*/
                    newLine = true;
                    // At lineEnd the row is finished: y moves down by its height, and i-- makes
                    // the loop revisit this child as the first of the next row.
                    y += lineHeight;
                    lineStart = i;
                    lineHeight = 0;
                    i--;
                }
            } else {
                /* 判断是否需要换行*/
                lineEnd = -1;
                // The i > lineStart test keeps at least one child on every row, so a child wider
                // than the usable width sits alone on its own row.
                if ((lineWidth + w) > valid && i > lineStart) {
                    lineEnd = i;
                } else {
                    lineWidth += w;
                    lineHeight = Math.max(lineHeight, h);
                    // The last child closes the row with lineEnd = count, so the placement pass
                    // runs to the end of the loop.
                    if (i == count - 1) lineEnd = count;
                }
                if (lineEnd > -1) {
                    /* 这一行居中, 从行首开始布局*/
                    x = (width - lineWidth) / 2;
                    // For example, width 320 with padding 10 on each side gives valid 300.
                    // Children 120, 120 and 120 wide end the first scan at lineEnd 2 with
                    // lineWidth 240, so x starts at 40. The third child then scans alone to a
                    // lineWidth of 120, so x is 100.
                    lineWidth = 0;
                    newLine = false;
                    // The loop's i++ then restarts at the row's first child for placement.
                    i = lineStart - 1;
                }
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(
            ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Used when children are inflated from XML, so their layout margin attributes reach the
        // MarginLayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }
}
