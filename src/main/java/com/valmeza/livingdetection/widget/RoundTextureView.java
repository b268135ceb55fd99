package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * A TextureView clipped to a rounded outline; a radius of half the side makes it a circle.
 */
public class RoundTextureView extends TextureView {

    private int radius = 0;

    public RoundTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // radius is read each time the outline is built, so setRadius shows only after
                // turnRound or another outline invalidation.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Applies the current radius to the outline and clips the preview to it.
     */
    public void turnRound() {
        // Without clipping, the outline would only shape shadows and the preview would stay
        // square.
        setClipToOutline(true);
        invalidateOutline();
    }
}
