/*
 * Draws progress as a ring. onSizeChanged fits the oval and the paints to the view each time its
 * size changes. setProgress animates the stored value and invalidates on every step, and onDraw
 * sweeps the arc from that value.
 */
package com.valmeza.livingdetection.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.valmeza.livingdetection.bean.LivingViewStyle;

/**
 * A background ring with a progress arc over it, drawn in the colours and ring width of the shared
 * LivingViewStyle. The arc animates to each new progress (0 to 100).
 */
public class CircularProgressView extends View {

    private final LivingViewStyle style = LivingViewStyle.Instance();
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * The value currently drawn, from 0 to 100. The animator writes it, and each new animation
     * starts from it.
     */
    private int progress = 0;
    private ValueAnimator animator;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress, long animTime) {
        // Cancelling first lets a new target start from wherever the running animation had
        // reached, so two animators never write progress at once.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(this.progress, progress);
        animator.setDuration(animTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt produces Integer values, hence the cast.
                CircularProgressView.this.progress = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float width = style.getCircleBackWidth();
        // The oval is inset by half the stroke so the stroke, which is centred on the path, stays
        // inside the view. With w = 200 and a width of 20, the oval runs from 10 to 190.
        float half = width / 2;
        oval.set(half, half, w - half, h - half);
        backPaint.setStrokeWidth(width);
        backPaint.setColor(style.getProgressBgColor());
        progressPaint.setStrokeWidth(width);
        // The sweep gradient is tied to the centre, so it is rebuilt with every size.
        progressPaint.setShader(new SweepGradient(w / 2f, h / 2f,
                style.getProgressStaGradient(), style.getProgressEndGradient()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(oval, 0, 360, false, backPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise. Progress 25 gives 360 * 25 / 100 =
        // 90 degrees, a quarter of the ring.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
    }
}
