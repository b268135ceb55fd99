package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.valmeza.livingdetection.bean.LivingViewStyle;

/**
 * The steps of a detection as a row of marks, one per decimal digit of the type list. Done steps
 * take the progress colour, pending ones the progress background colour.
 */
public class BreadcrumbsView extends LinearLayout {

    private final LivingViewStyle style = LivingViewStyle.Instance();
    private int doneSteps = 0;

    public BreadcrumbsView(Context context, int livingTypeList) {
        super(context);
        setOrientation(HORIZONTAL);
        // 4 dp serves both as the mark height and as each margin.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        // One mark per decimal digit: 12 gives two marks, 1234 four. A minus sign would count as
        // one more.
        int steps = String.valueOf(livingTypeList).length();
        for (int i = 0; i < steps; i++) {
            View mark = new View(context);
            mark.setBackgroundColor(style.getProgressBgColor());
            // Zero width with weight 1 shares the row equally among the marks.
            LayoutParams params = new LayoutParams(0, height, 1f);
            params.setMargins(height, height, height, height);
            addView(mark, params);
        }
    }

    /**
     * Marks the next step done. It may be called from any thread: the change runs on the UI thread.
     */
    public void nextStep() {
        post(new Runnable() {
            @Override
            public void run() {
                // doneSteps changes only on the UI thread; calls beyond the last mark do nothing.
                if (doneSteps < getChildCount()) {
                    getChildAt(doneSteps++).setBackgroundColor(style.getProgressColor());
                }
            }
        });
    }
}
