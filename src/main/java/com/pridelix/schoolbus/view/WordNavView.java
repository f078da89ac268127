/*
 * Draws 27 labels, A–Z then #, in equal rows down the view. It maps a touch's y to a row and tells
 * the listener only when the touched row changes. mTouchIndex holds the highlighted row and links
 * touch handling to drawing: each change calls invalidate, and lifting or cancelling the touch
 * clears it.
 */
package com.pridelix.schoolbus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母导航条：竖排 A-Z 和 #，手指所在的字母变化时通知监听者
 */
public class WordNavView extends View {

    private static final String[] WORDS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no row is touched, so onDraw colours every label grey.
     */
    private int mTouchIndex = -1;
    private OnTouchingWordChangedListener mListener;

    public interface OnTouchingWordChangedListener {
        void onTouchingWordChanged(String key);
    }

    public WordNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingWordChangedListener(OnTouchingWordChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each row gets an equal share of the height. For example, 540 px gives 20 px rows, and
        // the text is 0.7 × min(20, width).
        float itemHeight = (float) getHeight() / WORDS.length;
        mPaint.setTextSize(Math.min(itemHeight, getWidth()) * 0.7f);
        for (int i = 0; i < WORDS.length; i++) {
            // 正在触摸的字母用蓝色，其余灰色
            mPaint.setColor(i == mTouchIndex ? Color.parseColor("#1976D2") : Color.parseColor("#616161"));
            // The baseline sits three quarters of the way down its row. With 20 px rows, "A" is
            // drawn at y = 15 and "B" at y = 35.
            canvas.drawText(WORDS[i], getWidth() / 2f, itemHeight * (i + 0.75f), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // y / height × 27, truncated. On a 540 px view, y = 100 gives 5, which is "F".
                int index = (int) (event.getY() / getHeight() * WORDS.length);
                // A finger that moves above the view or below its bottom gives a negative index or
                // 27 or more. The clamp pins it to "A" or "#" instead of going out of bounds.
                index = Math.max(0, Math.min(WORDS.length - 1, index));
                // Moves inside the same row change nothing, so the listener runs once per row
                // entered.
                if (index != mTouchIndex) {
                    mTouchIndex = index;
                    if (mListener != null) {
                        mListener.onTouchingWordChanged(WORDS[index]);
                    }
                    invalidate();
                }
                // Returning true on DOWN is what makes the view receive the MOVE events that
                // follow.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the index here means a new touch on the same letter notifies the
                // listener again.
                mTouchIndex = -1;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
