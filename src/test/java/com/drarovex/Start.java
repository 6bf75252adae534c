package com.drarovex;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the program: Robolectric is Android's host here, and this does the host's part and no
 * more. It installs the package as the package manager would (the built stand-in native engine as
 * the native library dir, a package zip as the source), then creates, starts and resumes
 * GLActivity, and finishes it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * This path is relative to the working directory, so install() stores absolute paths.
     */
    static final File NATIVE_DIR = new File("target/native");

    /** What the package manager sets up on install. */
    static void install() {
        Application application = RuntimeEnvironment.getApplication();
        ApplicationInfo info = application.getApplicationInfo();
        info.nativeLibraryDir = NATIVE_DIR.getAbsolutePath();
        // A missing source file makes the library load fail with an IOException.
        info.sourceDir = new File(NATIVE_DIR, "package.zip").getAbsolutePath();
    }

    @Test
    public void run() {
        install();
        // setup() creates, starts and resumes the activity and makes it visible.
        ActivityController<GLActivity> controller = Robolectric.buildActivity(GLActivity.class).setup();
        controller.pause().stop().destroy();
    }
}
