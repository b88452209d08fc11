package com.dormevik.stock.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class HiroImageView extends ImageView {

    int max_height = 0;

    public HiroImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Keeps the full width and scales the height to the drawable's aspect ratio. With no drawable
    // the size that super.onMeasure sets stays.
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (d == null) return;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For a 1080 px width and an 800×600 drawable, the height is ceil(1080 × 600 / 800) = 810.
        int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / d.getIntrinsicWidth());
        // This replaces the size that super.onMeasure just set.
        setMeasuredDimension(width, height);
        requestLayout();
    }
    @Override
    public void requestLayout() {
        super.requestLayout();
    }
}
