/*
 * Checks RuntimeService, which loads the libraries named in the manifest and reports to
 * LoadListeners. Tests bind it with and without the CREATE_THREAD extra, and a Recorder shows
 * which thread ran each onLoad. They call loadLibraries directly with a bad ABI and with a missing
 * package to see failures reach listeners. They also read library names from manifest meta-data,
 * and Build.CPU_ABI and the install paths are restored after every test.
 */
package com.drarovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RuntimeServiceTest {
    /**
     * Read when the test instance is built, before any test changes it, so restore can put the
     * real ABI back.
     */
    private final String abi = Build.CPU_ABI;

    /** Records what the runtime tells its listeners, and on which thread. */
    static class Recorder implements LibraryLoader.LoadListener {
        /**
         * Copy-on-write lists, since onLoad and onFailure may run on the loading thread while the
         * test thread reads them.
         */
        final List<Thread> loadThreads = new CopyOnWriteArrayList<>();
        final List<Exception> failures = new CopyOnWriteArrayList<>();
        /**
         * Counts down once per onLoad; four matches the four libraries, so await returns only when
         * all have loaded.
         */
        final CountDownLatch loaded = new CountDownLatch(4);

        public void onPreLoad(Library lib) {
        }

        public void onFailure(Exception exceptionThrown) {
            failures.add(exceptionThrown);
        }

        public void onLoad(Library lib) {
            loadThreads.add(Thread.currentThread());
            loaded.countDown();
        }
    }

    @After
    public void restore() {
        // Build.CPU_ABI is a static final field that the failure test changes by reflection, and
        // Start.install undoes its sourceDir change; without this, later tests would inherit both.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        Start.install();
    }

    private static ServiceController<RuntimeService> bind(Intent intent, Recorder recorder) throws Exception {
        Start.install();
        // Paths are installed and load state cleared before the listener is added, and the service
        // is created and bound last, so every load is recorded.
        Engine.forgetLoad();
        RuntimeService.addLoadListener(recorder);
        return Robolectric.buildService(RuntimeService.class, intent).create().bind();
    }

    @Test
    public void boundWithoutThreadLoadsInlineAndBinderReturnsService() throws Exception {
        Recorder recorder = new Recorder();
        ServiceController<RuntimeService> controller =
                bind(new Intent().putExtra(RuntimeService.CREATE_THREAD, false), recorder);

        // With CREATE_THREAD false, all four loads finish inside create and bind on the test
        // thread, so no waiting is needed.
        assertEquals(4, recorder.loadThreads.size());
        assertSame(Thread.currentThread(), recorder.loadThreads.get(0));
        IBinder binder = controller.get().onBind(new Intent().putExtra(RuntimeService.CREATE_THREAD, false));
        // onBind returns a RuntimeBinder whose getService gives back the same service instance.
        assertSame(controller.get(), ((RuntimeService.RuntimeBinder) binder).getService());
        assertEquals("com.drarovex.app", RuntimeService.getEnv("PACKAGE_NAME"));
    }

    @Test
    public void boundByDefaultLoadsOnANewThread() throws Exception {
        Recorder recorder = new Recorder();
        bind(new Intent(), recorder);

        // By default the load runs on another thread, so the test waits up to ten seconds on the
        // latch.
        assertTrue(recorder.loaded.await(10, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), recorder.loadThreads.get(0));
    }

    @Test
    public void loadFailuresReachTheListeners() throws Exception {
        Recorder recorder = new Recorder();
        RuntimeService.addLoadListener(recorder);
        // Built directly rather than through a controller, so libraries load only when
        // loadLibraries is called.
        RuntimeService service = new RuntimeService(RuntimeEnvironment.getApplication());

        Engine.forgetLoad();
        // First failure: an ABI the loader rejects, reported as InvalidArchitectureException
        // carrying "mips".
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        service.loadLibraries();
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        // Second failure: the ABI is back, but the package file path does not exist, which is
        // reported as an IOException.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = "/nonexistent/package.apk";
        service.loadLibraries();

        assertEquals(2, recorder.failures.size());
        assertEquals("mips", ((LibraryLoader.InvalidArchitectureException) recorder.failures.get(0)).getAbi());
        assertTrue(recorder.failures.get(1) instanceof IOException);
    }

    @Test
    public void libraryNamesComeFromTheManifest() throws Exception {
        Start.install();
        RuntimeService service = new RuntimeService(RuntimeEnvironment.getApplication());

        String[] names = service.getLibraryNames();
        // The names come from the space-separated android.app.libs value, split in order, and
        // getLibraries turns each name into lib<name>.so; for example, "cxx" becomes libcxx.so.
        assertArrayEquals(new String[] {"v", "cxx", "System", "Application"}, names);
        List<String> files = new ArrayList<>();
        for (Library library : service.getLibraries(names)) {
            files.add(library.getName());
        }
        assertEquals(List.of("libv.so", "libcxx.so", "libSystem.so", "libApplication.so"), files);
        assertEquals("v cxx System Application",
                MetaData.getMetaData(RuntimeEnvironment.getApplication()).getString("android.app.libs"));
    }
}
