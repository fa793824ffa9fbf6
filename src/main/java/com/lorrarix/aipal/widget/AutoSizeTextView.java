/*
 * Shrinks the text size of a TextView until its text fits within mMaxRow lines of the content
 * width. Each draw first calls refitText, which measures the whole string as one line with a
 * private copy of the paint and lowers the pixel size until that width is no more than content
 * width times mMaxRow. After the parent draws, refitLine keeps lowering the size while the
 * laid-out line count exceeds mMaxRow. mTextSize is the shared running size; once it is nonzero,
 * the code here only ever lowers it.
 */
package com.lorrarix.aipal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoSizeTextView extends TextView {

    private static final String TAG = "AutoSizeTextView";
    /**
     * Line limit used both as the width multiplier in refitText and as the max-lines setting; it
     * defaults to 2.
     */
    int mMaxRow = 2;
    /**
     * Created on the first refit as a copy of the view's paint, so trial sizes are measured
     * without touching the paint that draws the text.
     */
    Paint mTextPaint;
    float mTextSize = 0.0f;
    float mLastSize = 0;
    private final Paint mPaint = new Paint();

    public AutoSizeTextView(Context context) {
        super(context);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxRow(int row) {
        mMaxRow = row;
    }

    private void refitText(String text, int textWidth) {
        if (text == null || textWidth <= 0)
            return;
        if (mTextPaint == null) {
            mTextPaint = new Paint();
            mTextPaint.set(getPaint());
        }

        // The limit is the content width, not the textWidth argument: for example, a width of 320
        // with padding of 10 on each side gives 300, so two rows allow 600 px.
        int targetWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        // This equals bounds.right, the horizontal extent of the ink measured from the drawing
        // origin.
        int w = bounds.left + bounds.width();
        if (mTextSize == 0) {
            mTextSize = getTextSize();
        }
        // 调整字体大小
        while (w > targetWidth * mMaxRow) {
            // Steps down one pixel at a time: text 700 px wide at size 40 shrinks to 39, 38 and so
            // on until it measures 600 or less.
            mTextSize--;
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.getTextBounds(text, 0, text.length(), bounds);
            w = bounds.left + bounds.width();
        }
        // The size is applied in pixels, so the value measured on the private paint is the one
        // drawn.
        setMaxLines(mMaxRow);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        String text = getText().toString();
        int w = getWidth();
        refitText(text, w);
        super.onDraw(canvas);
        refitLine();
    }

    private void refitLine() {
        // Works from the layout the parent just drew, catching wrapping the single-line width
        // estimate did not predict, and lowers the size again one pixel at a time.
        while (getLineCount() > mMaxRow) {
            mTextSize--;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }

    @Override
    public void setTextSize(float size) {
        // Treats the argument as pixels and accepts it only if it is smaller than the current size
        // or no size is stored yet. For example, with mTextSize 30, a call with 40 is ignored and
        // a call with 20 is applied.
        if (size < mTextSize || mTextSize == 0) {
            mTextSize = size;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }
}
