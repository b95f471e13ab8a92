package com.melnetra.baltimore98rockapp;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the canvas's maximum bitmap size into TextureLimits on the first hardware-accelerated
 * draw.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In order to call onDraw(Canvas) the view needs to actually draw something.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In order to call onDraw(Canvas) the view needs to actually draw something.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Those maximum bitmap sizes are read only from hardware-accelerated canvases, where they
        // reflect the GPU texture limit.
        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Stops further onDraw calls after the first draw; the limits stay as recorded.
        setWillNotDraw(true);
    }
}
