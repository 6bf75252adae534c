/*
 * Activity whose lifecycle, key input, surface callbacks and main entry run in native code.
 * onCreate sets up the runtime and keeps the screen on before calling the native run(). Each later
 * lifecycle override calls its native hook before the platform's super implementation.
 */
package com.drarovex;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class DrarovexGLActivity extends Activity implements SurfaceHolder.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The runtime is created and loadLibraries called before any native method of this
        // activity is invoked.
        RuntimeService runtime = new RuntimeService(this);
        runtime.loadLibraries();

        // keep the screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.run();
    }

    /**
     * The native hooks run before super, so native code sees each event before the platform
     * handles it.
     */
    @Override
    public void onDestroy() {
        this.nativeOnDestroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        this.nativeOnResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        this.nativeOnPause();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        this.nativeOnLowMemory();
        super.onLowMemory();
    }

    public native void nativeOnPause();

    public native void nativeOnResume();

    public native void nativeOnDestroy();

    public native void nativeOnLowMemory();

    @Override
    public native boolean onKeyDown(int keyCode, KeyEvent event);

    @Override
    public native boolean onKeyUp(int keyCode, KeyEvent event);

    public native void run();

    public native void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height);

    public native void surfaceCreated(SurfaceHolder surfaceHolder);

    public native void surfaceDestroyed(SurfaceHolder surfaceHolder);
}
