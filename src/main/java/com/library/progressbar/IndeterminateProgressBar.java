package com.library.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of blocks in which one highlighted block moves from left to right again and again. Sizes
 * are in dp. Nothing moves until a mode is set.
 */
public class IndeterminateProgressBar extends View {
    /**
     * Time each block stays highlighted, in milliseconds.
     */
    private static final int FRAME_DELAY = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float density;
    private int blockWidth = 8;
    private int blockHeight = 8;
    private int blockCount = 8;
    private int spacing = 0;
    private int cornerRadius = 0;
    private int backgroundColor = 0;
    private int activeColor = 0xFF888888;
    private int inactiveColor = 0;
    private ProgressMode mode;
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public IndeterminateProgressBar(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
    }

    public IndeterminateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Size of one block, in dp.
     */
    public void setDimensions(int width, int height) {
        blockWidth = width;
        blockHeight = height;
        requestLayout();
    }

    /**
     * @param count           number of blocks in the row
     * @param spacing         gap between blocks, in dp
     * @param cornerRadius    corner radius of each block, in dp
     * @param backgroundColor colour behind the row
     * @param colors          the highlighted block's colour, then the other blocks' colour
     */
    public void setAppearance(int count, int spacing, int cornerRadius, int backgroundColor,
                              int[] colors) {
        this.blockCount = count;
        this.spacing = spacing;
        this.cornerRadius = cornerRadius;
        this.backgroundColor = backgroundColor;
        this.activeColor = colors[0];
        this.inactiveColor = colors[1];
        requestLayout();
        invalidate();
    }

    public void setMode(ProgressMode mode) {
        this.mode = mode;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) ((blockCount * blockWidth + (blockCount - 1) * spacing) * density)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) (blockHeight * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        float w = blockWidth * density;
        float h = blockHeight * density;
        float gap = spacing * density;
        float radius = cornerRadius * density;
        // The row is centred in whatever room the layout gave the view.
        float left = (getWidth() - (blockCount * w + (blockCount - 1) * gap)) / 2;
        float top = (getHeight() - h) / 2;
        // The highlighted block follows the clock, so extra redraws do not speed it up.
        int activeIndex = mode == null ? -1
                : (int) ((SystemClock.uptimeMillis() / FRAME_DELAY) % blockCount);
        for (int i = 0; i < blockCount; i++) {
            paint.setColor(i == activeIndex ? activeColor : inactiveColor);
            rect.set(left + i * (w + gap), top, left + i * (w + gap) + w, top + h);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        if (mode == ProgressMode.INDETERMINATE) {
            // Drawing schedules the next frame, so the animation stops by itself when the view
            // is no longer drawn.
            removeCallbacks(nextFrame);
            postDelayed(nextFrame, FRAME_DELAY);
        }
    }
}
