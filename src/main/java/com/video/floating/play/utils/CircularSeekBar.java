/*
 * Draws a circular seek bar and turns touches into a progress value between 0 and max.
 * onSizeChanged fixes the centre, the ring radius and its bounding rectangle, and onDraw and
 * onTouchEvent both depend on them. Every progress change goes through updateProgress, which
 * clamps the value, redraws and notifies the listener. A touch on the ring sets tracking, which
 * changes the halo alpha and lets later moves through progressAt until the finger lifts or the
 * gesture is cancelled.
 */
package com.video.floating.play.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: a ring whose arc shows progress clockwise from the top, with a pointer at the
 * end of the arc. Dragging the pointer, or touching anywhere on the ring, sets the progress.
 * Dragging across the top stops at 0 or max instead of jumping to the other end.
 */
public class CircularSeekBar extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    /**
     * Stroke, pointer and halo sizes are fixed in the constructor as density-scaled pixels, so
     * they look the same on every screen density.
     */
    private final float strokeWidth;
    private final float pointerRadius;
    private final float haloRadius;
    private final int defaultSize;
    /**
     * Halo alphas. onDraw picks one of the two depending on tracking.
     */
    private int pointerAlpha = 135;
    private int pointerAlphaOnTouch = 255;
    private int max = 100;
    /**
     * Stays within 0..max: updateProgress clamps it and setMax cuts it down.
     */
    private int progress = 0;
    /**
     * True from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL. While false, moves are
     * ignored.
     */
    private boolean tracking = false;
    /**
     * Set only in onSizeChanged. They stay 0 until the first layout.
     */
    private float centerX;
    private float centerY;
    private float radius;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels. At density 2 the stroke is 10 px and the default side is 400 px.
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = 5 * density;
        pointerRadius = 8 * density;
        haloRadius = 14 * density;
        defaultSize = (int) (200 * density);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(0xff999999);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xff3f51b5);
        pointerPaint.setColor(0xff3f51b5);
        haloPaint.setColor(0xff3f51b5);
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setCircleProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    public void setPointerHaloColor(int color) {
        haloPaint.setColor(color);
        invalidate();
    }

    /**
     * Alpha (0..255) of the halo around the pointer while it is not touched. Other values are
     * ignored.
     */
    public void setPointerAlpha(int alpha) {
        if (alpha >= 0 && alpha <= 255) {
            pointerAlpha = alpha;
            invalidate();
        }
    }

    /**
     * Alpha (0..255) of the halo while the pointer is dragged. Other values are ignored.
     */
    public void setPointerAlphaOnTouch(int alpha) {
        if (alpha >= 0 && alpha <= 255) {
            pointerAlphaOnTouch = alpha;
            invalidate();
        }
    }

    /**
     * Values below 1 are ignored. The progress is cut down to the new max.
     */
    public void setMax(int max) {
        if (max < 1) {
            return;
        }
        this.max = max;
        // The progress is lowered directly here, so the listener is not told about this cut.
        if (progress > max) {
            progress = max;
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Clamped to 0..max. A change is reported to the listener with fromUser false.
     */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private void updateProgress(int value, boolean fromUser) {
        // Clamps first, then returns early on an unchanged value, so the listener hears only real
        // changes. With max 100, a value of 130 becomes 100 and is dropped if progress is already
        // 100.
        int clamped = Math.max(0, Math.min(max, value));
        if (clamped == progress) {
            return;
        }
        progress = clamped;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the default size unless the parent's spec limits it. Taking the
        // smaller side keeps the view square, so the ring is a circle.
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        centerX = getPaddingLeft() + contentWidth / 2f;
        centerY = getPaddingTop() + contentHeight / 2f;
        // The radius is inset by the halo radius so the pointer's halo fits inside the view at any
        // angle. A 200 px content square gives 100 − 14 = 86 px at density 1. The value never
        // drops below 0 in a tiny view.
        radius = Math.max(0, Math.min(contentWidth, contentHeight) / 2f - haloRadius);
        ringRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Turns progress into degrees: 25 of 100 is a 90° sweep. Starting the arc at −90 puts 0 at
        // the top.
        float sweep = 360f * progress / max;
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        canvas.drawArc(ringRect, -90, sweep, false, progressPaint);
        // The pointer sits at the arc's end. At a sweep of 90 the angle is 0 rad, which places it
        // at (centerX + radius, centerY).
        double angle = Math.toRadians(sweep - 90);
        float pointerX = centerX + (float) (radius * Math.cos(angle));
        float pointerY = centerY + (float) (radius * Math.sin(angle));
        haloPaint.setAlpha(tracking ? pointerAlphaOnTouch : pointerAlpha);
        canvas.drawCircle(pointerX, pointerY, haloRadius, haloPaint);
        canvas.drawCircle(pointerX, pointerY, pointerRadius, pointerPaint);
    }

    /**
     * A touch starts tracking only on the ring (within the halo's reach of it).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                double distance = Math.hypot(dx, dy);
                // Only touches close to the ring are taken. At density 1 a touch up to 19 px
                // inside or outside the ring counts, and anything else goes to the views behind.
                if (Math.abs(distance - radius) > haloRadius + strokeWidth) {
                    return false;
                }
                tracking = true;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture while the pointer is
                    // being dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateProgress(progressAt(dx, dy), true);
                // updateProgress does not redraw when the value is unchanged, but the halo's alpha
                // has changed with tracking, so an explicit redraw is needed.
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    updateProgress(progressAt(dx, dy), true);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    // Redraws so the halo returns to its untouched alpha.
                    invalidate();
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    return true;
                }
                return false;
            default:
                return tracking;
        }
    }

    /**
     * The progress at a touch point, measured clockwise from the top. A jump across the top
     * between the first and the last quarter stays at the end the drag came from.
     */
    private int progressAt(float dx, float dy) {
        // Turns the touch angle into degrees clockwise from the top. atan2 measures from the
        // right-hand side, so 90 is added: the top gives −90 + 90 = 0, the right gives 90, the
        // bottom 180, and the left 180 + 90 = 270. A point just left of the top gives a negative
        // result, which becomes 271..360.
        double degrees = Math.toDegrees(Math.atan2(dy, dx)) + 90;
        if (degrees < 0) {
            degrees += 360;
        }
        int value = (int) Math.round(degrees / 360 * max);
        // With max 100: if progress is above 75 and the touch maps below 25, the drag has crossed
        // the top clockwise, so the value stays at 100 instead of jumping to a small number. The
        // reverse case stays at 0. max * 3L is computed as a long, so a very large max cannot
        // overflow.
        if (progress > max * 3L / 4 && value < max / 4) {
            return max;
        }
        if (progress < max / 4 && value > max * 3L / 4) {
            return 0;
        }
        return value;
    }

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }
}
