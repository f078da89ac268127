/*
 * Draws a horizontal row of filled dots, with the dot at the focus index in a darker orange.
 * setPointSize and setFocusPoint store a value and request a redraw, and onDraw sizes each dot
 * from the current width and height.
 */
package com.pridelix.schoolbus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class GuidePointView extends View {


    private Paint mPaint;
    private int mPointSize = 0;
    private int mFocus = 0;
    private float mPointRadius;
    public GuidePointView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void setPointSize(int size) {
        mPointSize = size;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    public void setFocusPoint(int pos) {
        mFocus = pos;
        postInvalidate();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor("#f1b68f"));
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPointSize == 0) {
            return;
        }
        // This is integer division, then minus one: width 200 with 5 dots gives 200/10 - 1 = 19.
        mPointRadius = getWidth() / (mPointSize * 2) - 1;
        if (mPointRadius * 2 > getHeight()) {
            mPointRadius = getHeight()/ 2;
            // 点之间的间距，只有一个点时没有间距
            float pointWidth = 0;
            if (mPointSize != 1) {
                // The dots shrink to fit the height, and the leftover width is spread over the
                // gaps. For example, width 200, height 10 and 5 dots give radius 5 and gap (200 -
                // 50)/4 = 37.5, so the centres run from 5 to 195.
                pointWidth = (getWidth() - (mPointSize * (mPointRadius * 2)))/(mPointSize - 1);
            }
            for (int i = 0; i < mPointSize; i++) {
                mPaint.setColor(Color.parseColor("#f1b68f"));
                // A focus index outside 0..mPointSize-1 leaves every dot in the light colour.
                if(mFocus == i){
                    mPaint.setColor(Color.parseColor("#ff6600"));
                }
                canvas.drawCircle((mPointRadius * 2) * i +pointWidth * i + mPointRadius, mPointRadius, mPointRadius, mPaint);
            }
        } else {
            for (int i = 0; i < mPointSize; i++) {
                mPaint.setColor(Color.parseColor("#f1b68f"));
                if(mFocus == i){
                    mPaint.setColor(Color.parseColor("#ff6600"));
                }
                // Centres are one diameter apart, so the dots fill the width as in the clamped case.
                canvas.drawCircle(mPointRadius * 2 * i + mPointRadius, mPointRadius, mPointRadius, mPaint);
            }
        }
    }
}
