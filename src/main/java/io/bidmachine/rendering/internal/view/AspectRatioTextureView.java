/*
 * Sizes a texture view to a width-to-height ratio. setVideoAspectRatio stores the ratio and
 * requests layout, and onMeasure then shrinks one side of the parent-measured size to fit that
 * ratio.
 */
package io.bidmachine.rendering.internal.view;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AspectRatioTextureView extends TextureView {

    private float aspectRatio;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A zero or negative ratio, zero being the initial value, keeps the plain measured size.
        if (aspectRatio <= 0) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();


        int finalWidth = width;
        int finalHeight = height;

        float viewAspectRatio = (float) width / height;
        float aspectDeformation = aspectRatio / viewAspectRatio - 1;

        // A ratio wider than the view keeps the width: ratio 16/9 in 1000x1000 gives deformation
        // 0.78, so height becomes (int) 562.5 = 562.
        if (aspectDeformation > 0) {
            finalHeight = (int) (width / aspectRatio);
        } else {
            finalWidth = (int) (height * aspectRatio);
        }

        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY)
        );
    }

    public void setVideoAspectRatio(float aspectRatio) {
        // Zero, NaN and infinite ratios are ignored, and layout is requested only on change.
        if (aspectRatio != 0 && !Float.isNaN(aspectRatio) && !Float.isInfinite(aspectRatio)) {
            if (this.aspectRatio != aspectRatio) {
                this.aspectRatio = aspectRatio;
                requestLayout();
            }

        }
    }

}
