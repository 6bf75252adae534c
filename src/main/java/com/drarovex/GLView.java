/*
 * A SurfaceView whose touch handling is native; construction only passes the context through.
 */
package com.drarovex;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class GLView extends SurfaceView {

        public GLView(Context context) {
                super(context);
        }

        public native boolean onTouchEvent(MotionEvent event);
}
