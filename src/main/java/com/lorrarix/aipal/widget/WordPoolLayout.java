/*
 * Shows one text chip per word, placed left to right, and starts a new row when the next chip
 * would pass the width. setWords rebuilds the children. onMeasure walks them to sum the rows into
 * a size, and onLayout walks them again to place each chip, breaking rows against the width it was
 * given.
 */
package com.lorrarix.aipal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A pool of words: one chip each, laid out left to right and wrapped onto new rows.
 */
public class WordPoolLayout extends ViewGroup {
    /**
     * Pixels between chips, both across a row and between rows; half of it also pads each chip at
     * top and bottom.
     */
    private static final int GAP = 12;

    public WordPoolLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces all chips; null leaves the pool empty.
     */
    public void setWords(String[] words) {
        removeAllViews();
        if (words == null) {
            return;
        }
        for (String word : words) {
            TextView chip = new TextView(getContext());
            chip.setText(word);
            chip.setTextColor(0xFF212121);
            chip.setBackgroundColor(0xFFE3F2FD);
            chip.setPadding(GAP, GAP / 2, GAP, GAP / 2);
            addView(chip);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED width gives no limit to wrap at, so every chip is measured onto one row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x > 0 check puts a chip wider than the whole row on a row of its own, instead of
            // leaving an empty row before it.
            if (bounded && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + GAP;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + GAP;
            // The width includes the gap after the last chip of the widest row: chips 100 and 80
            // wide give 100 + 12 + 80 + 12 = 204.
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The height is the top of the last row plus that row's tallest chip; with no children,
        // both sizes resolve from 0.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Wraps against the width actually laid out, r - l, even when the width was measured
            // unbounded.
            if (x > 0 && x + child.getMeasuredWidth() > r - l) {
                x = 0;
                y += rowHeight + GAP;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + GAP;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
