/*
 * Measures AspectRatioTextureView inside an exact 1000x1000 spec. A set ratio shrinks one side to
 * fit, while zero, NaN or infinite ratios leave the last valid ratio in force.
 */
package io.bidmachine.rendering.internal.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioTextureViewTest {

    private static String measure(AspectRatioTextureView view) {
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresToItsRatioInsideTheGivenSize() {
        AspectRatioTextureView view = new AspectRatioTextureView(RuntimeEnvironment.getApplication());
        // With no ratio set, the view takes the full given size.
        assertEquals("1000x1000", measure(view));

        view.setVideoAspectRatio(2.0f);
        // The ratio is width over height: 2.0 keeps 1000 wide and gives 500 high, and 0.5 gives
        // 500 wide and 1000 high.
        assertEquals("1000x500", measure(view));
        view.setVideoAspectRatio(0.5f);
        assertEquals("500x1000", measure(view));

        for (float ignored : new float[] {0f, Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY}) {
            view.setVideoAspectRatio(ignored);
            assertEquals("500x1000", measure(view));
        }
    }
}
