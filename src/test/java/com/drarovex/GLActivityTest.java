/*
 * Drives GLActivity under Robolectric and checks the call record that Engine.calls returns for an
 * action. The first test checks four things: the library preload order, that environment exports
 * come before LibraryLoader.init(), that run() comes last with the screen kept on, and that a
 * second start only runs. The second test checks that lifecycle, key and surface callbacks reach
 * the engine in the order they happen.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLActivityTest {

    @Test
    public void startLoadsLibrariesExportsEnvironmentBeforeInitAndRuns() throws Exception {
        // Points the native library dir and package source at the test native dir, then forgets
        // any earlier load so this creation must preload again.
        Start.install();
        Engine.forgetLoad();
        List<String> preloaded = new ArrayList<>();
        LibraryLoader.LoadListener listener = new LibraryLoader.LoadListener() {
            public void onPreLoad(Library lib) {
                preloaded.add(lib.getName());
            }

            public void onFailure(Exception exceptionThrown) {
            }

            public void onLoad(Library lib) {
            }
        };
        RuntimeService.addLoadListener(listener);
        ActivityController<GLActivity> controller = Robolectric.buildActivity(GLActivity.class);
        List<String> calls = Engine.calls(controller::create);

        // Only the first four preloaded names are compared, so later preloads do not fail the
        // test.
        assertEquals(List.of("libv.so", "libcxx.so", "libSystem.so", "libApplication.so"), preloaded.subList(0, 4));
        // The position of init() splits the record: every PACKAGE_NAME export must come before it,
        // and no setenv of any kind may appear from init() onward.
        int init = calls.indexOf("LibraryLoader.init()");
        assertTrue(calls.contains("LibraryLoader.setenv(PACKAGE_NAME, com.drarovex.app)"));
        assertTrue(calls.lastIndexOf("LibraryLoader.setenv(PACKAGE_NAME, com.drarovex.app)") < init);
        for (String call : calls.subList(init, calls.size())) {
            assertFalse(call, call.startsWith("LibraryLoader.setenv"));
        }
        assertEquals("DrarovexGLActivity.run()", calls.get(calls.size() - 1));
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so it is tested with a mask.
        int flags = controller.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // A second start finds the libraries loaded.
        List<String> again = Engine.calls(() -> Robolectric.buildActivity(GLActivity.class).create());
        // Since the libraries are already loaded, run() is the only recorded call.
        assertEquals(List.of("DrarovexGLActivity.run()"), again);
    }

    @Test
    public void lifecycleKeysAndSurfaceReachTheEngine() throws Exception {
        // Loading, creating and starting all happen outside the recorded action, so the record
        // starts at resume.
        Engine.load();
        ActivityController<GLActivity> controller = Robolectric.buildActivity(GLActivity.class).create().start();
        GLActivity activity = controller.get();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        List<String> calls = Engine.calls(() -> {
            controller.resume();
            activity.onLowMemory();
            assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, down));
            assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, down));
            activity.surfaceCreated(null);
            activity.surfaceChanged(null, 1, 640, 480);
            activity.surfaceDestroyed(null);
            // stop() leaves no entry, and pause and destroy map to nativeOnPause and
            // nativeOnDestroy.
            controller.pause().stop().destroy();
        });

        // Compared whole, so an extra, missing or reordered call fails; 4 is KEYCODE_BACK, and the
        // event's toString() is part of the expected key strings.
        assertEquals(List.of(
                "DrarovexGLActivity.nativeOnResume()",
                "DrarovexGLActivity.nativeOnLowMemory()",
                "DrarovexGLActivity.onKeyDown(4, " + down + ")",
                "DrarovexGLActivity.onKeyUp(4, " + down + ")",
                "DrarovexGLActivity.surfaceCreated(null)",
                "DrarovexGLActivity.surfaceChanged(null, 1, 640, 480)",
                "DrarovexGLActivity.surfaceDestroyed(null)",
                "DrarovexGLActivity.nativeOnPause()",
                "DrarovexGLActivity.nativeOnDestroy()"), calls);
    }
}
